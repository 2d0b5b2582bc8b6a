package com.talreria.open.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The web update and the core res reset delete folders with content and plain files alike. */
    @Test
    public void deleteDirRemovesFoldersWithContentAndPlainFiles() throws Exception {
        File dir = new File(tmp.getRoot(), "web");
        FileUtils.writeToFile("x".getBytes(), new File(dir, "a/b/index.html"));
        File plain = tmp.newFile("web.zip");
        assertTrue(FileUtils.deleteDir(dir));
        assertTrue(FileUtils.deleteDir(plain));
        assertFalse(dir.exists());
        assertFalse(plain.exists());
        assertTrue(FileUtils.deleteDir(dir));
    }

    /** A download lands in a folder not made yet; its MD5 is compared as lowercase hex. */
    @Test
    public void copyFileMakesParentsAndMd5IsLowercaseHex() throws Exception {
        File target = new File(tmp.getRoot(), "cache/update/web.zip");
        FileUtils.copyFile(new ByteArrayInputStream("abc".getBytes()), target);
        assertEquals("abc", FileUtils.readToString(target.getAbsolutePath()));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", UtilsMd5.md5(target));
        assertNull(UtilsMd5.md5(new File(tmp.getRoot(), "missing")));
    }
}
