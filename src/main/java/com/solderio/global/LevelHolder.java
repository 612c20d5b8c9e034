/*
 * Empty interface; the helpers shown here cast each LevelHolder they get to
 * MainGameActivityHelper.
 */
package com.solderio.global;

public interface LevelHolder {
}
