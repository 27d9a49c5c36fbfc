/*
 * Checks FileHelper against the test server and a JUnit TemporaryFolder. download writes the
 * served bytes to a path under a not-yet-created sub directory and returns true. For a missing URL
 * it returns false and leaves no file. copyFile throws a RuntimeException when its source is
 * absent.
 */
package com.welbelix.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welbelix.host.StandInServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileHelperTest {

    /**
     * The folder is new for each test and deleted after it, so files never carry over.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        StandInServer.start();
    }

    @Test
    public void downloadWritesBodyAndFailsOnMissing() throws Exception {
        File dst = new File(tmp.getRoot(), "sub/cat.gif");
        assertTrue(FileHelper.download("http://gifserver.example/app/library/cat-2.gif", dst.getPath()));
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/files/library/cat-2.gif").toPath()),
                Files.readAllBytes(dst.toPath()));

        File missing = new File(tmp.getRoot(), "missing.gif");
        assertFalse(FileHelper.download("http://gifserver.example/app/library/none.gif", missing.getPath()));
        // A failed download must leave neither a partial nor an empty file.
        assertFalse(missing.exists());
    }

    @Test(expected = RuntimeException.class)
    public void copyFileThrowsWhenSourceIsMissing() {
        FileHelper.copyFile(new File(tmp.getRoot(), "absent.gif"), new File(tmp.getRoot(), "copy.gif"));
    }
}
