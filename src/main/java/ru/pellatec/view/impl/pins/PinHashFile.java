package ru.pellatec.view.impl.pins;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import ru.pellatec.stream.BinaryDataStream;
import ru.pellatec.system.WorldOffset;

/**
 * Pins from a town's organization.bin. A read error is logged and the pins read before it are
 * kept.
 *
 * organization.bin, big-endian, BinaryDataStream conventions (NullConverter's null values):
 * <pre>
 *   int    number of pins
 *   then for each pin:
 *     long   organization id
 *     int    x, int y   absolute EPSG:3395 metres (WorldOffset is subtracted on read)
 *     UTF    name, nullable
 *     long   group id, nullable; pins with the same group id are branches of one another,
 *            a null one is a group of its own
 * </pre>
 */
public class PinHashFile extends PinHash {

    public PinHashFile(File organizationBin) {
        try {
            BinaryDataStream stream = new BinaryDataStream(new BufferedInputStream(new FileInputStream(organizationBin)));
            try {
                int count = stream.rawReadInt();
                for (int i = 0; i < count; i++) {
                    long organizationId = stream.rawReadLong();
                    int x = stream.rawReadInt() - WorldOffset.x();
                    int y = stream.rawReadInt() - WorldOffset.y();
                    Pin pin = new Pin(x, y, organizationId);
                    pin.setName(stream.readUTF());
                    add(pin, stream.readLong());
                }
            } finally {
                stream.close();
            }
        } catch (IOException e) {
            Log.e("4geo", "Organization pins could not be read from " + organizationBin, e);
        }
    }
}
