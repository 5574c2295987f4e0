/*
 * Checks that an audio request targets an allowed file address and that a partial-content response
 * covers exactly the requested byte range.
 */
package com.galsania.clientes;

import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AudioRangePolicy {
    private AudioRangePolicy() {}

    /**
     * The candidate must be https on the base's host, on the default port or 443, with no user
     * info or fragment. Its path must be the base path, quoted so its characters match literally,
     * plus the file segment and 20 hex digits. Any parse error or null host ends in false.
     */
    public static boolean authorized(String remoteBase, String candidate) {
        try {
            URI base = new URI(remoteBase), uri = new URI(candidate);
            int port = uri.getPort();
            String path = base.getRawPath() == null ? "" : base.getRawPath();
            return "https".equals(uri.getScheme()) && base.getHost().equals(uri.getHost()) &&
                    (port == -1 || port == 443) && uri.getRawUserInfo() == null && uri.getRawFragment() == null &&
                    uri.getRawPath().matches(Pattern.quote(path) + "/api/musica/archivo/[a-f0-9]{20}");
        } catch (Exception ignored) {
            return false;
        }
    }

    public static long length(int status, String range, long start, long requestedLength, long contentLength) {
        // Only 206 responses count. A requested length of -1 means unknown; 0 and other
        // negatives are rejected.
        if (status != 206 || range == null || start < 0 || requestedLength == 0 || requestedLength < -1) return -1L;
        // The header must be exactly "bytes start-end/total" with decimal numbers; anything else
        // is rejected.
        Matcher match = Pattern.compile("bytes ([0-9]+)-([0-9]+)/([0-9]+)").matcher(range);
        if (!match.matches()) return -1L;
        try {
            long responseStart = Long.parseLong(match.group(1));
            long end = Long.parseLong(match.group(2));
            long total = Long.parseLong(match.group(3));
            // Start and end are both inclusive, hence the +1.
            long length = end - responseStart + 1;
            // "bytes 100-199/1000" with start 100 and a content length of 100 yields 100.
            // Overflowing numbers fall through to -1.
            if (responseStart == start && end >= responseStart && total > end && length == contentLength &&
                    (requestedLength <= 0 || length <= requestedLength)) return length;
        } catch (Exception ignored) {
        }
        return -1L;
    }
}
