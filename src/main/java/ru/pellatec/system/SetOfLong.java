/*
 * Stores distinct longs in a power-of-two table with linear probing. Long.MIN_VALUE marks an empty
 * slot, so that value itself is tracked by a separate flag and counted in size(). add and contains
 * both find a value's slot through slotOf. The table doubles once more than half its slots are
 * used, which keeps probes short and makes sure every probe reaches a free slot.
 */
package ru.pellatec.system;

import java.util.Arrays;

/**
 * A hash set of primitive longs with open addressing.
 */
public class SetOfLong {
    private static final long FREE = Long.MIN_VALUE;

    private long[] table = new long[16];
    private int size;
    private boolean containsFree;

    public SetOfLong() {
        Arrays.fill(table, FREE);
    }

    public boolean add(long value) {
        if (value == FREE) {
            boolean added = !containsFree;
            containsFree = true;
            return added;
        }
        int slot = slotOf(table, value);
        if (table[slot] == value) {
            return false;
        }
        table[slot] = value;
        size++;
        // Example: the 9th stored value in a 16-slot table gives 18 > 16, so the table grows to 32
        // slots.
        if (size * 2 > table.length) {
            grow();
        }
        return true;
    }

    public boolean contains(long value) {
        if (value == FREE) {
            return containsFree;
        }
        return table[slotOf(table, value)] == value;
    }

    public void clear() {
        Arrays.fill(table, FREE);
        size = 0;
        containsFree = false;
    }

    public int size() {
        return size + (containsFree ? 1 : 0);
    }

    private static int slotOf(long[] table, long value) {
        int mask = table.length - 1;
        // Folds the high half of the value into the low half, multiplies by the golden-ratio
        // constant to spread the bits, then masks the result. The mask is valid only because the
        // length is always a power of two.
        int slot = (int) (value ^ (value >>> 32)) * 0x9E3779B9 & mask;
        while (table[slot] != FREE && table[slot] != value) {
            slot = (slot + 1) & mask;
        }
        return slot;
    }

    private void grow() {
        // Every stored value is placed again, since a slot depends on the table length. The FREE
        // flag and size are not affected.
        long[] bigger = new long[table.length * 2];
        Arrays.fill(bigger, FREE);
        for (long value : table) {
            if (value != FREE) {
                bigger[slotOf(bigger, value)] = value;
            }
        }
        table = bigger;
    }
}
