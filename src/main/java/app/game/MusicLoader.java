package app.game;


import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import kotlin.Lazy;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.io.FilesKt;
import util.AppUtils;

/**
 * Coroutine body that writes the given bytes to the track file for index and then logs
 * "music_loaded".
 */
public final class MusicLoader extends SuspendLambda implements Function2<Object, Object, Object> {
    public final int index;
    public final byte[] data;
    public final MainGameActivityHelper source;

    public MusicLoader(MainGameActivityHelper host, int index, byte[] data, Continuation continuation) {
        super(2, continuation);
        this.source = host;
        this.index = index;
        this.data = data;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        MainGameActivityHelper host = this.source;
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
        AppUtils.throwOnFailure(obj);
        Lazy instanceLazy = Singletons.instance;
        MainGameActivityHelper host = this.source;
        // stores the downloaded track as a local music file
        FilesKt.writeBytes(AppUtils.trackFile(((MainGameActivityHelper) host).activity, this.index), this.data);
        ((MainGameActivityHelper) host).getClass();
        MainGameActivityHelper.eventLogger.logEvent("music_loaded");
        return Unit.INSTANCE;
    }
}
