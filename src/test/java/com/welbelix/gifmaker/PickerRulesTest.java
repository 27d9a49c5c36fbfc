/*
 * Starts the photo and GIF pickers from Home and drives the picker activity built from the intent
 * the app sent, so the limit and size rule in that intent are what get tested. One test selects 21
 * photos against a cap of 20; the other offers a small and an ordinary GIF.
 */
package com.welbelix.gifmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;

import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.ui.MatisseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.Consumer;

/** The rules the app hands to the picker: the non-VIP cap of 20 photos and GifSizeFilter. */
@RunWith(RobolectricTestRunner.class)
public class PickerRulesTest {

    /** Opens Home, presses the picker button and opens the picker it starts. */
    private static MatisseActivity openPicker(Consumer<MainActivity> button) {
        // With the media permissions granted, the button starts the picker straight away, so its
        // request can be read from the started activities.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO",
                "android.permission.READ_MEDIA_AUDIO");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        button.accept(main);
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(MatisseActivity.class, request).setup().get();
    }

    @Test
    public void nonVipPhotoPickStopsAtTwentyWithVipDialog() throws Exception {
        // 21 photos: one more than the non-VIP cap of 20.
        for (int i = 0; i < 21; i++) {
            GifEditorFlowTest.addMedia("p" + i + ".png", "image/png", new byte[]{1});
        }
        MatisseActivity picker = openPicker(MainActivity::pickPhotos);
        GridView grid = picker.findViewById(MatisseActivity.ID_GRID);
        // The dialogs already shown are counted so only the ones the picker adds are compared.
        int dialogs = ShadowDialog.getShownDialogs().size();
        for (int i = 0; i < 20; i++) {
            grid.performItemClick(null, i, 0);
        }
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        // The 21st tap, at position 20, adds exactly one dialog, the VIP offer, along with a toast
        // naming the 20-photo limit.
        grid.performItemClick(null, 20, 0);
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("普通版本最多拼接20张图片", ShadowToast.getTextOfLatestToast());

        picker.findViewById(MatisseActivity.ID_APPLY).performClick();
        // Only the first 20 selections reach the result.
        assertEquals(20, Matisse.obtainResult(shadowOf(picker).getResultIntent()).size());
    }

    @Test
    public void gifPickRefusesTinyGif() throws Exception {
        GifEditorFlowTest.addMedia("ordinary.gif", "image/gif", GifCompressTest.makeGif(200, 150, 100, 0xFFFF0000));
        // makeGif gets 50, 50 here where ordinary.gif gets 200, 150; this one fails
        // GifSizeFilter's 100x100 minimum.
        GifEditorFlowTest.addMedia("tiny.gif", "image/gif", GifCompressTest.makeGif(50, 50, 100, 0xFFFF0000));
        MatisseActivity picker = openPicker(MainActivity::pickGif);
        GridView grid = picker.findViewById(MatisseActivity.ID_GRID);

        grid.performItemClick(null, 0, 0);  // the newest: tiny.gif
        assertEquals("The GIF must be at least 100x100 pixels", ShadowToast.getTextOfLatestToast());
        picker.findViewById(MatisseActivity.ID_APPLY).performClick();
        // The refused GIF is not selected, so apply has nothing to return and the picker stays
        // open.
        assertFalse(picker.isFinishing());

        grid.performItemClick(null, 1, 0);
        picker.findViewById(MatisseActivity.ID_APPLY).performClick();
        assertEquals(1, Matisse.obtainResult(shadowOf(picker).getResultIntent()).size());
    }
}
