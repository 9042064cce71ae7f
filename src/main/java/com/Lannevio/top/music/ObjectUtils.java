/*
 * Null-aware equality, so callers need not check either side for null first.
 */
package com.Lannevio.top.music;

public final class ObjectUtils {
    private ObjectUtils() {
    }

    /**
     * True when both are null or a equals b.
     */
    public static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
