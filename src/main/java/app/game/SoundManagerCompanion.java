package app.game;

/**
 * Companion holder of {@link SoundManager}, as {@link TimerConstants} is of PositionTracker.
 */
public final class SoundManagerCompanion {
}
