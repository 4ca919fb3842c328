package app.guide;

import com.galreVan.galreVanKeyboard_dinki.SoftKeyboard;

/**
 * Sticky hardware modifiers, 0 Shift and 1 Alt. Each press steps a modifier from off (0) to
 * one-shot (1), locked (2) and off again. A key typed with a one-shot modifier, or while the
 * modifier is held, uses it up; a locked one stays on.
 */
public class ModifierKeyState {

	private final int[] states = new int[2];

	public ModifierKeyState(SoftKeyboard keyboard) {
	}

	public void reset() {
		states[0] = 0;
		states[1] = 0;
	}

	public void press(int modifier) {
		states[modifier] = (states[modifier] + 1) % 3;
	}

	public boolean isOn(int modifier) {
		return states[modifier] != 0;
	}

	public int getState(int modifier) {
		return states[modifier];
	}

	public void release(int modifier) {
		states[modifier] = 0;
	}

	/**
	 * A key was typed with the modifier, consumed by the keyboard or passed on to the editor. Either
	 * way a one-shot state ends.
	 */
	public void markUsed(int modifier, boolean consumed) {
		if (states[modifier] == 1) {
			states[modifier] = 0;
		}
	}
}
