package app.common;

import app.game.DebugActionTask;
import app.game.HelpFlow;
import app.game.MainGameActivityHelper;
import app.hint.ButtonFactory;
import app.hint.HintButton;
import app.hint.HintHelperKt;
import app.hint.MenuUtils;
import app.hint.NineSquareButton;
import app.hint.TextEffects;
import com.solderio.LevelLoader;
import com.solderio.LoadedLevel;
import com.solderio.R;
import com.solderio.global.GameUtils;
import com.solderio.global.LevelSession;

import java.util.ArrayList;
import java.util.List;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

/**
 * The toolbar actions that wait for the simulation to be idle (LevelSession.runWhenIdle), picked
 * by kind: 5 (HintButton mode 0) opens the hint dialog, 6 (NineSquareButton, the help grid)
 * starts the help on the button's level.
 */
public final class Callback implements Function0 {
    public final Object owner;
    public final int kind;

    public Callback(Object owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 5: {
                LevelSession session = ((HintButton) this.owner).getGame();
                MainGameActivityHelper host = session.host;
                String name = session.levelName();
                // The hint pieces are the level's own objects library; the hints used so far are
                // the level's record.
                LoadedLevel level = LevelLoader.loadLevelWithDefaults(host.loadLevel(name, true).json);
                int pieces = level.entities.items.size();
                int used = host.getAppData().forLevel(name).getNumHintsUsed();
                // The price of a hint, the points to keep and the reward thresholds are held
                // nowhere, so only the messages that need none of them are shown: the dialog's
                // text when no hint is left, else its introduction. The button below closes it.
                if (pieces == 0 || used >= pieces) {
                    session.setUiControls(null);
                    session.uiControls = (List) HintHelperKt.buildHintMessages(session, pieces, 0, 0, new ArrayList(), new Ref.IntRef(), used);
                } else {
                    session.setUiControls(TextEffects.createSubtitle(session, GameUtils.getString(R.string.hint_introduction), 0.38f, 0.06f, 18));
                }
                session.setHudItems(ButtonFactory.createActionButton(session, MenuUtils.createSizeWithDefault(0.8), null, null, false, null, new DebugActionTask(0), 30));
                return Unit.INSTANCE;
            }
            default:
                HelpFlow.startHelp(((NineSquareButton) this.owner).getGame());
                return Unit.INSTANCE;
        }
    }
}
