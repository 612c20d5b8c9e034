package app.game;

import android.util.Log;

import androidx.activity.ComponentActivity;

import com.solderio.global.LevelScreen;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;

import base.Done;
import base.Entry;
import base.Failure;
import base.Outcome;
import collections.Lists;
import functions.Func1;
import items.Item;
import parts.ItemSelection;
import parts.Selection;
import sim.Engine;
import ui.Element;

/**
 * Kind 0 launches Google sign-in. Kind 1 is a selection predicate that returns a Boolean.
 */
public final class GoogleSignInAction implements Func1 {
    public final int kind;
    public final LevelScreen level;
    public final boolean signedIn;

    public GoogleSignInAction(LevelScreen level, boolean signedIn) {
        this.kind = 0;
        this.level = level;
        this.signedIn = signedIn;
    }

    public GoogleSignInAction(boolean signedIn, LevelScreen level) {
        this.kind = 1;
        this.signedIn = signedIn;
        this.level = level;
    }

    @Override
    public final Object invoke(Object value) {
        switch (this.kind) {
            case 0:
                {
                    Element element = (Element) value;
                    LevelScreen level = this.level;
                    Analytics analytics = MainGameActivityHelper.eventLogger;
                    Entry[] params = new Entry[1];
                    params[0] = new Entry("p1", String.valueOf(this.signedIn));
                    analytics.logParams("signin_started", params);
                    // The popup and dialog are cleared before the sign-in activity starts.
                    level.showPopup(null);
                    level.showDialog(null);

                    MainGameActivityHelper game = level.game;
                    // The drive.appdata scope limits Drive access to the app's own application
                    // data folder.
                    GoogleSignInOptions gso = new GoogleSignInOptions.Builder()
                            .requestEmail()
                            .requestScopes(new Scope("https://www.googleapis.com/auth/drive.appdata"))
                            .build();
                    ComponentActivity activity = game.activity;
                    // The result handler must check the same request code, 9001.
                    activity.startActivityForResult(GoogleSignIn.getClient(activity, gso).getSignInIntent(), 9001, null);
                    return Done.VALUE;
                }
            default:
                {
                    boolean signedIn = this.signedIn;
                    LevelScreen level = this.level;
                    Selection selection = (Selection) value;
                    boolean isItem = selection instanceof ItemSelection;
                    boolean result = true;
                    // Only item selections are tested, and only when signedIn is false. All other
                    // cases return true.
                    if (isItem && !signedIn) {
                        Engine engine = level.world().engine;
                        Object outcome;
                        // Any throwable from the lookup, including one from a null first item,
                        // becomes a Failure. It is logged and then treated as not contained.
                        try {
                            outcome = engine.space.contains(
                                    ((Item) Lists.firstOrNull(((ItemSelection) selection).items())).key());
                        } catch (Throwable throwable) {
                            outcome = new Failure(throwable);
                        }
                        Throwable error = Outcome.errorOf(outcome);
                        if (error != null) {
                            Log.w("SOLDERIO", "forReadSafe, " + error.getMessage());
                        }
                        Boolean contained = (Boolean) (outcome instanceof Failure ? null : outcome);
                        // The result is false when the key is absent, the lookup failed, or the
                        // selection equals the current one.
                        if ((contained != null ? !contained.booleanValue() : true) || selection.equals(level.selection)) {
                            result = false;
                        }
                    }
                    return result;
                }
        }
    }
}
