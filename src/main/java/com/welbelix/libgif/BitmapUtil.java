/*
 * Static helpers that decode, downscale and rotate bitmaps. The file-path scaleImage reads the
 * image bounds first, picks a sample size that keeps the decoded pixel count under a limit, and
 * scales the result so its longer side equals screenWidth. When the regular decode returns null,
 * it falls back to the GIF decoder's current bitmap. The other methods transform an in-memory
 * Bitmap through a Matrix.
 */
package com.welbelix.libgif;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;

public class BitmapUtil {
    /**
     * Upper bound on the number of decoded pixels; the sample size grows until the decoded area
     * fits under it.
     */
    private static final int MAX_DECODE_PICTURE_SIZE = 2764800;


    public static Bitmap scaleImage(String filePath, int screenWidth) {
        Bitmap bitmap = null;
        BitmapFactory.Options op = new BitmapFactory.Options();
        try {
            op.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, op);

            int scale = 1;

            // The sample size starts as the larger side's ratio to screenWidth, truncated. For
            // example, a 4000x3000 image with screenWidth 1000 gives 4, which decodes 750,000
            // pixels and so passes the limit check.
            double heightRatio = op.outHeight * 1d / (double) screenWidth;
            double widthRatio = op.outWidth * 1d / (double) screenWidth;
            scale = (int) (heightRatio < widthRatio ? widthRatio : heightRatio);

            if (scale <= 1) {
                scale = 1;
            }
            op.inSampleSize = scale;

            // A sample size of n keeps one pixel in n * n, so the decoded pixel count is the
            // total divided by its square.
            while ((op.outHeight * op.outWidth / (op.inSampleSize * op.inSampleSize)) > MAX_DECODE_PICTURE_SIZE) {
                op.inSampleSize++;
            }

            int targetWidth;
            int targetHeight;

            // The longer side becomes screenWidth, so an image smaller than that is enlarged;
            // 4000x3000 gives 1000x750.
            if (heightRatio < widthRatio) {
                targetHeight = (int) (screenWidth * 1d * op.outHeight / op.outWidth);
                targetWidth = screenWidth;
            } else {
                targetWidth = (int) (screenWidth * 1d * op.outWidth / op.outHeight);
                targetHeight = screenWidth;
            }

            op.inJustDecodeBounds = false;

            bitmap = BitmapFactory.decodeFile(filePath, op);

            // A null decode is retried through the GIF decoder. Its bitmap is then fitted by the
            // Bitmap overload of scaleImage, which only shrinks.
            if (null == bitmap) {
                GifDecoder gifDecoder = new GifDecoder();
                gifDecoder.setGifImageAsStaticImage(new FileInputStream(new File(filePath)));
                bitmap = gifDecoder.getCurrentBitmap();
                if (bitmap != null) {
                    bitmap = scaleImage(bitmap, screenWidth);
                }
                return bitmap;
            }

            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);
            // The decoded bitmap is recycled only when scaling produced a different object, so a
            // bitmap that is returned as it is stays usable.
            if (scaled != bitmap && null != scaled) {
                bitmap.recycle();
                bitmap = scaled;
            }
            return bitmap;

        } catch (final OutOfMemoryError e) {
        } catch (final Throwable e) {
            // Out-of-memory errors are caught without logging, while other errors are logged; in
            // both cases the method returns null.
            Log.e("error", e.getLocalizedMessage());
        }
        return null;
    }

    /**
     * Returns 1 when the image fits within the requested size; otherwise it returns the smaller of
     * the rounded height and width ratios. For example, a 4000x3000 image requested at 1000x1000
     * gives min(3, 4) = 3.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;

        final int height = options.outHeight;
        final int width = options.outWidth;

        if (height > reqHeight || width > reqWidth) {

            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            inSampleSize = heightRatio >= widthRatio ? widthRatio : heightRatio;
        }
        return inSampleSize;
    }

    //按指定角度旋转图片
    public static Bitmap rotateBitmap(Bitmap origin, int degrees) {
        if (origin == null) {
            return null;
        }
        int width = origin.getWidth();
        int height = origin.getHeight();
        Matrix matrix = new Matrix();
        matrix.setRotate(degrees);

        Bitmap newBM = Bitmap.createBitmap(origin, 0, 0, width, height, matrix, false);
        if (newBM.equals(origin)) {
            return newBM;
        }
        return newBM;
    }

    /***
     * 根据制定的宽高缩放
     */
    public static Bitmap scaleImage(Bitmap origin, int smallWidth) {
        int width = origin.getWidth();
        int height = origin.getHeight();
        // The factor fits both sides within smallWidth and is capped at 1, so a bitmap that
        // already fits is returned unchanged and none is enlarged. For example, 800x400 with 200
        // gives 0.25 and a 200x100 result.
        final float scale = Math.min(1, Math.min((float) smallWidth / width, (float) smallWidth / height));
        if (scale == 1) {
            return origin;
        }
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale); // 长和宽放大缩小的比例
        Bitmap newBM = Bitmap.createBitmap(origin, 0, 0, width, height, matrix, true);
        return newBM;
    }

    /***
     * 根据指定的宽度缩放
     * @param width 宽度
     */
    public static Bitmap scaleImageWithWidth(Bitmap origin, int width, int rotate) {
        int w = origin.getWidth();
        int h = origin.getHeight();

        // Height follows from width by integer division so the aspect ratio is kept; 800x600
        // scaled to width 400 gives 300 and a factor of 0.5 on both axes. The rotation is set
        // first and the scale is posted after it, so the scale acts on the rotated image's axes.
        int height = h * width / w;
        final float scaleWidth = ((float) width) / w;
        final float scaleHeight = ((float) height) / h;

        // When the width already matches and there is nothing to rotate, origin is returned.
        if (scaleHeight == 1 && rotate == 0) {
            return origin;
        }

        Matrix matrix = new Matrix();
        matrix.setRotate(rotate);
        matrix.postScale(scaleWidth, scaleHeight); // 长和宽放大缩小的比例
        Bitmap newBM = Bitmap.createBitmap(origin, 0, 0, w, h, matrix, true);

        return newBM;
    }

}
