/*
 * Routes gesture callbacks for a game screen to on-screen touch targets and, when no target takes
 * a tap or scroll, to a game-level action. getTargets builds the current list from HUD items, menu
 * items, the play and stop buttons and optionally the ButtonAction; each callback hit-tests that
 * list in order, taps or releases the first match, then clears pressed flags. Releases record
 * game.lastTime, which tryAction, handleDoubleTap and ButtonAction read to ignore input for 300 to
 * 500 ms afterwards.
 */
package app.board;

import app.game.DebugActionTask;
import app.game.SoundManager;
import app.game.DelayedAction;

import android.view.MotionEvent;

import com.solderio.LevelInfo;
import com.solderio.SceneMoveParams;
import com.solderio.global.GraphicsUtils;
import com.solderio.global.SimulCommand;
import com.solderio.global.LevelProgress;
import com.solderio.global.VPos;
import com.solderio.global.LevelSession;

import app.motion.Simulator;

import app.util3.Helpers;

import app.hint.MenuUtils;
import app.hint.PressableBase;
import app.hint.Touchable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import kotlin.collections.CollectionsKt;

public final class GestureHandler2 extends GestureHandler {

    public Store pendingAction;
    public boolean dragging;
    public Object lastEvent;
    public final TimerState game;
    // The same TimerState as game, under the name TimerState.handleMultiTouch uses.
    public final TimerState owner;
    public final TouchModeHandler tapAction;
    public final MoveHandler swipeAction;
    /**
     * Store handlers in fixed order; tapAction is also in secondaryHandlers, so both lists share
     * that instance.
     */
    public final List handlers;
    public final List secondaryHandlers;
    /**
     * Offered as a touch target by getTargets unless helpers are disabled or a movable scene is
     * moving.
     */
    public final ButtonAction touchHandler;

    public GestureHandler2(TimerState game) {
        this.game = game;
        this.owner = game;
        this.tapAction = new TouchModeHandler(game.getSession(), 2);
        this.swipeAction = new MoveHandler(game.getSession(), true, 1);
        this.handlers = CollectionsKt.listOf(new Store[]{
                game.getSession().worldObjects.overlay,
                new TouchModeHandler(game.getSession(), 1),
                game.getSession().selectionHandler,
                new MoveHandler(game.getSession(), true, 0),
                new TouchModeHandler(game.getSession(), 0),
                this.swipeAction,
                this.tapAction
        });
        this.secondaryHandlers = CollectionsKt.listOf(new Store[]{
                new TouchModeHandler(game.getSession(), 3),
                this.tapAction
        });
        this.touchHandler = new ButtonAction(game, this);
    }

    /**
     * Returns false when the last action was within 500 ms; otherwise schedules a DelayedAction
     * after 330 ms for a running game in mode 0, or restarts the scene timer and plays a tap
     * sound.
     */
    public static boolean tryAction(GestureHandler2 handler, int flags) {
        // Bit 2 selects mode 0: flags 3 gives 3 & 2 = 2, mode 0; flags 1 gives 0, mode 1.
        int mode = (flags & 2) != 0 ? 0 : 1;
        TimerState game = handler.game;
        // The blocked entry is added before the 500 ms check, so rejected attempts are recorded
        // too.
        game.getSession().snapshotHistory.add(SimulCommand.blocked);
        // ignore right after another action
        if (System.currentTimeMillis() - game.lastTime <= 500L) {
            return false;
        }
        if (!game.isPaused() && mode == 0) {
            // The tap time goes into the DelayedAction along with kind 3.
            long tappedAt = System.currentTimeMillis();
            LevelProgress.scheduleDelayed(330L, new DelayedAction(game, tappedAt, 3));
            return true;
        }
        LevelSession session = game.getSession();
        session.sceneStartTime = System.currentTimeMillis();
        SoundManager soundManager = game.gameState.activityHelper;
        soundManager.playTapSound(false);
        return true;
    }

    @Override
    public final void handleTouch(MotionEvent event) {
        Touchable hit = null;
        // The first target under the finger wins, so list order from getTargets sets priority.
        for (Touchable target : (List<Touchable>) getTargets(false)) {
            if (target.hitTest(new VPos(event.getX(), event.getY()))) {
                hit = target;
                break;
            }
        }
        if (hit != null && hit.isActive()) {
            hit.release();
            game.lastTime = System.currentTimeMillis();
        }
        // Pressed flags are cleared on the move-time list, which always holds both play and stop;
        // each entry is cast to PressableBase, so every target must extend it.
        for (Touchable target : (List<Touchable>) getTargets(true)) {
            ((PressableBase) target).setPressed(false);
        }
    }

