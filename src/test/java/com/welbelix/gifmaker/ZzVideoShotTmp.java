package com.welbelix.gifmaker;

import static org.robolectric.Shadows.shadowOf;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ZzVideoShotTmp {
    static void shot(android.app.Activity a, String name) throws Exception {
        View root = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream os = new FileOutputStream("/tmp/vexp/" + name + ".png")) { b.compress(Bitmap.CompressFormat.PNG, 100, os); }
    }
    @Test
    public void shots() throws Exception {
        File video = VideoToGifTest.makeVideo("long.mp4", 10, 10, 160, 120, -90);
        TrimActivity3 trim = Robolectric.buildActivity(TrimActivity3.class,
                new Intent(RuntimeEnvironment.getApplication(), TrimActivity3.class).putExtra("path", video.getPath())).setup().get();
        ViewGroup strip = trim.findViewById(R.id.thumb_container);
        VideoToGifTest.waitFor(() -> strip.getChildCount() > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        trim.playerView.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        shot(trim, "trim");
        CameraxActivity cam = Robolectric.buildActivity(CameraxActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        shot(cam, "camera");
    }
}
