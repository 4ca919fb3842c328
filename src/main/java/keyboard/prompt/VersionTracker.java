/*
 * Version data and prompt trigger used by InputPromptController.
 */
package keyboard.prompt;

public interface VersionTracker {
    boolean shouldCheckVersion();
    int getLatestVersionCode();
    void showPromptIfDue();
}
