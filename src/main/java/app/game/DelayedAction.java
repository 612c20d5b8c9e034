/*
 * Runs one delayed step chosen by mode, using a start timestamp and a payload whose type depends
 * on the mode. Mode 0 is a sign-in timeout check on the activity helper and mode 1 a help
 * animation frame for a level session. Mode 2 logs a rate-dialog failure and then runs a follow-up
 * action, and mode 3 plays a tap sound for a timer state. Any other mode logs a simulation timing.
 * Each branch casts the payload to its own type, so the mode and payload given to a constructor
 * must match.
 */
package app.game;

import com.solderio.R;
import app.board.TimerState;
import app.hint.TimedTextDrawable;
import app.motion.Simulator;
import com.solderio.DriveSyncKt;
import com.solderio.global.GameUtils;
import com.solderio.global.GraphicsUtils;
import com.solderio.global.LevelSession;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

public final class DelayedAction implements Function0 {
  public final long startTime;
  public final Object payload;
  public final int mode;

  /**
   * Fixes mode 0, so the payload is always the activity helper that branch casts to.
   */
  public DelayedAction(long startTime, MainGameActivityHelper activity) {
    this.mode = 0;
    this.startTime = startTime;
    this.payload = activity;
  }

  public DelayedAction(Object payload1, long startTime, int mode1) {
    this.mode = mode1;
    this.payload = payload1;
    this.startTime = startTime;
  }

  /**
   * Fixes mode 2. Only the follow-up action is kept as the payload; the activity argument is not
   * stored.
   */
  public DelayedAction(long startTime, Function0 action, MainGameActivityHelper activity) {
    this.mode = 2;
    this.startTime = startTime;
    this.payload = action;
  }

  @Override
  public Object invoke() {
    switch (mode) {
      case 0:
        // Acts only within 3 s of startTime and while singleOrNull of uiControls is a
        // TimedTextDrawable. Otherwise nothing happens.
        if (GraphicsUtils.isWithinDuration(startTime, 3 * 1000L)) {
          MainGameActivityHelper main = (MainGameActivityHelper) payload;
          LevelSession session = main.gameStore;
          if (CollectionsKt.singleOrNull(session.uiControls) instanceof TimedTextDrawable) {
            DriveSyncKt.dismissOverlay(main);
            MainGameActivityHelper.eventLogger.logEvent("signin_failed_later");
            LevelSession store = main.gameStore;
            // The longer message is used only when the host reports locale support. Otherwise the
            // short variant is shown, so some message always replaces the overlay.
            String msg = store.host.isLocaleSupported()
                ? GameUtils.getFormattedString(R.string.signin_failed_later)
                : GameUtils.getFormattedString(R.string.signin_failed_short);
            DriveSyncKt.showWelcomeMessage(main, msg, true);
          }
        }
        return Unit.INSTANCE;

      case 1:
        LevelSession session2 = (LevelSession) payload;
        // Animates the help for startTime, then forces a redraw of the game view so the new frame
        // appears at once.
        HelpFlow.animateHelp(startTime, session2);
        GameView gv = session2.host.gameView;
        gv.drawFrame(true);
        return Unit.INSTANCE;

      case 2:
        // p1 is the time in milliseconds from startTime to this call, e.g. "1500" if it runs 1.5 s
        // after creation. The follow-up action runs only after the event is logged.
        MainGameActivityHelper.eventLogger.logEventWithArgs(
            "rate_dialog_failed",
            new Pair<>("p1", String.valueOf(System.currentTimeMillis() - startTime)));
        ((Function0) payload).invoke();
        return Unit.INSTANCE;

      case 3:
        TimerState ts = (TimerState) payload;
        // Acts only if no event arrived more than 50 ms after startTime. For example, startTime
        // 1000 accepts lastEventTime up to 1050. When it acts, it resets the session's scene start
        // time to now before the tap sound plays.
        if (ts.lastEventTime <= startTime + 50) {
          LevelSession session3 = ts.getSession();
          session3.sceneStartTime = System.currentTimeMillis();
          SoundManager sm = ts.gameState.activityHelper;
          sm.playTapSound(false);
        }
        return Unit.INSTANCE;

      default:
        Simulator sim = (Simulator) payload;
        MainGameActivityHelper activity = sim.host;
        // p0 is the time in milliseconds from startTime to this log. The host read just above is
        // not used.
        MainGameActivityHelper.eventLogger.logEventWithArgs(
            "simul_perf_test",
            new Pair<>("p0", String.valueOf(System.currentTimeMillis() - startTime)));
        return Unit.INSTANCE;
    }
  }
}
