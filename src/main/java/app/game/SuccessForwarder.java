package app.game;

import com.google.android.gms.tasks.OnSuccessListener;

import kotlin.jvm.functions.Function1;

/**
 * Hands a task's result to a one-argument callback. The decompiled callers name it TaskListener,
 * SuccessListener, SuccessAdapter, SuccessCallback, C.b_2; kind only tells their call sites apart,
 * all kinds forward the result the same way.
 */
public final class SuccessForwarder implements OnSuccessListener {
    public final Function1 callback;
    public final int kind;

    public SuccessForwarder(Function1 callback, int kind) {
        this.callback = callback;
        this.kind = kind;
    }

    @Override
    public final void onSuccess(Object result) {
        this.callback.invoke(result);
    }
}
