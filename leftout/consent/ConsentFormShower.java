// Not compiled: decompiled copy of Google UMP's public consent API (renamed into package consent); the app calls the real com.google.android.ump names (stand-in in stubs/), so this copy is dead. Moved here verbatim.
package consent;

import android.app.Activity;

/**
 * Delivered through ConsentFormLoadSuccessListener once a form loads. show displays it for the
 * given activity.
 */
public interface ConsentFormShower {
	void show(Activity activity, LevelPrefDelegate levelPrefDelegate);
}
