/*
 * A Closeable whose close and finalize both end by throwing; finalize still runs the superclass
 * finalizer before its throwable leaves.
 */
package app.lifecycle;

import java.io.Closeable;

public final class CloseableResource implements Closeable, AutoCloseable {
    // Always throws a NullPointerException.
    @Override
    public final void close() {
        throw null;
    }

    @Override
    public final void finalize() {
        try {
            try {
                throw null;
            } finally {
                super.finalize();
            }
        } catch (Throwable th) {
            // Routing the throwable through rethrow lets it leave unchanged, even though finalize
            // here declares no throws clause.
            throw rethrow(th);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T)throwable;
    }
}
