// Stand-in for ffmpegrecorder's CameraHelper (com.github.crazyorr.ffmpegrecorder), which no
// registry serves: names the file a recording is written to, in the shared Movies directory.
package com.github.crazyorr.ffmpegrecorder.util;

import android.os.Environment;

import java.io.File;

public class CameraHelper {

    public static final int MEDIA_TYPE_VIDEO = 2;

    public static File getOutputMediaFile(String name, int type) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        dir.mkdirs();
        return new File(dir, "VID_" + name + ".mp4");
    }
}
