/*
 * Exposes the app's generated string resource ids as constants in the res package, so classes such
 * as the pack downloader can use them through StringIds without importing the generated R class.
 * Each constant holds the R id of the resource with the same name.
 */
package res;

import su.dalbemex.cs16client.R;

public final class StringIds {
	public static final int permissionTitle = R.string.permissionTitle;
	public static final int permissionMessage = R.string.permissionMessage;
	public static final int permissionHint = R.string.permissionHint;
	public static final int grantPermission = R.string.grantPermission;
	public static final int exit = R.string.exit;
	public static final int retry = R.string.retry;
	public static final int engineMissingTitle = R.string.engineMissingTitle;
	public static final int engineMissingMessage = R.string.engineMissingMessage;
	public static final int engineMissingStatus = R.string.engineMissingStatus;
	public static final int stageSeparator = R.string.stageSeparator;
	/**
	 * Read with getString as the URL the downloader fetches; the tests bind their local HTTP
	 * server to this URL's host, port and path.
	 */
	public static final int packUrl = R.string.packUrl;
	public static final int downloadTitle = R.string.downloadTitle;
	public static final int downloadMessage = R.string.downloadMessage;
	public static final int downloadFailedTitle = R.string.downloadFailedTitle;
	public static final int downloadFailedMessage = R.string.downloadFailedMessage;
	public static final int downloadFailedStatus = R.string.downloadFailedStatus;
}
