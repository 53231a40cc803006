/*
 * Keeps one array slot per key from 0 up to a fixed capacity, 10 by default, creating the array on
 * the first store. Its size is one past the highest key ever given a non-null item, and reads are
 * bounded by that size.
 */
package com.mivorio.dev842139.app997318;

import java.util.Arrays;

/** Fixed-capacity array of items indexed by key */
public final class SparseItemArray
        implements ItemStore {
    Item[] items;
    int size;
    private int capacity;

    public SparseItemArray() {
        this(10);
    }

    public SparseItemArray(int capacity) {
        this.capacity = capacity;
    }

    @Override
    public Item get(int key) {
        // Keys at or past size read as null even when they are within capacity.
        if (key >= 0 && key < size && items != null) {
            return items[key];
        }
        return null;
    }

    @Override
    public void set(int key, Item value) {

        // Keys outside 0 to capacity-1 are ignored without any error.
        if (key >= 0 && key < capacity) {
            if (items == null) {
                items = new Item[capacity];
            }
            items[key] = value;

            // Clearing never shrinks size: after set(3, x) and then set(3, null), size stays 4 and
            // slot 3 reads null.
            if (value != null && key >= size) {
                size = key + 1;
            }
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (obj == null) {
            return false;
        } else if (!getClass().equals(obj.getClass())) {
            return false;
        }
        SparseItemArray other = (SparseItemArray) obj;
        // Two empty instances are equal whatever their arrays hold; otherwise the whole arrays are
        // compared, slots past size included.
        return Equality.equal(this.size, other.size) && (size == 0 || Arrays.equals(items, other.items));
    }

    @Override
    public int hashCode() {
        return HashCodes.hash(size + 851, size == 0 ? null : items);
    }

    @Override
    public String toString() {
        String result = getClass().getName() + "{";
        for (int i = 0; i < size; i++) {
            if (i > 0) {
                result += ", ";
            }
            result += items[i] == null ? (i+":null") : ( i + ":" + items[i].toString());
        }
        result += "}";

        return result;
    }
}
