/*
 * Drives the third tab of MainActivity under Robolectric against the gifserver.example feed. The
 * first test waits for both feed adapters to fill, scrolls to load a further page and fires the
 * pull-to-refresh listener. It then works through an item's action sheet rows for saving, sharing
 * and reporting. The second test detaches and reattaches the fragment, points a TimeLine at a
 * missing URL, and removes the fragment while a share download runs. setUp starts the server and
 * clears DataManager's singleton and FileProvider's root cache before each test, and waitFor is
 * also called by TextGifTest.
 */
package com.welbelix.gifmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.welbelix.host.StandInServer;
import com.welbelix.lib.NotificationCenter;
import com.welbelix.model.TimeLine;

import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Observer;
import java.util.function.BooleanSupplier;

/** Tab 3's newest and hottest GIFs from the feed server, refresh, more, and an item's sheet. */
@RunWith(RobolectricTestRunner.class)
public class SquareFragmentTest {

    /**
     * Checks done first, so a condition that is already true returns at once; otherwise it fails
     * with "timed out" after 30 s of wall-clock time. Each round advances the main looper by 20 ms
     * of fake time, so posted and delayed main-thread work runs. It then sleeps 20 ms of real time
     * so background loads can move on.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Taps row `which` of the latest action sheet. */
    static void pickRow(int which) {
        // Reads the grid from the most recent dialog, so it must follow the tap that opened the
        // sheet; rows are 0-based.
        AdapterView<?> rows = ShadowDialog.getLatestDialog().findViewById(R.id.content_grid);
        // performItemClick needs a row view, so the adapter builds a fresh one; the index is
        // passed as both position and id.
        rows.performItemClick(rows.getAdapter().getView(which, null, rows), which, which);
    }

    /**
     * Depth-first search for a TextView whose text equals text exactly. A match returns isShown(),
     * which is false if it or an ancestor is hidden; a parent keeps searching its other children
     * after a false, so the result is true when any matching TextView is on screen.
     */
    static boolean shows(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v.isShown();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }

