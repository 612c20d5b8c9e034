package app.board;

/**
 * The helper's play state (MainGameActivityHelper.worldManager): whether a level is open rather
 * than the list, the time of the last world step, and the self-freeze of the sensor mode.
 */
public final class Player {
    /** True while a level is shown, false on the level list. */
    public boolean isLevelActive;
    /** Time of the last world step; the thumbnail passes wait until it is 600 ms old. */
    public volatile long lastTick;
    public boolean selfFrozen;
}
