package app.game;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;

import kotlin.jvm.functions.Function1;

/**
 * Updates a counter in the database: once the counter's read has completed, writes back
 * update(current value) to the same place. A counter not written yet counts as 0. A failed read
 * writes nothing. The decompiled callers name it TaskCompletionListener or CompleteListener.
 */
public final class CounterWriter implements OnCompleteListener {
    public final int kind;
    public final Function1 update;
    public final DatabaseReference reference;

    public CounterWriter(int kind, Function1 update, DatabaseReference reference) {
        this.kind = kind;
        this.update = update;
        this.reference = reference;
    }

    @Override
    public final void onComplete(Task task) {
        if (!task.isSuccessful()) {
            return;
        }
        Object value = ((DataSnapshot) task.getResult()).getValue();
        Long current = value instanceof Number ? ((Number) value).longValue() : 0L;
        this.reference.setValue(this.update.invoke(current));
    }
}
