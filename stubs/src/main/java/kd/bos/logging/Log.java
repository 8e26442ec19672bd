// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.logging;

/** A logger; "{}" places take the arguments in order. */
public interface Log {
    void info(String message);

    void info(String message, Object... args);

    void error(String message);

    void error(String message, Throwable t);

    void error(String message, Object... args);
}
