/*
 * Seeds the app's gifs folder with three GIF files and a data.json listing them, then opens the My
 * GIFs tab and checks the grid follows that list. Two entries are then selected and deleted in
 * edit mode, and the test checks that the file and the stored list shrink and that the back key
 * leaves edit mode.
 */
package com.welbelix.gifmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.GridView;

import com.welbelix.lib.FileHelper;
import com.welbelix.lib.RemoteManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** My GIFs lists data.json newest first and deletes in edit mode (its frames and re-edit actions: FramesTest, GifReeditTest). */
@RunWith(RobolectricTestRunner.class)
public class MyGifsTest {
    MainActivity main;
    GridView grid;

    @Before
    public void setUp() throws Exception {
        // Clearing both singletons makes the next sharedManager() calls build new managers from
        // what is on disk, not from an earlier test.
        DataManager._instance = null;
        ReflectionHelpers.setStaticField(RemoteManager.class, "instance", null);
        String dir = UIApplication.mAppPath + "/gifs/";
        new File(dir).mkdirs();
        for (String name : new String[]{"new", "mid", "old"}) {
            FileHelper.writeFileAsString(dir + name + ".gif", "GIF89a");
        }
        // The listed order new, mid, old is the order the grid must show: position 0 is new.gif
        // and position 2 is old.gif.
        FileHelper.writeFileAsString(dir + "data.json", "{\"gifs\":[{\"gif\":\"new.gif\",\"thumb\":\"new.png\"},"
                + "{\"gif\":\"mid.gif\",\"thumb\":\"mid.png\"},{\"gif\":\"old.gif\",\"thumb\":\"old.png\"}]}");
        main = ShellTest.start();
        // Tab 1 holds the grid; idle() runs the queued fragment switch before the grid is looked
        // up.
        main.findViewById(R.id.tab1_container).performClick();
        ShellTest.idle();
        grid = main.findViewById(R.id.gridview_gifs);
    }

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(RemoteManager.class, "instance", null);
    }

    private String gifAt(int position) {
        return ((GifInfo) grid.getAdapter().getItem(position)).gifFileName;
    }

    @Test
    public void listsNewestFirstAndDeletesSelectedInEditMode() throws Exception {
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals("new.gif", gifAt(0));
        assertEquals("old.gif", gifAt(2));

        main.findViewById(R.id.btn_edit).performClick();
        // Positions 0 and 2 select new.gif and old.gif, so only mid.gif should be left after the
        // delete.
        grid.performItemClick(null, 0, 0);
        grid.performItemClick(null, 2, 2);
        main.findViewById(R.id.btn_delete).performClick();
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("mid.gif", gifAt(0));
        assertFalse(new File(UIApplication.mAppPath + "/gifs/new.gif").exists());
        assertFalse(main.mFragment1.mMyAdapter.editMode);
        // A new DataManager rereads data.json, so the count of 1 shows the deletion was saved.
        DataManager._instance = null;
        assertEquals(1, DataManager.sharedManager().gifs.size());

        main.findViewById(R.id.btn_edit).performClick();
        // While edit mode is on, the back key returns true and turns edit mode off.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(main.mFragment1.mMyAdapter.editMode);
    }
}
