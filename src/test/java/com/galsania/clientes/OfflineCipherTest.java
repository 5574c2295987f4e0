/*
 * Checks the chunked encryption helpers by writing encrypted files to a temporary folder and
 * reading them back through a random-access reader. Each test builds its ciphertext with stored or
 * a direct encrypt call, and all of them share one fixed 16-byte AES key, one base array and one
 * associated-data string, so reading with any of these changed must fail. The plaintext is 2 *
 * CHUNK + 1000 seeded random bytes: two full chunks and a partial third, which covers chunk
 * boundaries, the tail and the per-chunk tag overhead.
 */
package com.galsania.clientes;

import static com.galsania.clientes.OfflineCipher.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OfflineCipherTest {
    private static final String AAD = "cuenta:pista";
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final SecretKey key = new SecretKeySpec("0123456789abcdef".getBytes(), "AES");
    /**
     * The fixed seed makes the data identical on every run, and the extra 1000 bytes form a short
     * third chunk.
     */
    private final byte[] base = {1, 2, 3, 4, 5, 6, 7, 8}, plain = new byte[2 * CHUNK + 1000];
    { new Random(7).nextBytes(plain); }

    /** Encrypts data into a file from an input that hands out at most 1000 bytes per read. */
    private File stored(byte[] data) throws Exception {
        File file = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Each read hands out at most 1000 bytes, less than a chunk, so the file lengths
            // expected elsewhere only hold if encrypt keeps reading until a chunk is full. The
            // limit is effectively unbounded and the cancellation check always answers true.
            assertEquals(data.length, encrypt(new ByteArrayInputStream(data) { @Override public int read(byte[] b, int o, int l) { return super.read(b, o, Math.min(l, 1000)); } },
                    out, key, base, AAD, Long.MAX_VALUE, () -> true));
        }
        return file;
    }

    private int read(File file, String aad, long size, long at, byte[] b, int off, int len) throws Exception {
        // A fresh read-only handle per call keeps each read independent of the file position left
        // by earlier reads.
        try (RandomAccessFile f = new RandomAccessFile(file, "r")) { return OfflineCipher.read(f, key, base, aad, size, at, b, off, len); }
    }

    @Test public void roundTripAcrossChunks() throws Exception {
        File file = stored(plain);
        // Three chunks each add TAG bytes: two full chunks and the 1000-byte tail.
        assertEquals(plain.length + 3 * TAG, file.length());
        byte[] back = new byte[plain.length];
        assertEquals(plain.length, read(file, AAD, plain.length, 0, back, 0, back.length));
        assertArrayEquals(plain, back);
        byte[] one = Arrays.copyOf(plain, CHUNK), oneBack = new byte[CHUNK];
        file = stored(one);
        // Exactly CHUNK bytes make one chunk, with no empty trailing chunk after it.
        assertEquals(CHUNK + TAG, file.length());
        assertEquals(CHUNK, read(file, AAD, CHUNK, 0, oneBack, 0, CHUNK));
        assertArrayEquals(one, oneBack);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // With no data nothing is written, and neither the zero limit nor the supplier answering
        // false raises an error.
        assertEquals(0, encrypt(new ByteArrayInputStream(new byte[0]), out, key, base, AAD, 0, () -> false));
        assertEquals(0, out.size());
    }

    @Test public void readsAtOffsetsAndStopsAtEnd() throws Exception {
        File file = stored(plain);
        byte[] buffer = new byte[40];
        // Starting 10 bytes before the first boundary, the 30 bytes take 10 from chunk 0 and 20
        // from chunk 1, and they are placed at buffer offset 5.
        assertEquals(30, read(file, AAD, plain.length, CHUNK - 10, buffer, 5, 30));
        assertArrayEquals(Arrays.copyOfRange(plain, CHUNK - 10, CHUNK + 20), Arrays.copyOfRange(buffer, 5, 35));
        // Byte 4 staying zero shows that nothing is written before the requested offset.
        assertEquals(0, buffer[4]);
        // Only plain.length - (2 * CHUNK + 993) = 7 bytes remain, so the count is cut to 7
        // although 40 were asked.
        assertEquals(7, read(file, AAD, plain.length, 2 * CHUNK + 993, buffer, 0, 40));
        assertArrayEquals(Arrays.copyOfRange(plain, 2 * CHUNK + 993, plain.length), Arrays.copyOf(buffer, 7));
        // At the end, a one-byte read reports -1 while a zero-length read reports 0.
        assertEquals(-1, read(file, AAD, plain.length, plain.length, buffer, 0, 1));
        assertEquals(0, read(file, AAD, plain.length, plain.length, buffer, 0, 0));
        assertThrows(IOException.class, () -> read(file, AAD, plain.length, -1, buffer, 0, 1));
        // Offset 30 plus length 11 passes the 40-byte buffer, and 1 plus Integer.MAX_VALUE
        // overflows an int; both are refused rather than clamped.
        assertThrows(IOException.class, () -> read(file, AAD, plain.length, 0, buffer, 30, 11));
        assertThrows(IOException.class, () -> read(file, AAD, plain.length, 0, buffer, 1, Integer.MAX_VALUE));
    }

    @Test public void chunkMovedOrReadWithOtherAadFails() throws Exception {
        File file = stored(plain);
        assertThrows(Exception.class, () -> read(file, "cuenta:otra", plain.length, 0, new byte[1], 0, 1));
        byte[] data = Files.readAllBytes(file.toPath());
        // Overwrites slot 0 with the second chunk and its tag, and leaves the second slot intact.
        System.arraycopy(data, CHUNK + TAG, data, 0, CHUNK + TAG);
        Files.write(file.toPath(), data);
        // Reading inside the untouched second slot still works, while the moved copy fails at slot
        // 0, so a chunk's check depends on where it sits and not only on the key and associated
        // data.
        assertEquals(1, read(file, AAD, plain.length, CHUNK, new byte[1], 0, 1));
        assertThrows(Exception.class, () -> read(file, AAD, plain.length, 0, new byte[1], 0, 1));
    }

    @Test public void limitAndCancellationStopBeforeTheChunk() throws Exception {
        // A limit equal to the input length is allowed.
        assertEquals(plain.length, encrypt(new ByteArrayInputStream(plain), new ByteArrayOutputStream(), key, base, AAD, plain.length, () -> true));
        ByteArrayOutputStream capped = new ByteArrayOutputStream(), cancelled = new ByteArrayOutputStream();
        IOException limit = assertThrows(IOException.class, () ->
                encrypt(new ByteArrayInputStream(plain), capped, key, base, AAD, CHUNK + 10, () -> true));
        assertTrue(limit.getMessage().contains("límite"));
        // The first chunk is written before the limit is hit, and the error comes before the
        // second chunk is output.
        assertEquals(CHUNK + TAG, capped.size());
        AtomicInteger checks = new AtomicInteger();
        IOException stop = assertThrows(IOException.class, () ->
                encrypt(new ByteArrayInputStream(plain), cancelled, key, base, AAD, Long.MAX_VALUE, () -> checks.incrementAndGet() < 3));
        assertTrue(stop.getMessage().contains("cancelada"));
        assertEquals(2 * (CHUNK + TAG), cancelled.size());
    }
}
