/*
 * Decides whether a download fits while keeping a free-space reserve of capacity/50, clamped
 * between 256 and 1024 MiB.
 */
package com.galsania.clientes;

public final class DownloadStorage {
    private static final long MIB = 1_048_576L;

    public static long reserve(long capacity) {
        return Math.max(256L * MIB, Math.min(1024L * MIB, Math.max(0, capacity) / 50));
    }

    public static boolean fits(long available, long capacity, long file) {
        if (file <= 0 || available < 0 || capacity <= 0) return false;
        long usable = available - reserve(capacity);
        // The file also needs 1% of its size plus 1 MiB spare.
        return usable > 0 && file <= usable && (file / 100) + MIB <= usable - file;
    }
}
