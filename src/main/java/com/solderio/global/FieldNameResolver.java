package com.solderio.global;

import props.PropertyRef;

/**
 * Preference delegate whose keys come from the level context, so each level gets its own stored
 * values.
 */
public final class FieldNameResolver extends PreferenceDelegate {
    public final AppData.LevelContext levelContext;

    public FieldNameResolver(AppData.LevelContext levelContext) {
        this.levelContext = levelContext;
        super(levelContext.appData);
    }

    @Override // com.solderio.global.PreferenceDelegate
    public final String keyOf(PropertyRef propertyRef) {
        String str = this.levelContext.fieldName(propertyRef);
        return str;
    }
}
