/*
 * Fetches the game data archive from the packUrl string on a background thread, passes the
 * response stream to the activity for extraction, and reports progress, success or failure back on
 * the UI thread. start first checks for a marker file and skips the download when it exists; the
 * marker is created only after extraction has returned. Every UI update from the worker goes
 * through onUiThread, which drops it once cancel has set the cancelled flag. After a failure, both
 * the retry button and resume call start again.
 */
package su.dalbemex.cs16client;

import res.StringIds;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class PackDownloader {
	private final MainActivity activity;
	private final Runnable onInstalled;
	private Thread worker;
	/**
	 * Volatile because the worker thread assigns it and cancel reads it from another thread to
	 * disconnect the request.
	 */
	private volatile HttpURLConnection connection;
	private volatile boolean cancelled;
	/**
	 * Set only by fail and cleared by start; resume uses it to decide whether to restart.
	 */
	private boolean failed;

	PackDownloader(MainActivity activity, Runnable onInstalled) {
		this.activity = activity;
		this.onInstalled = onInstalled;
	}

	void start() {
		failed = false;
		// Маркер пишется только после полной распаковки: есть он — данные уже установлены
		File marker = new File(Environment.getExternalStorageDirectory(), "xash/.pack-installed");
		if (marker.exists()) {
			activity.runOnUiThread(onInstalled);
			return;
		}
		activity.showHeader(1, StringIds.downloadTitle, activity.getString(StringIds.downloadMessage), true);
		activity.setKeepScreenOn(true);
		String packUrl = activity.getString(StringIds.packUrl);
		worker = new Thread(() -> {
			try {
				HttpURLConnection conn = connection = (HttpURLConnection) new URL(packUrl).openConnection();
				int code = conn.getResponseCode();
				if (code != 200)
					throw new IOException("HTTP " + code + " " + packUrl);
				long size = conn.getContentLengthLong();
				try (InputStream in = conn.getInputStream()) {
					// The percentage is progress * 100 / size, so 512 of 2048 gives 25. When there
					// is no Content-Length, size is -1 and -1 is passed instead.
					activity.extractArchive(in, size, (progress, path) -> onUiThread(() -> activity
							.setProgressBar(size > 0 ? (int) (progress * 100 / size) : -1, path)));
				}
				new FileOutputStream(marker).close();
				onUiThread(onInstalled);
			} catch (Exception e) {
				onUiThread(() -> fail(e));
			}
		});
		worker.start();
	}

	private void fail(Exception e) {
		failed = true;
		activity.showHeader(1, StringIds.downloadFailedTitle,
				activity.getString(StringIds.downloadFailedMessage, e.getMessage()), false);
		activity.setProgressBar(0, "");
		// Retry runs start again, which clears failed and shows the download header again before
		// any new request.
		activity.setupButtons(StringIds.retry, () -> start(), StringIds.exit, () -> activity.finish());
		activity.setStatusText(StringIds.downloadFailedStatus);
	}

	// После cancel() экран больше не меняется
	private void onUiThread(Runnable action) {
		activity.runOnUiThread(() -> {
			if (!cancelled)
				action.run();
		});
	}

	void resume() {
		// После ошибки — заново, как «повторить»; во время загрузки и после неё ничего
		if (failed)
			start();
	}

	void cancel() {
		cancelled = true;
		if (worker != null)
			worker.interrupt();
		HttpURLConnection conn = connection;
		if (conn != null)
			conn.disconnect();
	}
}
