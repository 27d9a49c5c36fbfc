/*
 * Exercises text GIFs against files served from gifserver.example. A TextGifCategory loads its
 * template list from a category JSON and posts OnlineTextCategoryUpdated. A TextGifInfo then draws
 * a caller's texts onto its template GIF and posts OnlineTextGifUpdated. Output is checked by
 * parsing the header with Glide's GifHeaderParser and by counting red pixels in frames decoded
 * with GifCodecTest's helpers. The second test builds a TextGifInfo and a TextGifDrawInfo from
 * hand-made maps to cover text entries missing some fields.
 */
package com.welbelix.gifmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.bumptech.glide.gifdecoder.GifHeader;
import com.bumptech.glide.gifdecoder.GifHeaderParser;
import com.welbelix.host.StandInServer;
import com.welbelix.lib.NotificationCenter;
import com.welbelix.libgif.GifCodecTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observer;

import javax.imageio.ImageIO;

/** A text-GIF category from the server, and a template GIF made with a caller's text. */
@RunWith(RobolectricTestRunner.class)
public class TextGifTest {

    /**
     * The server must be running before any category or template URL is fetched.
     */
    @Before
    public void setUp() {
        StandInServer.start();
    }

    @Test
    public void categoryUpdatesThenMakesGifWithText() throws Exception {
        // One observer is registered for both notifications, so the list's size counts posts in
        // order: 1 after the category update, 2 after the GIF is made.
        final List<String> posted = new ArrayList<>();
        Observer observer = (o, arg) -> posted.add("posted");
        NotificationCenter.defaultCenter().addObserver(TextGifCategory.OnlineTextCategoryUpdated, observer);
        NotificationCenter.defaultCenter().addObserver(TextGifInfo.OnlineTextGifUpdated, observer);
        Map<String, Object> cate = new HashMap<>();
        cate.put("cate_id", "1");
        cate.put("cate_json", "http://gifserver.example/app/textgifs/1.json");
        cate.put("modify_time", "20260101");
        // The map has the fields of one category entry (id, JSON URL and modify time); the second
        // argument is the storage directory under mAppPath.
        TextGifCategory category = new TextGifCategory(cate, UIApplication.mAppPath + "textgifs/");

        category.updateGifs();
        SquareFragmentTest.waitFor(() -> posted.size() == 1);
        assertEquals(1, category.gifs.size());
        assertTrue(category.watched());

        TextGifInfo info = category.gifs.get(0);
        ArrayList<String> texts = new ArrayList<>(Arrays.asList("你好"));
        // makeFor finishes asynchronously; the same texts list later finds its result through
        // existGifData and exitGifPath.
        info.makeFor(texts);
        SquareFragmentTest.waitFor(() -> posted.size() == 2);
        GifHeader header = new GifHeaderParser().setData(info.existGifData(texts)).parseHeader();
        assertEquals(3, header.getNumFrames());
        assertEquals(64, header.getWidth());
        // the text keeps its red in its area (4,40 56x20) of the first frame
        Bitmap frame = GifCodecTest.decode(new File(info.exitGifPath(texts)), null).get(0);
        // The rectangle (4,40)-(60,60) is the text area at 4,40 of size 56x20, turned into right
        // and bottom edges. More than 20 red pixels there means the text was drawn in its colour.
        int red = GifCodecTest.reds(frame, 4, 40, 60, 60)[0];
        assertTrue("red pixels: " + red, red > 20);
        NotificationCenter.defaultCenter().removeObserver(TextGifCategory.OnlineTextCategoryUpdated, observer);
        NotificationCenter.defaultCenter().removeObserver(TextGifInfo.OnlineTextGifUpdated, observer);
    }

    // A text entry without an end frame is drawn to the last frame and, without an area, from the
    // corner (an angle alone is fine); an area without an angle still sizes the rendered text.
    @Test
    public void textsWithoutEndFrameAreaOrAngle() throws Exception {
        // This entry has size, colour, angle and a start frame, but no frame_end and no text_area.
        Map<String, Object> text = new HashMap<>();
        text.put("font_size", "16");
        text.put("text_color", "ff0000");
        text.put("angle", "0");
        text.put("frame_start", "0");
        Map<String, Object> template = new HashMap<>();
        template.put("id", "t2");
        template.put("gif", "http://gifserver.example/app/library/cat-1.gif");
        template.put("texts", Arrays.asList(text));
        // The storage path is set by hand and created, since this TextGifInfo is not built through
        // a category.
        TextGifInfo info = new TextGifInfo(template);
        info.strStoragePath = UIApplication.mAppPath + "textgifs/";
        new File(info.strStoragePath).mkdirs();
        final List<String> posted = new ArrayList<>();
        Observer observer = (o, arg) -> posted.add("posted");
        NotificationCenter.defaultCenter().addObserver(TextGifInfo.OnlineTextGifUpdated, observer);
        ArrayList<String> texts = new ArrayList<>(Arrays.asList("Hi"));
        info.makeFor(texts);
        SquareFragmentTest.waitFor(() -> posted.size() == 1);
        NotificationCenter.defaultCenter().removeObserver(TextGifInfo.OnlineTextGifUpdated, observer);
        // Index 2 is checked as the last frame, and the 20x20 corner is where text without an area
        // is expected.
        Bitmap last = GifCodecTest.decode(new File(info.exitGifPath(texts)), null).get(2);
        int red = GifCodecTest.reds(last, 0, 0, 20, 20)[0];
        assertTrue("red pixels: " + red, red > 10);

        Map<String, Object> areaOnly = new HashMap<>();
        areaOnly.put("text_area", "4,40,56,20");
        // renderTextFor returns PNG bytes; with only text_area given, the image's width equals the
        // area's width of 56.
        byte[] png = new TextGifDrawInfo(areaOnly).renderTextFor("Hi");
        assertEquals(56, ImageIO.read(new ByteArrayInputStream(png)).getWidth());
    }
}
