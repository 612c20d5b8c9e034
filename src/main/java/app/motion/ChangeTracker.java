package app.motion;

/**
 * What the simulation thread last published for drawing (the scheduler's snapshot), and whether
 * the world's set of objects changed with it (a body was removed), so the main thread checks the
 * selection once (GameView.drawFrame through FrameWatcher).
 */
public final class ChangeTracker {
    public volatile Object value;
    public volatile boolean pending;
}
