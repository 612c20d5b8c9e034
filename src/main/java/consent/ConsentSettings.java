package consent;

import options.ConsentOptions;

public final class ConsentSettings {
	public final boolean consentRequired;
	public final int formStatus;

	/**
	 * Copies formStatus out of the ConsentOptions at construction, so later changes to those
	 * options are not reflected here.
	 */
	public ConsentSettings(boolean consentRequired_, ConsentOptions c) {
		super();
		consentRequired = consentRequired_;
		formStatus = c.formStatus;
	}

}
