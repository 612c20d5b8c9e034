/*
 * Shows the failed-run outcome: it clears the owner's scene, and the first caller to take the
 * session's outcome lock either hands off to a pending help step or fills the session with failure
 * UI. That UI is a random failure subtitle and a face, or a larger face alone, then a title chosen
 * by the attempt step, then a retry button and sometimes a try-another button. It also logs a
 * level_failed event with run statistics and may queue an automatic next step after one second.
 */
package app.motion;

import com.solderio.R;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.random.Random;

import app.game.GameStep;
import app.game.HelpFlow;
import app.game.MainGameActivityHelper;
import app.game.SessionStatsFiller;
import app.game.TaskDispatcher;
import app.game.SimulatorAction;
import app.hint.AnimSpec;
import app.hint.ButtonFactory;
import app.hint.MenuUtils;
import app.hint.OvalButton;
import app.hint.SizeHolder;
import app.hint.TextEffects;

import com.solderio.global.LevelSession;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;

public final class LevelStartAction implements Function1 {
    /**
     * Chooses the failure title; when the locale is supported only 1, 2 and 3 are accepted, and
     * any other value throws a NullPointerException through throw null.
     */
    public final int attemptStep;
    public final Simulator owner;
    public final Simulator simulator;

    public LevelStartAction(Simulator simulator, Simulator simulator2, int i) {
        this.owner = simulator;
        this.simulator = simulator2;
        this.attemptStep = i;
    }

    @Override
    public final Object invoke(Object obj) {
        OvalButton tryAnotherButton = null;
        LevelSession ownerSession = this.owner.host.gameStore;
        // The scene is reset before the lock check, so every invocation clears the owner's scene
        // while only one shows the outcome.
        ownerSession.resetScene(false);
        Simulator simulator = this.simulator;
        LevelSession levelSession = simulator.getGame();
        // Only the first caller that takes the lock shows the outcome.
        if (levelSession.outcomeLock.tryAcquire()) {
            // The help's own run goes on to the help's next page, not to this overlay.
            Function0 helpStep = HelpFlow.takeRunDone(levelSession);
            if (helpStep != null) {
                helpStep.invoke();
                return Unit.INSTANCE;
            }
            MainGameActivityHelper host = levelSession.host;
            host.setActive(false);
            levelSession.levelEnded = true;
            levelSession.resultShown = true;
            // The run's statistics, with the time it simulated and the pieces placed.
            MainGameActivityHelper.eventLogger.logEvent("level_failed", new SessionStatsFiller(MainGameActivityHelper.eventLogger, simulator.state.distance, levelSession.userObjects()));
            if (host.isLocaleSupported() && !host.getAppData().isDisabledFailureMsg()) {
                String[] stringArray = MainGameActivityHelper.resources.getStringArray(R.array.failure_messages);
                // An empty message array is a hard failure; otherwise nextInt(length) picks an
                // index from 0 to length - 1, so each message can be chosen.
                if (stringArray.length == 0) {
                    throw new NoSuchElementException("Array is empty.");
                }
                int length = stringArray.length;
                levelSession.uiControls = CollectionsKt.listOf(
                        TextEffects.createSubtitle(levelSession, stringArray[Random.Default.nextInt(length)], 0.62f, 0.0f, 26),
                        new CursorPainter(MenuUtils.createSpacing(0.05d), MenuUtils.createSizeWithDefault(0.4d)));
            } else {
                // Without the subtitle the face alone is drawn larger: spacing 0.06 and size 0.5
                // instead of 0.05 and 0.4.
                levelSession.setUiControls(new CursorPainter(MenuUtils.createSpacing(0.06d), MenuUtils.createSizeWithDefault(0.5d)));
            }
            if (host.isLocaleSupported()) {
                Collection elements = (Collection) levelSession.uiControls;
                int titleRes;
                switch (this.attemptStep) {
                    case 1:
                        titleRes = R.string.failure_title_first;
                        break;
                    case 2:
                        titleRes = R.string.failure_title_second;
                        break;
                    case 3:
                        titleRes = R.string.failure_title_third;
                        break;
                    default:
                        throw null;
                }
                SizeHolder spacing = MenuUtils.createSpacing(0.035d);
                AnimSpec createSizeWithDefault = MenuUtils.createSizeWithDefault(0.22d);
                // Appends to the controls built above instead of replacing them, so the title
                // joins the subtitle and face.
                levelSession.uiControls = CollectionsKt.plus(elements,
                        TextEffects.createCenteredLabel(levelSession, titleRes, MenuUtils.createSize(0.5d), createSizeWithDefault, spacing, 0.7f));
            }
            // The retry button takes the factory's default size: a size of 0.001 drew it one pixel
            // wide, so it could be neither seen nor hit.
            List list = Collections.singletonList(ButtonFactory.createActionButton(levelSession, MenuUtils.createSizeWithDefault(0.7d),
                    null, null, false, null, new SimulatorAction(simulator, 2), 30));
            OvalButton tryAnother = MenuUtils.createIconLabel(levelSession, R.string.try_another_level, MenuUtils.createSizeWithDefault(0.9d),
                    MenuUtils.createSpacing(0.025d), null, new TaskDispatcher(levelSession, 4), 120);
            // The try-another button is built every time but shown only when app data does not
            // disable it, there have been more than three attempts (four or more), and the level
            // is not lev37.ps.
            if (!host.getAppData().isDisabledTryAnother() && levelSession.getLevelContext().getAttemptsNum() > 3
                    && !levelSession.levelName().equals("lev37.ps")) {
                tryAnotherButton = tryAnother;
            }
            levelSession.hudItems = tryAnotherButton != null ? CollectionsKt.plus((Collection) list, tryAnotherButton) : list;
            // With auto-advance on, GameStep kind 4 runs after 1000 ms without the player pressing
            // anything.
            if (host.autoAdvance) {
                host.runDelayed(1000L, new GameStep(levelSession, host, 4));
            }
        }
        return Unit.INSTANCE;
    }
}
