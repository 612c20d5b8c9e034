/*
 * One Function1 class with two behaviours chosen by kind; delegate and hashCode are captured at
 * construction, and the type expected for the argument depends on kind.
 */
package app.game;

import android.os.Bundle;
import com.google.firebase.database.DataSnapshot;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** Either posts a page load for [hashCode] or writes [hashCode] into the analytics [Bundle]. */
public final class StateSaver implements Function1 {
    public final Object delegate;
    public final int hashCode;

    public StateSaver(Object delegate, int hashCode, int kind) {
        this.kind = kind;
        this.delegate = delegate;
        this.hashCode = hashCode;
    }

    public final int kind;

    @Override
    public final Object invoke(Object value) {
        // Kind 0 expects a MainGameActivityHelper delegate and a DataSnapshot argument; every
        // other kind expects Analytics and a Bundle.
        switch (this.kind) {
            case 0: {
                DataSnapshot source = (DataSnapshot) value;
                MainGameActivityHelper helper = (MainGameActivityHelper) this.delegate;
                helper.postOnMain(new PageLoadAction(source, helper, hashCode));
                return Unit.INSTANCE;
            }
            default: {
                Bundle bundle = (Bundle) value;
                Analytics helper = (Analytics) this.delegate;
                helper.putLevelParams(bundle);
                // Written after putLevelParams, so p0 holds this value even if the level params
                // set p0; a hashCode of 7 is stored as "7".
                bundle.putString("p0", String.valueOf(hashCode));
                return Unit.INSTANCE;
            }
        }
    }
}
