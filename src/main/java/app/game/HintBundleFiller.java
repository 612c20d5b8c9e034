/*
 * Fills a hint analytics Bundle using a label fixed at construction, with the step choosing the
 * layout. Step 0 records the current level's maxAge as p0 and the label as p1 before the base
 * fields. Any other step writes the base fields first and then the label as p0.
 */
package app.game;

import android.os.Bundle;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import com.solderio.global.LevelSession;

public final class HintBundleFiller implements Function1 {
    public final int step;
    public final String label;
    public final Analytics target;

    public HintBundleFiller(Analytics analytics, String str, int step) {
        this.step = step;
        this.target = analytics;
        this.label = str;
    }

    @Override
    public final Object invoke(Object obj) {

        switch (this.step) {
            case 0:

                Bundle bundle = (Bundle) obj;
                Analytics analytics = this.target;
                LevelSession level = analytics.activity.gameStore;
                // The level is found by the active session's level name. maxAge is stored as text,
                // for example 3 becomes "3".
                bundle.putString("p0", String.valueOf(analytics.activity.worldList.findLevelByName(level.levelName()).maxAge));
                bundle.putString("p1", this.label);
                analytics.fillBase(bundle);
                return Unit.INSTANCE;
            default:

                Bundle bundle2 = (Bundle) obj;
                Analytics analytics2 = this.target;
                analytics2.fillBase(bundle2);
                // Written after fillBase, so it replaces any p0 the base fields set.
                bundle2.putString("p0", this.label);
                return Unit.INSTANCE;
        }
    }
}
