package com.galtarix.inputmethod.latin;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import storage.DictionaryFileUtils;

/**
 * Class for creating temporary files of dictionaries.
 */
public final class TempFileCreator {
    private static final String LOG_TAG = "e";
    private static final File[] EMPTY_FILE_ARRAY = {};

    /**
     * Creates an empty temporary file in the temporary files directory.
     *
     * @param id dictionary id
     * @return the absolute path to the created temporary file.
     */
    public static String createTempFile(final String id, final Context context) throws IOException {
        // Escaping keeps the id usable as part of a file name.
        final String escapedId = DictionaryFileUtils.escapeFileName(id);
        final File directory = new File(DictionaryFileUtils.getTempDirectoryPath(context));
        // A failed mkdirs is only logged; createTempFile below then throws IOException if the
        // directory is still missing.
        if (!directory.exists()) {
            if (!directory.mkdirs()) {
                Log.e(LOG_TAG, "Could not create the temporary directory");
            }
        }
        // The "xxx" prefix keeps the prefix at File.createTempFile's three-character minimum even
        // for an empty id. A null suffix gives ".tmp".
        return File.createTempFile("xxx" + escapedId, null, directory).getAbsolutePath();
    }
}
