package app.common;

import app.game.HelpFlow;
import app.hint.NineSquareButton;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * The toolbar actions that wait for the simulation to be idle (LevelSession.runWhenIdle), picked
 * by kind. Kind 6 (NineSquareButton, the help grid) starts the help on the button's level.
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
            default:
                HelpFlow.startHelp(((NineSquareButton) this.owner).getGame());
                return Unit.INSTANCE;
        }
    }
}
