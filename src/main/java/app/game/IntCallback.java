package app.game;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Binds a fixed int to a one-argument callback so it can run as a no-argument action. Each invoke
 * boxes the value, passes it on and returns Unit, dropping the callback's own result.
 */
public final class IntCallback implements Function0 {
    public final Function1 callback;
    public final int value;

    public IntCallback(int value, Function1 callback) {
        this.callback = callback;
        this.value = value;
    }

    @Override
    public final Object invoke() {
        Function1 callback = this.callback;
        Integer valueOf = Integer.valueOf(this.value);
        callback.invoke(valueOf);
        return Unit.INSTANCE;
    }
}
