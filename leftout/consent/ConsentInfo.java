// Not compiled: decompiled copy of Google UMP's public consent API (renamed into package consent); the app calls the real com.google.android.ump names (stand-in in stubs/), so this copy is dead. Moved here verbatim.
package consent;

import app.core.MultiAdapter;

public final class ConsentInfo {
	public final ConsentSettings settings;

	/**
	 * Throws ClassCastException if the delegate is not a ConsentSettings.
	 */
	public ConsentInfo(MultiAdapter consentDecider) {
		super();
		settings = (ConsentSettings) consentDecider.delegate;
	}

}
