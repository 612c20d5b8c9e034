/*
 * Two sign-in callbacks as a Kotlin Function1, with the kind fixed by the constructor's argument
 * order. Kind 0 logs "signin_started" with the signed-in flag and clears the level's HUD items and
 * UI controls. It then starts Google Sign-In from the host activity, asking for email and the
 * Drive appdata scope. Kind 1 is a predicate over a value. It returns false only when the value is
 * a ShapeGroup, the flag is false, and either its first shape is not reported in a frozen group or
 * the value is the level's selected target. Everything else yields true.
 */
package app.game;

import android.util.Log;

import app.render.ShapeGroup;
import com.solderio.MainActivity;
import com.solderio.global.LevelSession;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;

import kotlin.Pair;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import physics.ObjectContainer;
import physics.Solid;

public final class GoogleSignInAction implements Function1 {
    public final int kind;
    public final LevelSession level;
    public final boolean signedIn;

    public GoogleSignInAction(LevelSession level, boolean signedIn) {
        this.kind = 0;
        this.level = level;
        this.signedIn = signedIn;
    }

    /**
     * The (flag, level) order builds kind 1, and the (level, flag) order builds kind 0.
     */
    public GoogleSignInAction(boolean signedIn, LevelSession level) {
        this.kind = 1;
        this.signedIn = signedIn;
        this.level = level;
    }

    @Override
    public final Object invoke(Object value) {
        switch (this.kind) {
            case 0:
                {
                    LevelSession level = this.level;
                    Analytics analytics = MainGameActivityHelper.eventLogger;
                    analytics.logEventWithArgs("signin_started", new Pair("p1", String.valueOf(this.signedIn)));
                    level.setHudItems(null);
                    level.setUiControls(null);

                    MainGameActivityHelper game = level.host;
                    GoogleSignInOptions gso = new GoogleSignInOptions.Builder()
                            .requestEmail()
                            .requestScopes(new Scope("https://www.googleapis.com/auth/drive.appdata"))
                            .build();
                    MainActivity activity = game.activity;
                    // 9001 is the request code the activity's onActivityResult receives along with
                    // the sign-in outcome.
                    activity.startActivityForResult(GoogleSignIn.getClient(activity, gso).getSignInIntent(), 9001, null);
                    return Unit.INSTANCE;
                }
            default:
                {
                    boolean signedIn = this.signedIn;
                    LevelSession level = this.level;
                    Object selection = value;
                    boolean isItem = selection instanceof ShapeGroup;
                    boolean result = true;
                    if (isItem && !signedIn) {
                        ObjectContainer engine = level.getSimulation().scheduler.container;
                        Object outcome;
                        // The lookup is wrapped like a Kotlin Result: a thrown exception becomes a
                        // Result.Failure, which is logged as a warning and then read as a null
                        // answer.
                        try {
                            outcome = engine.isInFrozenGroup(
                                    (Solid) CollectionsKt.firstOrNull(((ShapeGroup) selection).getShapes()));
                        } catch (Throwable throwable) {
                            outcome = ResultKt.createFailure(throwable);
                        }
                        Throwable error = outcome instanceof Result.Failure ? ((Result.Failure) outcome).exception : null;
                        if (error != null) {
                            Log.w("SOLDERIO", "forReadSafe, " + error.getMessage());
                        }
                        Boolean contained = (Boolean) (outcome instanceof Result.Failure ? null : outcome);
                        // A null answer counts as not frozen, so a failed lookup also makes the
                        // predicate return false.
                        if ((contained != null ? !contained.booleanValue() : true) || selection.equals(level.selectedTarget)) {
                            result = false;
                        }
                    }
                    return result;
                }
        }
    }
}
