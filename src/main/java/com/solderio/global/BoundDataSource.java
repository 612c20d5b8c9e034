/*
 * Preference delegate over a given AppData that adds nothing to PreferenceDelegate.
 */
package com.solderio.global;

public final class BoundDataSource<T> extends PreferenceDelegate<T> {
    public BoundDataSource(AppData appData) {
        super(appData);
    }
}
