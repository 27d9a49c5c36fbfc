package com.welbelix.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.welbelix.gifmaker.UIApplication;
import com.welbelix.host.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The image censor gives 0 for a small image, the service's verdict (0 or 1), and 2 when the service fails. */
@RunWith(RobolectricTestRunner.class)
public class CheckPornManagerTest {

    static String png(String name, int size, int color) throws Exception {
        String path = UIApplication.mAppPath + name;
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return path;
    }

    static int check(String path) throws Exception {
        final List<Integer> results = new ArrayList<>();
        CheckPornManager.sharedManager().startCheck(path, results::add);
        for (long end = System.currentTimeMillis() + 30000; results.isEmpty(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return results.get(0);
    }

    @Before
    public void setUp() {
        StandInServer.start();
    }

    @Test
    public void smallNormalSkinAndFailingService() throws Exception {
        assertEquals(0, check(png("small.png", 64, 0xFFE0AC90)));
        assertEquals(0, check(png("normal.png", 300, 0xFF4A90D9)));
        // mostly skin tones: the service finds it not compliant
        assertEquals(1, check(png("skin.png", 300, 0xFFE0AC90)));
        // A GIF goes to the service as it is; the service refuses one it cannot read.
        FileHelper.writeFileAsString(UIApplication.mAppPath + "broken.gif", "not a gif");
        assertEquals(2, check(UIApplication.mAppPath + "broken.gif"));
    }
}
