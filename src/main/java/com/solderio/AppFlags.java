package com.solderio;

import app.game.FeatureFlags;
import app.game.MainGameActivityHelper;

/**
 * App-wide switches read by the screens. The help screen leaves its rate button out while rating
 * is hidden: when this build offers no rating, or once the player has opened the store page.
 */
public final class AppFlags {
    private AppFlags() {
    }

    public static boolean isRatingHidden(MainGameActivityHelper game) {
        return !FeatureFlags.rateOfferEnabled || game.getAppData().isRateOpened();
    }
}
