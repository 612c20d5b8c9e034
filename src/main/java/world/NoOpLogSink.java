/*
 * LogSink that ignores every message and throwable, used as the default sink.
 */
package world;

public final class NoOpLogSink implements LogSink {
    @Override
    public final void log(String msg, Throwable thr) {
    }
}
