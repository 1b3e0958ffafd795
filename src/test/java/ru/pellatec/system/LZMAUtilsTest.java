/*
 * Tests LZMAUtils.unpack on tar archives packed in the LZMA-alone format with commons-compress and
 * XZ for Java. Each archive is assembled in memory entry by entry and then compressed into a
 * temporary file. A recording progress listener keeps every reported total and can ask to stop
 * once a byte threshold is reached. The cases cover a full unpack with rising progress, stopping
 * on request, failing on a truncated archive, and skipping an entry whose name leads out of the
 * target folder.
 */
package ru.pellatec.system;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LZMAUtilsTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** A tar with the given entries (a name ending in / is a folder), packed as LZMA-alone. */
    private File archive(Object... namesAndContents) throws IOException {
        ByteArrayOutputStream tar = new ByteArrayOutputStream();
        try (TarArchiveOutputStream tarOut = new TarArchiveOutputStream(tar)) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                TarArchiveEntry entry = new TarArchiveEntry((String) namesAndContents[i]);
                byte[] content = (byte[]) namesAndContents[i + 1];
                entry.setSize(content.length);
                tarOut.putArchiveEntry(entry);
                tarOut.write(content);
                tarOut.closeArchiveEntry();
            }
        }
        File file = temp.newFile("town.tar.lzma");
        byte[] plain = tar.toByteArray();
        // The uncompressed length is passed to the LZMA-alone header, so the decoder knows where
        // the data ends.
        try (OutputStream out = new LZMAOutputStream(new FileOutputStream(file), new LZMA2Options(), plain.length)) {
            out.write(plain);
        }
        return file;
    }

    /**
     * Seeding with the size makes the content the same on every run.
     */
    private static byte[] randomBytes(int size) {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        return bytes;
    }

    /**
     * progress records each total and answers false once a total reaches stopAfter, and
     * isContinuing reports the same from the last total. With stopAfter 100 KiB, a total of 120000
     * stops the unpack; isContinuing is true before any report.
     */
    private static class RecordingProgress implements CopyProgress {
        final List<Integer> totals = new ArrayList<>();
        final int stopAfter;

        RecordingProgress(int stopAfter) {
            this.stopAfter = stopAfter;
        }

        @Override
        public boolean progress(int totalBytes) {
            totals.add(totalBytes);
            return totalBytes < stopAfter;
        }

        @Override
        public boolean isContinuing() {
            return totals.isEmpty() || totals.get(totals.size() - 1) < stopAfter;
        }
    }

    @Test
    public void unpacksTheTarIntoTheFolderAndReportsProgress() throws IOException {
        // 300 KiB of random bytes, which is enough to produce more than one progress report.
        byte[] big = randomBytes(300 * 1024);
        // A name ending in a slash becomes a folder entry, and the empty content fits its zero
        // size.
        File archive = archive("town/", new byte[0], "town/town.bin", "Sample".getBytes(StandardCharsets.UTF_8),
                "town/db", big);
        File dest = new File(temp.getRoot(), "out");
        RecordingProgress progress = new RecordingProgress(Integer.MAX_VALUE);

        LZMAUtils.unpack(archive, dest, progress);

        assertEquals("Sample", new String(Files.readAllBytes(new File(dest, "town/town.bin").toPath()), StandardCharsets.UTF_8));
        assertArrayEquals(big, Files.readAllBytes(new File(dest, "town/db").toPath()));
        // The totals must rise strictly, and the last must exceed the 300 KiB db entry because it
        // also counts the other entry.
        assertTrue(progress.totals.size() > 1);
        for (int i = 1; i < progress.totals.size(); i++)
            assertTrue(progress.totals.get(i) > progress.totals.get(i - 1));
        assertTrue(progress.totals.get(progress.totals.size() - 1) > big.length);
    }

    @Test
    public void stopsWhenTheProgressSaysStop() throws IOException {
        // Three 200 KiB entries, with the listener asking to stop after 100 KiB.
        File archive = archive("first", randomBytes(200 * 1024), "second", randomBytes(200 * 1024),
                "third", randomBytes(200 * 1024));
        File dest = new File(temp.getRoot(), "out");
        RecordingProgress progress = new RecordingProgress(100 * 1024);

        // The unpack may end quietly or with an IOException; only what was written matters here.
        try {
            LZMAUtils.unpack(archive, dest, progress);
        } catch (IOException truncated) {
            // the tar reader may see the cut stream as an error
        }

        // The last total stays below the 600 KiB of all three entries, and the third entry is
        // never created.
        assertTrue(progress.totals.get(progress.totals.size() - 1) < 3 * 200 * 1024);
        assertFalse(new File(dest, "third").exists());
    }

    @Test(expected = IOException.class)
    public void aTruncatedArchiveFails() throws IOException {
        // the first entry with its header is the first 64 KiB that the decoder passes on, so the cut
        // ends the tar between entries
        File archive = archive("first", randomBytes(65024), "second", randomBytes(100000));
        // Keeps 100000 bytes of compressed data, which is less than the random, hardly
        // compressible content needs.
        Files.write(archive.toPath(), Arrays.copyOf(Files.readAllBytes(archive.toPath()), 100000));

        LZMAUtils.unpack(archive, new File(temp.getRoot(), "out"), new RecordingProgress(Integer.MAX_VALUE));
    }

    @Test
    public void skipsEntriesLeadingOutsideTheFolder() throws IOException {
        // "../outside.txt" would resolve to the temporary root; it must not appear there, and the
        // target folder must hold only inside.txt.
        File archive = archive("../outside.txt", "bad".getBytes(StandardCharsets.UTF_8),
                "inside.txt", "good".getBytes(StandardCharsets.UTF_8));
        File dest = new File(temp.getRoot(), "out");

        LZMAUtils.unpack(archive, dest, new RecordingProgress(Integer.MAX_VALUE));

        assertFalse(new File(temp.getRoot(), "outside.txt").exists());
        assertEquals(Arrays.asList("inside.txt"), Arrays.asList(dest.list()));
    }
}
