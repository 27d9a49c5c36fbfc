/*
 * Opens SettingActivity, mostly through Home's settings button, and checks what it changes and
 * shows. The checks cover the GIF size, frame rate and watermark kept across a new screen, and
 * recommended apps from the remote configuration with their store links and the feedback address.
 * They also cover what review mode hides, the profile's log-out and account deletion, and a VIP
 * dialog whose OK buys nothing.
 */
package com.welbelix.gifmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.welbelix.host.StandInServer;
import com.welbelix.lib.RemoteManager;
import com.welbelix.lib.UserDefaults;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Dimension, fps and watermark; recommended apps and feedback; the profile; the VIP dialog. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Annotated both ways, the reset runs before and after each test so no DataManager or
     * RemoteManager outlives it.
     */
    @Before
    @After
    public void reset() {
        DataManager._instance = null;
        ReflectionHelpers.setStaticField(RemoteManager.class, "instance", null);
    }

    /** Home's settings button, as a user opens the settings screen. */
    static SettingActivity openSettings(MainActivity main) {
        main.findViewById(R.id.btn_setting).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
    }

    /**
     * Taps an entry of the latest appcompat list dialog, the kind the dimension and fps buttons
     * open.
     */
    static void choose(int position) {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView()
                .performItemClick(null, position, position);
    }

    static void clickSheetRow(int position) {
        AdapterView<?> rows = ShadowDialog.getLatestDialog().findViewById(R.id.content_list);
        // The row view is built from the adapter and passed to the click, so a handler that reads
        // the clicked view gets one.
        rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, 0);
    }

    @Test
    public void dimensionFpsAndWatermarkAreKept() {
        SettingActivity settings = openSettings(ShellTest.start());
        settings.findViewById(R.id.btn_dimension).performClick();
        // Entry 3 of the dimension list is 800 and entry 4 of the fps list is 30, as the asserts
        // below show.
        choose(3);
        settings.findViewById(R.id.btn_fps2).performClick();
        choose(4);
        settings.findViewById(R.id.toggle_watermark).performClick();
        assertEquals(800, DataManager.sharedManager().maxDimension());
        assertEquals(30, DataManager.sharedManager().framePerSecond());
        assertFalse(DataManager.sharedManager().showWatermark());

        // Built without an intent, a second settings screen must show the kept values in its
        // labels and switch.
        SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals("800x800", ((TextView) again.findViewById(R.id.tv_quality)).getText().toString());
        assertEquals("30 frames/second", ((TextView) again.findViewById(R.id.tv_fps)).getText().toString());
        assertFalse(((SwitchCompat) again.findViewById(R.id.toggle_watermark)).isChecked());
    }

    @Test
    public void recommendedAppsFromRemoteConfigAndFeedback() throws Exception {
        StandInServer.start();
        MainActivity main = ShellTest.start();
        // The configuration arrives asynchronously, so the test waits for both apps before the
        // screen builds its list.
        GifCompressTest.waitFor(() -> RemoteManager.sharedManager().recommandApps.size() == 2);
        SettingActivity settings = openSettings(main);
        LinearLayout apps = settings.findViewById(R.id.container_apps);
        assertEquals(2, apps.getChildCount());
        assertEquals("Photo Studio", ((TextView) apps.getChildAt(1).findViewById(R.id.tv_title)).getText().toString());
        apps.getChildAt(1).findViewById(R.id.btn_download).performClick();
        // The store link is a market URI built from the second app's package name.
        assertEquals("market://details?id=com.example.photostudio",
                shadowOf(settings).getNextStartedActivity().getDataString());
        // a device without a store app: the tap leaves the settings as they are
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        apps.getChildAt(1).findViewById(R.id.btn_download).performClick();
        assertFalse(settings.isFinishing());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        // The feedback button puts the address on the clipboard.
        settings.findViewById(R.id.btn_feedback).performClick();
        ClipboardManager clipboard = (ClipboardManager) settings.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("feedback@gifmaker.example", clipboard.getText().toString());
    }

    @Test
    public void reviewModeHidesAppsAndRate() {
        // A stored review-mode configuration that still lists an app: the screen must hide the app
        // container without filling it, and hide the rate button.
        UserDefaults.standardUserDefaults().setObject("remote_config",
                "{\"in_review\":true,\"apps\":[{\"title\":\"A\",\"icon_url\":\"\",\"desc\":\"\",\"package_name\":\"a.b\"}]}");
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals(View.GONE, settings.findViewById(R.id.container_apps).getVisibility());
        assertEquals(0, ((LinearLayout) settings.findViewById(R.id.container_apps)).getChildCount());
        assertEquals(View.GONE, settings.findViewById(R.id.btn_rate).getVisibility());
    }

    @Test
    public void profileSheetsLogOutAndDeleteAccount() {
        SettingActivity settings = openSettings(ShellTest.start());
        settings.findViewById(R.id.btn_login).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        // A user without VIP sees the upgrade label on the VIP button.
        assertEquals("升级为会员", ((TextView) profile.findViewById(R.id.btn_vip)).getText().toString());

        profile.findViewById(R.id.btn_logOut).performClick();
        // Row 1 of the sheet confirms, and the profile closes.
        clickSheetRow(1);
        assertTrue(profile.isFinishing());

        // The same intent builds a second profile, since the first is finishing.
        profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        profile.findViewById(R.id.btn_zhuxiao).performClick();
        clickSheetRow(1);
        assertEquals("注销成功", ShadowToast.getTextOfLatestToast());
        assertTrue(profile.isFinishing());
    }

    @Test
    public void vipDialogUnpaidBuysNothing() {
        SettingActivity settings = openSettings(ShellTest.start());
        settings.findViewById(R.id.btn_purchase).performClick();
        AlertDialog vip = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog has no cancel button, and OK without a payment leaves it open and the user
        // not VIP.
        assertEquals(View.GONE, vip.findViewById(R.id.btn_cancel).getVisibility());
        vip.findViewById(R.id.btn_ok).performClick();
        assertTrue(vip.isShowing());
        assertFalse(DataManager.sharedManager().isVip());
    }
}
