// Stand-in for ffmpegrecorder's CameraHelper (com.github.crazyorr.ffmpegrecorder), which no
// registry serves: names the file a recording is written to, in the shared Movies directory.
package com.github.crazyorr.ffmpegrecorder.util;

import android.os.Environment;

import java.io.File;

public class CameraHelper {

    public static final int MEDIA_TYPE_VIDEO = 2;

    public static File getOutputMediaFile(String name, int type) {
        if (type != MEDIA_TYPE_VIDEO) {
            return null;
        }
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        return new File(dir, "VID_" + name + ".mp4");
    }
}
