package app.game;

/**
 * Companion holder of {@link PositionTracker}.
 */
public final class TimerConstants {
}
