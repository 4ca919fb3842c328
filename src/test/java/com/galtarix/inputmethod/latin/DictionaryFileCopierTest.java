/*
 * Checks that copyDictionary copies a stream byte for byte when it opens with either of two
 * accepted leading sequences, and throws IOException otherwise, including on input too short to
 * hold one.
 */
package com.galtarix.inputmethod.latin;

import static org.junit.Assert.*;

import java.io.*;
import org.junit.Test;

public class DictionaryFileCopierTest {
    private static byte[] copy(byte[] in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BufferedOutputStream buffered = new BufferedOutputStream(out);
        DictionaryFileCopier.copyDictionary(new BufferedInputStream(new ByteArrayInputStream(in)), buffered);
        // Flushes the buffer so every copied byte reaches out before it is read.
        buffered.flush();
        return out.toByteArray();
    }

    @Test public void copiesFilesWithEitherMagicAndRejectsOthers() throws IOException {
        byte[] a = {0x78, -0x4f, 0, 0, 1, 2, 3};
        byte[] b = {-0x65, -0x3f, 0x3a, -0x02, 9};
        assertArrayEquals(a, copy(a));
        assertArrayEquals(b, copy(b));
        try { copy(new byte[] {1, 2, 3, 4, 5}); fail(); } catch (IOException expected) { }
        try { copy(new byte[] {0x78}); fail(); } catch (IOException expected) { }
    }
}
