/*
 * Implements a two-argument function, old array and new length, that returns an array of that
 * length. kind 0 allocates JointFactory arrays and any other kind allocates Bounded arrays.
 */
package world;

import java.util.Arrays;
import kotlin.jvm.functions.Function2;
import physics.Bounded;
import physics.JointFactory;

public final class ArrayFactory implements Function2 {
    public static final ArrayFactory jointFactoryArrays = new ArrayFactory(0);
    public static final ArrayFactory boundedArrays = new ArrayFactory(1);
    public final int kind;

    public ArrayFactory(int kind) {
        this.kind = kind;
    }

    // Resizes the given array, or creates a new one of the element type chosen by kind.
    @Override
    public final Object invoke(Object array, Object size) {
        // Each branch copies with Arrays.copyOf when an array is given, which keeps its runtime
        // type and either truncates or pads with nulls. For example, a length-2 array with size 4
        // gives length 4 with two trailing nulls.
        switch (this.kind) {
            case 0:
                Object[] objArr = (Object[]) array;
                int intValue = ((Number) size).intValue();
                if (objArr != null) {
                    Object[] copyOf = Arrays.copyOf(objArr, intValue);
                    return copyOf;
                }
                return new JointFactory[intValue];
            default:
                Object[] objArr2 = (Object[]) array;
                int intValue2 = ((Number) size).intValue();
                if (objArr2 != null) {
                    Object[] copyOf2 = Arrays.copyOf(objArr2, intValue2);
                    return copyOf2;
                }
                return new Bounded[intValue2];
        }
    }
}
