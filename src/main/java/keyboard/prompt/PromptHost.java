/*
 * Services the application object supplies; InputPromptController casts its context to this type.
 */
package keyboard.prompt;

public interface PromptHost {
    SubscriptionManager getSubscriptionManager();
    VersionTracker getVersionTracker();
    TrialStatusSource getAppState();
    boolean isDebugMode();
    void refresh();
}
