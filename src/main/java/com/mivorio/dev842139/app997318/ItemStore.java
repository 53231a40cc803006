package com.mivorio.dev842139.app997318;

/**
 * Item storage addressed by int key, where a null value means an empty slot.
 */
public interface ItemStore {
    /** Returns the item at the indicated key, or null if not found */
    Item get(int key);

    /** Sets or clears the item with the indicated key.
     * @param value If the value is null, the slot is cleared.
     */
    void set(int key, Item value);
}
