/*
 * Re-edits entries already in My GIFs under Robolectric with native graphics. savedGif or a direct
 * import puts a file into the DataManager list, myGifAction opens MainActivity's My GIFs tab and
 * picks a sheet action for the newest entry, and the returned intent builds GifReeditActivity. One
 * test crops, adds and recolours a text, changes speed and play mode, then checks the new GIF's
 * size, frames, delay and text position from real pixels. Another re-edits a still picture and
 * then saves with the temporary folder blocked; the last builds screens without their hand-off.
 */
package com.welbelix.gifmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;

import com.theartofdev.edmodo.cropper.CropImageActivity;
import com.welbelix.colorpicker.ColorPickerDialog;
import com.welbelix.lib.AnimatedImageView;
import com.welbelix.lib.FileHelper;
import com.welbelix.libgif.GifCodecTest;
import com.yalantis.ucrop.CropView;
import com.yalantis.ucrop.UCropActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import cn.jarlen.photoedit.operate.OperateView;
import cn.jarlen.photoedit.operate.TextObject;

/** Re-edit a saved GIF: crop, add and colour a text, speed, play mode → a new GIF (NATIVE graphics: real pixels). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GifReeditTest {

    /** A GIF of the given frames saved in My GIFs, as a save from the editor leaves it. */
    static String savedGif(int w, int h, int... colors) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File gif = new File(app.getCacheDir(), "saved.gif");
        Files.write(gif.toPath(), GifCompressTest.makeGif(w, h, 100, colors));
        File png = new File(app.getCacheDir(), "saved.png");
        // The thumbnail is a blank ARGB_8888 bitmap of the GIF's size, written through FileHelper
        // into the cache next to the GIF.
        FileHelper.writeImageToPath(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888), png.getPath());
        DataManager.sharedManager().importGifFromPath(gif.getPath(), png.getPath());
        // Returns the path stored in list entry 0, rather than the cache path that was imported.
        return DataManager.sharedManager().gifs.get(0).getGifFilePath();
    }

    /** My GIFs (tab 1): tap the newest GIF, then the sheet's action (0 frames, 1 re-edit). */
    static Intent myGifAction(int action) {
        // Each call builds a fresh MainActivity, so the grid shows the list as it stands,
        // including GIFs saved earlier in the same test.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab1_container).performClick();
        // Idles the main looper after switching tabs, so the My GIFs grid is filled before item 0
        // is clicked.
        idle();
        ((AdapterView<?>) main.findViewById(R.id.gridview_gifs)).performItemClick(null, 0, 0);
        ((AdapterView<?>) ShadowDialog.getLatestDialog().findViewById(R.id.content_list)).performItemClick(null, action, 0);
        // Returns the started intent without building its activity.
        return shadowOf(main).getNextStartedActivity();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(View v, float x, float y) {
        // Goes through dispatchTouchEvent, unlike GifEditorFlowTest.touch, so touch listeners and
        // child views also see the events, which are stamped at time 0.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void cropTextColourSpeedAndPlayModeMakeANewGif() throws Exception {
        // Eight distinct opaque 120 x 80 frames: the first red, the last black.
        savedGif(120, 80, 0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFF00, 0xFF00FFFF, 0xFFFF00FF, 0xFF808080, 0xFF000000);
        GifReeditActivity activity = Robolectric.buildActivity(GifReeditActivity.class, myGifAction(1)).setup().get();
        idle();
        // All eight frames are loaded once the looper has idled.
        assertEquals(8, ((AnimatedImageView) activity.findViewById(R.id.imageview)).getImages().size());

        // crop to 80x60 of the 120x80 frame
        activity.findViewById(R.id.btn_crop).performClick();
        Intent cropRequest = shadowOf(activity).getNextStartedActivityForResult().intent;
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropRequest).setup().get();
        // Reuses the corner-drag helper on the cropper's view to crop 80 x 60 starting at (20,
        // 10).
        GifEditorFlowTest.cropTo((CropView) crop.findViewById(UCropActivity.ID_CROP_VIEW), new Rect(20, 10, 100, 70));
        crop.findViewById(UCropActivity.ID_OK).performClick();
        shadowOf(activity).receiveResult(cropRequest, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());

        // add a text
        activity.findViewById(R.id.btn_addtext).performClick();
        Dialog addText = ShadowDialog.getLatestDialog();
        ((EditText) addText.findViewById(R.id.edit_text)).setText("Hello");
        addText.findViewById(R.id.btn_ok).performClick();
        ViewGroup content = activity.findViewById(R.id.content_container);
        // The text layer is taken as the last child of the content container after the dialog's OK
        // is clicked.
        OperateView operateView = (OperateView) content.getChildAt(content.getChildCount() - 1);
        // The layer's private items list is read by reflection and must hold exactly the one text.
        List<TextObject> items = ReflectionHelpers.getField(operateView, "items");
        assertEquals(1, items.size());

        // its edit corner opens the colour picker: 18 colours in rows of 6; a tap recolours and closes
        Rect r = items.get(0).getRect();
        // Tapping the top-right corner of the text's rectangle opens the colour picker, which is
        // then found by its fragment tag.
        tap(operateView, r.right, r.top);
        idle();
        ColorPickerDialog picker = (ColorPickerDialog) activity.getFragmentManager().findFragmentByTag("color_dialog_test");
        ViewGroup palette = picker.getDialog().findViewById(com.welbelix.colorpicker.R.id.color_picker);
        // The palette holds three row views; with six per row, the last index is 5.
        assertEquals(3, palette.getChildCount());
        // each swatch a circle of its colour filling its place; the current one (white, last) checked
        View swatch = ((ViewGroup) palette.getChildAt(0)).getChildAt(0);
        Bitmap shot = Bitmap.createBitmap(swatch.getWidth(), swatch.getHeight(), Bitmap.Config.ARGB_8888);
        swatch.draw(new Canvas(shot));
        // The first swatch, drawn into its own bitmap, shows 0xFFC0392B at its centre.
        assertEquals(0xFFC0392B, shot.getPixel(shot.getWidth() / 2, shot.getHeight() / 2));
        // The pixel at (1, 1) is fully transparent, so the circle leaves the swatch's corner
        // empty.
        assertEquals(0, shot.getPixel(1, 1));
        // The check mark shows on item 5 of row 2, the last swatch, for the current colour.
        assertEquals(View.VISIBLE, ((ViewGroup) palette.getChildAt(2)).getChildAt(5)
                .findViewById(com.welbelix.colorpicker.R.id.color_picker_checkmark).getVisibility());
        swatch.performClick();
        idle();
        // Clicking the swatch writes its colour into the text object's color field and removes the
        // picker fragment.
        assertEquals(0xFFC0392B, (int) ReflectionHelpers.getField(items.get(0), "color"));
        assertNull(activity.getFragmentManager().findFragmentByTag("color_dialog_test"));

        // slowest speed: 8 x 100 ms
        tap(activity.findViewById(R.id.seekbar), 0, 5);
        // reverse, then reverse-then-forward: 8 + 7 frames
        activity.findViewById(R.id.btn_playmode).performClick();
        // Tapping the speed slider at x = 0 picks the slowest speed. The two play-mode clicks give
        // reverse, then reverse-then-forward: 8 + 7 = 15 frames.
        activity.findViewById(R.id.btn_playmode).performClick();

        // The count before saving, so the later check is that exactly one GIF was added.
        int listed = DataManager.sharedManager().gifs.size();
        activity.findViewById(R.id.btSave).performClick();
        GifCompressTest.waitFor(activity::isFinishing);
        assertEquals(GifPreviewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(listed + 1, DataManager.sharedManager().gifs.size());
        // The expected [width, height, frames, delay] is the 80 x 60 crop, 15 frames and a delay
        // of 800 at the slowest speed.
        assertEquals(Arrays.toString(new int[]{80, 60, 15, 800}),
                Arrays.toString(GifCompressTest.gifInfo(DataManager.sharedManager().gifs.get(0).getGifFilePath())));
        // the text stays where it was shown, over the middle of the cropped picture
        Bitmap frame = GifCodecTest.decode(new File(DataManager.sharedManager().gifs.get(0).getGifFilePath()), null).get(0);
        // Computes the centroid of pixels whose red channel is above 150. The text colour has red
        // 0xC0 = 192, so its pixels count wherever the frame beneath has a lower red value.
        int n = 0, sx = 0, sy = 0;
        for (int y = 0; y < 60; y++) {
            for (int x = 0; x < 80; x++) {
                if (Color.red(frame.getPixel(x, y)) > 150) {
                    n++; sx += x; sy += y;
                }
            }
        }
        // The mean x and y must be within 4 of (40, 30), the centre of the 80 x 60 frame.
        assertEquals(40, sx / n, 4);
        assertEquals(30, sy / n, 4);
    }

    // A still picture in My GIFs is re-edited as a square with the picture centred; a save that
    // cannot write its GIF imports and previews nothing.
    @Test
    public void stillPictureIsCentredInItsSquare_failedSaveImportsNothing() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File png = new File(app.getCacheDir(), "still.png");
        Files.write(png.toPath(), GifEditorFlowTest.png(200, 100, 0xFF0000));
        // The same PNG serves as both the GIF path and the thumbnail path, so the entry is a still
        // 200 x 100 picture.
        DataManager.sharedManager().importGifFromPath(png.getPath(), png.getPath());
        GifReeditActivity activity = Robolectric.buildActivity(GifReeditActivity.class, myGifAction(1)).setup().get();
        idle();
        int listed = DataManager.sharedManager().gifs.size();
        activity.findViewById(R.id.btSave).performClick();
        // This save succeeds: a preview follows and exactly one GIF is added.
        assertTrue(GifCompressTest.previewAfterSave(activity));
        assertEquals(listed + 1, DataManager.sharedManager().gifs.size());
        Bitmap frame = GifCodecTest.decode(new File(DataManager.sharedManager().gifs.get(0).getGifFilePath()), null).get(0);
        // The first decoded frame must be square.
        int side = frame.getWidth();
        assertEquals(side, frame.getHeight());
        // 2:1 in a square: white bands above and below, the picture across the middle
        GifCodecTest.assertColor(0xFFFFFFFF, frame.getPixel(side / 2, side / 8), 30);
        GifCodecTest.assertColor(0xFFFF0000, frame.getPixel(side / 2, side * 3 / 8), 30);
        GifCodecTest.assertColor(0xFFFF0000, frame.getPixel(side / 2, side * 5 / 8), 30);
        GifCodecTest.assertColor(0xFFFFFFFF, frame.getPixel(side / 2, side * 7 / 8), 30);

        // With the temp folder blocked, the newest entry, now the GIF just saved, is re-edited and
        // saved again.
        GifCompressTest.blockTempFolder();
        GifReeditActivity failing = Robolectric.buildActivity(GifReeditActivity.class, myGifAction(1)).setup().get();
        idle();
        failing.findViewById(R.id.btSave).performClick();
        assertFalse(GifCompressTest.previewAfterSave(failing));
        assertFalse(failing.isFinishing());
        // No preview follows, the screen stays open, and the list count stays at listed + 1.
        assertEquals(listed + 1, DataManager.sharedManager().gifs.size());
    }

    // Screens recreated after their process was gone have lost the picture hand-off and close.
    @Test
    public void screensWithoutTheirHandOffClose() {
        // Clears the static g_gifPath, then builds both screens with no intent; each must finish
        // itself.
        ReflectionHelpers.setStaticField(GifReeditActivity.class, "g_gifPath", null);
        assertTrue(Robolectric.buildActivity(GifReeditActivity.class).setup().get().isFinishing());
        assertTrue(Robolectric.buildActivity(ImageActivity.class).setup().get().isFinishing());
    }
}
