/*
 * Stand-in for the store's backend (media host part), not the real service: the music catalogue
 * from catalogo.json, its revision and long poll, audio bytes made per track and plain PNG images.
 */
package backend;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntBinaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.json.JSONArray;
import org.json.JSONObject;

final class Media {
    static final int AUDIO_LENGTH = 320_000;
    private static final long POLL_MILLIS = 25_000;
    private static final Pattern RANGE = Pattern.compile("bytes=([0-9]{1,12})-([0-9]{0,12})");

    private final String seed = read();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private JSONArray catalogue;
    private String served, revision;
    private int bumps, epoch;

    Media() { reset(); }

    /** The data file: a class path resource if copied there, else the file in stubs/backend. */
    private static String read() {
        try (InputStream in = Media.class.getResourceAsStream("catalogo.json")) {
            if (in != null) return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            Path relative = Paths.get("stubs", "backend", "backend", "catalogo.json"), file = relative;
            if (!Files.isRegularFile(file)) {
                // From target/test-classes (or any folder under target) back to the project.
                Path code = Paths.get(Media.class.getProtectionDomain().getCodeSource().getLocation().toURI());
                for (Path up = code; up != null && !Files.isRegularFile(file); up = up.getParent()) file = up.resolve(relative);
            }
            return Files.readString(file);
        } catch (java.io.IOException | URISyntaxException error) {
            throw new IllegalStateException("catalogo.json not found", error);
        }
    }

    synchronized void reset() {
        try { catalogue = new JSONArray(seed); } catch (Exception error) { throw new IllegalStateException(error); }
        bumps = 0;
        changed();
    }

    /** A new revision that visibly renames one track; every held poll answers. */
    synchronized void bump() throws Exception {
        bumps++;
        JSONObject track = catalogue.getJSONObject((bumps - 1) % catalogue.length());
        String title = track.getString("title").replaceFirst(" \\(Edición [0-9]+\\)$", "");
        track.put("title", title + " (Edición " + bumps + ")");
        changed();
    }

    private void changed() {
        served = catalogue.toString();
        revision = Backend.sha256(bumps + ":" + served);
        notifyAll();
    }

    synchronized String catalogue() { return served; }

    synchronized String revision() { return revision; }

    /** A copy of the track with that id, or null. */
    synchronized JSONObject track(String id) throws Exception {
        for (int i = 0; i < catalogue.length(); i++)
            if (catalogue.getJSONObject(i).getString("id").equals(id)) return new JSONObject(catalogue.getJSONObject(i).toString());
        return null;
    }

    synchronized JSONArray tracks() throws Exception { return new JSONArray(served); }

    /** Answers at once when since is not the current revision, else waits for a change or the time limit. */
    synchronized String await(String since) throws InterruptedException {
        long end = System.currentTimeMillis() + POLL_MILLIS;
        int started = epoch;
        for (long left; since.equals(revision) && epoch == started && (left = end - System.currentTimeMillis()) > 0; ) wait(left);
        return revision;
    }

    /** Releases held polls (the server is stopping). */
    synchronized void wake() { epoch++; notifyAll(); }

    /** The bytes of a track: a plain header, then a SHA-256 counter stream of the id. */
    byte[] file(String id, String kind) {
        return files.computeIfAbsent(id, key -> {
            byte[] out = new byte[AUDIO_LENGTH];
            Arrays.fill(out, 0, 64, (byte) ' ');
            byte[] head = ("ID3" + ("video".equals(kind) ? "VIDEO:" : "AUDIO:") + key + ":").getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(head, 0, out, 0, head.length);
            MessageDigest sha = Backend.digest();
            for (int at = 64, block = 0; at < out.length; block++, at += 32) {
                byte[] part = sha.digest((key + ":" + block).getBytes(StandardCharsets.US_ASCII));
                System.arraycopy(part, 0, out, at, Math.min(32, out.length - at));
            }
            return out;
        });
    }

    /** The whole body (200) or the asked range (206); an unusable range is 416. */
    static Backend.Reply ranged(byte[] data, String type, String range) {
        if (range == null) return new Backend.Reply(200, type, data).header("Accept-Ranges", "bytes");
        Matcher m = RANGE.matcher(range.trim());
        long total = data.length, start = -1, end = -1;
        if (m.matches()) {
            start = Long.parseLong(m.group(1));
            end = m.group(2).isEmpty() ? total - 1 : Math.min(Long.parseLong(m.group(2)), total - 1);
        }
        if (start < 0 || start >= total || end < start)
            return Backend.error(416, "RANGE_INVALID", "El rango pedido no es válido.").header("Content-Range", "bytes */" + total);
        return new Backend.Reply(206, type, Arrays.copyOfRange(data, (int) start, (int) end + 1))
                .header("Accept-Ranges", "bytes").header("Content-Range", "bytes " + start + "-" + end + "/" + total);
    }

    /** A cover: one solid colour taken from the id. */
    static byte[] cover(String id) {
        byte[] hash = Backend.digest().digest(id.getBytes(StandardCharsets.UTF_8));
        int rgb = 0x404040 | (hash[0] & 0xbf) << 16 | (hash[1] & 0xbf) << 8 | (hash[2] & 0xbf);
        return png(64, 64, (x, y) -> rgb);
    }

    /** The payment QR: a black and white pattern with the three corner squares, 33 modules of 6 px. */
    static byte[] qr() {
        byte[] bits = Backend.digest().digest("pago".getBytes(StandardCharsets.US_ASCII));
        return png(198, 198, (px, py) -> {
            int x = px / 6 - 2, y = py / 6 - 2;
            if (x < 0 || y < 0 || x > 28 || y > 28) return 0xffffff;
            for (int[] c : new int[][] {{0, 0}, {22, 0}, {0, 22}}) {
                int dx = x - c[0], dy = y - c[1];
                if (dx >= 0 && dy >= 0 && dx < 7 && dy < 7) {
                    int ring = Math.min(Math.min(dx, dy), Math.min(6 - dx, 6 - dy));
                    return ring == 1 ? 0xffffff : 0;
                }
            }
            int bit = (x * 29 + y) * 7 % 256;
            return (bits[bit / 8] >> (bit % 8) & 1) == 0 ? 0xffffff : 0;
        });
    }

    /** A plain 8-bit RGB PNG. */
    static byte[] png(int width, int height, IntBinaryOperator colour) {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            raw.write(0);
            for (int x = 0; x < width; x++) {
                int rgb = colour.applyAsInt(x, y);
                raw.write(rgb >> 16 & 0xff); raw.write(rgb >> 8 & 0xff); raw.write(rgb & 0xff);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (!deflater.finished()) packed.write(buffer, 0, deflater.deflate(buffer));
        deflater.end();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {(byte) 137, 'P', 'N', 'G', 13, 10, 26, 10});
        chunk(out, "IHDR", new byte[] {(byte) (width >> 24), (byte) (width >> 16), (byte) (width >> 8), (byte) width,
                (byte) (height >> 24), (byte) (height >> 16), (byte) (height >> 8), (byte) height, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", packed.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        int n = data.length;
        long c = crc.getValue();
        out.writeBytes(new byte[] {(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n});
        out.writeBytes(name);
        out.writeBytes(data);
        out.writeBytes(new byte[] {(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c});
    }
}
