/*
 * Unpacks an LZMA-compressed tar archive into a folder using two threads joined by a pipe.
 * WriteThread reads the 5 property bytes and the 8-byte size header, then decodes into the pipe's
 * output end. The calling thread reads tar entries from the pipe's input end and writes each file
 * under the destination. The writer closes the pipe when done or on failure, which ends the
 * reader's loop, and any IOException it recorded is then rethrown on the calling thread.
 */
package ru.pellatec.system;

import SevenZip.Compression.LZMA.Decoder;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import openjdk.java.io.PipedInputStream;
import openjdk.java.io.PipedOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

import ru.pellatec.system.impl.ProgressiveOutWindow;

/**
 * Распаковка tar-архивов, сжатых LZMA
 */
public class LZMAUtils {
    /**
     * Serves both as the size field's byte count and as the bit width of one byte in the shift.
     */
    private static final int MAX_OFFSET_MULTIPLIER = 8;
    /**
     * Number of LZMA property bytes read before the size field.
     */
    private static final int PROPERTIES_SIZE = 5;

    private static class WriteThread extends Thread {
        private final CopyProgress progress;
        private final InputStream packed;
        /**
         * Owned by the writer thread, which closes it, along with packed, in its finally block.
         */
        private final PipedOutputStream pipeOut;
        // Set before the pipe closes, so the tar reader can tell a failed decoding from the end.
        private volatile IOException error;

        public WriteThread(InputStream packedArchive, PipedOutputStream out, CopyProgress progress) {
            this.pipeOut = out;
            this.packed = packedArchive;
            this.progress = progress;
        }

        @Override
        public void run() {
            try {
                Decoder decoder = createAndSetupDecoder();
                // A short or unusable property header ends the thread without setting error. The
                // finally still closes the pipe, so the reader sees end of input.
                if (null == decoder) return;

                long outSize = 0;

				/* Читаем 8-байтное ЧИСЛО,
				 * которое содержит распакованную величину */
                for (int i = 0; i < MAX_OFFSET_MULTIPLIER; i++) {
                    int currentByte = packed.read();
                    if (currentByte < 0) return;
                    // The size is little-endian: bytes 00 10 00 00 00 00 00 00 give 0x1000 = 4096.
                    // A stream that ends inside the field stops the thread before decoding.
                    outSize |= ((long) currentByte) << (MAX_OFFSET_MULTIPLIER * i);
                }

                // Decodes up to outSize bytes into the pipe, blocking whenever the reader falls
                // behind.
                if (!decoder.Code(packed, pipeOut, outSize)) return;
            } catch (IOException e) {
                Log.e("Error", "Error while extracting");
                error = e;
            } finally {
                IO.closeQuietly(pipeOut);
                IO.closeQuietly(packed);
            }
        }

        /** Parsing LZMA header and creating decoder
         * @throws IOException */
        private Decoder createAndSetupDecoder() throws IOException {
            byte[] buffer = new byte[PROPERTIES_SIZE];
            if (packed.read(buffer, 0, PROPERTIES_SIZE) != PROPERTIES_SIZE)
                return null;

            Decoder decoder = new Decoder(new ProgressiveOutWindow(this.progress));
            if (!decoder.SetDecoderProperties(buffer))
                return null;

            return decoder;
        }
    }

    /**
     * Читает архив, биндит потоки распаковки и записи
     */
    public static void unpack(File archive, File destDir, CopyProgress progress) throws IOException {
        // Does nothing if archive is not a regular file or destDir is an existing file; mkdir
        // creates only the last folder level.
        if (archive.isFile() && !destDir.isFile()) {
            if (!destDir.exists())
                destDir.mkdir();

            unpack(new BufferedInputStream(new FileInputStream(archive)), destDir, progress);
        }
    }

    /**
     * Читает поток, биндит потоки распаковки и записи
     */
    public static void unpack(InputStream archive, File destDir, CopyProgress progress) throws IOException {
        // Requests a collection before the decoder and buffers are allocated.
        System.gc();

		/* Буферизируем ввод */
        BufferedInputStream buffer = new BufferedInputStream(archive);

		/* Связываем процесс чтения/записи */
        PipedOutputStream out = new PipedOutputStream();
        // Connected before the writer starts, since writing into an unconnected pipe fails.
        PipedInputStream in = new PipedInputStream(out);

        WriteThread writer = new WriteThread(buffer, out, progress);
        // Started before the tar stream opens, because the reader blocks on the pipe until the
        // writer produces data.
        writer.start();

        TarArchiveInputStream tarIn = null;

		/* И раскладываем по папкам */
        try {
            tarIn = new TarArchiveInputStream(in);
            TarArchiveEntry entry;
            // The trailing separator stops a sibling such as "out2" from passing the prefix test
            // meant for "out".
            final String destPath = destDir.getCanonicalPath() + File.separator;

			/* Проходим по дереву архива */
            while ((entry = tarIn.getNextTarEntry()) != null) {
                // An entry name such as "../x" resolves outside destDir and fails the check below.
                final File currentFile = new File(destDir, entry.getName());

                /* Пропускаем записи, ведущие за пределы целевой папки */
                if (!currentFile.getCanonicalPath().startsWith(destPath))
                    continue;

                if (entry.isDirectory()) {
                    // mkdir creates a single level, and its result is not checked.
                    currentFile.mkdir();
                    continue;
                }

				/* Если entry - файл, то его копируем */
                BufferedOutputStream outStream = null;
                try {
                    outStream = new BufferedOutputStream(new FileOutputStream(currentFile));
                    // Copies only the current entry's bytes, because the tar stream reports end of
                    // input at the entry's boundary.
                    IO.copy(tarIn, outStream);
                } finally {
                    IO.closeQuietly(outStream);
                }

            }
            // Files already written stay in place when a decoding failure is rethrown here.
            if (writer.error != null)
                throw writer.error;
        } finally {
            // Closing the tar stream also closes the pipe's input end.
            IO.closeQuietly(tarIn);
        }

    }

}
