/*
 * Runs one deferred action chosen by kind, and passes argument through to it. What target holds
 * depends on kind: the activity helper for kind 0, a SoundManager for kind 1, and a Simulator for
 * any other kind. Each branch only starts or schedules work and returns Unit at once.
 */
package app.game;

import app.motion.LevelStartAction;
import app.motion.Simulator;
import app.runtime.TaskHolder;
import com.google.firebase.database.FirebaseDatabase;
import com.google.android.gms.tasks.Task;

import java.io.File;
import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function0;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

public final class TaskRunner2 implements Function0 {
    public final int kind;
    public final Object target;
    public final int argument;

    public TaskRunner2(Object target, int argument, int kind) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final Object invoke() {
        Simulator gameLoop = null;
        switch (this.kind) {
            case 0:
                // Kind 0 starts two independent jobs: reading the "config" node from Firebase,
                // with only a successful result forwarded to a ValueCallback, and a LevelFileSync
                // coroutine for the loaded-levels directory.
                Task task = FirebaseDatabase.getInstance().getReference("config").get();
                MainGameActivityHelper helper = (MainGameActivityHelper) this.target;
                ValueCallback onConfigLoaded = new ValueCallback(helper, 4);
                task.addOnSuccessListener(new SuccessForwarder(onConfigLoaded, 10));
                File loadedLevelsDir = helper.getLoadedLevelsDir();
                // The coroutine runs on the IO dispatcher combined with HttpFetchKt.scope's
                // context, and launch returns at once, so this call waits for neither job.
                BuildersKt.launch(CoroutineScopeKt.CoroutineScope(Dispatchers.getIO().plus(HttpFetchKt.scope)), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new LevelFileSync(this.argument, loadedLevelsDir, helper, null));
                return Unit.INSTANCE;
            case 1:
                SoundManager soundManager = (SoundManager) this.target;
                TaskHolder pool = soundManager.pool;
                ValueCallback onPlayed = new ValueCallback(soundManager, 7);
                SoundManager secondary = (SoundManager) pool.secondary;
                // The play task runs on the executor of the pool's secondary SoundManager,
                // receives argument unchanged, and reports through onPlayed, which wraps this
                // SoundManager.
                secondary.executor.execute(new SoundPlayTask(pool, secondary, pool, this.argument, 0.12f, 0.12f, 0, -1, secondary, onPlayed));
                return Unit.INSTANCE;
            default:
                Simulator simulator = (Simulator) this.target;
                // Posts through the host's current game loop, which need not be this simulator,
                // or through this simulator when the host has none, while LevelStartAction gets both.
                Simulator current = simulator.host.gameLoop;
                if (current != null) {
                    gameLoop = current;
                } else {
                    gameLoop = simulator;
                }
                TaskDispatcher taskDispatcher = new TaskDispatcher(gameLoop, 3);
                LevelStartAction levelStartAction = new LevelStartAction(gameLoop, simulator, this.argument);
                // runOrInline receives the dispatcher and the start action together, both bound to
                // the chosen loop.
                gameLoop.scheduler.runOrInline(taskDispatcher, levelStartAction);
                return Unit.INSTANCE;
        }
    }
}
