/*
 * Drives the GIF editor under Robolectric the way a user would, through clicks, touches and
 * activity results, and checks the canvas elements that result. Static helpers open an editor on
 * three 300x200 frames, lay out recycler lists so their items can be clicked, send raw touch
 * events, and count the images a canvas burns into one saved frame. The main looper is paused, so
 * each step that posts work is followed by idle() or waitFor() before its outcome is asserted.
 * Results from launched screens are not delivered on their own: each test takes the recorded
 * request and hands a result back with receiveResult.
 */
package com.welbelix.canvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.welbelix.canvas.animate.AnimateManager;
import com.welbelix.gifmaker.DataManager;
import com.welbelix.gifmaker.GifEditorActivity;
import com.welbelix.gifmaker.R;
import com.welbelix.gifmaker.TextEditActivity;
import com.welbelix.gifmaker.TextEditActivity2;
import com.welbelix.host.StandInServer;
import com.welbelix.lib.AnimatedImageView;
import com.welbelix.lib.BlurringView;
import com.welbelix.lib.FileHelper;
import com.welbelix.lib.FontManager;
import com.welbelix.lib.MRange;
import com.welbelix.lib.MSize;
import com.zhihu.matisse.Matisse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The text overlay and stickers, driven from the editor the way a user does. */
@RunWith(RobolectricTestRunner.class)
public class OverlayTest {

