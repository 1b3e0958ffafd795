/*
 * Converts between boxed Long collections and primitive arrays, and widens int arrays to Long
 * lists, keeping iteration order; each result is a new array or ArrayList sized to its input.
 */
package ru.pellatec.system;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class CollectionsToolKit {

    private CollectionsToolKit() {
    }

    public static long[] getArrayFromCollection(Collection<Long> collection) {
        long[] array = new long[collection.size()];
        int i = 0;
        for (Long value : collection) {
            // Unboxing throws NullPointerException if the collection holds a null.
            array[i++] = value;
        }
        return array;
    }

    public static List<Long> arrayToList(long[] array) {
        List<Long> list = new ArrayList<Long>(array.length);
        for (long value : array) {
            list.add(value);
        }
        return list;
    }

    public static List<Long> intArrayToLongList(int[] array) {
        List<Long> list = new ArrayList<Long>(array.length);
        for (int value : array) {
            list.add((long) value);
        }
        return list;
    }
}
