package com.solderio.global;

/**
 * Adds no behaviour to PreferenceDelegate beyond binding it to an AppData.
 */
public final class BoundDataSource extends PreferenceDelegate {
    public BoundDataSource(AppData appData) {
        super(appData);
    }
}
