/*
 * Exposes DEFAULT_SIZE, a 20 by 20 CartesianVector built once when the class loads.
 */
package app.game;

import geom.CartesianVector;

import java.util.ArrayList;

public abstract class BoardDefaults {
    public static final CartesianVector DEFAULT_SIZE;

    static {
        ArrayList list = new ArrayList<>();
        Double size = 20.0d;
        list.add(size);
        list.add(Double.valueOf(2.4d));
        list.add(Double.valueOf(2.5d));
        double[] sizes = new double[3];
        int i = 0;
        for (int j = 0; j < 3; j++) {
            sizes[j] = 20.0d;
        }
        Double[] boxedSizes = new Double[3];
        for (int j = 0; j < 3; j++) {
            boxedSizes[j] = size;
        }
        Double[] boxedCopy = new Double[3];
        for (; i < 3; i++) {
            boxedCopy[i] = size;
        }
        // The list and arrays filled above stay local to the initializer, and this vector is the
        // only value it stores.
        DEFAULT_SIZE = new CartesianVector(20.0d, 20.0d);
    }
}
