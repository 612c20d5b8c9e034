package app.game;

import app.util3.Helpers;

import com.solderio.global.LevelSession;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * The action of the level-complete screen's big Next button (app.hint.CrossMarker, built by
 * PuzzleAction 7). When the rate offer is due without a question first (rateDialog: PuzzleAction 7
 * passes it when the online "rateDialogNoQuestion" is "true"), the in-app review opens and the
 * level list follows once the review is done or has failed; otherwise the level list opens at once
 * (PuzzleAction 5). showAd tells that an end-of-level ad is due; this build holds no ad network
 * (AdRegistry.loadedAds stays empty), so no ad is shown.
 */
public final class RateDialogAction implements Function0 {
    public final LevelSession session;
    public final boolean showAd;
    public final boolean rateDialog;

    public RateDialogAction(LevelSession session, boolean showAd, boolean rateDialog) {
        this.session = session;
        this.showAd = showAd;
        this.rateDialog = rateDialog;
    }

    @Override
    public final Object invoke() {
        PuzzleAction next = new PuzzleAction(this.session, 5);
        if (this.rateDialog) {
            Helpers.showReviewDialog(this.session.host, false, next, next);
        } else {
            next.invoke();
        }
        return Unit.INSTANCE;
    }
}
