/*
 * Summarizes maps from integer values to counts. weightedAverage gives the count-weighted mean.
 * buildSummary formats that mean with the total count and the smallest and largest values that
 * have a positive count. formatHours divides by 60 and shows the result to one decimal.
 */
package app.game;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.collections.CollectionsKt;
import kotlin.math.MathKt;

import java.util.LinkedHashMap;
import java.util.Map;

public final class StatsFormatter {
    public static int weightedAverage(Map<Integer, Integer> map) {
        int iIntValue = 0;
        for (Pair pair : MapsKt.toList(map)) {
            iIntValue += ((Number) pair.getSecond()).intValue();
        }
        // A zero total count, including an empty map, returns the sentinel -1; integer division
        // truncates, so {1:1, 2:1} gives 1.
        if (iIntValue == 0) {
            return -1;
        }
        int iIntValue2 = 0;
        for (Pair pair : MapsKt.toList(map)) {
            iIntValue2 += ((Number) pair.getFirst()).intValue() * ((Number) pair.getSecond()).intValue();
        }
        return iIntValue2 / iIntValue;
    }

    public static String buildSummary(Map<Integer, Integer> map) {
        LinkedHashMap linkedHashMap = new LinkedHashMap();
        for (Map.Entry entry : map.entrySet()) {
            if (((Number) entry.getValue()).intValue() > 0) {
                linkedHashMap.put(entry.getKey(), entry.getValue());
            }
        }
        Integer num = (Integer) CollectionsKt.minOrNull((Iterable<Integer>) linkedHashMap.keySet());
        LinkedHashMap linkedHashMap2 = new LinkedHashMap();
        for (Map.Entry entry2 : map.entrySet()) {
            if (((Number) entry2.getValue()).intValue() > 0) {
                linkedHashMap2.put(entry2.getKey(), entry2.getValue());
            }
        }
        Integer num2 = (Integer) CollectionsKt.maxOrNull((Iterable<Integer>) linkedHashMap2.keySet());
        int iWeightedAverage = weightedAverage(map);
        // The sentinel gives an empty string; otherwise {3:2, 5:1, 9:0} gives "3 (3), 3 -> 5".
        if (iWeightedAverage == -1) {
            return "";
        }
        int iIntValue = 0;
        for (Pair pair : MapsKt.toList(map)) {
            iIntValue += ((Number) pair.getSecond()).intValue();
        }
        return iWeightedAverage + " (" + iIntValue + "), " + num + " -> " + num2;
    }

    public static final String formatHours(Integer num) {
        if (num == null) {
            return null;
        }
        // Truncates to tenths: 95 gives 950 / 60 = 15.83, which is cut to 15 and then becomes 1.5.
        float f = (int) (((float) (num.intValue() * 10)) / 60.0f);
        float f2 = f / 10.0f;
        // Keeps a decimal when the value is at most 1.0 or more than 0.21 from a whole number, but
        // only up to 7.0; otherwise it rounds. So 1.5 stays "1.5", 2.1 becomes "2" and 8.5 becomes
        // "9".
        return (Math.abs(f2 - MathKt.roundToInt(f2)) > 0.21f || f2 <= 1.0f) && f2 <= 7.0f ? String.valueOf(f2) : String.valueOf(MathKt.roundToInt(f2));
    }
}
