/*
 * Exposes the app's generated main layout resource id as a constant in the res package.
 */
package res;

import su.dalbemex.cs16client.R;

public final class LayoutIds {
	public static final int main = R.layout.main;
}