    /**
     * Order is HUD items, menu items, buttons, then touchHandler, so earlier entries win hit
     * tests.
     */
    public final List<Touchable> getTargets(boolean forMove) {
        TimerState game = this.game;
        if (game.getSession().resultShown) {
            // While results are open, the results' buttons (the outcome's HUD items) are the only targets.
            return (List) game.getSession().hudItems;
        }
        // With a visible HUD item and not a move query, only stopButton is offered, and only while
        // an active item exists; otherwise play and stop are both offered.
        List buttons = MenuUtils.hasVisibleItem(game.getSession().hudItems) && !forMove
                ? SceneUtils.findActiveItem(game.getSession(), true) != null
                        ? Collections.singletonList(game.getSession().stopButton)
                        : CollectionsKt.emptyList()
                : CollectionsKt.listOf(new Touchable[]{game.getSession().playButton, game.getSession().stopButton});
        List targets = CollectionsKt.plus(
                CollectionsKt.plus((Collection) game.getSession().hudItems, (Iterable) game.getSession().menuScreen.getItems()),
                (Iterable) buttons);
        LevelInfo level = game.getSession().levelInfo;
        ButtonAction extra = null;
        SceneMoveParams moveParams = level.getSceneMoveParams();
        // While a movable scene is moving, touchHandler is withheld; helperDisabled withholds it
        // in every case.
        ButtonAction candidate = moveParams != null && moveParams.isMovable() && game.getSession().sceneMoving
                ? null
                : touchHandler;
        if (!Helpers.helperDisabled) {
            extra = candidate;
        }
        return extra != null ? CollectionsKt.plus(targets, extra) : targets;
    }

    public final boolean handleDoubleTap() {
        // Acts only when unpaused and at least 300 ms after the last action.
        if (!game.isPaused() && GraphicsUtils.isExpired(game.lastTime, 300L)) {
            LevelSession session = game.getSession();
            Simulator simulator = game.gameState.gameLoop;
            // An idle simulator skips the scene now; a busy one queues DebugActionTask(15) until
            // idle.
            if (simulator.idle) {
                session.skipScene();
            } else {
                session.runWhenIdle(new DebugActionTask(15));
            }
            game.getSession().sceneStartTime = 0L;
            return true;
        }
        return false;
    }

    @Override
    public final boolean onDoubleTap(MotionEvent e) {
        return handleDoubleTap();
    }

    @Override
    public final boolean onDown(MotionEvent e) {
        Touchable touched = null;
        // Unlike onSingleTapUp, a target is tapped here without checking isActive; false means
        // nothing was hit.
        for (Touchable target : (List<Touchable>) getTargets(false)) {
            if (target.hitTest(new VPos(e.getX(), e.getY()))) {
                touched = target;
                break;
            }
        }
        if (touched != null) {
            touched.tap();
            return true;
        }
        return false;
    }

    @Override
    public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // A target must contain both the end and the start point, so a fling starting outside a
        // button never releases it.
        Touchable flung = null;
        for (Touchable target : (List<Touchable>) getTargets(false)) {
            if (!target.hitTest(new VPos(e2.getX(), e2.getY()))) {
                continue;
            }
            // a missing start event counts as a point off the screen
            if (target.hitTest(new VPos(e1 != null ? e1.getX() : -100.0F,
                    e1 != null ? e1.getY() : -100.0F))) {
                flung = target;
                break;
            }
        }
        if (flung != null) {
            flung.release();
            game.lastTime = System.currentTimeMillis();
        }
        for (Touchable target : (List<Touchable>) getTargets(false)) {
            ((PressableBase) target).setPressed(false);
        }
        // Returns true whether or not a target was released.
        return true;
    }

    @Override
    public final void onLongPress(MotionEvent e) {
        for (Touchable target : (List<Touchable>) getTargets(false)) {
            ((PressableBase) target).setPressed(false);
        }
    }

    @Override
    public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        boolean handled = true;
        TimerState game = this.game;
        // Any active target swallows the scroll without triggering an action.
        for (Touchable target : (List<Touchable>) getTargets(false)) {
            if (target.isActive()) {
                game.lastScrollTime = System.currentTimeMillis();
                return handled;
            }
        }
        // Every event refreshes lastScrollTime, so a continuous scroll triggers tryAction (mode 1)
        // only on its first event or after a 100 ms pause.
        if (GraphicsUtils.isExpired(game.lastScrollTime, 100L)) {
            handled = tryAction(this, 1);
        }
        game.lastScrollTime = System.currentTimeMillis();
        return handled;
    }

    @Override
    public final boolean onSingleTapUp(MotionEvent e) {
        Touchable tapped = null;
        for (Touchable target : (List<Touchable>) getTargets(false)) {
            // Here the target must also be active; a tap on no active target falls through to
            // tryAction with flags 3, mode 0.
            if (target.hitTest(new VPos(e.getX(), e.getY())) && target.isActive()) {
                tapped = target;
                break;
            }
        }
        if (tapped != null) {
            tapped.release();
            game.lastTime = System.currentTimeMillis();
            return true;
        }
        return tryAction(this, 3);
    }
}
