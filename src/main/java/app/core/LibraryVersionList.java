/*
 * Flattens a set of library versions into one string of name/version tokens and keeps it together
 * with a metadata object.
 */
package app.core;

import java.util.Iterator;
import java.util.Set;

public final class LibraryVersionList {
	public final String versionList;
	public final MultiAdapter metadata;

	public LibraryVersionList(Set<LibraryVersion> versions, MultiAdapter metadata) {
		this.versionList = formatVersions(versions);
		this.metadata = metadata;
	}
	public static String formatVersions(final Set<LibraryVersion> versions) {
		final StringBuilder buffer = new StringBuilder();
		final Iterator<LibraryVersion> it = versions.iterator();
		while (it.hasNext()) {
			final LibraryVersion next = it.next();
			buffer.append(next.libraryName);
			buffer.append('/');
			buffer.append(next.version);
			// A space is written only when another element follows, so there is no trailing space:
			// {a 1, b 2} gives "a/1 b/2", and an empty set gives "". Token order follows the set's
			// iteration order.
			if (it.hasNext()) {
				buffer.append(' ');
			}
		}
		return buffer.toString();
	}
}
