package com.nordalio.discovergrok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.nordalio.discovergrok.util.android.ZipUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class DbTest {

    @Test
    public void anUnloadableSelectedDbFallsBackToTheDefault() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File broken = new File(app.getFilesDir(), "db/tags/Broken");
        broken.mkdirs();
        Files.write(new File(broken, "data.json").toPath(), "{not json".getBytes());
        app.getSharedPreferences("com.nordalio.discovergrok", Context.MODE_PRIVATE).edit()
                .putString("com.nordalio.discovergrok.db.selection", "Broken").commit();

        app.onCreate();

        assertEquals("FlashCards", DiscoverGrokSingleton.getTagDbName());
        assertEquals(5, DiscoverGrokSingleton.getTagDb().getTaggedObjects().size());
        assertEquals("FlashCards", app.getSharedPreferences("com.nordalio.discovergrok", Context.MODE_PRIVATE)
                .getString("com.nordalio.discovergrok.db.selection", null));
    }

    @Test
    public void zipEntriesOutsideTheFolderAreSkipped() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("Db/"));
            zip.putNextEntry(new ZipEntry("Db/data.json"));
            zip.write("{}".getBytes());
            zip.putNextEntry(new ZipEntry("../escaped.txt"));
            zip.write("out".getBytes());
        }
        File dir = Files.createTempDirectory("unzip").toFile();
        File target = new File(dir, "tags");
        target.mkdir();

        ZipUtil.unzipAssetIntoDirectory(new ByteArrayInputStream(bytes.toByteArray()), target.getPath());

        assertTrue(new File(target, "Db/data.json").isFile());
        assertFalse(new File(dir, "escaped.txt").exists());
    }
}
