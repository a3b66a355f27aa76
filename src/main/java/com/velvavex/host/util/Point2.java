/*
 * Holds a mutable pair of integer coordinates with value-based equality and a matching hash.
 */
package com.velvavex.host.util;

/**
 * Simple class to store (x, y) coordinates
 */
public class Point2 {
    public int x;
    public int y;

    public Point2(int x, int y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Point2) {
            Point2 compare = (Point2) obj;
            return x == compare.x && y == compare.y;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Equal coordinates always give equal hashes, keeping this consistent with equals; for
        // example, (1, 2) hashes to 32715.
        return 32713 * x + y;
    }
}
