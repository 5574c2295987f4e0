/*
 * Filters and orders items for a shuffled discovery list and keeps a bounded history of recently
 * shown ids; items are compared only through the key function.
 */
package com.galsania.clientes;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

public final class DiscoverOrder {
    private static final SecureRandom RANDOM = new SecureRandom();

    public static <T> List<T> notDownloaded(List<T> source, Set<String> downloaded, Function<T, String> key) {
        List<T> result = new ArrayList<>();
        // Null items are skipped.
        for (T item : source) if (item != null && !downloaded.contains(key.apply(item))) result.add(item);
        return result;
    }

    /**
     * Duplicates by key keep their first occurrence. For source keys a, b, c with history [b], a
     * and c are shuffled first and b comes last. If the first item's key equals history's first
     * id, it is swapped with a random later item.
     */
    public static <T> List<T> draw(List<T> source, List<String> recent, List<String> history, Function<T, String> key) {
        Set<String> seen = new HashSet<>(recent); seen.addAll(history);
        Map<String, T> unique = new LinkedHashMap<>();
        for (T item : source) unique.putIfAbsent(key.apply(item), item);
        // Items already seen are shuffled separately and placed after the unseen ones
        List<T> unseen = new ArrayList<>(), repeated = new ArrayList<>();
        for (T item : unique.values()) (seen.contains(key.apply(item)) ? repeated : unseen).add(item);
        Collections.shuffle(unseen, RANDOM); Collections.shuffle(repeated, RANDOM); unseen.addAll(repeated);
        if (unseen.size() > 1 && !history.isEmpty() && history.get(0).equals(key.apply(unseen.get(0))))
            Collections.swap(unseen, 0, RANDOM.nextInt(unseen.size() - 1) + 1);
        return unseen;
    }

    public static <T> List<String> history(List<T> played, List<String> current, Function<T, String> key) {
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        // Keeps the first 40 played ids, then appends current ids not yet present, and caps the
        // whole list at 120 in that order.
        for (T item : played.subList(0, Math.min(40, played.size()))) ids.add(key.apply(item));
        ids.addAll(current);
        List<String> values = new ArrayList<>(ids);
        return new ArrayList<>(values.subList(0, Math.min(120, values.size())));
    }
}
