/*
 * Continuation holding the state of a suspended MusicPlayer.playTrack call. On resumption,
 * invokeSuspend stores the incoming result, flags state, and re-enters playTrack with null, 0 and
 * this continuation.
 */
package app.game;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class TutorialContinuation extends ContinuationImpl {
    public Object owner;
    public Object result;
    public int label;
    public int state;

    public TutorialContinuation(Continuation continuation) {
        super(continuation);
    }

    @Override
    public final Object invokeSuspend(Object object) {
        this.result = object;
        // Marks the call as a resumption of the suspended function.
        this.state |= Integer.MIN_VALUE;
        return MusicPlayer.playTrack(null, 0, this);
    }
}
