// Not compiled: decompiled copy of Google UMP's public consent API (renamed into package consent); the app calls the real com.google.android.ump names (stand-in in stubs/), so this copy is dead. Moved here verbatim.
package consent;

/**
 * Constant order fixes the ordinals, with UNKNOWN at 0. Reordering changes any stored ordinal.
 */
public enum ConsentStatus {

	UNKNOWN,
	NOT_REQUIRED,
	REQUIRED;

	ConsentStatus() {
	}
}
