package com.mivorio.dev842139.app997318;

/** Keeps released objects for reuse; subclasses create, clear and type them. */
public abstract class ObjectPool {
    private static final int MAX_POOLED = 8;
    private Object[] pool;
    private int count;

    protected abstract Object create();

    /** Resets an object before it goes back into the pool. */
    protected abstract void clear(Object obj);

    protected abstract Object[] newArray(int length);

    public synchronized Object acquire() {
        if (count == 0) {
            return create();
        }
        Object obj = pool[--count];
        pool[count] = null;
        return obj;
    }

    public synchronized void release(Object obj) {
        if (pool == null) {
            pool = newArray(MAX_POOLED);
        }
        clear(obj);
        if (count < pool.length) {
            pool[count++] = obj;
        }
    }
}
