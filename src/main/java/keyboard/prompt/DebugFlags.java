/*
 * Process-wide switches; debugToastsEnabled gates InputMethodHelper.showDebugToast.
 */
package keyboard.prompt;

public class DebugFlags {
    public static boolean debugToastsEnabled;
    public static boolean logEnabled = false;
}
