/*
 * Holds the replaceable global LogSink, which starts as a NoOpLogSink that discards everything.
 */
package world;

public final class LogSinkHolder {
    public static LogSink sink = new NoOpLogSink();
}
