/*
 * Computes offline-access decisions purely from the values passed in, in milliseconds. The callers
 * supply a stored server time, boot-clock and wall-clock references captured with it, a generation
 * counter, and the current readings. serverTime is the core step. It advances the stored server
 * time by the elapsed clocks and returns -1 when the references are inconsistent, and valid and
 * retentionTime build on it. add saturates at Long.MAX_VALUE instead of wrapping.
 */
package com.galsania.clientes;

/** Pure offline-authorisation policy: deadlines, trusted server time and
 *  retention rules computed from stored timestamps and clock references. */
public final class OfflinePolicy {
    public static final long DAY = 86_400_000L;
    public static final long VERIFY_BEFORE = 2 * DAY;
    public static final long RETAIN_AFTER = 15 * DAY;

    /** Only a 401 carrying SESSION_INVALID counts as a confirmed revocation. */
    public static boolean confirmedRevocation(int status, String code) {
        return status == 401 && "SESSION_INVALID".equals(code);
    }

    public static long deadline(long startedAt, long verifiedAt, long leaseMillis) {
        // A result of 0 means no usable deadline; otherwise it is the earlier of verifiedAt and
        // the end of the lease. For example, startedAt 1000, verifiedAt 5000 and lease 3000 give
        // 4000.
        if (startedAt <= 0 || verifiedAt <= startedAt) return 0;
        return Math.min(verifiedAt, add(startedAt, Math.max(0, leaseMillis)));
    }

    public static boolean valid(long serverAt, long offlineDeadline,
                                long bootRef, long wallRef, int generation,
                                long lastBoot, long bootNow, long wallNow,
                                int currentGeneration) {
        long trusted = serverTime(serverAt, bootRef, wallRef, generation,
                lastBoot, bootNow, wallNow, currentGeneration);
        // A -1 from serverTime fails the first test, because serverTime only succeeds when
        // serverAt is positive.
        return trusted >= serverAt && offlineDeadline > serverAt && trusted < offlineDeadline;
    }

    public static long serverTime(long serverAt, long bootRef, long wallRef,
                                  int generation, long lastBoot,
                                  long bootNow, long wallNow,
                                  int currentGeneration) {
        // Any of these yields -1: the boot clock is more than 120000 ms below the larger of
        // lastBoot and bootRef, the generation has changed, or the wall clock is earlier than
        // wallRef.
        if (serverAt <= 0 || bootRef < 0 || wallRef < 0 || generation < 0
                || bootNow < Math.max(lastBoot, bootRef) - 120_000
                || currentGeneration != generation || wallNow < wallRef) return -1;
        // Taking the larger elapsed value means that moving either clock back cannot shorten it. A
        // 10-minute wall delta with a 12-minute boot delta advances 12 minutes.
        long elapsed = Math.max(wallNow - wallRef, Math.max(0, bootNow - bootRef));
        return add(serverAt, elapsed);
    }

    public static boolean verificationDue(long renewAt, long offlineDeadline) {
        // With a deadline at day 10, verification is due from day 8 onward, and always when
        // renewAt is negative or there is no deadline.
        return renewAt < 0 || offlineDeadline <= 0
                || renewAt >= Math.max(0, offlineDeadline - VERIFY_BEFORE);
    }

    public static boolean sessionMatches(boolean local, String serverSession, String localSession) {
        // An empty or missing local session accepts any non-empty server session.
        return local && serverSession != null && !serverSession.isEmpty()
                && (localSession == null || localSession.isEmpty()
                || serverSession.equals(localSession));
    }

    public static long retentionTime(long serverAt, long bootRef,
                                     long wallRef, int generation,
                                     long lastBoot, long bootNow,
                                     long wallNow, int currentGeneration) {
        long trusted = serverTime(serverAt, bootRef, wallRef, generation, lastBoot,
                bootNow, wallNow, currentGeneration);
        // Unlike serverTime, this counts only wall-clock elapsed time, applied once serverTime's
        // consistency checks have passed.
        return trusted < 0 ? -1 : add(serverAt, wallNow - wallRef);
    }

    /** Server time after a resume in a newer generation: the resume server time
     *  plus the interval since bootRef, never below floor; -1 for inconsistent
     *  inputs. */
    public static long resumeTime(long resumeServerAt, long bootRef,
                                  long wallRef, long floor, long bootNow,
                                  int generation, int currentGeneration) {
        // Only a strictly newer generation qualifies.
        if (resumeServerAt <= 0 || generation < 0
                || currentGeneration <= generation
                || bootRef < 0 || bootNow < Math.max(bootRef, wallRef))
            return -1;
        long candidate = add(resumeServerAt, bootNow - bootRef);
        return Math.max(floor, candidate);
    }

    public static boolean purgeDue(long today, long lastSeen) {
        // Both timestamps must be positive, and purging starts 15 days after lastSeen.
        return today > 0 && lastSeen > 0 && today >= add(lastSeen, RETAIN_AFTER);
    }

    private static long add(long base, long delta) {
        if (delta > Long.MAX_VALUE - base) return Long.MAX_VALUE;
        return base + delta;
    }
}
