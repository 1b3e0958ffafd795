package ru.pellatec.system.impl;

import java.io.IOException;

import SevenZip.Compression.LZ.OutWindow;
import ru.pellatec.system.CopyProgress;

/**
 * Counts the decoded bytes and reports the total; throws an IOException when the progress says
 * stop, which ends the decoding.
 */
public class ProgressiveOutWindow extends OutWindow {
    private final CopyProgress progress;
    private int total;

    public ProgressiveOutWindow(CopyProgress progress) {
        this.progress = progress;
    }

    @Override
    public void Write(byte[] buffer, int offset, int length) throws IOException {
        super.Write(buffer, offset, length);
        total += length;
        if (!progress.progress(total) || !progress.isContinuing())
            throw new IOException("Unpacking stopped");
    }
}
