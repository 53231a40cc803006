/*
 * Pools SparseItemArray instances of capacity 10 for reuse by overriding ObjectPool's create,
 * clear and newArray hooks.
 */
package com.mivorio.dev842139.app997318;

import android.support.v7.widget.RecyclerView;

public final class SparseItemArrayPool
        extends ObjectPool {
    private int capacity = 10;
    public RecyclerView.AdapterDataObserver dataObserver;

    @Override
    protected final Object create() {
        return new SparseItemArray(capacity);
    }

    @Override
    protected final void clear(Object obj) {
        SparseItemArray sparseItemArray = (SparseItemArray) obj;
        if (sparseItemArray.items != null) {
            // Nulls slots from size-1 down to 0 and leaves size at 0; slots at or past size are
            // already null, since only non-null stores raise size.
            while (sparseItemArray.size > 0) {
                sparseItemArray.items[--sparseItemArray.size] = null;
            }
        }
    }

    @Override
    protected final Object[] newArray(int length) {
        return new SparseItemArray[length];
    }
}
