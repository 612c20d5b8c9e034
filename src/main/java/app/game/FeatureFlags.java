package app.game;

/**
 * Feature switches of this build.
 */
public final class FeatureFlags {
    /** The rate offer after a like (LikeAction) is part of the game. */
    public static boolean rateOfferEnabled = true;

    private FeatureFlags() {
    }
}
