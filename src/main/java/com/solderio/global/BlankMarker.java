/*
 * Empty final class with no fields, methods or behaviour of its own.
 */
package com.solderio.global;

public final class BlankMarker {
}
