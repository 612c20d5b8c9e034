/*
 * Accepts a message and a Throwable for logging; NoOpLogSink ignores both.
 */
package world;

public interface LogSink {
    void log(String message, Throwable error);
}
