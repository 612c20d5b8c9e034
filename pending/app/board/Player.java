package app.board;

/**
 * The helper's play state (MainGameActivityHelper.worldManager): whether a level is open rather
 * than the list, the last world tick, the self-freeze of the sensor mode, and the double-tap timing
 * of the touch handler.
 */
public final class Player {
    /** True while a level is shown, false on the level list. */
    public boolean isLevelActive;
    /** Time of the last simulation tick; the thumbnail passes wait until it is 600 ms old. */
    public long lastTick;
    public boolean selfFrozen;
    /** Time of the last short tap. */
    public long lastTime;
    /** Time since a double tap. */
    public final Stopwatch stopwatch = new Stopwatch();

    public static final class Stopwatch {
        public long startTime = System.currentTimeMillis();

        public void reset() {
            startTime = System.currentTimeMillis();
        }
    }
}
