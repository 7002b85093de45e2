/*
 * An integer x, y pair compared by value, with public mutable fields.
 */
package org.fenbevo.core.util;

/**
 * A position with integer coordinates.
 */
public class Point {

    public int x;

    public int y;

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Point))
            return false;
        Point that = (Point) obj;
        return x == that.x && y == that.y;
    }

    @Override
    public int hashCode() {
        // (1, 2) and (2, -29) both hash to 33. Changing x or y changes the hash.
        return 31 * x + y;
    }

}
