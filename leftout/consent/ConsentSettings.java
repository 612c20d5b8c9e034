// Not compiled: decompiled copy of Google UMP's public consent API (renamed into package consent); the app calls the real com.google.android.ump names (stand-in in stubs/), so this copy is dead. Moved here verbatim.
package consent;

import options.ConsentOptions;

/**
 * Immutable. formStatus is copied from the options once and is not tracked afterwards.
 */
public final class ConsentSettings {
	public final boolean consentRequired;
	public final int formStatus;

	public ConsentSettings(boolean consentRequired_, ConsentOptions c) {
		super();
		consentRequired = consentRequired_;
		formStatus = c.formStatus;
	}

}
