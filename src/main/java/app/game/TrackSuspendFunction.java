/*
 * Suspend lambda that turns a track object into its bytes. create copies the argument into a fresh
 * instance's track field. invoke builds that instance and runs invokeSuspend on it at once.
 * invokeSuspend returns HttpFetchKt.readBytes(track) when track.a() is true; otherwise it throws
 * IllegalStateException naming track.d.
 */
package app.game;

import H1.e;
import J1.g_2;
import Q1.p_2;
import W2.d_2;
import app.net.s_2;

public final class TrackSuspendFunction extends g_2 implements p_2 {
    public Object track;

    public TrackSuspendFunction(e e) {
        super(e);
    }

    @Override
    public final e create(Object track, e completion) {
        TrackSuspendFunction f = new TrackSuspendFunction(completion);
        f.track = track;
        return f;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        return ((TrackSuspendFunction) create((s_2) p1, (e) p2)).invokeSuspend(D1.x_2.a);
    }

    @Override
    public final Object invokeSuspend(Object object) {
        d_2.s0(object);
        s_2 track = (s_2) this.track;
        if (track.a()) {
            return HttpFetchKt.readBytes(track);
        }
        throw new IllegalStateException("no track, " + track.d);
    }
}
