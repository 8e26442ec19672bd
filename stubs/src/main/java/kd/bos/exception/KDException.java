// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.exception;

/** An error raised by the platform or by plug-ins. */
public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public KDException(String message) {
        super(message);
    }
}
