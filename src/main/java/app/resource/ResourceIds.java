/*
 * Holds three fixed integer resource ids, assigned once when the class is first loaded.
 */
package app.resource;

/** Resource ids.
 */
public final class ResourceIds {
	public static final int firstResId;
	public static final int secondResId;
	public static final int thirdResId;

	static {
		firstResId = 2131755012;
		secondResId = 2131755358;
		thirdResId = 2131755370;
	}
}
