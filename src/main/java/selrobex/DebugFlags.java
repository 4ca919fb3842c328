/*
 * Static boolean switches shared across the process; each starts false until some caller assigns
 * it.
 */
package selrobex;

public class DebugFlags {
    public static boolean enabled;
    public static boolean debugBuild;
    public static boolean testBuild;
    public static boolean logTouchEvents;
    public static boolean profileEnabled;
    public static boolean traceEnabled;
    public static boolean betaEnabled;
}
