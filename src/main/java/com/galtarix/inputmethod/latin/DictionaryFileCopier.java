package com.galtarix.inputmethod.latin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Copies a dictionary file after checking its magic number.
 */
public final class DictionaryFileCopier {

    private static final byte[] MAGIC_NUMBER_A = new byte[] { 0x78, -0x4f, 0x00, 0x00 };
    private static final byte[] MAGIC_NUMBER_B = new byte[] { -0x65, -0x3f, 0x3a, -0x02 };

    private static final String[] ID_KEY_ARRAY = new String[] { "id" };

    /**
     * Transfers everything from an input stream to an output stream, after checking that
     * the input starts with one of the known magic numbers.
     *
     * The input stream is closed once the copy has completed.
     *
     * @param input input stream to be copied.
     * @param output output stream to copy to.
     * @throws IOException if the dictionary contains the wrong magic number.
     */
    public static void copyDictionary(final BufferedInputStream input,
            final BufferedOutputStream output) throws IOException {
        // Either MAGIC_NUMBER_B or MAGIC_NUMBER_A is accepted; B only sizes the header buffer, and
        // both are four bytes long.
        final byte[] magicNumber = MAGIC_NUMBER_B;
        final byte[] inputHeader = new byte[magicNumber.length];

        // One read only. A return of fewer than four bytes, including -1 at end of stream, rejects
        // the input.
        final int readMagicNumberSize = input.read(inputHeader, 0, magicNumber.length);
        if (readMagicNumberSize < magicNumber.length) {
            throw new IOException("Less bytes to read than the magic number length");
        }
        if (!Arrays.equals(magicNumber, inputHeader) && !Arrays.equals(MAGIC_NUMBER_A, inputHeader)) {
            throw new IOException("Wrong magic number for downloaded file");
        }
        // The checked header is written back, so the output is byte-for-byte identical to the
        // input.
        output.write(inputHeader);
        // Read all other bytes and pass them unchanged
        final byte[] buffer = new byte[8192];
        // Loops until read returns -1; a zero-length read writes nothing and continues.
        for (int readBytes = input.read(buffer); readBytes >= 0; readBytes = input.read(buffer)) {
            output.write(buffer, 0, readBytes);
        }
        // Closed only after a full copy. On any exception the input stays open and the caller must
        // close it. The output is never flushed or closed here.
        input.close();
    }
}
