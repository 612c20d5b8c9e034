package app.motion;

import app.game.MainGameActivityHelper;

/**
 * GameView's view of a running simulation: while gameLoop runs, a new value in tracker (a new
 * published snapshot) forces a frame; lastValue is the value the last frame saw.
 */
public final class FrameWatcher {
    public final Simulator gameLoop;
    public final MainGameActivityHelper host;
    public final ChangeTracker tracker = new ChangeTracker();
    public Object lastValue;

    public FrameWatcher(Simulator gameLoop, MainGameActivityHelper host) {
        this.gameLoop = gameLoop;
        this.host = host;
    }
}
