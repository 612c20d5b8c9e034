/*
 * Entry point for touch on the game board. Each gesture callback goes either to the world list's
 * progress listener in a test build or to the GestureHandler2 filter. handleMultiTouch runs the
 * filter's press, drag and release cycle: on each press it picks the Store handler that owns the
 * gesture, then feeds that handler later moves and the release. advanceTapSequence follows a
 * corner tap pattern on raw presses and, once it is complete, sets the game's debug and test
 * flags.
 */
package app.board;

import android.view.GestureDetector;
import android.view.MotionEvent;

import app.game.Crypto;
import app.game.Logger;
import app.game.MainGameActivityHelper;
import app.hint.MenuUtils;
import app.hint.PressableBase;
import app.hint.Touchable;
import app.util3.Helpers;

import com.solderio.LevelInfo;
import com.solderio.MainActivity;
import com.solderio.global.LevelSession;
import com.solderio.global.VPos;

import java.util.Collections;
import java.util.List;

import kotlin.collections.CollectionsKt;

public final class TimerState extends GestureHandler {
    public final GestureDetector gestureDetector;
    public final GestureHandler2 gestureFilter;
    public final MainGameActivityHelper gameState;
    /**
     * Forces isLevelComplete to true, which narrows new presses to the single tap action.
     */
    public boolean locked;
    public long lastTouchTime;
    public long lastTime;
    public long lastTapTime;
    public long lastEventTime;
    public long lastScrollTime;
    /**
     * Start of the current corner sequence; it is set at construction and whenever the first
     * corner is accepted.
     */
    public long startTime;
    /**
     * Number of corners matched so far, from 0 to 5.
     */
    public int tapSequenceStep;
    public static final Logger logger = new Logger("SOLDERIO:".concat(TimerState.class.getSimpleName()));

    public TimerState(MainGameActivityHelper gameState, MainActivity activity) {
        this.gameState = gameState;
        this.startTime = System.currentTimeMillis();
        this.lastTouchTime = System.currentTimeMillis();
        this.lastEventTime = System.currentTimeMillis();
        this.lastTime = System.currentTimeMillis();
        // The detector reports gestures back to this object's onDown, onScroll, onFling and other
        // callbacks.
        this.gestureDetector = new GestureDetector(activity, this);
        this.gestureFilter = new GestureHandler2(this);
        Crypto.scratchC.append("dlJK");
    }

    // Corner tap sequence: top-left, bottom-left, bottom-right, top-right, top-left.
    public static void advanceTapSequence(TimerState timerState, MotionEvent event) {
        StringBuilder scratch = Crypto.scratchA;
        // Only presses (action 0, ACTION_DOWN) move the sequence.
        if (event.getAction() == 0) {
            // Once 2000 ms have passed since the sequence started, a press while a sequence is in
            // progress resets it to 0, and that press is not matched against any corner.
            if (System.currentTimeMillis() - timerState.startTime >= 2000L && timerState.tapSequenceStep != 0) {
                timerState.tapSequenceStep = 0;
                return;
            }
            sequence: {
                // Each corner zone is a tenth of zoom across and a tenth of baseHeight down. With
                // zoom 1000 and baseHeight 600, top-left is x 0–100 and y 0–60, the bottom row is
                // y 540–600 and the right column is x 900–1000.
                if (timerState.tapSequenceStep == 0) {
                    float width = timerState.getLevelInfo().zoom;
                    float parts = 10;
                    float x = event.getX();
                    if (0.0F <= x && x <= width / parts) {
                        float topEdge = timerState.getLevelInfo().baseHeight / parts;
                        float y = event.getY();
                        if (0.0F <= y && y <= topEdge) {
                            // The clock restarts only here, so the remaining corners must arrive
                            // before the 2000 ms check clears the sequence.
                            timerState.startTime = System.currentTimeMillis();
                            timerState.tapSequenceStep++;
                            // Leaving the labelled block once a corner matches keeps the same
                            // press from also satisfying a later step.
                            break sequence;
                        }
                    }
                }
                if (timerState.tapSequenceStep == 1) {
                    float width = timerState.getLevelInfo().zoom;
                    float parts = 10;
                    float x = event.getX();
                    if (0.0F <= x && x <= width / parts) {
                        float bottomEdge = timerState.getLevelInfo().baseHeight * 9 / parts;
                        float height = timerState.getLevelInfo().baseHeight;
                        float y = event.getY();
                        if (bottomEdge <= y && y <= height) {
                            timerState.tapSequenceStep++;
                            break sequence;
                        }
                    }
                }
                if (timerState.tapSequenceStep == 2) {
                    float width = timerState.getLevelInfo().zoom;
                    float nine = 9;
                    float parts = 10;
                    float fullWidth = timerState.getLevelInfo().zoom;
                    float x = event.getX();
                    if (width * nine / parts <= x && x <= fullWidth) {
                        float bottomEdge = timerState.getLevelInfo().baseHeight * nine / parts;
                        float height = timerState.getLevelInfo().baseHeight;
                        float y = event.getY();
                        if (bottomEdge <= y && y <= height) {
                            timerState.tapSequenceStep++;
                            break sequence;
                        }
                    }
                }
                if (timerState.tapSequenceStep == 3) {
                    float rightEdge = timerState.getLevelInfo().zoom * 9;
                    float parts = 10;
                    float width = timerState.getLevelInfo().zoom;
                    float x = event.getX();
                    if (rightEdge / parts <= x && x <= width) {
                        float topEdge = timerState.getLevelInfo().baseHeight / parts;
                        float y = event.getY();
                        if (0.0F <= y && y <= topEdge) {
                            timerState.tapSequenceStep++;
                            break sequence;
                        }
                    }
                }
                // The fifth press must land on top-left again; a miss here returns the count to 0.
                if (timerState.tapSequenceStep == 4) {
                    float width = timerState.getLevelInfo().zoom;
                    float parts = 10;
                    float x = event.getX();
                    if (0.0F <= x && x <= width / parts) {
                        float topEdge = timerState.getLevelInfo().baseHeight / parts;
                        float y = event.getY();
                        if (0.0F <= y && y <= topEdge) {
                            timerState.tapSequenceStep++;
                        } else {
                            timerState.tapSequenceStep = 0;
                        }
                    } else {
                        timerState.tapSequenceStep = 0;
                    }
                } else {
                    // Reached by any unmatched press at steps 0 to 3 and by any press once the
                    // step is 5, so a completed sequence starts over.
                    timerState.tapSequenceStep = 0;
                }
            }
            int step = timerState.tapSequenceStep;
            MainGameActivityHelper gameState = timerState.gameState;
            // A developer device unlocks after the first two corners; other devices need all five.
            if (step == 5 || step == 2 && gameState.isDeveloperDevice()) {
                gameState.debugUnlocked = true;
                // The unlock is the test mode the toolbar's debug row and the menus read.
                gameState.testMode = true;
            }
        }
    }

