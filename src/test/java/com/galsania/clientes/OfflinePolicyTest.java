/*
 * Pins the pure rules behind offline access: revocation detection, deadlines, trusted server time
 * from the boot and wall clocks, validity, when verification and purging fall due, session
 * matching and resuming in a newer boot generation. serverTime, retentionTime and valid take a
 * saved reference (server time, boot clock, wall clock, boot generation) plus the current
 * readings. When those readings cannot be trusted, the time functions answer -1 and valid answers
 * false. Sums that would pass Long.MAX_VALUE are expected to stop at it.
 */
package com.galsania.clientes;

import static com.galsania.clientes.OfflinePolicy.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class OfflinePolicyTest {
    // Server time, boot-clock and wall-clock references, boot generation; H is an hour.
    private static final long S = 1_000_000_000L, B = 50_000L, W = 1_700_000_000_000L, H = 3_600_000L, MAX = Long.MAX_VALUE;
    private static final int G = 2;

    @Test public void revocationOnlyFor401SessionInvalid() {
        assertTrue(confirmedRevocation(401, "SESSION_INVALID"));
        assertFalse(confirmedRevocation(401, "EXPIRED"));
        assertFalse(confirmedRevocation(401, null));
        assertFalse(confirmedRevocation(403, "SESSION_INVALID"));
    }

    @Test public void deadlineIsEarlierOfLeaseEndAndVerifiedTime() {
        // 1000 plus 2000 gives 3000, which is earlier than the 5000 lease end; in the next line
        // the 2500 lease end is the earlier one.
        assertEquals(3_000, deadline(1_000, 5_000, 2_000));
        assertEquals(2_500, deadline(1_000, 2_500, 2_000));
        // A negative third value adds nothing and leaves 1000, while a lease end not after 1000,
        // or a zero first value, gives 0.
        assertEquals(1_000, deadline(1_000, 2_500, -5_000));
        assertEquals(0, deadline(1_000, 1_000, 2_000));
        assertEquals(0, deadline(0, 2_500, 2_000));
        // Adding MAX to 1000 would overflow, yet the answer is MAX.
        assertEquals(MAX, deadline(1_000, MAX, MAX));
    }

    @Test public void serverTimeUsesLargerOfBootAndWallElapsed() {
        // The boot clock advanced 3 hours and the wall clock 1 hour, and the larger, 3 hours, is
        // added; the next line swaps them with the same result.
        assertEquals(S + 3 * H, serverTime(S, B, W, G, B, B + 3 * H, W + H, G));
        assertEquals(S + 3 * H, serverTime(S, B, W, G, B, B + H, W + 3 * H, G));
        // A boot reading 1000 ms below its reference is tolerated and counts as zero elapsed.
        assertEquals(S, serverTime(S, B, W, G, B, B - 1_000, W, G));
        assertEquals(MAX, serverTime(MAX - 10, B, W, G, B, B + H, W, G));
    }

    @Test public void serverTimeRejectsClocksThatWentBack() {
        long last = B + 500_000;
        // The boot clock may fall back by up to 120_000 ms from the last reading, so 500_000 -
        // 120_000 leaves 380_000 ms elapsed; one more millisecond gives -1 even with the wall
        // clock ahead.
        assertEquals(S + 380_000, serverTime(S, B, W, G, last, last - 120_000, W, G));
        assertEquals(-1, serverTime(S, B, W, G, last, last - 120_001, W + H, G));
        // The same 120_000 ms bound applies against the reference itself when the last reading is
        // 0: 200_000 - 79_999 is 120_001.
        assertEquals(-1, serverTime(S, B + 200_000, W, G, 0, B + 79_999, W + H, G));
        // Any step back of the wall clock, even 1 ms, is refused.
        assertEquals(-1, serverTime(S, B, W, G, B, B + H, W - 1, G));
    }

    @Test public void serverTimeRejectsOtherGenerationAndBadReferences() {
        assertEquals(-1, serverTime(S, B, W, G, B, B + H, W + H, G + 1));
        assertEquals(-1, serverTime(0, B, W, G, B, B + H, W + H, G));
        assertEquals(-1, serverTime(S, -1, W, G, B, B + H, W + H, G));
        assertEquals(-1, serverTime(S, B, -1, G, B, B + H, W + H, G));
        // A negative generation is refused even when both sides agree.
        assertEquals(-1, serverTime(S, B, W, -1, B, B + H, W + H, -1));
    }

    @Test public void validWhileTrustedTimeBeforeDeadline() {
        long deadline = S + 10 * H;
        assertTrue(valid(S, deadline, B, W, G, B, B, W, G));
        // Boot time 10 hours less 1 ms after the reference keeps trusted time just before the
        // deadline. A wall clock at 10 hours reaches the deadline, and reaching it already counts
        // as expired.
        assertTrue(valid(S, deadline, B, W, G, B, B + 10 * H - 1, W + H, G));
        assertFalse(valid(S, deadline, B, W, G, B, B + H, W + 10 * H, G));
        assertFalse(valid(S, S, B, W, G, B, B, W, G));
        assertFalse(valid(S, deadline, B, W, G, B, B + H, W + H, G + 1));
        assertFalse(valid(S, deadline, B, W, G, B, B + H, W - 1, G));
    }

    @Test public void verificationDueInLastTwoDaysOrWithoutDeadline() {
        long deadline = 10 * DAY;
        assertFalse(verificationDue(deadline - 2 * DAY - 1, deadline));
        // Verification falls due exactly two days before the deadline; -1 as the current time, or
        // a zero deadline, also makes it due.
        assertTrue(verificationDue(deadline - 2 * DAY, deadline));
        assertTrue(verificationDue(-1, deadline));
        assertTrue(verificationDue(1, 0));
    }

    @Test public void sessionMatchesEqualOrEmptyLocal() {
        assertTrue(sessionMatches(true, "abc", "abc"));
        // An empty or null local session matches a non-empty server session; the tests expect no
        // match when the first argument is false or the server session is empty or null.
        assertTrue(sessionMatches(true, "abc", ""));
        assertTrue(sessionMatches(true, "abc", null));
        assertFalse(sessionMatches(true, "abc", "abd"));
        assertFalse(sessionMatches(false, "abc", "abc"));
        assertFalse(sessionMatches(true, "", null));
        assertFalse(sessionMatches(true, null, null));
    }

    @Test public void retentionCountsWallTimeOnlyOnceAccepted() {
        // Unlike serverTime, only the 1 hour of wall time is added, not the 3 hours of boot time.
        assertEquals(S + H, retentionTime(S, B, W, G, B, B + 3 * H, W + H, G));
        assertEquals(-1, retentionTime(S, B, W, G, B, B + 3 * H, W + H, G + 1));
        assertEquals(-1, retentionTime(S, B, W, G, B, B + 3 * H, W - 1, G));
    }

    @Test public void resumeTimeInNewerGenerationNeverBelowFloor() {
        // Boot reading 1100 minus reference 100 adds 1000 to 5000, and a floor of 7000 wins over
        // that 6000.
        assertEquals(6_000, resumeTime(5_000, 100, 50, 0, 1_100, 1, 2));
        assertEquals(7_000, resumeTime(5_000, 100, 50, 7_000, 1_100, 1, 2));
        // The current generation must be strictly newer than the saved one, and the boot clock
        // must not be below its reference.
        assertEquals(-1, resumeTime(5_000, 100, 50, 0, 1_100, 2, 2));
        assertEquals(-1, resumeTime(5_000, 100, 50, 0, 1_100, 3, 2));
        assertEquals(-1, resumeTime(5_000, 100, 50, 0, 99, 1, 2));
        assertEquals(-1, resumeTime(0, 100, 50, 0, 1_100, 1, 2));
        assertEquals(-1, resumeTime(5_000, -1, 50, 0, 1_100, 1, 2));
        assertEquals(-1, resumeTime(5_000, 100, 50, 0, 1_100, -1, 2));
        assertEquals(MAX, resumeTime(MAX - 10, 100, 50, 0, 1_100, 1, 2));
    }

    @Test public void purgeDueFifteenDaysAfterLastSeen() {
        long seen = 10 * DAY;
        assertFalse(purgeDue(seen + 15 * DAY - 1, seen));
        // Purging starts exactly 15 days after last seen. A zero last-seen value does not purge
        // here, and a sum near MAX does not wrap to a past time.
        assertTrue(purgeDue(seen + 15 * DAY, seen));
        assertFalse(purgeDue(seen + 20 * DAY, 0));
        assertFalse(purgeDue(MAX - 1, MAX - 10));
    }
}
