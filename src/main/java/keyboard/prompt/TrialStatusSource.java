package keyboard.prompt;

/**
 * The trial state that the keyboard prompt holds; implemented by the app's trial timer.
 */
public interface TrialStatusSource {
}
