package consent;

import app.core.MultiAdapter;

public final class ConsentInfo {
	public final ConsentSettings settings;

	/**
	 * Casts the MultiAdapter's delegate to ConsentSettings; a delegate of another type throws
	 * ClassCastException.
	 */
	public ConsentInfo(MultiAdapter consentDecider) {
		super();
		settings = (ConsentSettings) consentDecider.delegate;
	}

}
