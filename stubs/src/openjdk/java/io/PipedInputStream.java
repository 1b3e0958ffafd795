/* Stand-in for the app's copy of the JDK's pipes: the JDK's own PipedInputStream, with a 64 KiB buffer. */
package openjdk.java.io;

import java.io.IOException;

public class PipedInputStream extends java.io.PipedInputStream {
    private static final int BUFFER_SIZE = 64 * 1024;

    public PipedInputStream(PipedOutputStream source) throws IOException {
        super(source, BUFFER_SIZE);
    }
}
