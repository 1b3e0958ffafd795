package ru.pellatec.towns;

import ru.pellatec.impl.TownDescriptor;

/**
 * A server record of a town that can be downloaded: its descriptor, the archive link, the archive
 * size and the unpacked size in bytes.
 */
public class TownUpdateData {

    private final TownDescriptor townDescriptor;
    private final String link;
    private final int size;
    private final int extractedSize;

    public TownUpdateData(TownDescriptor townDescriptor, String link, int size, int extractedSize) {
        this.townDescriptor = townDescriptor;
        this.link = link;
        this.size = size;
        this.extractedSize = extractedSize;
    }

    public TownDescriptor getTownDescriptor() {
        return townDescriptor;
    }

    public String getLink() {
        return link;
    }

    public int getSize() {
        return size;
    }

    public int getExtractedSize() {
        return extractedSize;
    }
}
