package app.game;

public final class MappingFunction extends Object implements Q1.l_2 {
    public final int kind;
    public final Q1.a_2 producer;

    public MappingFunction(int kind, Q1.a_2 producer) {
        this.kind = kind;
        this.producer = producer;
    }

    @Override
    public final Object invoke(Object obj) {
        // Kind 0 calls producer only for its effect and returns the incoming Long plus one, so 4
        // gives 5; obj must be a non-null Long. Other kinds return the producer's result.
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
