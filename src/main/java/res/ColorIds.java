/*
 * Exposes the app's generated accent colour resource id as a constant in the res package.
 */
package res;

import su.dalbemex.cs16client.R;

public final class ColorIds {
	public static final int accent = R.color.accent;
}
