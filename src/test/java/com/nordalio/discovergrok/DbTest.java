/*
 * Checks the tag database layer under Robolectric without the dashboard: fallback when the saved
 * selection cannot load, ZipUtil's extraction of a zip stream into a folder, and TagDb's removal
 * and set-name rules. Loading is rerun by calling the Application's onCreate, and the database is
 * reached through DiscoverGrokSingleton, whose default is the FlashCards database with five
 * objects.
 */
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
        // A folder whose data.json cannot be parsed is saved as the selection; commit writes
        // synchronously, so onCreate sees it.
        File broken = new File(app.getFilesDir(), "db/tags/Broken");
        broken.mkdirs();
        Files.write(new File(broken, "data.json").toPath(), "{not json".getBytes());
        app.getSharedPreferences("com.nordalio.discovergrok", Context.MODE_PRIVATE).edit()
                .putString("com.nordalio.discovergrok.db.selection", "Broken").commit();

        // Loading the broken selection fails, so the default FlashCards database is loaded and
        // saved as the selection in its place.
        app.onCreate();

        assertEquals("FlashCards", DiscoverGrokSingleton.getTagDbName());
        assertEquals(5, DiscoverGrokSingleton.getTagDb().getTaggedObjects().size());
        assertEquals("FlashCards", app.getSharedPreferences("com.nordalio.discovergrok", Context.MODE_PRIVATE)
                .getString("com.nordalio.discovergrok.db.selection", null));
    }

    @Test
    public void zipEntriesOutsideTheFolderAreSkipped() throws Exception {
        // The zip holds a folder entry, a file inside it, a file whose folders have no entries of
        // their own, and an entry whose ../ path points above the target folder.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("Db/"));
            zip.putNextEntry(new ZipEntry("Db/data.json"));
            zip.write("{}".getBytes());
            zip.putNextEntry(new ZipEntry("Other/images/to_1"));
            zip.write("jpg".getBytes());
            zip.putNextEntry(new ZipEntry("../escaped.txt"));
            zip.write("out".getBytes());
        }
        File dir = Files.createTempDirectory("unzip").toFile();
        File target = new File(dir, "tags");
        target.mkdir();

        ZipUtil.unzipAssetIntoDirectory(new ByteArrayInputStream(bytes.toByteArray()), target.getPath());

        assertTrue(new File(target, "Db/data.json").isFile());
        assertTrue("a file's folders are made without their own entries", new File(target, "Other/images/to_1").isFile());
        // The escaping entry would land in dir, the target's parent; its absence shows the entry
        // was skipped.
        assertFalse(new File(dir, "escaped.txt").exists());
    }

    @Test
    public void nukingATagRemovesEveryObjectWithItsEpcAndOnlyTheSetsItEmptied() {
        com.nordalio.discovergrok.db.data.TagDb db = DiscoverGrokSingleton.getTagDb();
        // A second object gets the dog's EPC, so two objects share it; Pets holds only the dog and
        // Empty holds nothing.
        com.nordalio.discovergrok.db.data.TaggedObject dog = db.getTag("300833B2DDD9014000000004");
        db.addNewTag(new com.nordalio.discovergrok.db.data.TaggedObject("300833B2DDD9014000000004", "Second dog", false));
        db.addNewSet("Pets", new java.util.ArrayList<>(java.util.Arrays.asList(dog)));
        db.addNewSet("Empty", new java.util.ArrayList<>());

        // Removing by EPC drops both objects and the Pets set it emptied, but keeps Empty, which
        // was already empty, and leaves Fruit with three objects.
        db.nukeTag(dog);

        assertEquals(null, db.getTag("300833B2DDD9014000000004"));
        assertEquals(null, db.getObjectSet("Pets"));
        assertTrue(db.getObjectSet("Empty") != null);
        assertEquals(3, db.getObjectSet("Fruit").getObjects().size());
    }

    @Test
    public void aSetCollidesOnlyWithAnotherSetOfExactlyItsName() {
        com.nordalio.discovergrok.db.data.TagDb db = DiscoverGrokSingleton.getTagDb();
        com.nordalio.discovergrok.db.data.ObjectSet fruit = db.getObjectSet("Fruit");
        // A set in the database does not collide with itself.
        assertFalse(db.nameCollision(fruit));
        com.nordalio.discovergrok.db.data.ObjectSet copy = new com.nordalio.discovergrok.db.data.ObjectSet("Fruit", new java.util.ArrayList<>());
        // A separate set named exactly Fruit collides, but fruit in lower case does not, so the
        // name match is case-sensitive.
        assertTrue(db.nameCollision(copy));
        copy.setName("fruit");
        assertFalse(db.nameCollision(copy));
    }
}
