/*
 * Immutable pairing of a library name and a version string with value equality. equals and
 * hashCode compare both fields, and toString prints both. The constructor rejects a null version.
 * libraryName is dereferenced by equals and hashCode, so it must be non-null as well.
 */
package app.core;

import app.text.ErrorLogger;

public final class LibraryVersion {
	public final String libraryName;
	public final String version;

	public LibraryVersion(String libraryName, String version) {
		this.libraryName = libraryName;
		if (version == null) {
			throw new NullPointerException("Null version");
		}
		this.version = version;
	}

	@Override
	public final String toString() {
		return ErrorLogger.concat(new StringBuilder("LibraryVersion{libraryName=").append(this.libraryName)
				.append(", version="), this.version, "}");
	}

	@Override
	public final boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj instanceof LibraryVersion) {
			LibraryVersion that = (LibraryVersion) obj;
			return this.libraryName.equals(that.libraryName) && this.version.equals(that.version);
		}
		return false;
	}

	@Override
	public final int hashCode() {
		// The name hash is mixed with the constant 1000003 before the version hash is XORed in, so
		// equal pairs always hash alike.
		return (this.libraryName.hashCode() ^ 1000003) * 1000003 ^ this.version.hashCode();
	}

}
