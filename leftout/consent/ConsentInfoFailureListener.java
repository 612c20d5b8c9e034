// Not compiled: decompiled copy of Google UMP's public consent API (renamed into package consent); the app calls the real com.google.android.ump names (stand-in in stubs/), so this copy is dead. Moved here verbatim.
package consent;

/**
 * Called with an error code and message when a consent info update fails.
 */
public interface ConsentInfoFailureListener {
	void onConsentInfoUpdateFailure(ConsentError error);
}
