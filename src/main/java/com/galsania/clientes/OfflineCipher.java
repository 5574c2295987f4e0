/*
 * Encrypts a stream as independent AES-GCM chunks of up to 64 KiB and decrypts any byte range by
 * opening only the chunks that cover it. Each chunk's nonce is the base prefix followed by the
 * chunk index, and its AAD is the label, a colon and that index. encrypt writes the sealed chunks
 * back to back, so each stored chunk is its plaintext plus a 16-byte tag. read depends on that
 * fixed layout to seek straight to a chunk, so both must use the same key, base and aad.
 */
package com.galsania.clientes;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** Streaming AES-GCM in 64 KiB chunks with deterministic per-chunk nonces and
 *  chunk AAD, so a file can be read at an arbitrary byte offset by decrypting
 *  only the chunks that cover it. */
public final class OfflineCipher {
    public static final int CHUNK = 64 * 1024;
    public static final int TAG = 16;

    public static byte[] crypt(int mode, SecretKey key, byte[] base, String aad, int index, byte[] data) throws Exception {
        // The index fills the last four bytes only when base is 8 bytes long; a longer base
        // overflows the 12-byte buffer on putInt.
        byte[] iv = ByteBuffer.allocate(12).put(base).putInt(index).array();
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(mode, key, new GCMParameterSpec(128, iv));
        // For example, aad "track" and chunk 3 authenticate "track:3", so a chunk placed at
        // another index fails tag verification.
        c.updateAAD((aad + ':' + index).getBytes("UTF-8"));
        return c.doFinal(data);
    }

    public static long encrypt(InputStream in, OutputStream out, SecretKey key, byte[] base, String aad,
                               long limit, BooleanSupplier active) throws Exception {
        byte[] p = new byte[CHUNK];
        long total = 0;
        for (int index = 0;; index++) {
            int n = 0;
            // Filling the buffer keeps every chunk except the last at exactly CHUNK bytes, which
            // read's offset arithmetic requires.
            while (n < CHUNK) {
                int r = in.read(p, n, CHUNK - n);
                if (r == -1) break;
                n += r;
            }
            // Empty input writes nothing and returns 0.
            if (n == 0) break;
            // Both checks run before the chunk is written, so a cancelled or oversized download
            // never emits that chunk.
            if (!active.getAsBoolean())
                throw new IOException("Descarga cancelada o autorización vencida.");
            total += n;
            if (total > limit)
                throw new IOException("El audio supera el límite de descarga.");
            out.write(crypt(Cipher.ENCRYPT_MODE, key, base, aad, index, Arrays.copyOf(p, n)));
            // A short chunk can only come from end of stream.
            if (n < CHUNK) break;
        }
        return total;
    }

    public static int read(RandomAccessFile f, SecretKey key, byte[] base, String aad, long plainSize,
                           long offset, byte[] buffer, int off, int len) throws Exception {
        // Testing off against buffer.length - len avoids the int overflow that off + len could
        // cause.
        if (offset < 0 || off < 0 || len < 0 || off > buffer.length - len)
            throw new IOException("Lectura inválida.");
        if (len == 0) return 0;
        if (offset >= plainSize) return -1;
        int done = 0;
        int wanted = (int) Math.min(len, plainSize - offset);
        while (done < wanted) {
            long absolute = offset + done;
            int chunk = (int) (absolute / CHUNK);
            int position = (int) (absolute % CHUNK);
            // Only the last chunk is short: with plainSize 150000, chunk 2 holds 18928 bytes, read
            // as 18944 bytes starting at file offset 131104.
            int plain = (int) Math.min(CHUNK, plainSize - (long) chunk * CHUNK);
            byte[] cipher = new byte[plain + TAG];
            f.seek((long) chunk * (CHUNK + TAG));
            f.readFully(cipher);
            byte[] clear = crypt(Cipher.DECRYPT_MODE, key, base, aad, chunk, cipher);
            int count = Math.min(wanted - done, plain - position);
            System.arraycopy(clear, position, buffer, off + done, count);
            Arrays.fill(clear, (byte) 0);
            done += count;
        }
        return done;
    }
}
