/*
 * Runs keyword searches in SearchActivity, opened from Home's tab 3, against the local server
 * StandInServer starts. One test checks a two-item first page, a third item after scrolling,
 * saving a result into DataManager, and an empty grid for a word with no match. The other stores a
 * review-mode configuration and checks that a banned keyword is refused.
 */
package com.welbelix.gifmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;

import com.welbelix.host.StandInServer;
import com.welbelix.lib.RemoteManager;
import com.welbelix.lib.UserDefaults;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/** Search from tab 3 finds the server's GIFs by keyword, pages on scroll, and saves one. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    @Before
    public void setUp() {
        StandInServer.start();
        // A fresh DataManager makes the saved count below start from stored data.
        DataManager._instance = null;
    }

    /** A fresh RemoteManager, as on the next start, reads the stored configuration. */
    static void restartRemoteManager() throws Exception {
        // Clears the static singleton by reflection so the next sharedManager() builds a new
        // manager.
        Field instance = RemoteManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void tearDown() throws Exception {
        restartRemoteManager();
    }

    static SearchActivity openSearch() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab3_container).performClick();
        // The tab switch is queued on the main looper; idling runs it so the fragment holding
        // btn_search is shown.
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.btn_search).performClick();
        return Robolectric.buildActivity(SearchActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    static void search(SearchActivity activity, String key) {
        EditText edit = activity.findViewById(R.id.edit_search);
        edit.setText(key);
        // Fires the keyboard's search action, the same path a user's search key takes.
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    @Test
    public void keywordResultsMoreOnScrollNoMatchAndSave() throws Exception {
        SearchActivity activity = openSearch();
        GridView grid = activity.findViewById(R.id.gridview1);
        search(activity, "cat");
        SquareFragmentTest.waitFor(() -> grid.getCount() == 2 && !activity.fetching);
        assertTrue(activity.images.get(0).origURL.endsWith("/cat-1.gif"));

        // Dragging up by 300 pixels scrolls toward the end of the grid, which fetches the next
        // page.
        SquareFragmentTest.drag(grid, -300);
        SquareFragmentTest.waitFor(() -> grid.getCount() == 3 && !activity.fetching);
        assertTrue(activity.images.get(2).origURL.endsWith("/cat-3.gif"));

        int saved = DataManager.sharedManager().gifs.size();
        grid.getChildAt(0).performClick();
        // Picks row 3 of the sheet the tap opens; the wait then expects exactly one more saved
        // GIF.
        SquareFragmentTest.pickRow(3);
        SquareFragmentTest.waitFor(() -> DataManager.sharedManager().gifs.size() == saved + 1);

        search(activity, "zebra");
        SquareFragmentTest.waitFor(() -> !activity.fetching);
        assertEquals(0, grid.getCount());
    }

    @Test
    public void reviewModeRefusesBannedWord() throws Exception {
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // Waits for the activity's own configuration fetch to store its answer, so the review-mode
        // value written next is not overwritten by it.
        SquareFragmentTest.waitFor(() -> !UserDefaults.standardUserDefaults().stringForKey("remote_config", "").isEmpty());
        // The stored configuration says review mode, as the server's next answer would.
        UserDefaults.standardUserDefaults().setObject("remote_config", "{\"in_review\":true}");
        restartRemoteManager();
        search(activity, "美女");
        assertEquals("您搜索的关键字尺度太大，请换其他关键字", ShadowToast.getTextOfLatestToast());
        // The refused keyword is never taken as the current search key.
        assertEquals(null, activity.mSearchKey);
    }
}
