/*
 * Callback that reloads a level by name when it runs. It turns simulating off on the host's level
 * view, loads the level into the stored session with keepSelection, then calls onDone. Its
 * argument is ignored and it returns Unit.
 */
package com.solderio.global;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import app.game.MainGameActivityHelper;

import app.motion.Simulator;

public final class LevelLoadCallback implements Function1 {
    public final boolean keepSelection;
    public final LevelSession level;
    public final String levelName;
    public final Function0 onDone;
    public final Simulator holder;

    public LevelLoadCallback(Simulator simulator, LevelSession levelSession, String str, boolean z, Function0 producer) {
        this.holder = simulator;
        this.level = levelSession;
        this.levelName = str;
        this.keepSelection = z;
        this.onDone = producer;
    }

    @Override
    public final Object invoke(Object obj) {
        MainGameActivityHelper mainGameActivityHelper = this.holder.host;
        mainGameActivityHelper.levelView.setSimulating(false);
        this.level.loadLevel(this.levelName, this.keepSelection);
        this.onDone.invoke();
        return Unit.INSTANCE;
    }
}
