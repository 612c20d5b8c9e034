package config;

/**
 * Build-time switches. This build has a single flavour and carries no ads SDK, so ads are off.
 */
public final class BuildFlags {
    /** Sent with the locale in the startup analytics ("lang"). */
    public static final String flavor = "default";
    /** When set, AdRegistry.initAds returns at once. */
    public static final boolean adsDisabled = true;

    private BuildFlags() {
    }
}
