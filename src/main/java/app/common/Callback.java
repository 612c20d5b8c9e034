package app.common;

import app.game.HelpFlow;
import app.game.MainGameActivityHelper;
import app.game.PuzzleAction;
import app.hint.HintButton;
import app.hint.HintHelperKt;
import app.hint.NineSquareButton;
import app.imagecache.LevelList;
import com.solderio.LevelLoader;
import com.solderio.LoadedLevel;
import com.solderio.R;
import com.solderio.global.GameUtils;
import com.solderio.global.LevelSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

/**
 * The toolbar actions that wait for the simulation to be idle (LevelSession.runWhenIdle), picked
 * by kind: 5 (HintButton mode 0) opens the hint dialog (HintHelper's texts and buttons), 6
 * (NineSquareButton, the help grid) starts the help on the button's level.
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
                // The level's hint state (PuzzleAction 23) counts the hint turns, so that a new
                // hint stops the blinking of the one before.
                if (session.hintController == null || !name.equals(session.hintController.levelName)) {
                    new PuzzleAction(session, 23).invoke();
                }
                Ref.IntRef turn = session.hintController.turn;
                // The hints show the level file's pieces, each where it stands in the solution,
                // one more with each hint; the hints used so far are the level's record.
                LoadedLevel level = LevelLoader.loadLevelWithDefaults(host.loadLevel(name, true).json);
                int pieces = level.entities.items.size();
                int used = host.getAppData().forLevel(name).getNumHintsUsed();
                // A hint costs the level's share of points spread over its hints, and must leave
                // the points that open the level's group; the thresholds are the points that open
                // each group (LevelList's unlock rule).
                LevelList levels = host.levelList;
                // The levels open to the player as the points stand now.
                levels.updateLevelStates();
                LinkedHashMap<Integer, Float> groups = levels.countLevelsByGroup();
                int price = (int) Math.ceil(levels.getLevelScore(name) / (double) Math.max(pieces, 1));
                int keep = LevelList.sumScoresUpTo(session.levelInfo.getGroupIdx(), groups);
                ArrayList<Integer> thresholds = new ArrayList<>();
                for (Integer group : groups.keySet()) {
                    thresholds.add(LevelList.sumScoresUpTo(group, groups));
                }
                Collections.sort(thresholds);
                session.setUiControls(null);
                session.uiControls = (List) HintHelperKt.buildHintMessages(session, pieces, price, keep, thresholds, turn, used);
                // Closing the dialog leaves the help prompt on the board.
                session.hudItems = HintHelperKt.buildHintButtons(pieces, price, keep, used + 1, level, session, GameUtils.getString(R.string.help_prompt), thresholds, turn);
                return Unit.INSTANCE;
            }
            default:
                HelpFlow.startHelp(((NineSquareButton) this.owner).getGame());
                return Unit.INSTANCE;
        }
    }
}
