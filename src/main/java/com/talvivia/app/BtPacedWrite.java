/*
 * Splits a byte payload into fixed-size chunks written to an output stream, with a sleep between
 * chunks, so the printer receives data in paced pieces. The five-argument overload does the work;
 * the two-argument form supplies 512-byte chunks, a 30 ms pause and a real Thread.sleep. An
 * interrupted sleep stops any further pauses but not further writes.
 */
package com.talvivia.app;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Paces writes to a Bluetooth/ESC-POS printer.
 *
 * <p>Printers with a small receive buffer can drop bytes when a large payload
 * (such as a raster image) is written in one go. So we write in modest chunks
 * with a short pause between them.</p>
 */
public final class BtPacedWrite {

    /** ms pause between chunks (0 = write straight through). */
    public static final int DELAY_MS = 30;

    /** Bytes per chunk. */
    public static final int CHUNK_BYTES = 512;

    /** Swappable sleeper so the pause can be replaced (no real waiting). */
    public interface Sleeper {
        /** @throws InterruptedException if sleep is interrupted */
        void sleep(int ms) throws InterruptedException;
    }

    /**
     * The default sleeper blocks the calling thread, so callers should run off the UI thread.
     */
    public static final Sleeper THREAD_SLEEPER = new Sleeper() {
        @Override public void sleep(int ms) throws InterruptedException { Thread.sleep(ms); }
    };

    /**
     * Only static helpers; no instances.
     */
    private BtPacedWrite() {}

    /**
     * Write {@code data} to {@code os} in {@link #CHUNK_BYTES} chunks with a
     * {@link #DELAY_MS} pause between them. Does NOT flush (the caller owns the
     * stream lifecycle). Never sleeps after the final chunk — so an empty or
     * single-chunk payload costs no pause.
     *
     * @return the number of chunks written
     * @throws IOException on a write error
     */
    public static int write(OutputStream os, byte[] data) throws IOException {
        return write(os, data, CHUNK_BYTES, DELAY_MS, THREAD_SLEEPER);
    }

    /** Overload with injectable chunk size, pause and sleeper. */
    public static int write(OutputStream os, byte[] data, int chunkBytes, int delayMs, Sleeper sleeper)
            throws IOException {
        // A null stream is an error, while null or empty data returns 0 without touching the
        // stream.
        if (os == null) throw new IOException("no stream");
        if (data == null || data.length == 0) return 0;
        // A zero or negative chunk size falls back to 512 rather than looping forever.
        if (chunkBytes <= 0) chunkBytes = CHUNK_BYTES;

        int chunks = 0;
        boolean interrupted = false;
        // For example, 1200 bytes at 512 are written at offsets 0, 512 and 1024 as 512, 512 and
        // 176 bytes, with two 30 ms pauses, and 3 is returned.
        for (int off = 0; off < data.length; off += chunkBytes) {
            int n = Math.min(chunkBytes, data.length - off);
            os.write(data, off, n);
            chunks++;
            // Pause only BETWEEN chunks — never after the last one.
            if (off + n < data.length && delayMs > 0 && !interrupted && sleeper != null) {
                try {
                    sleeper.sleep(delayMs);
                } catch (InterruptedException ie) {
                    // Restores the thread's interrupt status so the caller can still see it.
                    Thread.currentThread().interrupt();
                    // Don't abort a mid-flight write over an interrupted pause —
                    // keep writing the remaining chunks straight through.
                    interrupted = true;
                }
            }
        }
        // Counts the chunks actually written, which is zero only for empty data.
        return chunks;
    }
}
