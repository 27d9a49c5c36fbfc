// Stand-in for the video trimmer library's TrimVideoUtils (life.knowledge4.videotrimmer), which no
// registry serves: the time formatting the app uses for its range label.
package life.knowledge4.videotrimmer.utils;

import java.util.Locale;

public class TrimVideoUtils {

    // mm:ss, or h:mm:ss from one hour on
    public static String stringForTime(int timeMs) {
        int totalSeconds = timeMs / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }
}
