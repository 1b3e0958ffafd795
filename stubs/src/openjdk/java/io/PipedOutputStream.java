/* Stand-in for the app's copy of the JDK's pipes: the JDK's own PipedOutputStream. */
package openjdk.java.io;

public class PipedOutputStream extends java.io.PipedOutputStream {
}
