package prompt;

/**
 * Debug switch of the keyboard service: when on, the service shows a toast as its input view
 * starts.
 */
public class DebugMode {
    public static boolean enabled = false;
}