    @Override
    public final void handleTouch(MotionEvent event) {
        // Test builds hand raw touches to the world list's progress listener; all other builds go
        // through the filter.
        if (this.gameState.isTestBuild) {
            this.gameState.worldList.progressListener.handleTouch(event);
            return;
        }
        this.gestureFilter.handleTouch(event);
    }

    public final boolean handleMultiTouch(MotionEvent event) {
        GestureHandler2 filter = this.gestureFilter;
        // In test builds nothing is handled here, and the method returns false.
        if (!filter.owner.gameState.isTestBuild) {
            int action = event.getAction();
            MoveHandler moveHandler = null;
            // Action codes are 0 for press, 1 for release and 2 for move. Any other value, such as
            // a second pointer going down, falls through to false.
            if (action != 0) {
                if (action != 1) {
                    if (action == 2) {
                        Store pending = filter.pendingAction;
                        if (pending != null) {
                            if (pending instanceof MoveHandler) {
                                if (event.getPointerCount() == 1) {
                                    // Records whether the lone remaining finger is not pointer id
                                    // 0. With two fingers this picks which index is passed first,
                                    // so the first argument follows that finger when a new pointer
                                    // takes index 0.
                                    filter.dragging = event.getPointerId(0) != 0;
                                }
                                MotionEvent.PointerCoords pointerCoord = new MotionEvent.PointerCoords();
                                if (event.getPointerCount() == 2) {
                                    event.getPointerCoords(filter.dragging ? 1 : 0, pointerCoord);
                                    VPos first = new VPos(pointerCoord.x, pointerCoord.y);
                                    event.getPointerCoords(!filter.dragging ? 1 : 0, pointerCoord);
                                    VPos second = new VPos(pointerCoord.x, pointerCoord.y);
                                    ((MoveHandler) pending).applyMove(first, second, (Selectable) filter.lastEvent);
                                    return true;
                                }
                                event.getPointerCoords(0, pointerCoord);
                                VPos position = new VPos(pointerCoord.x, pointerCoord.y);
                                ((MoveHandler) pending).applyMove(position, null, (Selectable) filter.lastEvent);
                                return true;
                            }
                            // Handlers other than the move handler receive only the primary
                            // pointer's position.
                            pending.onDrag(new VPos(event.getX(), event.getY()), filter.lastEvent);
                            return true;
                        }
                    }
                } else {
                    Store pending = filter.pendingAction;
                    if (pending != null) {
                        // pendingAction is cleared before onRelease, so each press gets at most
                        // one release delivered.
                        filter.pendingAction = null;
                        pending.onRelease(new VPos(event.getX(), event.getY()), filter.lastEvent);
                        return true;
                    }
                }
            } else {
                // A new press cancels any gesture still pending, for instance one whose release
                // never arrived.
                filter.dragging = false;
                Store pending = filter.pendingAction;
                if (pending != null) {
                    pending.onCancel(filter.lastEvent);
                    filter.pendingAction = null;
                }
                VPos tapPoint = new VPos(event.getX(), event.getY());
                // A touch on any visible control is left to that control.
                for (Touchable target : filter.getTargets(false)) {
                    if (target.hitTest(tapPoint)) {
                        return false;
                    }
                }
                // The list order is the priority order, and the first handler whose findTarget
                // returns non-null wins. A visible HUD or completion allows only defaultHandler,
                // and the shake control (the freeze switched off, as a shake run has it) allows
                // only lockedHandlers, the fling of the world and the pan. Otherwise the extra drag handler
                // comes first, then the regular handlers, with moveHandler last when moves are
                // enabled.
                List<Store> handlers;
                if (filter.owner.isLevelComplete()) {
                    handlers = Collections.singletonList(filter.tapAction);
                } else if (Helpers.isFreezeDisabled()) {
                    handlers = filter.secondaryHandlers;
                } else {
                    SnapHandler extraHandler = SnapHandler.INSTANCE;
                    LevelSession session = filter.owner.getLevelInfo();
                    LevelInfo levelInfo;
                    // No extra handler is added when the level has ended or has no LevelInfo.
                    // Otherwise SnapHandler joins only for levels whose isBreakingJoints is true,
                    // and listOfNotNull drops the null.
                    if (session.levelEnded || (levelInfo = session.levelInfo) == null) {
                        levelInfo = null;
                    }
                    Store extra = levelInfo == null || !levelInfo.isBreakingJoints() ? null : extraHandler;
                    handlers = CollectionsKt.plus(CollectionsKt.listOfNotNull(extra), filter.handlers);
                    MoveHandler move = filter.swipeAction;
                    // moveHandler stays null unless the session has moves enabled, and in that
                    // case the swipe action is never offered the press.
                    if (filter.owner.getLevelInfo().moveEnabled) {
                        moveHandler = move;
                    }
                    if (moveHandler != null) {
                        handlers = CollectionsKt.plus(handlers, moveHandler);
                    }
                }
                for (Store handler : handlers) {
                    Object target = handler.findTarget(tapPoint);
                    if (target != null) {
                        // The winning handler and its target are kept for the move and release
                        // events of the same gesture.
                        filter.pendingAction = handler;
                        filter.lastEvent = target;
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public final LevelSession getLevelInfo() {
        // getLevelInfo and getSession both return the same gameStore session.
        return this.gameState.gameStore;
    }

    /**
     * Paused while the player has paused the board (the red pause tint).
     */
    public final boolean isPaused() {
        return this.gameState.gameStore.getPausedByUser();
    }

    /**
     * The level session, as the gesture filter and the tap-anywhere target name it.
     */
    public final LevelSession getSession() {
        return this.gameState.gameStore;
    }

    public final boolean isLevelComplete() {
        // True when any HUD item is visible or locked is set; handleMultiTouch then limits presses
        // to tapAction.
        return MenuUtils.hasVisibleItem(this.getLevelInfo().hudItems) || this.locked;
    }

    @Override
    public final boolean onDown(MotionEvent event) {
        boolean handled;
        if (this.gameState.isTestBuild) {
            handled = this.gameState.worldList.progressListener.onDown(event);
        } else {
            handled = this.gestureFilter.onDown(event);
        }
        return handled;
    }

    @Override
    public final void onLongPress(MotionEvent event) {
        if (this.gameState.isTestBuild) {
            this.gameState.worldList.progressListener.onLongPress(event);
            return;
        }
        // Clears the pressed look of each on-screen control. Every target from getTargets(false)
        // must be a PressableBase, or the cast throws.
        for (Touchable target : this.gestureFilter.getTargets(false)) {
            ((PressableBase) target).setPressed(false);
        }
    }

    @Override
    public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        boolean handled;
        if (this.gameState.isTestBuild) {
            // The listener's result is ignored here, and the scroll is reported as handled.
            this.gameState.worldList.progressListener.onScroll(e1, e2, distanceX, distanceY);
            handled = true;
        } else {
            handled = this.gestureFilter.onScroll(e1, e2, distanceX, distanceY);
        }
        return handled;
    }

    @Override
    public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // onFling always reports the fling as handled, whichever path ran.
        boolean handled = true;
        if (this.gameState.isTestBuild) {
            this.gameState.worldList.progressListener.onFling(e1, e2, velocityX, velocityY);
        } else {
            this.gestureFilter.onFling(e1, e2, velocityX, velocityY);
        }
        return handled;
    }

    @Override
    public final boolean onSingleTapUp(MotionEvent event) {
        boolean handled;
        if (this.gameState.isTestBuild) {
            this.gameState.worldList.progressListener.onSingleTapUp(event);
            handled = true;
        } else {
            handled = this.gestureFilter.onSingleTapUp(event);
        }
        return handled;
    }

    @Override
    public final boolean onDoubleTap(MotionEvent event) {
        boolean handled;
        if (this.gameState.isTestBuild) {
            handled = this.gameState.worldList.progressListener.onDoubleTap(event);
        } else {
            // The filter's double-tap handling takes no event.
            handled = this.gestureFilter.handleDoubleTap();
        }
        return handled;
    }
}
