package com.galsania.clientes;

/**
 * Ranks a track for the typed text, ignoring accents and case. Lower is better: exact title 0,
 * exact artist 1, title prefix 2, artist prefix 3, a title word prefix 4, an artist word prefix
 * 5, contained anywhere 6; -1 is no match. Artists are comma separated.
 */
public final class MusicSuggestions {
    private MusicSuggestions() {}

    public static int rank(String title, String artist, String typed) {
        String query = AppRules.normal(typed);
        if (query.isEmpty()) return -1;
        String name = AppRules.normal(title);
        String[] artists = AppRules.normal(artist).split("\\s*,\\s*");
        if (name.equals(query)) return 0;
        for (String a : artists) if (a.equals(query)) return 1;
        if (name.startsWith(query)) return 2;
        for (String a : artists) if (a.startsWith(query)) return 3;
        if (wordStarts(name, query)) return 4;
        for (String a : artists) if (wordStarts(a, query)) return 5;
        if (name.contains(query)) return 6;
        for (String a : artists) if (a.contains(query)) return 6;
        return -1;
    }

    private static boolean wordStarts(String text, String query) {
        for (String word : text.split("\\s+")) if (word.startsWith(query)) return true;
        return false;
    }
}
