/*
 * Removes one stored drawable from a level session's UI controls when invoked. Every mode runs the
 * same removal. The list is replaced by a new one from Kotlin's minus rather than changed in
 * place, so anyone holding the old list still sees the drawable.
 */
package app.game;

import app.hint.TimedTextDrawable;
import com.solderio.global.LevelSession;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

public final class SetItemsAction implements Function0 {
    public final int mode;
    public final LevelSession level;
    public final TimedTextDrawable predicate;

    public SetItemsAction(LevelSession level, TimedTextDrawable predicate, int mode) {
        this.mode = mode;
        this.level = level;
        this.predicate = predicate;
    }

    @Override
    public final Object invoke() {
        switch (mode) {
            case 0: {
                LevelSession sess = this.level;
                // minus drops only the first element equal to the drawable; if it is absent, the
                // new list has the same contents.
                sess.uiControls = CollectionsKt.minus((Iterable) sess.uiControls, predicate);
                return Unit.INSTANCE;
            }
            case 1: {
                LevelSession sess = this.level;
                sess.uiControls = CollectionsKt.minus((Iterable) sess.uiControls, predicate);
                return Unit.INSTANCE;
            }
            case 2: {
                LevelSession sess = this.level;
                sess.uiControls = CollectionsKt.minus((Iterable) sess.uiControls, predicate);
                return Unit.INSTANCE;
            }
            default: {
                LevelSession sess = this.level;
                sess.uiControls = CollectionsKt.minus((Iterable) sess.uiControls, predicate);
                return Unit.INSTANCE;
            }
        }
    }
}
