/*
 * Wraps the sink that LogSinkHolder holds at class initialization in one shared MultiAdapter.
 */
package world;

import app.core.MultiAdapter;

public abstract class LoggerHolder {
    public static final MultiAdapter logger = new MultiAdapter(LogSinkHolder.sink);
}
