/*
 * Checks the GIF compress flow from Home's pick to the saved, previewed and listed result. GIFs
 * are built in memory with GifEncoder, added to MediaStore, picked through Home's compress button,
 * and the compress screen is then driven by clicking option buttons. Each saved file is read back
 * with Glide's header parser and decoder to compare its size, frame count and first delay. waitFor
 * and makeGif are also used by the other tests of this package, and Glide is torn down before each
 * test.
 */
package com.welbelix.gifmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.gifdecoder.GifHeader;
import com.bumptech.glide.gifdecoder.GifHeaderParser;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter;
import com.bumptech.glide.load.resource.gif.GifBitmapProvider;
import com.welbelix.lib.FileHelper;
import com.squareup.gifencoder.GifEncoder;
import com.squareup.gifencoder.ImageOptions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Home → compress → pick a GIF → size / quality / frames options → saved, previewed, listed.
 * NATIVE graphics, so the compressed frames have the source's pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GifCompressTest {

    /** Glide outlives each test's application, and a new test's media may reuse an earlier address. */
    @Before
    public void forgetLoadedGifs() {
        Glide.tearDown();
    }

    /** A looping GIF with one solid colour per frame. */
    static byte[] makeGif(int w, int h, int delayMs, int... colors) throws Exception {
        // The loop count 0 makes the GIF loop forever. Every frame gets the same delay and is
        // filled with one colour across all w*h pixels.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GifEncoder encoder = new GifEncoder(out, w, h, 0);
        for (int color : colors) {
            int[] pixels = new int[w * h];
            Arrays.fill(pixels, color);
            encoder.addImage(pixels, w, new ImageOptions().setDelay(delayMs, TimeUnit.MILLISECONDS));
        }
        encoder.finishEncoding();
        return out.toByteArray();
    }

    /** width, height, frame count and first delay (ms) of a GIF file. */
    static int[] gifInfo(String path) throws Exception {
        byte[] data = Files.readAllBytes(new File(path).toPath());
        // The header gives the size and frame count. A decoder over the same bytes and header
        // supplies frame 0's delay in ms, and the array order is width, height, frames, delay.
        GifHeader header = new GifHeaderParser().setData(data).parseHeader();
        StandardGifDecoder decoder = new StandardGifDecoder(new GifBitmapProvider(new BitmapPoolAdapter()), header,
                ByteBuffer.wrap(data));
        return new int[]{header.getWidth(), header.getHeight(), header.getNumFrames(), decoder.getDelay(0)};
    }

    /** Idles the main looper until done (the tests of this package share it). */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // A 60 s wall-clock deadline, asserted on every round, so a hang fails with "timed out".
        // The idle after success runs whatever the finishing work posted.
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A plain file where the app's temp folder goes, so no GIF can be written there. */
    static void blockTempFolder() throws Exception {
        // The old temp folder and its contents are removed and a plain file is created at that
        // path. The assert ensures the path was really free, so writes into the folder fail.
        File tmp = new File(UIApplication.mAppPath + ".tmp");
        FileHelper.deleteFilesIndirectory(tmp);
        tmp.delete();
        assertTrue(tmp.createNewFile());
    }

    /** Waits until the latest dialog (the save's progress) has closed; true if a preview was started. */
    static boolean previewAfterSave(Activity activity) throws Exception {
        // The dialog is captured before waiting, so this must be called right after the tap that
        // shows the save progress. A later dialog would be taken in its place.
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next != null && GifPreviewActivity.class.getName().equals(next.getComponent().getClassName());
    }

    /** Puts the bytes in MediaStore as a GIF and picks it with Home's compress button. */
    private static Intent pickForCompress(byte[] data) throws Exception {
        GifEditorFlowTest.addMedia("pick.gif", "image/gif", data);
        // The media read permissions are granted so Home's picker can list what MediaStore holds.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO",
                "android.permission.READ_MEDIA_AUDIO");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_compress).performClick();
        // Picks item 0, taken to be the GIF just added. The compress screen must be the next
        // activity started.
        GifEditorFlowTest.pick(main, 0);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(GifCompressActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Opens the compress screen, taps the options (button ids), compresses; the listed GIF's info. */
    private static int[] compress(Intent intent, int... optionIds) throws Exception {
        GifCompressActivity activity = Robolectric.buildActivity(GifCompressActivity.class, intent).setup().get();
        // Waits for 12 decoded frames, so this helper fits only the 12-frame GIF of
        // compressOptionsChangeTheSavedGif.
        waitFor(() -> activity.images.size() == 12);
        for (int id : optionIds) {
            activity.findViewById(id).performClick();
        }
        // The listed count is taken first; a run must add exactly one GIF, and index 0 is read as
        // that one.
        int listed = DataManager.sharedManager().gifs.size();
        activity.findViewById(R.id.btn_compress).performClick();
        waitFor(activity::isFinishing);
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(GifPreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(listed + 1, DataManager.sharedManager().gifs.size());
        return gifInfo(DataManager.sharedManager().gifs.get(0).getGifFilePath());
    }

    @Test
    public void compressOptionsChangeTheSavedGif() throws Exception {
        int[] colors = new int[12];
        for (int i = 0; i < colors.length; i++) {
            // Red rises and blue falls by 20 per frame, so frames differ; for example frame 11 is
            // red 220, blue 35.
            colors[i] = 0xFF000000 | (i * 20) << 16 | (255 - i * 20);
        }
        // each frame: its colour on the top half, a 200-step grey ramp below (201 colours)
        ByteArrayOutputStream gif = new ByteArrayOutputStream();
        GifEncoder encoder = new GifEncoder(gif, 200, 200, 0);
        for (int color : colors) {
            int[] pixels = new int[200 * 200];
            for (int p = 0; p < pixels.length; p++) {
                // The first 20000 pixels form the top half; below, p % 200 makes a grey that runs
                // from 0 to 199 along each row.
                pixels[p] = p < pixels.length / 2 ? color : 0xFF000000 | p % 200 * 0x010101;
            }
            encoder.addImage(pixels, 200, new ImageOptions().setDelay(100, TimeUnit.MILLISECONDS));
        }
        encoder.finishEncoding();
        byte[] data = gif.toByteArray();
        Intent intent = pickForCompress(data);

        GifCompressActivity activity = Robolectric.buildActivity(GifCompressActivity.class, intent).setup().get();
        // The detail line is the file size in MB, to two decimals, followed by width x height.
        assertEquals(String.format("%.2fM 200x200", data.length / 1024f / 1024f),
                ((TextView) activity.findViewById(R.id.tv_detail)).getText().toString());
        waitFor(() -> activity.images.size() == 12);
        // frames in the source order (frame 0 first)
        assertEquals(colors[0], activity.images.get(0).getPixel(5, 5));
        assertEquals(colors[11], activity.images.get(11).getPixel(5, 5));

        // 100 %, quality 100, all frames
        assertEquals(Arrays.toString(new int[]{200, 200, 12, 100}), Arrays.toString(compress(intent)));
        long high = new File(DataManager.sharedManager().gifs.get(0).getGifFilePath()).length();
        // quality 20: the same size and frames in fewer colours, a smaller file
        assertEquals(Arrays.toString(new int[]{200, 200, 12, 100}), Arrays.toString(compress(intent, R.id.btn_quality2)));
        long medium = new File(DataManager.sharedManager().gifs.get(0).getGifFilePath()).length();
        // The byte counts go into the message, so a failure shows both sizes.
        assertTrue(medium + " vs " + high, medium < high);
        // 70 %, quality 20, every 2nd frame at twice the delay
        assertEquals(Arrays.toString(new int[]{140, 140, 6, 200}), Arrays.toString(
                compress(intent, R.id.btn_size2, R.id.btn_quality2, R.id.btn_frame2)));
        // 30 %, BurstLinker, every 3rd frame at three times the delay
        assertEquals(Arrays.toString(new int[]{60, 60, 4, 300}), Arrays.toString(
                compress(intent, R.id.btn_size3, R.id.btn_quality3, R.id.btn_frame3)));
    }

    @Test
    public void aFileThatIsNotAGifShowsTheMessage() throws Exception {
        Bitmap png = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        png.compress(Bitmap.CompressFormat.PNG, 100, out);
        // A valid PNG, not a GIF: the screen finishes during setup and shows the toast.
        Activity activity = Robolectric.buildActivity(GifCompressActivity.class, pickForCompress(out.toByteArray())).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals("not gif image", ShadowToast.getTextOfLatestToast());
    }

    // A second tap on compress while a run still encodes starts nothing; a run that cannot write
    // its GIF imports and previews nothing.
    @Test
    public void oneRunAtATimeAndAFailedRunImportsNothing() throws Exception {
        Intent intent = pickForCompress(makeGif(120, 120, 100, 0xFFFF0000, 0xFF00FF00, 0xFF0000FF));
        GifCompressActivity activity = Robolectric.buildActivity(GifCompressActivity.class, intent).setup().get();
        waitFor(() -> activity.images.size() == 3);
        // The frame list is swapped for one whose get(1) blocks until the test has tapped again,
        // so the first run is held mid-encode at the second frame.
        CountDownLatch atSecondFrame = new CountDownLatch(1), tapped = new CountDownLatch(1);
        activity.images = new ArrayList<Bitmap>(activity.images) {
            @Override
            public Bitmap get(int i) {
                if (i == 1) {
                    atSecondFrame.countDown();
                    try {
                        tapped.await(30, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
                return super.get(i);
            }
        };
        int listed = DataManager.sharedManager().gifs.size();
        activity.findViewById(R.id.btn_compress).performClick();
        // The encode reaches frame 1 on a thread other than this one; otherwise this await and the
        // blocked get would wait on each other.
        assertTrue(atSecondFrame.await(30, TimeUnit.SECONDS));
        // Cancelling the progress dialog frees the button for the second tap while the first run
        // is still blocked.
        ShadowDialog.getLatestDialog().cancel();
        activity.findViewById(R.id.btn_compress).performClick();
        tapped.countDown();
        waitFor(activity::isFinishing);
        // Extra idling lets any second run post its preview, so the null check below would catch
        // it.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly one preview was started, one GIF was listed, and it holds all 3 frames.
        assertEquals(GifPreviewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(listed + 1, DataManager.sharedManager().gifs.size());
        assertEquals(3, gifInfo(DataManager.sharedManager().gifs.get(0).getGifFilePath())[2]);

        blockTempFolder();
        GifCompressActivity failing = Robolectric.buildActivity(GifCompressActivity.class, intent).setup().get();
        waitFor(() -> failing.images.size() == 3);
        failing.findViewById(R.id.btn_compress).performClick();
        // With the temp folder blocked, the run shows no preview, leaves the screen open and lists
        // nothing new.
        assertFalse(previewAfterSave(failing));
        assertFalse(failing.isFinishing());
        assertEquals(listed + 1, DataManager.sharedManager().gifs.size());
    }
}
