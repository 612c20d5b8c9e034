package app.tasks;

import app.board.OverlayState;
import app.board.SelectionToggle;

import com.solderio.global.LevelProgress;

import kotlin.jvm.functions.Function0;

/**
 * Runs on the game loop's executor, so the world is changed between two simulation steps: the
 * action (a joint cut by a swipe, SnapHandler) runs first, then the break overlay is shown on
 * the main thread (SelectionToggle kind 1 re-sorts the draw order and sets the overlay). Kind 2
 * is the only kind the app posts.
 */
public final class DelayedRunnable implements Runnable {
    public final int kind;
    public final Function0 action;
    public final OverlayState overlay;

    public DelayedRunnable(int kind, Function0 action, OverlayState overlay) {
        this.kind = kind;
        this.action = action;
        this.overlay = overlay;
    }

    @Override
    public void run() {
        this.action.invoke();
        LevelProgress.activeGame.postOnMain(new SelectionToggle(this.overlay, 1));
    }
}
