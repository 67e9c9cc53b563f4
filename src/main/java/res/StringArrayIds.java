/*
 * Exposes the app's generated stages string-array resource id as a constant in the res package.
 */
package res;

import su.dalbemex.cs16client.R;

public final class StringArrayIds {
	public static final int stages = R.array.stages;
}
