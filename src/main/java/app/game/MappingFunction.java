/*
 * With kind 0 the argument must be a Long: the producer runs only for its effect, and the argument
 * plus one is returned, so 5 gives 6. Any other kind ignores the argument and returns the
 * producer's result.
 */
package app.game;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class MappingFunction extends Object implements Function1 {
    public final int kind;
    public final Function0 producer;

    public MappingFunction(int kind, Function0 producer) {
        this.kind = kind;
        this.producer = producer;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                long longValue = (Long) obj;
                this.producer.invoke();
                return Long.valueOf(longValue + 1);
            default:
                Object invoke = this.producer.invoke();
                return invoke;
        }
    }
}
