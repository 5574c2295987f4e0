/*
 * Builds new song lists without modifying its inputs and identifies songs by a caller-supplied
 * string key. rotate starts a queue at a chosen song, and withinSelection keeps only the selected
 * songs in a given order. mix interleaves a second list into a priority list, and next and
 * previous step an index through a queue. withinSelection and mix keep only the first occurrence
 * of each key.
 */
package com.galsania.clientes;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

/** Pure playback-order policy. */
public final class PlaybackOrder {

    public static <T> List<T> rotate(List<T> songs, int selectedIndex) {
        List<T> ordered = new ArrayList<>();
        if (songs.isEmpty()) return ordered;
        // An out-of-range index is clamped, so rotating [A,B,C,D] at 2 gives [C,D,A,B], and at -5
        // gives the list unchanged.
        int start = Math.max(0, Math.min(selectedIndex, songs.size() - 1));
        ordered.addAll(songs.subList(start, songs.size()));
        ordered.addAll(songs.subList(0, start));
        return ordered;
    }

    public static <T> List<T> withinSelection(List<T> order, List<T> selected,
                                              Function<T, String> key) {
        Set<String> allowed = new HashSet<>();
        Set<String> emitted = new HashSet<>();
        for (T song : selected) allowed.add(key.apply(song));
        List<T> filtered = new ArrayList<>();
        for (T song : order) {
            String id = key.apply(song);
            // emitted.add returns false for a repeated key, so each selected song appears once, in
            // the order of the order list.
            if (allowed.contains(id) && emitted.add(id)) filtered.add(song);
        }
        return filtered;
    }


    public static <T> List<T> mix(List<T> priority, List<T> interleaved,
                                  Function<T, String> key) {
        LinkedHashMap<String, T> byId = new LinkedHashMap<>();
        LinkedHashMap<String, T> inserted = new LinkedHashMap<>();
        for (T song : priority) byId.putIfAbsent(key.apply(song), song);
        // Excluding the first priority key from the insertions keeps that song at the head of the
        // primary queue.
        String firstId = byId.isEmpty() ? "" : byId.keySet().iterator().next();
        for (T song : interleaved) {
            String id = key.apply(song);
            // At most 20 distinct songs are inserted; a song found in both lists leaves the
            // primary queue and plays at its insertion slot.
            if (!id.equals(firstId) && inserted.size() < 20) inserted.putIfAbsent(id, song);
        }
        List<T> primaryQueue = new ArrayList<>();
        List<T> insertionQueue = new ArrayList<>(inserted.values());
        for (T song : byId.values()) {
            if (!inserted.containsKey(key.apply(song))) primaryQueue.add(song);
        }

        List<T> mixed = new ArrayList<>();
        Set<String> emitted = new HashSet<>();
        int insertedAt = 0;
        for (int i = 0; i < primaryQueue.size(); i++) {
            T song = primaryQueue.get(i);
            if (emitted.add(key.apply(song))) mixed.add(song);
            // After every third primary song one insertion follows: primary A–G with inserts
            // X,Y,Z,W gives A B C X D E F Y G, then Z W from the loop below.
            if ((i + 1) % 3 == 0 && insertedAt < insertionQueue.size()) {
                T extra = insertionQueue.get(insertedAt++);
                if (emitted.add(key.apply(extra))) mixed.add(extra);
            }
        }
        while (insertedAt < insertionQueue.size()) {
            T extra = insertionQueue.get(insertedAt++);
            if (emitted.add(key.apply(extra))) mixed.add(extra);
        }
        return mixed;
    }

    public static<T>boolean sameSelection(List<T> current, List<T> requested,Function<T,String>key){
        Set<String> currentIds=new HashSet<>();Set<String>requestedIds=new HashSet<>();
        for(T song:current)currentIds.add(key.apply(song));
        for(T song:requested)requestedIds.add(key.apply(song));
        // This ignores order and duplicates, and it is false when the current list is empty.
        return!currentIds.isEmpty()&&currentIds.equals(requestedIds);
    }

    public static int next(int index, int size, boolean repeat) {
        if (size <= 0) return -1;
        if (index + 1 < size) return index + 1;
        // At the end it wraps to 0 only with repeat, otherwise it returns -1.
        return repeat ? 0 : -1;
    }

    public static int previous(int index, int size) {
        if (size <= 0) return -1;
        // This stops at 0 and never wraps.
        return Math.max(0, index - 1);
    }
}
