/*
 * Drives the GIF maker end to end under Robolectric with native graphics: each test puts pictures
 * into the MediaStore, taps a Home button, runs the picker that MainActivity started for a result
 * and feeds its result back, then builds the GifEditorActivity that result launched. Edits are
 * made by real clicks and synthetic touches on the editor's views. A save is followed through the
 * size dialog, the finishing editor and the GifPreviewActivity it starts, down to the width,
 * height, frame count and delay read back from entry 0 of the DataManager list. The helpers must
 * run in this order, since each reads the activity its predecessor caused to be started.
 */
package com.welbelix.gifmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;

import androidx.appcompat.app.AlertDialog;

import com.welbelix.canvas.CanvasView;
import com.welbelix.lib.AnimatedImageView;
import com.welbelix.lib.ImagesRangeSlider;
import com.welbelix.lib.Slider;
import com.welbelix.libgif.GifCodecTest;
import com.yalantis.ucrop.UCropActivity;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.ui.MatisseActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** Photos or a GIF from Home through the picker into the editor, edited and saved. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GifEditorFlowTest {
    /**
     * Opaque ARGB colours. Photos are written with the alpha byte masked off, while decoded GIF
     * frames are compared with them as full ARGB values, so getPixel on a red frame must return
     * 0xFFFF0000.
     */
    static final int[] COLORS = {0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFF00, 0xFF00FFFF};

    MainActivity main;

    @Before
    public void setUp() {
        // Clears the static DataManager instance before each test, so the gifs counts and
        // gifs.get(0) lookups below are not made against an instance left by an earlier test.
        DataManager._instance = null;
        // Grants the media and storage permissions before MainActivity is built, so they are
        // already held while it and the picker start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // setup() takes the activity through create, start and resume, so its buttons can be
        // clicked at once.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Encodes a single-colour w x h PNG through javax ImageIO. TYPE_INT_RGB has no alpha, so the
     * picture is fully opaque and only the low 24 bits of rgb matter.
     */
    static byte[] png(int w, int h, int rgb) throws Exception {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** Puts a file in the device's MediaStore, where the picker lists it (newest first). */
    static void addMedia(String name, String mime, byte[] data) throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        v.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        // Video MIME types go into the video collection and every other type into the images one,
        // whatever the bytes are. This is what lets tests list files that are not pictures, or PNG
        // bytes under a GIF name.
        Uri uri = resolver.insert(mime.startsWith("video/") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        // The bytes are written through the content URI that the insert returned, and
        // try-with-resources closes the stream.
        try (OutputStream out = resolver.openOutputStream(uri)) {
            out.write(data);
        }
    }

    /** Runs the picker main started, taps the positions, and hands the result back. */
    static void pick(MainActivity main, int... positions) {
        // Takes the intent that main started for a result, which must be the picker's, and builds
        // MatisseActivity from that very intent.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        MatisseActivity picker = Robolectric.buildActivity(MatisseActivity.class, intent).setup().get();
        GridView grid = picker.findViewById(MatisseActivity.ID_GRID);
        // Each position is clicked on the grid in the given order. The item view is null, so only
        // the position and id reach the listener.
        for (int p : positions) grid.performItemClick(null, p, 0);
        picker.findViewById(MatisseActivity.ID_APPLY).performClick();
        // Empties main's queue of started activities before the result is delivered, so the next
        // started activity read afterwards is the one that main's result handling launches.
        shadowOf(main).clearNextStartedActivities();
        // Returns the picker's result code and data to main against the original request intent,
        // as the system would after the picker finished.
        shadowOf(main).receiveResult(intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /**
     * Builds the editor from the intent main just started, then waits until the play view holds at
     * least one frame, since frames may arrive after setup() returns.
     */
    GifEditorActivity openEditor() throws Exception {
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(GifEditorActivity.class.getName(), intent.getComponent().getClassName());
        GifEditorActivity editor = Robolectric.buildActivity(GifEditorActivity.class, intent).setup().get();
        AnimatedImageView view = editor.findViewById(R.id.imageview);
        GifCompressTest.waitFor(() -> view.getImages() != null && view.getImages().size() > 0);
        return editor;
    }

    /**
     * Returns the list the play view currently plays, so after trims and play modes it reflects
     * the edited order rather than the picked pictures.
     */
    static List<Bitmap> playList(GifEditorActivity editor) {
        return ((AnimatedImageView) editor.findViewById(R.id.imageview)).getImages();
    }

    /** Picks the size list's item (the last is Customize) and waits for the save. */
    static void chooseSize(GifEditorActivity editor, int item) {
        editor.findViewById(R.id.btSave).performClick();
        AlertDialog sizes = (AlertDialog) ShadowDialog.getLatestDialog();
        // A negative item selects the last row, count - 1; for example, with four rows, -1 clicks
        // row 3. The dialog is the latest one shown after the save button is pressed.
        sizes.getListView().performItemClick(null, item < 0 ? sizes.getListView().getCount() - 1 : item, 0);
    }

    /** Picks Customize in the size list and types the width; the size dialog. */
    static Dialog typeCustomWidth(GifEditorActivity editor, String width) {
        chooseSize(editor, -1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText field = dialog.findViewById(R.id.edit_width);
        // Focuses the width field before setting its text, as a user typing would.
        // customSizeRefusesZeroWidth then reads the height that is filled in from it.
        field.requestFocus();
        field.setText(width);
        return dialog;
    }

    /** Waits for the save, opens the preview it starts; [width, height, frames, delay] of the GIF listed in My GIFs. */
    static int[] saved(GifEditorActivity editor) throws Exception {
        // A save ends with the editor finishing, so waiting on isFinishing waits for the save. The
        // preview must be the next activity the editor started.
        GifCompressTest.waitFor(editor::isFinishing);
        Intent intent = shadowOf(editor).getNextStartedActivity();
        assertEquals(GifPreviewActivity.class.getName(), intent.getComponent().getClassName());
        GifPreviewActivity preview = Robolectric.buildActivity(GifPreviewActivity.class, intent).setup().get();
        // The preview is built from the editor's intent and must be animating before it is closed.
        assertTrue(((AnimatedImageView) preview.findViewById(R.id.imageview)).isAnimating());
        preview.finish();
        // Reads the GIF at index 0 of the DataManager list, which the tests treat as the one just
        // saved.
        return GifCompressTest.gifInfo(DataManager.sharedManager().gifs.get(0).getGifFilePath());
    }

    /** count photos of w x h, then the files of more, all picked oldest first. */
    GifEditorActivity editorWithPhotos(int count, int w, int h, byte[]... more) throws Exception {
        // Photos are named p0, p1 ... with colours taken from COLORS, so count can be at most
        // five. The extra files follow as m0, m1 ...
        for (int i = 0; i < count; i++) addMedia("p" + i + ".png", "image/png", png(w, h, COLORS[i] & 0xFFFFFF));
        for (int i = 0; i < more.length; i++) addMedia("m" + i + ".png", "image/png", more[i]);
        main.findViewById(R.id.btn_photos).performClick();
        int[] positions = new int[count + more.length];
        // The picker lists newest first, so the oldest file sits at the last position. Positions
        // therefore run from length - 1 down to 0, and the editor receives the files in the order
        // they were added; for example, three photos give {2, 1, 0}.
        for (int i = 0; i < positions.length; i++) positions[i] = positions.length - 1 - i;
        pick(main, positions);
        return openEditor();
    }

    static void touch(View view, int action, float x) {
        // Builds a single-pointer event at x on the vertical middle of the view and sends it
        // straight to onTouchEvent, with no dispatch. The event is recycled afterwards.
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, view.getHeight() / 2f, 0);
        view.onTouchEvent(event);
        event.recycle();
    }

    // Three photos, saved at 250, previewed, listed in My GIFs.
    @Test
    public void photosToGifAt250() throws Exception {
        GifEditorActivity editor = editorWithPhotos(3, 300, 200);
        assertEquals(3, playList(editor).size());
        // The watermark container is visible here, where the test leaves the show_watermark
        // preference untouched.
        assertEquals(View.VISIBLE, editor.findViewById(R.id.watermark_container).getVisibility());

        // Row 0 of the size list gives a width of 250.
        chooseSize(editor, 0);
        int[] info = saved(editor);
        assertEquals(1, DataManager.sharedManager().gifs.size());
        assertTrue(new File(DataManager.sharedManager().gifs.get(0).getThumbFilePath()).exists());
        assertEquals(250, info[0]);
        // The height keeps the 300 x 200 aspect: 200 * 250 / 300 = 166.67, which comes out as 166.
        assertEquals(166, info[1]);
        assertEquals(3, info[2]);
        // Three frames with a delay of 400 at the default speed.
        assertEquals(400, info[3]);
    }

    // Speed, trim and play mode change the saved GIF.
    @Test
    public void speedTrimAndPlayModeShapeTheGif() throws Exception {
        GifEditorActivity editor = editorWithPhotos(4, 300, 200);
        List<Bitmap> frames = new ArrayList<>(playList(editor));

        Slider speed = editor.findViewById(R.id.seekbar);
        // Pressing and releasing at the slider's full width sets a frame interval of 50, which the
        // saved GIF later keeps as its delay.
        touch(speed, MotionEvent.ACTION_DOWN, speed.getWidth());
        touch(speed, MotionEvent.ACTION_UP, speed.getWidth());
        assertEquals(50, ((AnimatedImageView) editor.findViewById(R.id.imageview)).getFrameInterval());

        // Drag the upper thumb left by 1.5 frames: frames 0..2 stay.
        ImagesRangeSlider range = editor.findViewById(R.id.range_slider);
        // Starts 5 px inside the right edge, on the upper thumb, and moves left by 1.5 frames'
        // worth of pixels. Of the four frames, indices 0 to 2 remain.
        drag(range, range.getWidth() - 5, -1.5f);
        assertEquals(3, playList(editor).size());

        editor.findViewById(R.id.btn_playmode).performClick(); // reverse
        // After the first click (reverse), the kept frames play as 2, 1, 0. assertSame checks the
        // very same Bitmap objects, not equal pixels.
        assertSame(frames.get(2), playList(editor).get(0));
        assertSame(frames.get(0), playList(editor).get(2));
        editor.findViewById(R.id.btn_playmode).performClick(); // reverse, then forward
        // The second click (reverse then forward) gives five frames: the three reversed, then two
        // more going forward.
        assertEquals(5, playList(editor).size());

        chooseSize(editor, 0);
        int[] info = saved(editor);
        // The saved GIF keeps both edits: 5 frames and a delay of 50.
        assertEquals(5, info[2]);
        assertEquals(50, info[3]);
    }

    /** Drags the top-left and bottom-right corners so the crop becomes r (source pixels). */
    static void cropTo(com.yalantis.ucrop.CropView view, Rect r) {
        Rect all = view.getCropRect(); // the whole image at first, fitted into the view
        // The fit scale is the smaller of the two view-to-image ratios; for example, a 300 x 200
        // crop rect in a 600 x 600 view gives s = min(2, 3) = 2.
        float s = Math.min(view.getWidth() / (float) all.width(), view.getHeight() / (float) all.height());
        // The fitted image is centred, so the leftover space is split evenly. In that example, x0
        // = 0 and y0 = (600 - 400) / 2 = 100.
        float x0 = (view.getWidth() - all.width() * s) / 2;
        float y0 = (view.getHeight() - all.height() * s) / 2;
        // Moves the top-left corner from the image's corner to r's. For r = (30, 20, 130, 80) in
        // the example, that is from (0, 100) to (60, 140).
        dragFromTo(view, x0, y0, x0 + r.left * s, y0 + r.top * s);
        // Moves the bottom-right corner from the image's own corner to r's right and bottom. In
        // the example, that is from (600, 500) to (260, 260).
        dragFromTo(view, x0 + all.width() * s, y0 + all.height() * s, x0 + r.right * s, y0 + r.bottom * s);
    }

    private static void dragFromTo(View view, float x, float y, float toX, float toY) {
        // Sends down, a single move straight to the target, then up, all stamped at time 0 and
        // sent to onTouchEvent directly.
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    /** Drags a range slider thumb from x by the given number of frames. */
    static void drag(ImagesRangeSlider range, float x, float frames) {
        // Converts a frame count to pixels as the slider's position for that count minus its
        // position for 0, so a negative count moves left. For example, if 1.5 sits 60 px past 0,
        // then -1.5 moves 60 px left.
        float to = x + (float) (range.positionForValue(frames) - range.positionForValue(0));
        touch(range, MotionEvent.ACTION_DOWN, x);
        touch(range, MotionEvent.ACTION_MOVE, to);
        touch(range, MotionEvent.ACTION_UP, to);
        // Runs whatever the main looper has pending, so the caller reads the play list after it
        // has been updated.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Kept between openChooser and saveChoice, since the result must be returned against the same
     * request intent the editor started.
     */
    Intent chooserIntent;

    ChooseFrameActivity openChooser(GifEditorActivity editor) {
        editor.findViewById(R.id.btn_chooseFrame).performClick();
        chooserIntent = shadowOf(editor).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(ChooseFrameActivity.class, chooserIntent).setup().get();
    }

    void saveChoice(GifEditorActivity editor, ChooseFrameActivity chooser) {
        chooser.findViewById(R.id.btSave).performClick();
        assertTrue(chooser.isFinishing());
        // Only the result code is handed back, with no data intent.
        shadowOf(editor).receiveResult(chooserIntent, shadowOf(chooser).getResultCode(), null);
    }

    // The trimmed range goes into the chooser; every 2nd frame; a frame in full screen.
    // A picked file that is not a picture gives no frame and does not undo the trim.
    @Test
    public void chooseFramesKeepsTrimAndEverySecond() throws Exception {
        // Five photos plus a sixth file that is not a picture: six files are picked, yet the play
        // list holds five frames.
        GifEditorActivity editor = editorWithPhotos(5, 120, 80, "not a picture".getBytes());
        assertEquals(5, playList(editor).size());
        List<Bitmap> frames = new ArrayList<>(playList(editor));
        ImagesRangeSlider range = editor.findViewById(R.id.range_slider);
        drag(range, 5, 1.5f);
        // With the lower thumb moved right from 5 px and the upper thumb moved left from 5 px
        // inside the right edge, each by 1.5 frames, frames 1 to 3 of 0 to 4 remain.
        drag(range, range.getWidth() - 5, -1.5f);
        assertEquals(3, playList(editor).size());

        // Saving the chooser unchanged keeps the trim, checked by identity as frames 1 to 3.
        saveChoice(editor, openChooser(editor));
        assertEquals(3, playList(editor).size());
        assertSame(frames.get(1), playList(editor).get(0));
        assertSame(frames.get(3), playList(editor).get(2));

        ChooseFrameActivity chooser = openChooser(editor);
        GridView grid = chooser.findViewById(R.id.gridview1);
        // Builds the grid's item view for position 1 and clicks its preview button, which starts
        // ImageActivity.
        grid.getAdapter().getView(1, null, grid).findViewById(R.id.btn_preview).performClick();
        ImageActivity full = Robolectric.buildActivity(ImageActivity.class, shadowOf(chooser).getNextStartedActivity()).setup().get();
        androidx.viewpager.widget.ViewPager pager = full.findViewById(R.id.viewpager);
        // The full-screen pager holds all five frames, not only the trimmed three, and opens on
        // the tapped position 1.
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        full.findViewById(R.id.btn_share).performClick();
        GridView sheet = ShadowDialog.getLatestDialog().findViewById(R.id.content_grid);
        // Item 0 of the share sheet saves the shown frame. The toast text and a non-empty file at
        // fileCameraPath confirm the save.
        sheet.performItemClick(sheet.getAdapter().getView(0, null, sheet), 0, 0); // save to album
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(full.fileCameraPath).length() > 0);
        full.finish();

        // Switches the chooser's mode before saving again. The play list still has three frames,
        // with original frame 2 in the middle.
        chooser.findViewById(R.id.btn_mode).performClick();
        saveChoice(editor, chooser);
        assertEquals(3, playList(editor).size());
        assertSame(frames.get(2), playList(editor).get(1));
        chooseSize(editor, 0);
        assertEquals(3, saved(editor)[2]);
    }

    // A custom width of 0 is refused, 120 is saved; no watermark changes no frame.
    @Test
    public void customSizeRefusesZeroWidth() throws Exception {
        // Turns the watermark preference off before the editor is built.
        UIApplication.getSharedPreferences().edit().putBoolean("show_watermark", false).commit();
        GifEditorActivity editor = editorWithPhotos(2, 300, 200);
        Dialog dialog = typeCustomWidth(editor, "0");
        EditText width = dialog.findViewById(R.id.edit_width);
        dialog.findViewById(R.id.tv_ok).performClick();
        // A width of 0 is refused with a toast, and the dialog stays open.
        assertEquals("please input width", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        width.setText("120");
        // Typing 120 fills in the height from the 300 x 200 aspect: 200 * 120 / 300 = 80.
        assertEquals("80", ((EditText) dialog.findViewById(R.id.edit_height)).getText().toString());
        dialog.findViewById(R.id.tv_ok).performClick();
        int[] info = saved(editor);
        assertEquals(120, info[0]);
        assertEquals(80, info[1]);
        assertEquals(2, info[2]);
    }

    // A GIF's frames come into the editor in their order and are saved in it.
    @Test
    public void editGifKeepsFrameOrder() throws Exception {
        // Three 120 x 100 frames in COLORS[0], [1], [2] order, stored as image/gif.
        addMedia("three.gif", "image/gif", GifCompressTest.makeGif(120, 100, 80, COLORS[0], COLORS[1], COLORS[2]));
        main.findViewById(R.id.btn_gif).performClick();
        pick(main, 0);
        GifEditorActivity editor = openEditor();
        List<Bitmap> frames = playList(editor);
        assertEquals(3, frames.size());
        // Each frame's pixel at (10, 10) matches its source colour as full ARGB, which shows the
        // frames arrive in file order.
        for (int i = 0; i < 3; i++) assertEquals(COLORS[i], frames.get(i).getPixel(10, 10));

        chooseSize(editor, 0);
        int[] info = saved(editor);
        assertEquals(120, info[0]);
        assertEquals(3, info[2]);
    }

    // A picked file that is no GIF takes the still-image path.
    @Test
    public void nonGifIsReadAsOneStillImage() throws Exception {
        // PNG bytes are stored under a .gif name with the image/gif type and picked through the
        // GIF button.
        addMedia("still.gif", "image/gif", png(130, 100, 0x336699));
        main.findViewById(R.id.btn_gif).performClick();
        pick(main, 0);
        List<Bitmap> frames = playList(openEditor());
        // Gives one frame at the PNG's own width of 130.
        assertEquals(1, frames.size());
        assertEquals(130, frames.get(0).getWidth());
    }

    // A crop in the crop screen sizes the saved GIF.
    @Test
    public void cropSizesTheSavedGif() throws Exception {
        GifEditorActivity editor = editorWithPhotos(2, 300, 200);
        editor.findViewById(R.id.btn_crop).performClick();
        Intent intent = shadowOf(editor).getNextStartedActivityForResult().intent;
        UCropActivity crop = Robolectric.buildActivity(UCropActivity.class, intent).setup().get();
        assertNotNull(crop.findViewById(UCropActivity.ID_CROP_VIEW));
        // Crops each 300 x 200 photo to 100 x 60 source pixels, starting at (30, 20).
        cropTo((com.yalantis.ucrop.CropView) crop.findViewById(UCropActivity.ID_CROP_VIEW), new Rect(30, 20, 130, 80));
        crop.findViewById(UCropActivity.ID_OK).performClick();
        // The result is returned against the original crop request intent.
        shadowOf(editor).receiveResult(intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        assertTrue(new File(editor.getFilesDir(), "crop.jpg").exists());
        // After the result, the editor has crop.jpg in its files dir and a top mask with a
        // positive height.
        assertTrue(editor.findViewById(R.id.mask_top).getLayoutParams().height > 0);

        chooseSize(editor, 0);
        int[] info = saved(editor);
        // Saved at 100 x 60, the crop rect's width and height, rather than the row-0 width of 250
        // seen without a crop.
        assertEquals(100, info[0]);
        assertEquals(60, info[1]);
        assertEquals(2, info[2]);
    }

    // A custom size above a square photo scales its mark with it, and the photo's
    // transparent pixels are saved white. A save that cannot write its GIF leaves the editor open.
    @Test
    public void customUpscaleKeepsTheStickerInPlaceAndTransparencyWhite() throws Exception {
        UIApplication.getSharedPreferences().edit().putBoolean("show_watermark", false).commit();
        BufferedImage half = new BufferedImage(100, 100, BufferedImage.TYPE_INT_ARGB);
        // A 100 x 100 ARGB image whose left half stays all zeros, fully transparent, and whose
        // right half, x from 50 to 99, is opaque blue.
        for (int y = 0; y < 100; y++) for (int x = 50; x < 100; x++) half.setRGB(x, y, 0xFF0000FF);
        ByteArrayOutputStream halfPng = new ByteArrayOutputStream();
        ImageIO.write(half, "png", halfPng);
        // With no generated photos, the only picked file is the half-blue image, giving a single
        // square frame.
        GifEditorActivity editor = editorWithPhotos(0, 0, 0, halfPng.toByteArray());

        // a photo mark: a file that is no picture adds nothing, a red square is placed
        CanvasView canvas = editor.findViewById(R.id.canvas);
        // Makes two mark attempts: the bytes that are not a picture, then a 40 x 40 red PNG. Each
        // goes through row 1 of the add-mark sheet and a picker result.
        for (byte[] picture : new byte[][]{"not a picture".getBytes(), png(40, 40, 0xFF0000)}) {
            editor.findViewById(R.id.btn_addmark).performClick();
            AdapterView<?> rows = ShadowDialog.getLatestDialog().findViewById(R.id.content_list);
            rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 0);
            // The sheet row starts an activity for a result. Its intent is kept so the selection
            // can be returned against it.
            Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
            File mark = new File(editor.getCacheDir(), "mark.png");
            // Both rounds reuse the same cache file name, overwritten with that round's bytes.
            Files.write(mark.toPath(), picture);
            ArrayList<Uri> picked = new ArrayList<>();
            picked.add(Uri.fromFile(mark));
            // Returns RESULT_OK with the file's URI in Matisse's selection extra, as the picker
            // would.
            shadowOf(editor).receiveResult(pick, Activity.RESULT_OK,
                    new Intent().putParcelableArrayListExtra(Matisse.EXTRA_RESULT_SELECTION, picked));
        }
        // Only the red square became an element view on the canvas.
        assertEquals(1, canvas.elementViews.size());

        // Advances the main looper by 100 ms, running whatever falls due in that time, before the
        // size dialog opens.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        // A custom width of 200 doubles the 100 x 100 photo.
        typeCustomWidth(editor, "200").findViewById(R.id.tv_ok).performClick();
        assertEquals(200, saved(editor)[0]);
        Bitmap frame = GifCodecTest.decode(new File(DataManager.sharedManager().gifs.get(0).getGifFilePath()), null).get(0);
        // The bottom-left pixel lies in the formerly transparent half and reads white within a
        // tolerance of 30. The bottom-right pixel is in the blue half.
        GifCodecTest.assertColor(0xFFFFFFFF, frame.getPixel(10, 190), 30);
        GifCodecTest.assertColor(0xFF0000FF, frame.getPixel(190, 190), 30);
        int[] mark = GifCodecTest.reds(frame, 0, 0, 200, 200);
        assertTrue("mark pixels: " + mark[0], mark[0] > 100);
        assertEquals(100, mark[1], 6);
        assertEquals(100, mark[2], 6);

        // A second editor with one photo checks the failing save. blockTempFolder is applied after
        // this editor is open and before its save.
        GifEditorActivity failing = editorWithPhotos(1, 120, 80);
        GifCompressTest.blockTempFolder();
        int listed = DataManager.sharedManager().gifs.size();
        chooseSize(failing, 0);
        // The failed save shows no preview, the editor stays open, and the DataManager list keeps
        // the count it had before the save.
        assertFalse(GifCompressTest.previewAfterSave(failing));
        assertFalse(failing.isFinishing());
        assertEquals(listed, DataManager.sharedManager().gifs.size());
    }
}
