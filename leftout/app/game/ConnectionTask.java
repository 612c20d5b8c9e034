// Not compiled: the okhttp internals R8 had merged into ConnectionTask as kind 3: okhttp's
// Http2Connection.ReaderRunnable.invoke (read the SETTINGS preface, then frames until the stream ends;
// y2.o_2 = Http2Connection, its a = close(ErrorCode, ErrorCode, IOException); y2.s_2 = Http2Reader;
// s2.b_2.b = Util.closeQuietly). Nothing in
// the app builds that kind; okhttp runs its own. Moved here verbatim: the imports it used, its
// constructor and its branch.
import java.io.IOException;
import s2.b_2;
import y2.o_2;
import y2.s_2;

    /**
     * Kind 3 keeps the connection in payload and the reader in owner.
     */
    public ConnectionTask(o_2 connection, s_2 reader) {
        this.kind = 3;
        this.payload = connection;
        this.owner = reader;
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