    /** Drags a finger by dy from the view's first cell. */
    static void drag(View v, float dy) {
        // The event times are fake, so nothing sleeps. The gesture is one DOWN at a quarter of the
        // width and y 20, then ten MOVEs 50 ms apart, each covering a tenth of dy, then an UP at
        // 600 ms. For dy = 300 the moves land at y = 50, 80 … 320.
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 4f, y = 20;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, MotionEvent.ACTION_MOVE, x, y + dy * i / 10, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, x, y + dy, 0));
    }

    /**
     * Runs before every test, so state held in DataManager's static _instance by an earlier test
     * is not reused.
     */
    @Before
    public void setUp() {
        StandInServer.start();
        DataManager._instance = null;
        // FileProvider caches its roots in a static; each test has its own storage directories.
        org.robolectric.util.ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(
                androidx.core.content.FileProvider.class, "sCache").clear();
    }

    @Test
    public void feedTabsRefreshMoreAndSheet() throws Exception {
        // setup() takes the activity to resumed; after the tab click, idle() runs the pending
        // main-thread work so fragment3 exists before it is looked up.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.tab3_container).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SquareFragment square = (SquareFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment3");
        // Both lists must reach a first page of 30; the first item's URL then tells the two feeds
        // apart.
        waitFor(() -> square.adapter1.getItemCount() == 30 && square.adapter2.getItemCount() == 30);
        assertTrue(square.adapter1.gifs.get(0).gifUrl.endsWith("/bird-1.gif"));
        assertTrue(square.adapter2.gifs.get(0).gifUrl.endsWith("/dog-2.gif"));

        // Scrolling far past the end makes the grid ask for the next page, which the test expects
        // to add 15 items, making 45.
        square.gridView1.scrollBy(0, 100000);
        waitFor(() -> square.adapter1.getItemCount() == 45);
        // The pull gesture ends in a view animation that Robolectric does not draw; its listener is what it calls.
        Field pulled = SwipeRefreshLayout.class.getDeclaredField("mListener");
        // mListener is private, so reflection is needed. Calling onRefresh reloads the first page,
        // and the count drops from 45 back to 30.
        pulled.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) pulled.get(square.swipRefreshLayout1)).onRefresh();
        waitFor(() -> square.adapter1.getItemCount() == 30);
        // findViewHolderForAdapterPosition returns null for rows not laid out, so the grid is
        // scrolled back and idled first.
        square.gridView1.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();

        // Row 3 of the sheet saves the item; the test expects exactly one more GIF in
        // DataManager's list.
        int saved = DataManager.sharedManager().gifs.size();
        square.gridView1.findViewHolderForAdapterPosition(1).itemView.performClick();
        pickRow(3);
        waitFor(() -> DataManager.sharedManager().gifs.size() == saved + 1);

        square.gridView1.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Row 2 shares the item. The GIF is downloaded to tmp3.gif under mAppPath and sent in an
        // ACTION_SEND intent whose stream URI ends in that name, and waitFor covers the download
        // time.
        pickRow(2);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/tmp3.gif"));
        assertTrue(new File(UIApplication.mAppPath + "tmp3.gif").length() > 0);

        square.gridView1.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Row 4 reports the item; the dialog it opens must visibly show the report-success text.
        pickRow(4);
        Dialog hud = ShadowDialog.getLatestDialog();
        assertTrue(shows(hud.getWindow().getDecorView(), "举报成功"));
    }

    // A recreated view has its two pages once; an error page in place of the feed keeps the feed
    // and its saved copy; a QQ share whose download ends after the fragment left does nothing.
    @Test
    public void recreatedViewErrorReplyAndLateShare() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.tab3_container).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        FragmentManager fragments = activity.getSupportFragmentManager();
        SquareFragment square = (SquareFragment) fragments.findFragmentByTag("fragment3");
        // Also waits for newLine.isUpdating to be false, so no load is still running when the view
        // is torn down.
        waitFor(() -> square.adapter1.getItemCount() == 30 && !DataManager.sharedManager().newLine.isUpdating);
        // commitNow runs each transaction at once, so the view is destroyed and rebuilt before the
        // page count is read.
        fragments.beginTransaction().detach(square).commitNow();
        fragments.beginTransaction().attach(square).commitNow();
        assertEquals(2, square.mViewPager.getAdapter().getCount());
        waitFor(() -> square.adapter1.getItemCount() == 30 && !DataManager.sharedManager().newLine.isUpdating);

        // Only updateUrl is overridden, to a path the server does not have. The list already holds
        // 30 GIFs when built, so those come from state kept by the earlier load.
        TimeLine errorPage = new TimeLine(1) {
            @Override
            public String updateUrl() {
                return "http://gifserver.example/app/missing.php";
            }
        };
        assertEquals(30, errorPage.gifs.size());
        boolean[] posted = {false};
        // The observer only flags that feeds_updated was posted, which marks the end of the failed
        // update. It is removed afterwards so later posts don't touch the array.
        Observer observer = (o, arg) -> posted[0] = true;
        NotificationCenter.defaultCenter().addObserver("feeds_updated", observer);
        errorPage.updateLatest();
        waitFor(() -> posted[0]);
        NotificationCenter.defaultCenter().removeObserver("feeds_updated", observer);
        assertEquals(30, errorPage.gifs.size());
        // A fresh TimeLine(1) still holding 30 shows the stored copy was not overwritten by the
        // failed reply.
        assertEquals(30, new TimeLine(1).gifs.size());

        square.gridView1.findViewHolderForAdapterPosition(1).itemView.performClick();
        pickRow(2);
        Dialog sending = ShadowDialog.getLatestDialog();
        // The fragment goes while the share's download and its dialog are still running. The test
        // then waits for that dialog to close and expects no started activity.
        fragments.beginTransaction().remove(square).commitNow();
        waitFor(() -> !sending.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
