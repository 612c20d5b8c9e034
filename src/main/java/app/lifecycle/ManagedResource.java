/*
 * A Shutdownable whose getHelpers returns null and whose shutdown only takes and releases its own
 * monitor; finalize calls shutdown before the superclass finalizer.
 */
package app.lifecycle;

import app.runtime.Shutdownable;
import app.util3.Helpers;

import java.util.concurrent.atomic.AtomicLong;

public final class ManagedResource implements Shutdownable {

    static {
        new AtomicLong();
    }

    @Override
    public final Helpers getHelpers() {
        return null;
    }

    @Override
    public final void finalize() throws Throwable {
        try {
            shutdown();
        } finally {
            // This sits in a finally block, so the superclass finalizer runs even if shutdown
            // throws.
            super.finalize();
        }
    }

    @Override
    public final void shutdown() {
        synchronized (this) {}
    }
}
