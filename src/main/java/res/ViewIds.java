/*
 * Exposes the generated view ids of the main screen as constants in the res package; the tests
 * look these views up through R.id directly.
 */
package res;

import su.dalbemex.cs16client.R;

public final class ViewIds {
	public static final int title = R.id.title;
	public static final int description = R.id.description;
	public static final int stages = R.id.stages;
	public static final int progressBar = R.id.progressBar;
	public static final int progressText = R.id.progressText;
	public static final int status = R.id.status;
	public static final int primaryButton = R.id.primaryButton;
	public static final int secondaryButton = R.id.secondaryButton;
}
