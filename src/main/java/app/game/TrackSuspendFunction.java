package app.game;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import app.net.s_2;

public final class TrackSuspendFunction extends SuspendLambda implements Function2<Object, Object, Object> {
    public Object track;

    public TrackSuspendFunction(Continuation e) {
        super(2, e);
    }

    @Override
    public final Continuation create(Object track, Continuation completion) {
        TrackSuspendFunction f = new TrackSuspendFunction(completion);
        f.track = track;
        return f;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        // Each call creates a fresh instance holding the track, then runs it at once.
        return ((TrackSuspendFunction) create((s_2) p1, (Continuation) p2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object object) {
        ResultKt.throwOnFailure(object);
        s_2 track = (s_2) this.track;
        // Bytes are read only when a() holds. Otherwise this fails, with track.d in the message.
        if (track.a()) {
            return HttpFetchKt.readBytes(track);
        }
        throw new IllegalStateException("no track, " + track.d);
    }
}
