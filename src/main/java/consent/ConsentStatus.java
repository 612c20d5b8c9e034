package consent;

/**
 * Three consent states: unknown, not required and required.
 */
public enum ConsentStatus {

	UNKNOWN,
	NOT_REQUIRED,
	REQUIRED;

	ConsentStatus() {
	}
}
