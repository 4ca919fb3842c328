package storage;

import android.content.Context;

import java.io.File;

public final class DictionaryFileUtils {
    private DictionaryFileUtils() {
    }

    /**
     * Keeps letters, digits, '_' and '-'; every other character becomes '%' and its four hex
     * digits, so "en_US:main" gives "en_US%003amain".
     */
    public static String escapeFileName(String name) {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            final char c = name.charAt(i);
            if (Character.isLetterOrDigit(c) || c == '_' || c == '-') {
                sb.append(c);
            } else {
                sb.append(String.format("%%%04x", (int) c));
            }
        }
        return sb.toString();
    }

    public static String getTempDirectoryPath(Context context) {
        return context.getFilesDir() + File.separator + "tmp";
    }
}
