// Not compiled: decompiled copy of Google UMP's public consent API (renamed into package consent); the app calls the real com.google.android.ump names (stand-in in stubs/), so this copy is dead. Moved here verbatim.
package consent;

/**
 * Receives the loaded form, which is then shown through ConsentFormShower.show.
 */
public interface ConsentFormLoadSuccessListener {
	void onConsentFormLoadSuccess(ConsentFormShower consentForm);
}
