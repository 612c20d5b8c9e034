package consent;

import android.app.Activity;

/**
 * Displays a consent form over an activity, given a LevelPrefDelegate.
 */
public interface ConsentFormShower {
	void show(Activity activity, LevelPrefDelegate levelPrefDelegate);
}
