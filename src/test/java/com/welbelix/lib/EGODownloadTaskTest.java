/*
 * Runs EGODownloadTask synchronously on the test thread, once for a served file and once for a
 * missing one. It compares the bytes at EGOCache's MD5-keyed data path with the served file under
 * stubs/server/files. It also checks the two EGO_DOWNLOAD_COMPLETE notifications.
 */
package com.welbelix.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.welbelix.host.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** A download task puts a served file into EGOCache; a failed one puts nothing there; both are heard. */
@RunWith(RobolectricTestRunner.class)
public class EGODownloadTaskTest {

    @Test
    public void downloadIntoCache() throws Exception {
        StandInServer.start();
        List<Object> heard = new ArrayList<>();
        NotificationCenter.defaultCenter().addObserver(EGOLoader.EGO_DOWNLOAD_COMPLETE, (o, info) -> heard.add(info));
        String url = "http://gifserver.example/app/library/cat-1.gif";
        new EGODownloadTask(url).run();
        String path = EGOCache.sharedCache().getDataPath(EGOCache.MD5(url));
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/files/library/cat-1.gif").toPath()),
                Files.readAllBytes(new File(path).toPath()));

        String missing = "http://gifserver.example/app/library/none.gif";
        new EGODownloadTask(missing).run();
        // No cache file may exist for a URL the server does not have.
        assertFalse(new File(EGOCache.sharedCache().getDataPath(EGOCache.MD5(missing))).exists());
        // Notifications are heard in run order: success=true for the served URL, then
        // success=false for the missing one.
        assertEquals("[{success=true, url=" + url + "}, {success=false, url=" + missing + "}]", heard.toString());
    }
}
