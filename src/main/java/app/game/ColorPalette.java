/*
 * Builds, once at class load, a list of seven opaque colors. It converts the hues 0, 80, 180, 200,
 * 230, 300 and 330 degrees to ARGB at full saturation and full brightness, keeping their order.
 */
package app.game;

import android.graphics.Color;
import android.graphics.Paint;

import com.solderio.global.GraphicsUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import kotlin.collections.CollectionsKt;

public abstract class ColorPalette {
    public static final ArrayList palette;

    static {
        Iterable hues = (Iterable) CollectionsKt.listOf(new Integer[]{0, 80, 180, 200, 230, 300, 330});
        ArrayList colors = new ArrayList<>(hues instanceof Collection ? ((Collection) hues).size() : 10);
        Iterator it = hues.iterator();
        while (it.hasNext()) {
            float hue = Float.valueOf(((Number) it.next()).intValue()).
                    floatValue();
            float[] hsv = new float[3];
            hsv[0] = hue;
            Paint paint = GraphicsUtils.sharedPaint;
            hsv[1] = 1.0f;
            hsv[2] = 1.0f;
            // For example, hue 0 with saturation and value 1 gives opaque pure red, 0xFFFF0000.
            colors.add(Integer.valueOf(Color.HSVToColor(hsv)));
        }
        palette = colors;
    }
}
