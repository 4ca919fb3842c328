/*
 * Subscription state that InputPromptController reads, attaches a callback to, and asks to
 * refresh.
 */
package keyboard.prompt;

public abstract class SubscriptionManager {

    public abstract int getSubscriptionStatus();

    public abstract boolean isReady();
    public abstract boolean isSubscribed();

    public abstract void postCallback(Runnable runnable);

    public abstract void refreshSubscription();
}
