/*
 * Bitmap button whose drawing and tap behavior depend on a mode fixed at construction. The
 * size-ratio constructor gives mode 0, and the other constructor takes the mode directly. Mode 2
 * draws a cross and a shake caption over the bitmap; other modes draw only the bitmap. update
 * defers work until a simulation is idle. Mode 0 and the default branch queue or run one step.
 * Mode 1 shows a start-from-scratch control, or reloads the previous level from history and then
 * shows a label and an optional undo hint on timers.
 */
package app.hint;

import com.solderio.R;
import app.common.Callback;
import kotlin.collections.CollectionsKt;
import app.game.ApplyRuleAction;
import app.game.DebugActionTask;
import app.game.DispatchAction;
import app.game.GameStep;
import app.game.MainGameActivityHelper;
import app.game.MultiStepTask;
import app.game.TutorialHandler;
import app.game.WrappedAction;
import app.serial.support.JsonDecoderBase;
import app.util2.CoreUtils;
import app.util3.Helpers;
import com.solderio.global.GameUtils;
import com.solderio.global.GraphicsUtils;
import com.solderio.global.IconResource;
import com.solderio.global.LevelSession;
import com.solderio.global.VPos;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.Collection;

public final class HintButton extends BitmapNode {
    public final int mode;

    public HintButton(LevelSession levelSession, float xRatio, float yRatio, IconResource iconResource, float sizeRatio) {
        super(levelSession, xRatio, yRatio, iconResource, sizeRatio);
        this.mode = 0;

    }

    public HintButton(LevelSession levelSession, float xRatio, float yRatio, IconResource iconResource, int mode) {
        super(levelSession, xRatio, yRatio, iconResource);

        this.mode = mode;

    }



    @Override
    public void draw(Canvas canvas) {
        switch (this.mode) {
            case 2:
                super.draw(canvas);
                if (!Helpers.isFreezeDisabled()) {
                    // The cross padding grows by 20% while pressed, so padding 40 becomes 48.
                    float pressScale = this.pressed ? 1.2f : 1.0f;
                    ButtonFactory.drawCross(canvas, CoreUtils.getSize(this), CoreUtils.scaledPadding(this) * pressScale);
                }
                LevelSession levelSession = this.game;
                if (levelSession.host.getAppData().isShakePresented()) {
                    MainGameActivityHelper mainGameActivityHelper = levelSession.host;
                    // The caption names the sensor or gestures, depending on which input the app
                    // data records as used.
                    String text = GameUtils.getString2(mainGameActivityHelper.getAppData().isSensorUsed() ? R.string.shake_caption_sensor : R.string.shake_caption_gestures);
                    VPos position = CoreUtils.getSize(this);
                    float textX = (CoreUtils.scaledPadding(this) * 0.5f) + position.x;
                    VPos position2 = CoreUtils.getSize(this);
                    // The text is centered half a padding right of the position and 1.23 scaled
                    // heights below it. The CENTER alignment set later overrides the LEFT set
                    // first.
                    float textY = (CoreUtils.scaledHeight(this) * 1.23f) + position2.y;
                    Paint paint = GraphicsUtils.sharedPaint;
                    paint.reset();
                    paint.setTextAlign(Paint.Align.LEFT);
                    paint.setAntiAlias(true);
                    paint.setTextAlign(Paint.Align.CENTER);
                    paint.setTextSize(CoreUtils.scaledPadding(this) * 0.28f);
                    paint.setTypeface(mainGameActivityHelper.typeface);
                    canvas.drawText(text, textX, textY, paint);
                }
                return;

            default:
                super.draw(canvas);
                return;
        }
    }

    @Override
    public final boolean isFinished() {
        // Every mode returns the same result: finished once the session's progress value is
        // non-null.
        switch (this.mode) {
            case 0:
                return ((Integer) this.game.progressTracker.value) != null;

            case 1:
                return ((Integer) this.game.progressTracker.value) != null;
            default:
                return ((Integer) this.game.progressTracker.value) != null;
        }
    }

    @Override
    public final void update() {
        switch (this.mode) {
            case 0:
                this.game.runWhenIdle(new Callback(this, 5));
                return;
            case 1:
                LevelSession levelSession = this.game;
                // While the simulation is running, a task is queued to run when it becomes idle,
                // and nothing else happens on this tap.
                if (!levelSession.getSimulation().idle) {
                    levelSession.runWhenIdle(new DebugActionTask(15));

                } else if (levelSession.levelHistory.size() <= 1) {
                    // With one or no history entries there is no earlier level, so the HUD list is
                    // replaced by a start-from-scratch label merged with an action button.
                    levelSession.hudItems = JsonDecoderBase.mergeLists(MenuUtils.createPlainLabel(0.5f, R.string.start_from_scratch, new TutorialHandler(levelSession, 16), levelSession), ButtonFactory.createActionButton(levelSession, MenuUtils.createSizeWithDefault(0.7), null, null, false, null, new DebugActionTask(0), 30));
                } else {

                    // The second-to-last history entry is taken as the previous level. History [a,
                    // b, c] drops c and yields b.
                    String previousLevel = (String) CollectionsKt.lastOrNull(CollectionsKt.dropLast(levelSession.levelHistory, 1));
                    if (previousLevel != null) {
                        // The task is built from the HUD items and world view as they are before
                        // the reload starts.
                        MultiStepTask step4 = new MultiStepTask(levelSession, levelSession.hudItems, levelSession.cameraSettings.worldView, this, 3);
                        LevelSession.reloadLevel(levelSession, previousLevel, step4, 6);
                    }
                    EmptySerializer unit = EmptySerializer.INSTANCE;
                    // After the reload is issued, the HUD shows a start-from-scratch label, which
                    // is handed to a delayed action 2 s later.
                    OvalButton label = MenuUtils.createLabel(levelSession, R.string.start_from_scratch, MenuUtils.createSizeWithUnit(0.97, unit), MenuUtils.createSizeWithMode(0.95, unit), MenuUtils.createSpacing(0.02), false, false, new TutorialHandler(levelSession, 17));
                    levelSession.setHudItems(label);
                    levelSession.postDelayed(2000L, new DispatchAction(14, this, label));
                    if (levelSession.host.isLocaleSupported()) {
                        ButtonWidget hint = TextEffects.createLabel(levelSession, GameUtils.getString(R.string.undo_hint), MenuUtils.createSizeWithDefault(0.8), MenuUtils.createSpacing(0.04));
                        // plus builds a new list with the hint appended, and that list is stored
                        // back in uiControls. The hint gets a delayed rule action 1.5 s later.
                        levelSession.uiControls = CollectionsKt.plus((Collection) levelSession.uiControls, hint);
                        levelSession.postDelayed(1500L, new ApplyRuleAction(levelSession, hint, 2));
                    }
                }
                return;
            default:
                MainGameActivityHelper mainGameActivityHelper = this.game.host;
                // This branch works on the host's gameStore session rather than this.game. It runs
                // the step at once only when that session's simulation is idle.
                LevelSession levelSession2 = mainGameActivityHelper.gameStore;
                GameStep step = new GameStep(mainGameActivityHelper, levelSession2, 7);
                if (!levelSession2.getSimulation().idle) {
                    levelSession2.runWhenIdle(new WrappedAction(2, step));

                } else {
                    step.invoke();

                }
        }
    }
}
