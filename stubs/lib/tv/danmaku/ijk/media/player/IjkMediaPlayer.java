// Stand-in for ijkplayer's IjkMediaPlayer (tv.danmaku.ijk.media.player), which no registry serves.
// The stand-in IjkVideoView plays through FFmpeg (javacv), so loading the libraries loads those natives.
package tv.danmaku.ijk.media.player;

import org.bytedeco.javacv.FFmpegFrameGrabber;

public class IjkMediaPlayer {

    private static boolean sLoaded = false;

    public static void loadLibrariesOnce(IjkLibLoader libLoader) {
        synchronized (IjkMediaPlayer.class) {
            if (!sLoaded) {
                try {
                    FFmpegFrameGrabber.tryLoad();
                    sLoaded = true;
                } catch (Exception e) {
                    throw new UnsatisfiedLinkError(e.toString());
                }
            }
        }
    }

    public static void native_profileBegin(String libName) {
        // profiling is not recorded
    }
}
