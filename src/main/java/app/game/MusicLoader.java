/*
 * Coroutine body that saves a track's bytes to the file AppUtils.trackFile gives for the host's
 * activity and track index, then logs a music_loaded event. create copies the host, index and data
 * into a new instance for each continuation. invoke runs that copy's invokeSuspend at once and
 * returns Unit. The host must be a GameContext, because invokeSuspend casts it.
 */
package app.game;

import com.solderio.global.Host;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import util.AppUtils;

public final class MusicLoader extends J1.g_2 implements Function2 {
    public final int index;
    public final byte[] data;
    public final Host source;

    public MusicLoader(Host host, int index, byte[] data, Continuation continuation) {
        super(continuation);
        this.source = host;
        this.index = index;
        this.data = data;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        Host host = this.source;
        return new MusicLoader(host, this.index, this.data, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        MusicLoader musicLoader = (MusicLoader) create((CoroutineScope) scope, (Continuation) continuation);
        Unit unit = Unit.INSTANCE;
        musicLoader.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // Rethrows if the resumed value is a Result failure, so nothing is written after a failed
        // resume.
        AppUtils.throwOnFailure(obj);
        D1.l_2 instanceLazy = Singletons.instance;
        Host host = this.source;
        // stores the downloaded track as a local music file
        O1.d_2.C0(AppUtils.trackFile(((GameContext) host).activity, this.index), this.data);
        ((GameContext) host).getClass();
        GameContext.eventLogger.logEvent("music_loaded");
        return Unit.INSTANCE;
    }
}