    /**
     * Polls up to 500 times, each round sleeping 20 ms of real time and then advancing the looper
     * 50 ms, which is about 10 s of wall time and 25 s of looper time. The final assert turns a
     * timeout into a test failure instead of a silent return.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    static void idle() {
        // Moves the paused main looper's clock 50 ms forward, running every task due by then,
        // including delayed posts of up to 50 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    static GifEditorActivity openEditor() {
        // A plain activity is the launcher, so the editor is started through its public
        // startEditVideo entry, as from the app. The same three bitmaps go in as both lists, and
        // later checks rely on there being exactly three frames (frame 2 in drawnBitmaps, three
        // GIF frames on save, a one-frame trim).
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        ArrayList<Bitmap> frames = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            Bitmap b = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
            // Each frame is tinted 0x1010 further than the one before, so the three frames differ.
            b.eraseColor(0xff336699 + i * 0x1010);
            frames.add(b);
        }
        GifEditorActivity.startEditVideo(from, frames, frames);
        GifEditorActivity editor = Robolectric.buildActivity(GifEditorActivity.class,
                shadowOf(from).getNextStartedActivity()).setup().get();
        idle();
        return editor;
    }

    static void clickItem(View root, int recyclerId, int position) {
        RecyclerView list = root.findViewById(recyclerId);
        // A RecyclerView has no view holders until it is measured and laid out. The exact
        // 1000x2000 pass makes the early positions exist, and without it
        // findViewHolderForAdapterPosition returns null and the click throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    static void touch(View view, int action, float x, float y) {
        // Down time and event time are both now, and metaState is 0. The event is recycled once
        // dispatched because obtain() hands out a pooled instance.
        long now = SystemClock.uptimeMillis();
        MotionEvent ev = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(ev);
        ev.recycle();
    }

    static void tap(View view, float x, float y) {
        // A down and an up at the same point with nothing in between, so views see a tap rather
        // than a drag. The idle then runs the click work they post.
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
        idle();
    }

    static TextEditActivity2 openTextEditor(ShadowActivity.IntentForResult request) {
        // Builds the screen from the exact intent the editor asked to start, so it gets the extras
        // the editor put in.
        TextEditActivity2 textEditor = Robolectric.buildActivity(TextEditActivity2.class, request.intent).setup().get();
        idle();
        return textEditor;
    }

    @Test
    public void textOverlay_downloadedFontPresetAnimationColour_editCancel_save() throws Exception {
        StandInServer.start();
        GifEditorActivity editor = openEditor();
        CanvasView canvas = editor.findViewById(R.id.canvas);

        // Add text starts the text screen for a result. The shadow records that request instead of
        // launching it, and the next line takes it.
        editor.findViewById(R.id.btn_addtext).performClick();
        ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
        TextEditActivity2 textEditor = openTextEditor(request);
        ((EditText) textEditor.findViewById(R.id.edit_text)).setText("Hi");

        // font cell 3 is not bundled: tapping it downloads it from the font server
        String font = FontManager.sharedManager().fontList()[3];
        // Precondition: the font is not installed yet, so the later check proves the tap itself
        // installed it.
        assertFalse(FontManager.sharedManager().isTypeFaceInstalled(font));
        textEditor.findViewById(R.id.tab2).performClick();
        clickItem(textEditor.getWindow().getDecorView(), R.id.font_recyclerView, 3);
        // Done once the latest dialog, the one shown by the font tap, is no longer showing.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(FontManager.sharedManager().isTypeFaceInstalled(font));

        // Tab 3 picks preset 1 and tab 4 picks animation 2. Tab 5 then picks colour cell 4, which
        // the asserts below expect to give "FE0200" and a stroke width of 4 from the preset.
        textEditor.findViewById(R.id.tab3).performClick();
        clickItem(textEditor.getWindow().getDecorView(), R.id.recyclerView, 1);
        textEditor.findViewById(R.id.tab4).performClick();
        clickItem(textEditor.getWindow().getDecorView(), R.id.animation_recyclerView, 2);
        textEditor.findViewById(R.id.tab5).performClick();
        ((ViewGroup) textEditor.findViewById(R.id.color_container1)).getChildAt(4).performClick();
        textEditor.findViewById(R.id.btn_save).performClick();
        assertTrue(textEditor.isFinishing());
        // The result carries no data intent. The asserts below show the edited values still reach
        // the canvas element.
        shadowOf(editor).receiveResult(request.intent, Activity.RESULT_OK, null);
        idle();

        TextElementView view = (TextElementView) canvas.elementViews.get(0);
        TextElement element = view.textElement();
        assertEquals("Hi", element.strText);
        assertEquals(font, element.fontName);
        assertEquals(2, element.animationStyle);
        assertEquals("FE0200", element.textColor);
        assertEquals(4, element.strokeWidth); // from the preset

        // edit through the element's edit corner, change the text and the animation, then Cancel
        tap(canvas, view.getRight() - 12, view.getTop() + 12);
        request = shadowOf(editor).getNextStartedActivityForResult();
        textEditor = openTextEditor(request);
        ((EditText) textEditor.findViewById(R.id.edit_text)).setText("Bye");
        textEditor.findViewById(R.id.tab4).performClick();
        clickItem(textEditor.getWindow().getDecorView(), R.id.animation_recyclerView, 0);
        textEditor.findViewById(R.id.tab5).performClick();
        textEditor.findViewById(R.id.btn_cancel).performClick();
        // Cancel: the same element object must still hold "Hi" and style 2, so the "Bye" and
        // animation 0 edits never reached it.
        shadowOf(editor).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertSame(element, view.textElement());
        assertEquals("Hi", element.strText);
        assertEquals(2, element.animationStyle);

        // The one text element is burned into frame 1 as exactly one image.
        assertEquals(1, drawnBitmaps(canvas, 1));

        // save at 250: one GIF frame per editor frame
        editor.findViewById(R.id.btSave).performClick();
        // The save opens a list dialog of sizes. Row 0 is clicked through its adapter view, and
        // the editor finishes once the GIF is written.
        ListView sizes = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        sizes.performItemClick(sizes.getAdapter().getView(0, null, sizes), 0, 0);
        waitFor(editor::isFinishing);
        // Index 0 of the listed GIFs is read as the one just saved.
        String gifPath = DataManager.sharedManager().gifs.get(0).getGifFilePath();
        StandardGifDecoder decoder = new StandardGifDecoder(new com.welbelix.libgif.GifDecoder.SimpleBitmapProvider());
        assertEquals(GifDecoder.STATUS_OK, decoder.read(FileHelper.getBytesFromStream(new FileInputStream(gifPath))));
        // Three editor frames give three GIF frames.
        assertEquals(3, decoder.getFrameCount());
    }

    @Test
    public void stickers_pngAndGif_recent_moveScaleRotate_range_delete() throws Exception {
        // Fresco's initialization is process-wide and outlives each test, so it is done only the
        // first time.
        if (!Fresco.hasBeenInitialized()) {
            Fresco.initialize(RuntimeEnvironment.getApplication());
        }
        GifEditorActivity editor = openEditor();
        CanvasView canvas = editor.findViewById(R.id.canvas);

        // the pop opens on the first library category (PNG) or on Recent; pick PNG sticker 1
        editor.findViewById(R.id.btn_addsticker).performClick();
        idle();
        // Tag 1 in the category bar is the PNG category, chosen explicitly because the pop may
        // open on Recent instead.
        ShadowDialog.getLatestDialog().findViewById(R.id.container_category).findViewWithTag(1).performClick();
        clickItem(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.recycler_thumb, 1);
        // New elements are inserted at index 0, which is why index 0 holds the sticker just added,
        // both here and after the GIF sticker below.
        StickerElementView png = (StickerElementView) canvas.elementViews.get(0);
        // Picking a sticker also records it, newest first, in the recent names.
        assertEquals("emoji1.png", StickerManager.sharedManager().recentNames.get(0));

        // the GIF category: its frames come from the GIF itself
        editor.findViewById(R.id.btn_addsticker).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.container_category).findViewWithTag(2).performClick();
        clickItem(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.recycler_thumb, 0);
        StickerElementView gif = (StickerElementView) canvas.elementViews.get(0);
        assertNotEquals(png, gif);
        // Recent is ordered newest first, so the GIF sticker is at 0 and the PNG one has moved to
        // 1.
        assertEquals("gifs0.gif", StickerManager.sharedManager().recentNames.get(0));
        assertEquals("emoji1.png", StickerManager.sharedManager().recentNames.get(1));
        StickerInfo gifInfo = StickerManager.sharedManager().recentUsedList.stickerList.get(0);
        // The GIF sticker holds one image per frame of its GIF, four here.
        assertEquals(4, gifInfo.images().size());

        // move the GIF sticker by dragging its content
        idle();
        int cx = gif.centerPoint.x, cy = gif.centerPoint.y;
        touch(canvas, MotionEvent.ACTION_DOWN, cx, cy);
        touch(canvas, MotionEvent.ACTION_MOVE, cx + 30, cy + 20);
        touch(canvas, MotionEvent.ACTION_UP, cx + 30, cy + 20);
        idle();
        // A content drag of (+30, +20) moves the centre by exactly that much, with no snapping or
        // scaling of the offset.
        assertEquals(cx + 30, gif.centerPoint.x);
        assertEquals(cy + 20, gif.centerPoint.y);

        // scale and rotate with the bottom-right handle
        double scale = gif.scale;
        // 12 px inside the bottom-right corner is the scale and rotate handle. A drag of (+40,
        // -10) both enlarges and turns the sticker.
        float hx = gif.getRight() - 12, hy = gif.getBottom() - 12;
        touch(canvas, MotionEvent.ACTION_DOWN, hx, hy);
        touch(canvas, MotionEvent.ACTION_MOVE, hx + 40, hy - 10);
        touch(canvas, MotionEvent.ACTION_UP, hx + 40, hy - 10);
        idle();
        assertTrue(gif.scale > scale);
        assertTrue(gif.rotateAngle != 0);

        // limit the GIF sticker to the first frame with the element slider's right thumb
        View slider = editor.findViewById(R.id.element_slider);
        idle();
        // The right thumb sits 12 px inside the slider's right edge. Dragging it to x = 0 pulls
        // the active element's upper bound down to frame 0.
        float right = slider.getWidth() - 12;
        touch(slider, MotionEvent.ACTION_DOWN, right, 5);
        touch(slider, MotionEvent.ACTION_MOVE, 0, 5);
        touch(slider, MotionEvent.ACTION_UP, 0, 5);
        assertEquals(0, gif.range.upper);
        // The slider changed only the GIF sticker, the one last touched; the PNG sticker still
        // covers frame 2.
        assertTrue(png.range.containsPos(2));

        // burned in where placed: frame 0 gets both stickers, frame 2 only the PNG one
        assertEquals(2, drawnBitmaps(canvas, 0));
        assertEquals(1, drawnBitmaps(canvas, 2));

        // delete the PNG sticker with its top-left corner and confirm
        tap(canvas, png.getLeft() + 12, png.getTop() + 12);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(canvas.elementViews.contains(png));
        assertTrue(canvas.elementViews.contains(gif));

        // a photo from the album as a mark
        editor.findViewById(R.id.btn_addmark).performClick();
        // Row 1 of the mark dialog leads to the album picker, whose request is recorded for the
        // result below.
        AdapterView<?> rows = ShadowDialog.getLatestDialog().findViewById(R.id.content_list);
        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 0);
        ShadowActivity.IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
        File photo = new File(editor.getCacheDir(), "mark.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A real 80x60 PNG on disk, so the picked Uri can be opened and decoded.
            Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ArrayList<Uri> picked = new ArrayList<>();
        picked.add(Uri.fromFile(photo));
        // The selection is returned as Matisse returns it, a list of Uris under
        // EXTRA_RESULT_SELECTION.
        shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra(Matisse.EXTRA_RESULT_SELECTION, picked));
        // Two elements: the GIF sticker and the new mark, which went in at index 0 like every
        // element added.
        assertEquals(2, canvas.elementViews.size());
        assertNotEquals(gif, canvas.elementViews.get(0));
    }

    /** How many element images CanvasView.drawOnCanvas draws into one saved frame. */
    static int drawnBitmaps(CanvasView canvas, int frame) {
        // A one-element array, because the anonymous Canvas subclass can only capture an
        // effectively final local.
        int[] count = {0};
        Canvas out = new Canvas(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)) {
            // Only this drawBitmap overload is counted; a draw through any other overload would
            // not change the count. The 300x200 target matches the editor's frames.
            @Override
            public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
                count[0]++;
            }
        };
        canvas.drawOnCanvas(out, new MSize(300, 200), frame, 0.1);
        return count[0];
    }

    @Test
    public void animations_keepTheTextBoxSize_onEveryFrame() {
        // Every style is checked on frames before the start (-3), at the start, and well past it
        // (25); each image must equal the element's imageSize() box.
        TextElement element = AnimateManager.sharedManager().sampleElement(1);
        element.strText = "Hello";
        MSize box = element.imageSize();
        for (int style = 0; style < AnimateManager.sharedManager().animateCount(); style++) {
            for (int frame : new int[] {-3, 0, 1, 7, 25}) {
                Bitmap image = AnimateManager.sharedManager().generateImage(style, element, frame, 100);
                assertEquals(box.width, image.getWidth());
                assertEquals(box.height, image.getHeight());
            }
        }
    }

    // Clearing the canvas drops the selection and tells the editor; an animated text that has no
    // frame range yet still follows frame updates.
    @Test
    public void clearingDropsTheSelection_unrangedAnimatedTextUpdates() {
        GifEditorActivity editor = openEditor();
        CanvasView canvas = editor.findViewById(R.id.canvas);
        TextElement element = AnimateManager.sharedManager().sampleElement(2);
        // With an active element the element slider is VISIBLE. After clearing it is INVISIBLE
        // rather than GONE, and no element stays active.
        canvas.addTextElement(element, new MRange(0, 2));
        assertEquals(View.VISIBLE, editor.findViewById(R.id.element_slider).getVisibility());
        canvas.clearCanvas();
        assertNull(canvas.activeElementView());
        assertEquals(View.INVISIBLE, editor.findViewById(R.id.element_slider).getVisibility());

        // A canvas built directly with null attributes. Adding with a null range and then updating
        // a frame must not throw, and the test passes only if it returns.
        CanvasView bare = new CanvasView(editor, null);
        bare.addTextElement(element, null);
        bare.updateFrameIndex(1, 0.1);
    }

    // The trimmed range's end follows the range slider alone: with an element on the last frame,
    // trimming the end to the first frame leaves that frame.
    @Test
    public void trimmingTheEndIgnoresTheElementsRange() {
        GifEditorActivity editor = openEditor();
        CanvasView canvas = editor.findViewById(R.id.canvas);
        // The element sits only on the last frame, MRange(2, 2). The trim must still be able to
        // drop that frame.
        canvas.addTextElement(AnimateManager.sharedManager().sampleElement(0), new MRange(2, 2));
        View range = editor.findViewById(R.id.range_slider);
        idle();
        // Dragging the range slider's right thumb from 12 px inside its edge to x = 0 leaves one
        // frame in the image view, although the element's range is 2..2.
        touch(range, MotionEvent.ACTION_DOWN, range.getWidth() - 12, 5);
        touch(range, MotionEvent.ACTION_MOVE, 0, 5);
        touch(range, MotionEvent.ACTION_UP, 0, 5);
        assertEquals(1, ((AnimatedImageView) editor.findViewById(R.id.imageview)).getImages().size());
    }

    // Opening a stroked white text keeps its contrasting black stroke, on both text screens.
    @Test
    public void reopenedWhiteTextKeepsItsBlackStroke() {
        GifEditorActivity editor = openEditor();
        // The same check runs on both text screens. The screen's simple name is the assert
        // message, so a failure shows which screen broke it.
        for (Class<? extends Activity> screen : List.of(TextEditActivity2.class, TextEditActivity.class)) {
            TextElement element = new TextElement();
            element.strText = "Hi";
            element.strokeWidth = 4;
            element.strokeColor = "000000";
            if (screen == TextEditActivity.class) {
                TextEditActivity.startEditText(editor, element, null, 0);
            } else {
                TextEditActivity2.startEditText(editor, element, null, 0);
            }
            // Only create() runs. The check reads the stroke colour of the element object handed
            // to startEditText.
            Robolectric.buildActivity(screen, shadowOf(editor).getNextStartedActivityForResult().intent).create();
            assertEquals(screen.getSimpleName(), "000000", element.strokeColor);
        }
    }

    // The text screen's blur: the kept strip is measured on the downsampled image, and every
    // draw blurs afresh.
    @Test
    public void blurKeepsAStripOfTheDownsampledImageAndRedoesItEachDraw() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View blurred = new View(activity);
        // Both views get a 600x1200 layout by hand, since neither is attached to a window.
        blurred.layout(0, 0, 600, 1200);
        BlurringView blur = new BlurringView(activity);
        blur.layout(0, 0, 600, 1200);
        blur.setBlurredView(blurred, 120);
        List<Bitmap> drawn = new ArrayList<>();
        // Every bitmap drawn through this overload is kept, so the two draws can be compared by
        // object identity.
        Canvas out = new Canvas(Bitmap.createBitmap(600, 1200, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                drawn.add(bitmap);
            }
        };
        blur.draw(out);
        blur.draw(out);
        // 120 dp at this density, one sixth of it after downsampling
        assertEquals(120 * activity.getResources().getDisplayMetrics().density / 6, drawn.get(0).getHeight(), 1);
        assertEquals(drawn.get(0).getHeight(), drawn.get(1).getHeight());
        // Equal heights but different bitmap objects: the second draw produced a new blurred image
        // rather than reusing the first.
        assertNotSame(drawn.get(0), drawn.get(1));
    }
}
