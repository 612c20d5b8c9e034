/*
 * Preference delegate scoped to one level. It stores through the level context's AppData and keys
 * each property by levelContext.fieldName instead of PreferenceDelegate's own keyOf.
 */
package com.solderio.global;

import kotlin.reflect.KProperty;

public final class FieldNameResolver<T> extends PreferenceDelegate<T> {
    public final AppData.LevelContext levelContext;

    public FieldNameResolver(AppData.LevelContext levelContext) {
        super(levelContext.getAppData());
        this.levelContext = levelContext;
    }

    @Override // com.solderio.global.PreferenceDelegate
    public final String keyOf(KProperty<?> propertyRef) {
        String str = this.levelContext.fieldName(propertyRef);
        return str;
    }
}
