/*
 * Backs a Kotlin property with a SharedPreferences entry of the AppData store, keyed by keyOf,
 * which is the property name unless a subclass overrides it. getValue and setValue choose the
 * stored type from the property's declared type: Boolean, Float, Int, Long, String, or a Map of
 * strings kept as a JSON object. Any other type throws IllegalStateException with the type's text.
 */
package com.solderio.global

import app.cache.Describable

import java.util.concurrent.ConcurrentHashMap

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive

abstract class PreferenceDelegate<T> : ReadWriteProperty<Any?, T> {

    val store: Any

    /**
     * Keys each describable by its label. A later one with the same label replaces the earlier
     * one.
     */
    constructor(vararg describables: Describable) {
        store = ConcurrentHashMap<Any, Describable>(describables.size).apply {
            for (describable in describables) {
                put(describable.label, describable)
            }
        }
    }

    constructor(appData: AppData) {
        store = appData
    }

    open fun keyOf(property: KProperty<*>): String = property.name

    /**
     * Reads store as AppData. For a nullable property, a missing key gives null before any type
     * check. For a non-null property, the defaults are false, 0, 0L, null for String and an empty
     * map for Map. Map values are each element's primitive content, so a stored {"a":"x","n":2}
     * reads as a to "x" and n to "2".
     */
    override fun getValue(thisRef: Any?, property: KProperty<*>): T {
        val sharedPrefs = (store as AppData).sharedPreferences
        return when {
            property.returnType.isMarkedNullable && !sharedPrefs.contains(keyOf(property)) -> null
            property.returnType.classifier == Boolean::class -> sharedPrefs.getBoolean(keyOf(property), false)
            property.returnType.classifier == Float::class -> sharedPrefs.getFloat(keyOf(property), 0.0f)
            property.returnType.classifier == Int::class -> sharedPrefs.getInt(keyOf(property), 0)
            property.returnType.classifier == Long::class -> sharedPrefs.getLong(keyOf(property), 0L)
            property.returnType.classifier == String::class -> sharedPrefs.getString(keyOf(property), null)
            property.returnType.classifier == Map::class -> sharedPrefs.getString(keyOf(property), "{}")
                ?.let { data ->
                    Json {}
                        .decodeFromString(JsonObject.serializer(), data)
                        .entries
                        .associate { it.key to it.value.jsonPrimitive.content }
                }
            else -> throw IllegalStateException(property.returnType.toString())
        } as T
    }

    /**
     * Null on a nullable property removes the key, so the next read gives null again. A Map is
     * saved as a JSON object of string values. apply() here is the editor's: the change is visible
     * at once and written to disk in the background.
     */
    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        (store as AppData).sharedPreferences.edit().apply {
            when {
                property.returnType.isMarkedNullable && value == null -> remove(keyOf(property))
                property.returnType.classifier == Boolean::class -> putBoolean(keyOf(property), value as Boolean)
                property.returnType.classifier == Float::class -> putFloat(keyOf(property), value as Float)
                property.returnType.classifier == Int::class -> putInt(keyOf(property), value as Int)
                property.returnType.classifier == Long::class -> putLong(keyOf(property), value as Long)
                property.returnType.classifier == String::class -> putString(keyOf(property), value as String)
                property.returnType.classifier == Map::class -> putString(
                    keyOf(property),
                    Json {}.encodeToString(
                        JsonElement.serializer(),
                        JsonObject((value as Map<String, String>).mapValues { JsonPrimitive(it.value) })
                    )
                )
                else -> throw IllegalStateException(property.returnType.toString())
            }
            apply()
        }
    }
}
