/*
 * Always returns Unit with no side effects, for places that need a Kotlin action that does
 * nothing.
 */
package app.game;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Action that does nothing.
 */
public final class EmptyAction implements Function0 {

    @Override
    public Object invoke() {
        return Unit.INSTANCE;
    }
}
