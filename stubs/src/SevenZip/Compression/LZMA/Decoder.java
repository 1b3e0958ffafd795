/*
 * Stand-in for the LZMA SDK's decoder with the Decoder(OutWindow) constructor that LZMAUtils calls.
 * The decoding itself is done by org.tukaani:xz's LZMAInputStream; the decoded bytes pass through
 * the given OutWindow.
 */
package SevenZip.Compression.LZMA;

import org.tukaani.xz.LZMAInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import SevenZip.Compression.LZ.OutWindow;

public class Decoder {
    private static final int MAX_PROPERTIES_BYTE = 9 * 5 * 5;

    private final OutWindow window;
    private byte propertiesByte;
    private int dictionarySize;

    public Decoder(OutWindow window) {
        this.window = window;
    }

    /** Reads the 5 header bytes: lc/lp/pb in one byte, then the dictionary size, little-endian. */
    public boolean SetDecoderProperties(byte[] properties) {
        if (properties.length < 5 || (properties[0] & 0xFF) >= MAX_PROPERTIES_BYTE)
            return false;
        propertiesByte = properties[0];
        dictionarySize = 0;
        for (int i = 0; i < 4; i++)
            dictionarySize |= (properties[1 + i] & 0xFF) << (8 * i);
        return dictionarySize >= 0;
    }

    /** Decodes outSize bytes (-1: up to the end marker) from in to out. */
    public boolean Code(InputStream in, OutputStream out, long outSize) throws IOException {
        LZMAInputStream decoded = new LZMAInputStream(in, outSize, propertiesByte, dictionarySize);
        window.SetStream(out);
        byte[] buffer = new byte[64 * 1024];
        int read;
        while ((read = decoded.read(buffer)) > 0)
            window.Write(buffer, 0, read);
        window.ReleaseStream();
        return true;
    }
}
