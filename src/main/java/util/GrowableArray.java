package util;

import kotlin.jvm.functions.Function2;

/**
 * Array storage whose backing array comes from arrayFactory: invoked with (null, size) it creates
 * an array of its element type, with (array, size) it copies the array to the new size.
 */
public final class GrowableArray {
    public final Function2 arrayFactory;
    public Object[] items;
    public int size;

    public GrowableArray(Function2 arrayFactory) {
        this.arrayFactory = arrayFactory;
        this.items = (Object[]) arrayFactory.invoke(null, 16);
    }
}
