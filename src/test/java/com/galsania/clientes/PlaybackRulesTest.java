/*
 * Exercises the ordering and startup rules behind the player with plain lists and a fake
 * connection. The list helpers take a key function, ID or HEAD, that decides which items count as
 * the same track. The random draw is repeated fifty times because only the set in each position
 * range is fixed. prepareMusic is driven through Fake, whose log records the order of authorize,
 * prepare and sessionExpired calls, together with a cancellation supplier that is checked between
 * steps.
 */
package com.galsania.clientes;

import static java.util.Arrays.asList;
import static com.galsania.clientes.PlaybackOrder.*;
import static com.galsania.clientes.DiscoverOrder.*;
import static com.galsania.clientes.PlaybackStartup.*;
import static org.junit.Assert.*;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.function.Function;

import org.junit.Test;

public class PlaybackRulesTest {
    /**
     * HEAD keys by the first character, so a1 and a2 count as the same track.
     */
    private static final Function<String, String> ID = s -> s, HEAD = s -> s.substring(0, 1);

    /** Logs authorize (A), prepare (P) and sessionExpired (E); prepare throws fail once. */
    private static final class Fake implements Connection {
        final StringBuilder log = new StringBuilder();
        Exception fail, expired;
        public void authorize() { log.append('A'); }
        /**
         * The failure is cleared before it is thrown, so a second prepare succeeds.
         */
        public void prepare() throws Exception { log.append('P'); Exception e = fail; fail = null; if (e != null) throw e; }
        /**
         * Reference equality lets a test choose which exception counts as an expired session.
         */
        public boolean sessionExpired(Exception e) { log.append('E'); return e == expired; }
    }

    @Test public void rotateStartsAtClampedIndex() {
        List<String> songs = asList("a", "b", "c", "d", "e");
        assertEquals(asList("d", "e", "a", "b", "c"), rotate(songs, 3));
        // Index 9 is clamped to the last item, and -2 to the first.
        assertEquals(asList("e", "a", "b", "c", "d"), rotate(songs, 9));
        assertEquals(songs, rotate(songs, -2));
        assertEquals(List.of(), rotate(List.of(), 0));
    }

    @Test public void withinSelectionKeepsOrderOnceEach() {
        // Order comes from the first list: the repeated b appears once, and a and c, absent from
        // the selection, are dropped.
        assertEquals(asList("b", "d"), withinSelection(asList("a", "b", "c", "b", "d"), asList("d", "b"), ID));
    }

    @Test public void mixInsertsOneAfterEveryThirdAndAppendsTheRest() {
        List<String> priority = asList("p1", "p2", "p3", "p4", "p5", "p6", "p7", "p1");
        // One insert follows every third priority track. p1 is already placed, so i1 takes the
        // first slot, and the repeated p1 and i1 appear once. p5 lands in the second insert slot
        // instead of its priority place, and the leftover i2 is appended.
        assertEquals(asList("p1", "p2", "p3", "i1", "p4", "p6", "p7", "p5", "i2"),
                mix(priority, asList("p1", "i1", "p5", "i1", "i2"), ID));
        List<String> many = new ArrayList<>();
        for (int i = 0; i < 25; i++) many.add("i" + i);
        List<String> mixed = mix(asList("p"), many, ID);
        // Only the first twenty of the twenty-five inserts are kept, so one priority track plus
        // twenty inserts gives 21 items, ending at i19.
        assertEquals(21, mixed.size());
        assertEquals(asList("p", "i0"), mixed.subList(0, 2));
        assertEquals("i19", mixed.get(20));
    }

    @Test public void sameSelectionComparesIdSets() {
        assertTrue(sameSelection(asList("a", "b", "a"), asList("b", "a"), ID));
        assertFalse(sameSelection(asList("a"), asList("a", "b"), ID));
        // Duplicates are ignored, and two empty selections do not count as the same.
        assertFalse(sameSelection(List.of(), List.of(), ID));
    }

    @Test public void nextAndPreviousStopAtEnds() {
        assertEquals(1, next(0, 3, false));
        // Past the last index, next answers -1 unless repeat wraps it to 0; an empty list answers
        // -1 either way.
        assertEquals(-1, next(2, 3, false));
        assertEquals(0, next(2, 3, true));
        assertEquals(-1, next(0, 0, true));
        assertEquals(1, previous(2, 3));
        // previous stays at 0 rather than wrapping.
        assertEquals(0, previous(0, 3));
        assertEquals(-1, previous(1, 0));
    }

    @Test public void notDownloadedDropsSavedAndNull() {
        assertEquals(asList("a", "c"), notDownloaded(asList("a", null, "b", "c"), Collections.singleton("b"), ID));
    }

