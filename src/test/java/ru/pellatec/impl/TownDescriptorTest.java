package ru.pellatec.impl;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class TownDescriptorTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private File townBin(String name, boolean withVersion) throws IOException {
        File file = new File(temp.newFolder(), "town.bin");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeLong(7);
            out.writeUTF(name);
            if (withVersion) {
                out.writeInt(12);
            }
        }
        return file;
    }

    private static void assertNotATown(File file) {
        try {
            new TownDescriptor(file);
            fail(file + " was taken for a town");
        } catch (NotATownException expected) {
            // expected
        }
    }

    @Test
    public void readsATownFileAndRejectsAMissingTruncatedOrNamelessOne() throws IOException, NotATownException {
        File good = townBin("Town", true);
        TownDescriptor town = new TownDescriptor(good);
        assertEquals(7, town.getTownId());
        assertEquals("12", town.getVersion());
        assertEquals(good.getParentFile(), town.getTownDirectory());
        assertEquals(town, new TownDescriptor(good));

        assertNotATown(new File(temp.getRoot(), "missing/town.bin"));
        assertNotATown(townBin("Town", false));
        assertNotATown(townBin("\u0000", true));
        assertNotATown(temp.newFolder("town.bin"));
    }
}
