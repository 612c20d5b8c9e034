/*
 * Holds a zero int constant; its static initializer also touches DriveConfig's companion when the
 * class loads.
 */
package app.game;

import com.solderio.DriveConfig;

public abstract class DriveConstants {
    public static final int defaultValue;

    static {
        defaultValue = 0;
        DriveConfig.Companion.getClass();
        String str = "SOLDERIO:";
        String str2 = "gdrive";
        str.concat(str2);
    }
}
