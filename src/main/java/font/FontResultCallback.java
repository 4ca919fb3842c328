package font;

/**
 * Receives the outcome of a font request.
 */
interface FontResultCallback {
    void onResult(FontLoader.FontLoadResult result);
}
