/*
 * Static file, stream, asset, download and gallery helpers that build on each other. copyFile and
 * download write through writeTo, which creates the destination's folders and copies with
 * copyStream. The byte readers go through readAndClose and getBytesFromStream, which use
 * copyStream as well. All the image savers end in saveImageToPath. copyStream turns read and write
 * errors into RuntimeException, and the reader helpers catch those along with every other
 * exception and return null.
 */
package com.welbelix.lib;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Static file helpers. Only writeFileAsString and copyStream declare checked exceptions; readers
 * return null when the source is missing or unreadable, and copyFile throws an unchecked
 * exception when the copy fails.
 */
public class FileHelper {

    public static boolean fileExistAt(String path) {
        // A null path gives false instead of throwing.
        return path != null && new File(path).exists();
    }

    public static String readFileAsString(String path) {
        byte[] bytes = getBytesFromFile(new File(path));
        // The bytes are decoded as UTF-8; the result is null when getBytesFromFile cannot read the
        // file.
        return bytes == null ? null : new String(bytes, java.nio.charset.StandardCharsets.UTF_8);
    }

    public static void writeFileAsString(String path, String text) throws IOException {
        // This creates the file or truncates an existing one, and the stream is closed even if the
        // write fails.
        FileOutputStream out = new FileOutputStream(path);
        try {
            out.write(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
    }

    /** Copies src to dst; throws a RuntimeException when src cannot be read or dst written. */
    public static void copyFile(File src, File dst) {
        try {
            // The FileInputStream is opened here, so a missing src fails before dst is created. A
            // read or write error inside copyStream arrives as its own RuntimeException, without
            // this message.
            writeTo(new FileInputStream(src), dst);
        } catch (IOException e) {
            throw new RuntimeException("copy " + src + " to " + dst + " failed", e);
        }
    }

    /** Writes all of in to dst, making its folders; closes in. */
    private static void writeTo(InputStream in, File dst) throws IOException {
        try {
            // Missing parent folders are created, but the result of mkdirs is not checked, so a
            // failure shows up when the FileOutputStream below is opened.
            File parent = dst.getParentFile();
            if (parent != null && !parent.exists())
                parent.mkdirs();
            OutputStream out = new FileOutputStream(dst);
            try {
                copyStream(in, out);
            } finally {
                // The nested finally blocks close out first and in last, even when copying throws.
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /** Copies all of in to out; closes neither. */
    public static void copyStream(InputStream in, OutputStream out) throws FileNotFoundException {
        try {
            byte[] buf = new byte[8192];
            int n;
            // Reads up to 8192 bytes at a time until read returns -1; a 20000-byte input takes
            // writes of 8192, 8192 and 3616 bytes.
            while ((n = in.read(buf)) != -1)
                out.write(buf, 0, n);
            out.flush();
        } catch (IOException e) {
            // Any IOException from read, write or flush leaves as an unchecked RuntimeException,
            // so the declared FileNotFoundException never comes from here.
            throw new RuntimeException(e);
        }
    }

    public static void deleteFile(File file) {
        if (file != null && file.exists())
            file.delete();
    }

    /** Deletes everything inside dir, keeping dir itself. */
    public static void deleteFilesIndirectory(File dir) {
        File[] files = dir.listFiles();
        // listFiles returns null when dir is not a directory or cannot be listed, and then nothing
        // is deleted.
        if (files == null)
            return;
        for (File f : files) {
            // Subfolders are emptied first because File.delete fails on a folder that is not
            // empty.
            if (f.isDirectory())
                deleteFilesIndirectory(f);
            f.delete();
        }
    }

    /** Blocking HTTP GET of url into the file dstPath; true when the whole body was written. */
    public static boolean download(String url, String dstPath) {
        File dst = new File(dstPath);
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setInstanceFollowRedirects(true);
            // Integer division keeps only the status class: 200 and 206 give 2 and pass, while 304
            // and 404 give 3 and 4 and return false without touching dst.
            if (conn.getResponseCode() / 100 != 2)
                return false;
            writeTo(conn.getInputStream(), dst);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // Removes a partly written file after a failed transfer; this also runs when the
            // connection itself fails.
            dst.delete();
            return false;
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }

    public static byte[] getBytesFromFile(File file) {
        try {
            // Every exception, including the RuntimeException from copyStream, becomes null, so a
            // missing file and a read error look the same to the caller.
            return readAndClose(new FileInputStream(file));
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] getBytesFromUri(Context context, Uri uri) {
        try {
            return readAndClose(context.getContentResolver().openInputStream(uri));
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] readAndClose(InputStream in) throws IOException {
        try {
            return getBytesFromStream(in);
        } finally {
            in.close();
        }
    }

    public static byte[] getBytesFromStream(InputStream in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            copyStream(in, out);
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
        return out.toByteArray();
    }

    public static String getFromAssets(String fileName, Context context) {
        try {
            return new String(readAndClose(context.getAssets().open(fileName)), java.nio.charset.StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    public static Bitmap getBitmapFromAsset(Context context, String filePath) {
        try {
            InputStream in = context.getAssets().open(filePath);
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    public static long getFileSize(String path) {
        // File.length returns 0 for a missing file, so a result of 0 does not tell a missing file
        // from an empty one.
        return new File(path).length();
    }

    /** The file path of a file:// uri, or of a content:// uri whose provider has a _data column; else null. */
    public static String getRealFilePath(Context context, Uri uri) {
        if (uri == null)
            return null;
        String scheme = uri.getScheme();
        // A uri without a scheme is treated as a plain path.
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme))
            return uri.getPath();
        if (!ContentResolver.SCHEME_CONTENT.equals(scheme))
            return null;
        String data = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri,
                    new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                // A provider without the _data column gives index -1, and then the method returns
                // null.
                if (index > -1)
                    data = cursor.getString(index);
            }
        } catch (Exception e) {
            data = null;
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return data;
    }

    /** Writes the bitmap under the pictures folder and adds it to the MediaStore image gallery. */
    public static boolean saveImageToGallery(Context context, Bitmap bmp, Bitmap.CompressFormat format) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "gifmaker");
        if (!dir.exists())
            dir.mkdirs();
        // The name is the current time in milliseconds, and every format other than PNG gets .jpg.
        String name = System.currentTimeMillis() + (format == Bitmap.CompressFormat.PNG ? ".png" : ".jpg");
        File file = new File(dir, name);
        if (!saveImageToPath(bmp, file.getAbsolutePath(), format))
            return false;
        try {
            // insertImage throws FileNotFoundException when it cannot open the written file, which
            // is reported as false; the file in the pictures folder stays either way.
            MediaStore.Images.Media.insertImage(context.getContentResolver(), file.getAbsolutePath(), name, null);
        } catch (FileNotFoundException e) {
            return false;
        }
        return true;
    }

    public static boolean saveImageToPath(Bitmap bmp, String path, Bitmap.CompressFormat format) {
        try {
            FileOutputStream out = new FileOutputStream(path);
            try {
                // Quality 100 is passed, and PNG ignores it. The result is compress's success
                // flag, but an IOException on close turns the result into false.
                return bmp.compress(format, 100, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean writeImageToPath(Bitmap bmp, String path) {
        return saveImageToPath(bmp, path, Bitmap.CompressFormat.PNG);
    }

    public static boolean writeImageToPath(Bitmap bmp, String path, Bitmap.CompressFormat format) {
        return saveImageToPath(bmp, path, format);
    }
}