    @Test public void drawPutsUnseenFirstAndKeepsFirstOfEachKey() {
        for (int i = 0; i < 50; i++) {
            // a2 shares key a with a1 and is dropped. a1 and d1, whose keys are in neither list,
            // come first in random order, then b1 and c1.
            List<String> drawn = draw(asList("a1", "b1", "c1", "d1", "a2"), asList("b"), asList("c"), HEAD);
            assertEquals(4, drawn.size());
            assertEquals(new HashSet<>(asList("a1", "d1")), new HashSet<>(drawn.subList(0, 2)));
            assertEquals(new HashSet<>(asList("b1", "c1")), new HashSet<>(drawn.subList(2, 4)));
        }
    }

    @Test public void drawDoesNotOpenWithLastPlayed() {
        for (int i = 0; i < 50; i++) {
            List<String> drawn = draw(asList("a", "b", "c"), List.of(), asList("a", "b", "c"), ID);
            // Even when every key is listed, a, the first entry of the third list, never opens the
            // draw, and a lone track is still returned.
            assertNotEquals("a", drawn.get(0));
            assertEquals(new HashSet<>(asList("a", "b", "c")), new HashSet<>(drawn));
        }
        assertEquals(asList("a"), draw(asList("a"), List.of(), asList("a"), ID));
    }

    @Test public void historyTakesFortyPlayedThenCurrentUpTo120() {
        List<String> played = new ArrayList<>(), current = new ArrayList<>(asList("p0")), expected = new ArrayList<>();
        for (int i = 0; i < 45; i++) played.add("p" + i);
        for (int i = 0; i < 100; i++) current.add("c" + i);
        expected.addAll(played.subList(0, 40));
        // The history takes forty played tracks, then current tracks skipping p0, which is already
        // taken, until there are 120 in all: 40 + 80.
        expected.addAll(current.subList(1, 81));
        assertEquals(expected, history(played, current, ID));
    }

    @Test public void grantedTrackOnlyPrepares() throws Exception {
        Fake c = new Fake();
        prepareMusic(c, true, () -> true);
        // With a grant, prepare runs without authorize; without one, authorize comes first.
        assertEquals("P", c.log.toString());
        Fake fresh = new Fake();
        prepareMusic(fresh, false, () -> true);
        assertEquals("AP", fresh.log.toString());
    }

    @Test public void expiredGrantAuthorizesAndPreparesAgain() throws Exception {
        Fake c = new Fake();
        c.fail = c.expired = new Exception("401");
        prepareMusic(c, true, () -> true);
        // Prepare fails, sessionExpired confirms the expiry, and authorize plus prepare run once
        // more.
        assertEquals("PEAP", c.log.toString());
    }

    @Test public void otherPrepareErrorPropagates() {
        Fake c = new Fake();
        Exception other = c.fail = new IllegalStateException("500");
        c.expired = new Exception("401");
        assertSame(other, assertThrows(Exception.class, () -> prepareMusic(c, true, () -> true)));
        // sessionExpired is asked but answers false, so the same exception is rethrown without a
        // retry.
        assertEquals("PE", c.log.toString());
        Fake fresh = new Fake();
        fresh.fail = fresh.expired = new Exception("401");
        assertThrows(Exception.class, () -> prepareMusic(fresh, false, () -> true));
        // After a fresh authorize, a failed prepare is neither checked for expiry nor retried.
        assertEquals("AP", fresh.log.toString());
    }

    @Test public void cancellationChecksBetweenSteps() {
        Fake idle = new Fake(), granted = new Fake(), fresh = new Fake(), interrupted = new Fake();
        assertThrows(IOException.class, () -> prepareMusic(idle, true, () -> false));
        assertEquals("", idle.log.toString());
        // The check after prepare fails, and the resulting IOException still passes through
        // sessionExpired, which is why the log reads PE.
        assertThrows(IOException.class, () -> prepareMusic(granted, true, () -> granted.log.length() == 0));
        assertEquals("PE", granted.log.toString());
        assertThrows(IOException.class, () -> prepareMusic(fresh, false, () -> fresh.log.length() < 1));
        assertEquals("A", fresh.log.toString());
        Thread.currentThread().interrupt();
        // An interrupted thread counts as cancelled before any step, and the interrupt flag is
        // left set, which Thread.interrupted confirms and clears.
        assertThrows(IOException.class, () -> prepareMusic(interrupted, false, () -> true));
        assertTrue(Thread.interrupted());
        assertEquals("", interrupted.log.toString());
    }
}
