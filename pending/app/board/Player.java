package app.board;

/**
 * The helper's play state (MainGameActivityHelper.worldManager): whether a level is open rather
 * than the list, and the self-freeze of the sensor mode.
 */
public final class Player {
    /** True while a level is shown, false on the level list. */
    public boolean isLevelActive;
    public boolean selfFrozen;
}
