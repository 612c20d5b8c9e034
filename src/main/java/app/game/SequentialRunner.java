/*
 * Performs one step of an index-driven walk over items. When index has reached the list size, it
 * runs onDone. Otherwise it calls TaskHolder.loadThenRun with the next index and passes the same
 * holder, callback, session and list.
 */
package app.game;

import app.runtime.TaskHolder;
import com.solderio.global.LevelSession;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import java.util.ArrayList;

public final class SequentialRunner implements Function0 {
    public final int index;
    public final ArrayList items;
    public final PuzzleAction onDone;
    public final LevelSession context;
    public final TaskHolder runner;

    public SequentialRunner(int i, TaskHolder taskHolder, PuzzleAction puzzleAction, LevelSession levelSession, ArrayList arrayList) {
        this.index = i;
        this.items = arrayList;
        this.onDone = puzzleAction;
        this.context = levelSession;
        this.runner = taskHolder;
    }

    @Override
    public final Object invoke() {
        int size = this.items.size();
        PuzzleAction puzzleAction = this.onDone;
        int i = this.index;
        // With index 0 and an empty list, onDone runs at once.
        if (i >= size) {
            puzzleAction.invoke();
        } else {
            i++;
            TaskHolder.loadThenRun(i, this.runner, puzzleAction, this.context, this.items);
        }
        return Unit.INSTANCE;
    }
}
