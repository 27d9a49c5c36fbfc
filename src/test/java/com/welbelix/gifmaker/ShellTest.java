/*
 * Builds MainActivity through its full lifecycle and checks the shell: Home first and tab
 * switching, internal storage when shared storage is missing, the square tab hidden in review, and
 * consent before any permission request. It also checks that the remote configuration is fetched
 * and kept, and that the rate prompt appears once. Other tests reuse start() and idle().
 */
package com.welbelix.gifmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welbelix.host.StandInServer;
import com.welbelix.lib.RemoteManager;
import com.welbelix.lib.UserDefaults;
import com.welbelix.privacy.Policy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/** Start and tabs; consent before the permission request; remote config and rating. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    /**
     * Runs both before and after each test, so no DataManager or RemoteManager crosses from one
     * test to the next.
     */
    @Before
    @After
    public void reset() {
        DataManager._instance = null;
        ReflectionHelpers.setStaticField(RemoteManager.class, "instance", null);
    }

    static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Runs the tasks queued on the main looper, such as a fragment switch after a tab click,
     * before a test checks the result.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startsOnHomeAndSwitchesTabs() {
        MainActivity main = start();
        // Home is mFragment2 behind tab 2, with that tab's text in the selected color.
        assertTrue(main.mFragment2.isVisible());
        assertEquals(main.selectedTabColor, main.text_tab2.getCurrentTextColor());
        assertEquals(View.VISIBLE, main.findViewById(R.id.tab3_container).getVisibility());

        main.findViewById(R.id.tab1_container).performClick();
        idle();
        assertTrue(main.mFragment1.isVisible());
        assertFalse(main.mFragment2.isVisible());

        main.findViewById(R.id.tab3_container).performClick();
        idle();
        assertTrue(main.mFragment3.isVisible());
        assertFalse(main.mFragment1.isVisible());

        main.findViewById(R.id.tab2_container).performClick();
        idle();
        assertTrue(main.mFragment2.isVisible());
    }

    // Without shared storage the app keeps its files internally and still starts on Home.
    @Test
    public void startsWithoutSharedStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
        // onCreate runs again so the application picks its path under the new storage state: the
        // files directory with a trailing slash.
        RuntimeEnvironment.getApplication().onCreate();
        assertEquals(RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath() + "/", UIApplication.mAppPath);
        assertTrue(start().mFragment2.isVisible());
    }

    @Test
    public void squareTabHiddenInReview() {
        UserDefaults.standardUserDefaults().setObject("remote_config", "{\"in_review\":true}");
        assertEquals(View.GONE, start().findViewById(R.id.tab3_container).getVisibility());
    }

    @Test
    public void consentShownOnceBeforeRequestAndAgreeRequests() {
        MainActivity main = start();
        main.findViewById(R.id.btn_photos).performClick();
        // A media button first shows the consent dialog; no permission is asked until the user
        // agrees.
        Dialog consent = ShadowDialog.getLatestDialog();
        assertTrue(consent.isShowing());
        assertNull(shadowOf(main).getLastRequestedPermission());
        RecyclerView rows = consent.findViewById(R.id.rv_list);
        assertEquals(1, rows.getAdapter().getItemCount());
        // its links: 《用户协议》 opens the user agreement, 《隐私政策》 the privacy policy
        TextView text = consent.findViewById(R.id.tv_text);
        Spanned links = (Spanned) text.getText();
        String[][] pages = {{"《用户协议》", "http://policy.example/agreement.html"},
                {"《隐私政策》", "http://policy.example/privacy.html"}};
        for (String[] page : pages) {
            // Adding 1 puts the offset inside the link text, so the first span found is the one
            // covering this link rather than one that only touches its edge.
            int at = links.toString().indexOf(page[0]) + 1;
            links.getSpans(at, at, ClickableSpan.class)[0].onClick(text);
            assertEquals(page[1], shadowOf(main).getNextStartedActivity().getDataString());
        }

        consent.findViewById(R.id.tv_request).performClick();
        assertTrue(Policy.policyShowed(main));
        // Agreeing records the consent and then requests permissions, with READ_MEDIA_IMAGES among
        // them.
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(asked).contains(Manifest.permission.READ_MEDIA_IMAGES));
        // the user answers the system's request (refuses); the next ask shows no consent again
        int[] refused = new int[asked.length];
        Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", refused));

        // Once consent is recorded, even a refused request does not bring the dialog back: btn_gif
        // shows no new dialog.
        int shown = ShadowDialog.getShownDialogs().size();
        main.findViewById(R.id.btn_gif).performClick();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void refusingConsentRequestsNothing() {
        MainActivity main = start();
        main.findViewById(R.id.btn_video).performClick();
        // Cancelling leaves consent unrecorded and nothing requested, and an alert about the
        // missing permissions is shown instead.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancel).performClick();
        assertNull(shadowOf(main).getLastRequestedPermission());
        assertFalse(Policy.policyShowed(main));
        assertEquals("缺少必要的权限", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void resumeFetchesRemoteConfigAndKeepsIt() throws Exception {
        StandInServer.start();
        start();
        // The fetch is asynchronous, so the test waits for the two apps from the test server.
        GifCompressTest.waitFor(() -> RemoteManager.sharedManager().recommandApps.size() == 2);
        assertEquals("com.example.gifcam", RemoteManager.sharedManager().recommandApps.get(0).packageName);

        // A new RemoteManager still has both apps and is not in review, so the configuration was
        // stored and not only held in memory.
        ReflectionHelpers.setStaticField(RemoteManager.class, "instance", null);
        assertEquals(2, RemoteManager.sharedManager().recommandApps.size());
        assertFalse(RemoteManager.sharedManager().inReview());
    }

    @Test
    public void ratePromptOnceAfterFiveStarts() {
        // Four starts show no rate prompt; the fifth does.
        for (int i = 0; i < 4; i++) {
            start();
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        MainActivity main = start();
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(rate);
        rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button opens the app's own store page.
        Intent market = shadowOf(main).getNextStartedActivity();
        assertEquals("market://details?id=com.welbelix.gifmaker", market.getDataString());

        // A sixth start shows no new prompt: the latest alert is still the one from the fifth.
        start();
        assertEquals(rate, ShadowAlertDialog.getLatestAlertDialog());
    }
}
