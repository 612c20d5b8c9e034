/*
 * Stores a base speed together with the speed compensation derived from it, plus maps keyed by id
 * and by group and a general cache, all created empty here.
 */
package physics;

import world.PhysParam;

import java.util.HashMap;
import java.util.LinkedHashMap;

public final class TimeState {
    public final double baseSpeed;

    public final LinkedHashMap byId;

    public final LinkedHashMap byGroup;

    public final double speedComp;
    public final double inverseSpeedComp;

    public final HashMap cache;

    public TimeState(double baseSpeed) {
        LinkedHashMap byObject;
        byObject = new LinkedHashMap();
        LinkedHashMap byGroup = new LinkedHashMap();
        new LinkedHashMap();
        this.baseSpeed = baseSpeed;
        this.byId = byObject;
        this.byGroup = byGroup;
        // For example, a base speed of 2 with a coefficient of 0.5 gives speedComp = 1.0 and
        // inverseSpeedComp = 1.0. A speedComp of 0 makes the inverse infinite.
        this.speedComp = baseSpeed * PhysParam.speedCompCoef.value;
        this.inverseSpeedComp = 1 / this.speedComp;
        this.cache = new HashMap();
    }
}
