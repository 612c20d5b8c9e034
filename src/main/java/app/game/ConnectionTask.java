package app.game;

import java.io.IOException;
import s2.b_2;
import y2.o_2;
import y2.s_2;

public final class ConnectionTask implements Q1.a_2 {
    public final int kind;
    public final Object owner;
    public final Object payload;

    /**
     * Kind 3 keeps the connection in payload and the reader in owner.
     */
    public ConnectionTask(o_2 connection, s_2 reader) {
        this.kind = 3;
        this.payload = connection;
        this.owner = reader;
    }

    /**
     * Kinds 0 to 2 behave alike: they log the throwable under its own message, which may be null.
     */
    public ConnectionTask(ActivityHelper activityHelper, Throwable throwable, int n) {
        this.kind = n;
        this.owner = activityHelper;
        this.payload = throwable;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0: {
                ActivityHelper activityHelper = (ActivityHelper)this.owner;
                Logger logger = activityHelper.logger;
                String string = ((Throwable)this.payload).getMessage();
                Throwable throwable = (Throwable)this.payload;
                logger.log(string, throwable);
                return D1.x_2.a;
            }
            case 1: {
                ActivityHelper activityHelper = (ActivityHelper)this.owner;
                Logger logger = activityHelper.logger;
                String string = ((Throwable)this.payload).getMessage();
                Throwable throwable = (Throwable)this.payload;
                logger.log(string, throwable);
                return D1.x_2.a;
            }
            case 2: {
                ActivityHelper activityHelper = (ActivityHelper)this.owner;
                Logger logger = activityHelper.logger;
                String string = ((Throwable)this.payload).getMessage();
                Throwable throwable = (Throwable)this.payload;
                logger.log(string, throwable);
                return D1.x_2.a;
            }
            default: {
                o_2 emit = (o_2)this.payload;
                s_2 reader = (s_2)this.owner;
                try {
                    // The first read, with true, must succeed or the task fails with the preface
                    // error. Reads with false then repeat until one returns false.
                    if (reader.a(true, this)) {
                        while (reader.a(false, this)) {}
                    } else {
                        throw new IOException("Required SETTINGS preface not received");
                    }
                }
                catch (IOException iOException) {
                    // An IOException is reported as (2, 2) and swallowed. Any other throwable is
                    // reported as (3, 3) and rethrown. b_2.b runs on the reader on every exit
                    // path.
                    emit.a(2, 2, iOException);
                    b_2.b(reader);
                    return D1.x_2.a;
                }
                catch (Throwable throwable) {
                    emit.a(3, 3, null);
                    b_2.b(reader);
                    throw throwable;
                }
                // Reached only when reading ended normally.
                emit.a(1, 9, null);
                b_2.b(reader);
                return D1.x_2.a;
            }
        }
    }
}
