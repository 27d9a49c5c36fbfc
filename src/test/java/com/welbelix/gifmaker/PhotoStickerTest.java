/*
 * Takes one sticker through insert, modify and remove with PhotoStickerManager, checking each step
 * with a fresh manager so the check reads photos.json rather than the first manager's memory.
 */
package com.welbelix.gifmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welbelix.lib.FileHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

/** A caller inserts, modifies, lists and removes a photo sticker kept in photos.json. */
@RunWith(RobolectricTestRunner.class)
public class PhotoStickerTest {

    @Test
    public void insertModifyListRemove() throws Exception {
        PhotoStickerManager manager = new PhotoStickerManager();
        manager.savedStickers();
        PhotoStickerInfo info = new PhotoStickerInfo();
        info.strID = "s1";
        info.strTopText = "top";
        // Writes a file at each path the info derives from its id, so the sticker has its GIF,
        // thumbnail and original on disk.
        for (String path : new String[]{info.gifPath(), info.thumbPath(), info.origPath()}) {
            FileHelper.writeFileAsString(path, "GIF89a");
        }
        manager.insertGif(info);

        // The change carries only the id "s1" and a bottom text; the fresh read below expects that
        // text on the stored sticker.
        PhotoStickerInfo changed = new PhotoStickerInfo();
        changed.strID = "s1";
        changed.strBottomText = "bottom";
        manager.modifySticker(changed);

        List<PhotoStickerInfo> saved = new PhotoStickerManager().savedStickers();
        assertEquals(1, saved.size());
        assertEquals("bottom", saved.get(0).strBottomText);
        assertTrue(new File(saved.get(0).gifPath()).exists());

        manager.removeGif("s1");
        assertEquals(0, new PhotoStickerManager().savedStickers().size());
    }
}
