/*
 * Takes a Boolean sign-in result and replaces the shown message with one of two texts: drive found
 * when true, drive empty when false. The sync note is added on a second line. If the state has
 * moved on, the screen stays as it is.
 */
package app.game;

import com.solderio.R;
import app.hint.TimedTextDrawable;
import com.solderio.DriveSyncKt;
import com.solderio.global.GameUtils;
import com.solderio.global.GraphicsUtils;
import com.solderio.global.LevelSession;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.collections.CollectionsKt;

/**
 * Sign-in callback that replaces the shown message if the timed text is still on top
 * within three seconds of the start time.
 */
public final class SignInFailureHandler implements Function1 {
    public final long startTime;
    public final MainGameActivityHelper screen;

    public SignInFailureHandler(long startTime, MainGameActivityHelper screen) {
        this.startTime = startTime;
        this.screen = screen;
    }

    @Override
    public Object invoke(Object obj) {
        // Unboxing throws if obj is null, and the cast throws ClassCastException if obj is not a
        // Boolean.
        boolean success = (Boolean) obj;
        if (GraphicsUtils.isWithinDuration(startTime, 3 * 1000L)) {
            LevelSession session = screen.gameStore;
            // singleOrNull gives null for an empty list or a list with several controls. The
            // message is therefore replaced only when exactly one control is shown and it is the
            // timed text.
            if (CollectionsKt.singleOrNull(session.uiControls) instanceof TimedTextDrawable) {
                LevelSession s2 = screen.gameStore;
                // Without locale support nothing is shown at all, unlike the timeout step, which
                // falls back to a short message.
                if (s2.host.isLocaleSupported()) {
                    DriveSyncKt.dismissOverlay(screen);
                    String msg = success ? GameUtils.getFormattedString(R.string.signin_drive_found)
                                         : GameUtils.getFormattedString(R.string.signin_drive_empty);
                    DriveSyncKt.showWelcomeMessage(screen, msg + "\n" + GameUtils.getFormattedString(R.string.signin_sync_note), false);
                }
            }
        }
        return Unit.INSTANCE;
    }
}
