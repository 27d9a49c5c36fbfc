/*
 * Saves a GIF with one solid colour per frame, opens the frames screen on it, and checks that the
 * grid shows the frames in source order. A frame's sheet is then used twice: row 0 writes the
 * frame to the public Pictures album, confirmed through MediaStore, and row 1 starts an
 * ACTION_SEND whose stream Uri is opened and decoded. Before each test the FileProvider root cache
 * is emptied, so Uris are built against that test's storage directories.
 */
package com.welbelix.gifmaker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;

/** The frames of a saved GIF, in order; a frame's sheet saves it to the album and shares it. */
@RunWith(RobolectricTestRunner.class)
public class FramesTest {

    private static Dialog openSheet(GridView grid, int position) {
        // The tile comes from getView with no view to reuse and is clicked straight away. The
        // sheet must therefore be wired in getView itself, and the latest dialog is taken as that
        // sheet.
        grid.getAdapter().getView(position, null, grid).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private static int imageCount(Application app) {
        try (Cursor c = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            // A null cursor counts as zero images.
            return c == null ? 0 : c.getCount();
        }
    }

    /** FileProvider caches its roots in a static; each test has its own storage directories. */
    @Before
    public void forgetFileProviderRoots() {
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(androidx.core.content.FileProvider.class, "sCache").clear();
    }

    @Test
    public void framesInOrderThenSaveToAlbumAndShare() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int[] colors = {0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFF00, 0xFF00FFFF, 0xFFFF00FF};
        GifReeditTest.savedGif(40, 30, colors);
        FramesActivity activity = Robolectric.buildActivity(FramesActivity.class, GifReeditTest.myGifAction(0)).setup().get();
        // Frames are decoded asynchronously; the grid is checked only after all six are in.
        GifCompressTest.waitFor(() -> activity.images.size() == colors.length);
        GridView grid = activity.findViewById(R.id.gridview1);
        assertEquals(colors.length, grid.getAdapter().getCount());
        for (int i = 0; i < colors.length; i++) {
            // Pixel (3, 3) of each frame must be that frame's colour, which proves the order.
            assertEquals(colors[i], activity.images.get(i).getPixel(3, 3));
        }

        // the sheet's pager opens on the tapped frame; "save to album" (row 0) writes it there
        Dialog sheet = openSheet(grid, 2);
        assertEquals(2, ((ViewPager) sheet.findViewById(R.id.viewpager)).getCurrentItem());
        File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "gifmaker");
        // The count is taken before the save, so completion can be detected as exactly one more
        // row.
        int images = imageCount(app);
        ((AdapterView<?>) sheet.findViewById(R.id.content_grid)).performItemClick(null, 0, 0);
        // done once it is in MediaStore
        GifCompressTest.waitFor(() -> imageCount(app) == images + 1);
        // The album folder is expected to hold only this file, since the first entry is taken as
        // the saved frame. It keeps the source's 40 px width and frame 2's colour.
        Bitmap saved = BitmapFactory.decodeFile(album.listFiles()[0].getPath());
        assertEquals(40, saved.getWidth());
        assertEquals(colors[2], saved.getPixel(3, 3));

        // sharing (row 1) sends a file that exists
        sheet = openSheet(grid, 4);
        ((AdapterView<?>) sheet.findViewById(R.id.content_grid)).performItemClick(null, 1, 0);
        // Sharing starts its activity asynchronously; peek waits without consuming it, and the
        // next line then takes it.
        GifCompressTest.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // Opening the stream through the content resolver proves the Uri resolves to a readable
        // file, and frame 4's colour proves it is the tapped frame.
        try (InputStream in = app.getContentResolver().openInputStream(stream)) {
            Bitmap sent = BitmapFactory.decodeStream(in);
            assertEquals(colors[4], sent.getPixel(3, 3));
        }
    }
}
