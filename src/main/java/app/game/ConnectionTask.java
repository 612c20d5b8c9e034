package app.game;

import java.io.IOException;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import okhttp3.internal.Util;
import okhttp3.internal.http2.Http2Connection;
import okhttp3.internal.http2.Http2Reader;

public final class ConnectionTask implements Function0 {
    public final int kind;
    public final Object owner;
    public final Object payload;

    /**
     * Kind 3 keeps the connection in payload and the reader in owner.
     */
    public ConnectionTask(Http2Connection connection, Http2Reader reader) {
        this.kind = 3;
        this.payload = connection;
        this.owner = reader;
    }

    /**
     * Kinds 0 to 2 behave alike: they log the throwable under its own message, which may be null.
     */
    public ConnectionTask(SoundManager activityHelper, Throwable throwable, int n) {
        this.kind = n;
        this.owner = activityHelper;
        this.payload = throwable;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0: {
                SoundManager activityHelper = (SoundManager)this.owner;
                Logger logger = activityHelper.logger;
                String string = ((Throwable)this.payload).getMessage();
                Throwable throwable = (Throwable)this.payload;
                logger.log(string, throwable);
                return Unit.INSTANCE;
            }
            case 1: {
                SoundManager activityHelper = (SoundManager)this.owner;
                Logger logger = activityHelper.logger;
                String string = ((Throwable)this.payload).getMessage();
                Throwable throwable = (Throwable)this.payload;
                logger.log(string, throwable);
                return Unit.INSTANCE;
            }
            case 2: {
                SoundManager activityHelper = (SoundManager)this.owner;
                Logger logger = activityHelper.logger;
                String string = ((Throwable)this.payload).getMessage();
                Throwable throwable = (Throwable)this.payload;
                logger.log(string, throwable);
                return Unit.INSTANCE;
            }
            default: {
                Http2Connection emit = (Http2Connection)this.payload;
                Http2Reader reader = (Http2Reader)this.owner;
                try {
                    // The first read, with true, must succeed or the task fails with the preface
                    // error. Reads with false then repeat until one returns false.
                    if (reader.nextFrame(true, this)) {
                        while (reader.nextFrame(false, this)) {}
                    } else {
                        throw new IOException("Required SETTINGS preface not received");
                    }
                }
                catch (IOException iOException) {
                    // An IOException is reported as (2, 2) and swallowed. Any other throwable is
                    // reported as (3, 3) and rethrown. closeQuietly runs on the reader on every exit
                    // path.
                    emit.a(2, 2, iOException);
                    Util.closeQuietly(reader);
                    return Unit.INSTANCE;
                }
                catch (Throwable throwable) {
                    emit.a(3, 3, null);
                    Util.closeQuietly(reader);
                    throw throwable;
                }
                // Reached only when reading ended normally.
                emit.a(1, 9, null);
                Util.closeQuietly(reader);
                return Unit.INSTANCE;
            }
        }
    }
}
