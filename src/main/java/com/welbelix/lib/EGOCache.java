/*
 * A disk cache rooted in a fixed directory on external storage, holding downloaded files under
 * MD5-derived keys. The MD5 helper turns a URL into a 32-character hex key. putFile moves a
 * finished temp file to the path that getDataPath derives from that key, using the first two
 * characters as a subdirectory to spread entries.
 */
package com.welbelix.lib;

import android.os.Environment;

import java.io.File;
import java.security.MessageDigest;

public class EGOCache {

    private static EGOCache instance;

    /**
     * If a plain file sits where the cache directory should be, it is removed before the directory
     * is created.
     */
    private EGOCache() {
        mDirPath = Environment.getExternalStorageDirectory() + "/117show/search/";
        File dataDir = new File(mDirPath);
        if (dataDir.exists() && dataDir.isFile()) {
            dataDir.delete();
        }
        if (!dataDir.exists()) {
            dataDir.mkdirs();
        }
    }

    /**
     * Double-checked locking creates the single instance on first use.
     */
    public static EGOCache sharedCache() {
        if (instance == null) {
            synchronized (EGOCache.class) {
                if (instance == null) {
                    instance = new EGOCache();
                }
            }
        }
        return instance;
    }

    /**
     * Field initializers run before the constructor body, so this null does not overwrite the
     * constructor's assignment.
     */
    private String mDirPath = null;
    private static char[] hexChars={'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};
    public static String byteToHexString(byte b) {
        int ret=b;
        int mask=hexChars.length-1;
        // Masking with 15 already gives 0..15, so the low nibble is just b & 15, and the shift
        // then exposes the high nibble. For example, (byte)0xAB is -85, giving low 11 ('b'); -85
        // >> 4 = -6 and -6 & 15 = 10 ('a'), so the result is "ab".
        int low = ((ret & mask) + hexChars.length) % hexChars.length;
        ret = ret >> 4;
        int high = ((ret & mask) + hexChars.length) % hexChars.length;
        char highChar = hexChars[high];
        char lowChar = hexChars[low];
        return new String(new char[]{highChar, lowChar});
    }

    public static String byteArrayToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(byteToHexString(b));
        }
        return sb.toString();
    }

    public static String MD5(String string) {
        byte[] hash = null;
        String ret = null;
        try {
            // getBytes uses the platform default charset.
            hash = MessageDigest.getInstance("MD5").digest(string.getBytes());
            if (hash != null) {
                ret = byteArrayToHexString(hash);
            }
        } catch (Exception e) {}
        if (ret == null) {
            // If hashing fails, the decimal hashCode is used as the key instead.
            ret = "" + string.hashCode();
        }
        return ret;
    }

    public boolean putFile(String urlKey,String tmpFileName) {
        File file = new File(tmpFileName);
        if (!file.exists()||!file.isFile()){
            // A missing temp file counts as success.
            return true;
        }
        String filePath = getDataPath(urlKey);
        String dataDir=getDataDir(urlKey);
        File dataPath=new File(dataDir);
        if (!dataPath.exists()){
            dataPath.mkdirs();
        }
        File dataFile = new File(filePath);
        // Returns whether the rename worked, and File.renameTo can fail when source and target are
        // on different file systems.
        return file.renameTo(dataFile);
    }


    public String getDataPath(String urlKey) {
        if (urlKey != null&&urlKey.length()>2) {
            // Key "abcdef" maps to mDirPath + "ab/cdef". Keys of two characters or fewer give
            // null.
            String childDir=urlKey.substring(0,2);
            String fileName=urlKey.substring(2);
            return mDirPath + childDir + "/" + fileName;
        }
        return null;
    }
    private String getDataDir(String urlKey) {
        if (urlKey != null&&urlKey.length()>2) {
            String childDir=urlKey.substring(0,2);
            return mDirPath + childDir + "/" ;
        }
        return null;
    }
}
