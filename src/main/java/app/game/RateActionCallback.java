/*
 * Packs two callbacks into one Function0 and chooses between them by kind. Kind 0 runs when the
 * rate dialog closes. It logs the time since startTime and the flagged-level count, hides the
 * system UI, and then runs onTooFast or onOtherwise, depending on rateDialogMinTimeMs. Kind 1
 * checks that the touch item has no touch newer than startTime; if so, it passes a move action and
 * a ValueCallback to the session scheduler's runOrInline.
 */
package app.game;

import android.graphics.Paint;

import app.board.MoveHandler;
import app.board.TouchItem;
import app.imagecache.LevelList;
import com.solderio.global.AppData;
import com.solderio.global.GraphicsUtils;
import com.solderio.global.LevelSession;
import com.solderio.global.VPos;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class RateActionCallback implements Function0 {
    /**
     * Both kinds use this field: it holds a Function0 for kind 0 and a MoveHandler for kind 1, and
     * onOtherwise likewise holds a Function0 or a VPos.
     */
    public final Object onTooFast;
    public final int kind;
    public final Object owner;
    public final long startTime;
    public final Object onOtherwise;

    /**
     * Builds kind 1, where startTime is compared with the touch item's lastTime.
     */
    public RateActionCallback(long j, TouchItem touchItem, MoveHandler moveHandler, VPos vPos) {
        this.kind = 1;
        this.startTime = j;
        this.owner = touchItem;
        this.onTooFast = moveHandler;
        this.onOtherwise = vPos;
    }

    /**
     * kind 0: handles the rate dialog closing; owner is the MainGameActivityHelper.
     */
    public RateActionCallback(MainGameActivityHelper gameContext, long j, Function0 function0, Function0 function02) {
        this.kind = 0;
        this.owner = gameContext;
        this.startTime = j;
        this.onTooFast = function0;
        this.onOtherwise = function02;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                MainGameActivityHelper gameContext = (MainGameActivityHelper) this.owner;
                Analytics analytics = MainGameActivityHelper.eventLogger;
                Paint paint = GraphicsUtils.sharedPaint;
                Pair[] pairArr = new Pair[2];
                String strValueOf = String.valueOf(System.currentTimeMillis() - this.startTime);
                pairArr[0] = new Pair("p1", strValueOf);
                LevelList levelList = gameContext.worldList;
                if (levelList == null) {
                    levelList = null;
                }
                strValueOf = String.valueOf(levelList.countFlaggedLevels());
                pairArr[1] = new Pair("p0", strValueOf);
                analytics.logEventWithArgs("rate_dialog_close", pairArr);
                gameContext.hideSystemUi();
                long jCurrentTimeMillis = System.currentTimeMillis();
                long j = this.startTime;
                // Elapsed time is measured again after logging and hiding the UI, so it can
                // slightly exceed the logged p1. With the default of 500, a close 300 after the
                // start runs onTooFast.
                long j2 = jCurrentTimeMillis - j;
                AppData appData = gameContext.getAppData();
                Integer numOnlineConfigInt = appData.onlineConfigInt("rateDialogMinTimeMs");
                if (j2 < (numOnlineConfigInt != null ? numOnlineConfigInt.intValue() : 500)) {
                    Function0 function0 = (Function0) this.onTooFast;
                    function0.invoke();
                } else {
                    Function0 function02 = (Function0) this.onOtherwise;
                    function02.invoke();
                }
                break;
            default:
                TouchItem touchItem = (TouchItem) this.owner;
                // A touch recorded after startTime makes this call do nothing.
                if (this.startTime >= touchItem.lastTime) {
                    VPos vPos = (VPos) this.onOtherwise;
                    MoveHandler moveHandler = (MoveHandler) this.onTooFast;
                    LevelSession levelSession = moveHandler.session;
                    levelSession.getSimulation().scheduler.runOrInline(new TutorialAction(moveHandler, touchItem, vPos, 4), new ValueCallback(moveHandler, 11));
                }
                break;
        }
        return Unit.INSTANCE;
    }
}
