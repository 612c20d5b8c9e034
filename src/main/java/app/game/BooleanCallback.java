/*
 * Adapts a one-argument callback to a no-argument call: invoke passes TRUE to the wrapped callback
 * when mode is 0 and FALSE for any other mode, then returns Unit.
 */
package app.game;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class BooleanCallback implements Function0 {
    public final int mode;
    public final Function1 callback;

    public BooleanCallback(int mode, Function1 callback1) {
        this.mode = mode;
        this.callback = callback1;
    }

    @Override
    public final Object invoke() {
        // Mode is fixed at construction, so each instance always sends the same value.
        switch (mode) {
            case 0: {
                Boolean val = Boolean.TRUE;
                callback.invoke(val);
                return Unit.INSTANCE;
            }
            default: {
                Boolean val = Boolean.FALSE;
                callback.invoke(val);
                return Unit.INSTANCE;
            }
        }
    }
}
