/*
 * Holds a fixed-size stack of released objects, so a caller can reuse one instead of building a
 * new one.
 */
package com.velvavex.theme.lollipop.util;

/**
 * Keeps a few released objects for reuse.
 */
public class Pools {

    public static class ObjectPool<T> {
        private final Object[] pool;
        private int size;

        /**
         * maxSize fixes the capacity; with 0, nothing is ever kept.
         */
        public ObjectPool(int maxSize) {
            pool = new Object[maxSize];
        }

        /** A released object, or null when none is kept. */
        @SuppressWarnings("unchecked")
        public T acquire() {
            if (size == 0) {
                return null;
            }
            // Last in, first out. The slot is cleared so the pool keeps no reference to an object
            // it has handed out.
            T object = (T) pool[--size];
            pool[size] = null;
            return object;
        }

        /** Keeps the object unless the pool is full or already holds it. */
        public boolean release(T object) {
            // Objects are compared by identity, not by equals, and the scan costs one check per
            // kept object.
            for (int i = 0; i < size; i++) {
                if (pool[i] == object) {
                    return false;
                }
            }
            if (size < pool.length) {
                pool[size++] = object;
                return true;
            }
            return false;
        }
    }
}
