package com.welbelix.gifmaker;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.welbelix.host.StandInServer;
import com.welbelix.lib.RemoteManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShotScratchTest {
    static void shot(View v, String name) throws Exception {
        v.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.AT_MOST));
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream("/tmp/shots/" + name + ".png")) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
    }

    @Test
    public void shots() throws Exception {
        new java.io.File("/tmp/shots").mkdirs();
        StandInServer.start();
        DataManager._instance = null;
        ReflectionHelpers.setStaticField(RemoteManager.class, "instance", null);
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://gifserver.example/app/config.php").openConnection();
        System.out.println("CFG " + c.getResponseCode() + " " + new String(c.getInputStream().readAllBytes()).substring(0, 40));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShellTest.waitFor(() -> RemoteManager.sharedManager().recommandApps.size() == 2);
        shot(main.getWindow().getDecorView(), "home");
        main.findViewById(R.id.btn_photos).performClick();
        shot(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "consent");
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancel).performClick();
        main.findViewById(R.id.tab1_container).performClick();
        ShellTest.idle();
        main.findViewById(R.id.btn_edit).performClick();
        shot(main.getWindow().getDecorView(), "my");
        main.findViewById(R.id.btn_setting).performClick();
        SettingActivity s = Robolectric.buildActivity(SettingActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        for (int i = 0; i < 20; i++) { Thread.sleep(100); ShellTest.idle(); }
        shot(s.findViewById(R.id.container_apps), "apps");
        s.findViewById(R.id.btn_purchase).performClick();
        shot(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "vip");
        ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        shot(p.getWindow().getDecorView(), "profile");
    }
}
