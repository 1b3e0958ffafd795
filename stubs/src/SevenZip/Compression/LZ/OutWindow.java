/*
 * Stand-in for the LZMA SDK's output window (the SDK's class with the Decoder(OutWindow) constructor
 * is not served). Decoded bytes pass through Write on their way to the output stream, so that a
 * subclass can watch them.
 */
package SevenZip.Compression.LZ;

import java.io.IOException;
import java.io.OutputStream;

public class OutWindow {
    private OutputStream stream;

    public void SetStream(OutputStream stream) {
        this.stream = stream;
    }

    public void Write(byte[] buffer, int offset, int length) throws IOException {
        stream.write(buffer, offset, length);
    }

    public void ReleaseStream() throws IOException {
        stream.flush();
        stream = null;
    }
}
