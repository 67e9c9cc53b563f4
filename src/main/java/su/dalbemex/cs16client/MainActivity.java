/*
 * Sets up a storage-permission and install screen, starts one PackDownloader, and, when that
 * downloader calls back, patches the user's config and touch files on external storage and starts
 * the separate engine activity. onCreate and onResume either show the permission screen or call
 * startDownloader. The shared downloader field keeps that to one instance and lets later lifecycle
 * calls resume or cancel it. The screen is redrawn through showHeader, setProgressBar,
 * setupButtons and setStatusText; showHeader resets everything, so callers set progress, buttons
 * and status after it. Config files are read and written as ISO-8859-1 so every byte round-trips
 * unchanged, and each rewrite goes through a temp file and rename. extractArchive unpacks a zip
 * stream under the storage root, confined to the xash folder, with space, count, size and
 * cancellation checks.
 */
package su.dalbemex.cs16client;

import res.ColorIds;
import res.LayoutIds;
import res.StringArrayIds;
import res.StringIds;
import res.ViewIds;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import lombok.SneakyThrows;

public class MainActivity extends Activity {
	/**
	 * The single downloader instance; null until startDownloader runs, and set back to null only
	 * by the engine-missing retry button so a new one can be built.
	 */
	private PackDownloader downloader;

	/**
	 * Every failure is swallowed, so a missing or unreadable file leaves the disk as it was.
	 */
	private void stripMenuCornerLines(File file) {
		// Удаляет из touch-конфига все строки с _menu_corner
		try {
			if (!file.exists())
				return;
			String content = readFileText(file);
			// readFileText returns null on a read error; a file without the marker is never
			// rewritten.
			if (content == null || !content.contains("_menu_corner"))
				return;
			StringBuilder sb = new StringBuilder();
			// Splitting on \r?\n and rejoining with '\n' turns CRLF endings into LF and ends the
			// file with a newline; a lone '\r' is not treated as a separator.
			for (String line : content.split("\r?\n"))
				if (!line.contains("_menu_corner"))
					sb.append(line).append('\n');
			writeFileAtomically(file, sb.toString());
		} catch (Exception e) {
		}
	}

	private void stripMenuCornerLinesInDir(File dir) {
		try {
			if (dir == null || !dir.isDirectory())
				return;
			// Names are lowercased before the test, so ".CFG" also matches; listFiles gives null
			// on an I/O error, hence the check below.
			File[] files = dir.listFiles((d, n) -> n.toLowerCase().endsWith(".cfg"));
			if (files == null)
				return;
			for (File f : files)
				stripMenuCornerLines(f);
		} catch (Exception e) {
		}
	}

	/**
	 * Writes the text to a temp file in the target's own directory, forces it to disk, then
	 * renames it over the target, so an interrupted write leaves the old file in place. Returns
	 * false if any step throws or the rename fails.
	 */
	private boolean writeFileAtomically(File file, String content) {
		File tmp = null;
		try {
			tmp = File.createTempFile(file.getName() + "-", ".tmp", file.getParentFile());
			try (FileOutputStream out = new FileOutputStream(tmp)) {
				// ISO-8859-1 turns each char back into the one byte readFileText made from it.
				out.write(content.getBytes(StandardCharsets.ISO_8859_1));
				out.getFD().sync();
			}
			return tmp.renameTo(file);
		} catch (Exception e) {
			return false;
		} finally {
			if (tmp != null)
				try {
					// After a successful rename the temp name no longer exists, so this delete
					// only removes a leftover from a failed attempt.
					tmp.delete();
				} catch (Exception ex) {
				}
		}
	}

	private CharSequence formatBulletText(String raw) {
		// «• »-строки в accent-цвете жирным + висячий отступ, чтобы перенос
		// выровнялся под текст после буллета; заголовки (без «• » — первая строка
		// или строка с ':') тоже жирным
		if (raw == null || raw.indexOf('\n') < 0 || (raw.indexOf("\n• ") < 0 && !raw.startsWith("• ")))
			return raw;
		// Reached only for text with several lines, at least one of which starts with a bullet;
		// other text is returned unchanged by the guard above.
		SpannableStringBuilder sb = new SpannableStringBuilder();
		int accent = getResources().getColor(ColorIds.accent);
		// 20 dp in pixels, e.g. 40 px at density 2.0.
		int indent = (int) (20 * getResources().getDisplayMetrics().density);
		// A limit of -1 keeps trailing empty strings, so blank lines at the end are preserved.
		String[] lines = raw.split("\n", -1);
		boolean firstLine = true;
		for (int i = 0; i < lines.length; i++) {
			// The newline goes in before every line after the first, including empty ones, so
			// blank lines keep their place.
			if (i > 0)
				sb.append('\n');
			String line = lines[i];
			// The continue skips the firstLine update, so the first non-empty line is the one
			// styled as the accent title.
			if (line.isEmpty())
				continue;
			int start = sb.length();
			if (line.startsWith("• ")) {
				sb.append("• ");
				sb.setSpan(new ForegroundColorSpan(accent), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				sb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				sb.append(line.substring(2));
				sb.setSpan(new android.text.style.LeadingMarginSpan.Standard(indent), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			} else if (firstLine || line.endsWith(":")) {
				sb.append(line);
				sb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				if (firstLine)
					sb.setSpan(new ForegroundColorSpan(accent), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			} else {
				sb.append(line);
			}
			firstLine = false;
		}
		return sb;
	}

	private String buildHudArgs() {
		// Аргументы запуска для масштаба HUD и шрифтов под реальный экран устройства;
		// каждый добавляется, только если игрок не задал свой hud_scale/hud_fontscale/con_fontscale
		// в config.cfg
		File userCfg = new File(Environment.getExternalStorageDirectory(), "xash/cstrike/config.cfg");
		// A missing config is read as empty text, so every cvar falls back to its default; an
		// existing but unreadable file gives no extra arguments.
		String confText = userCfg.exists() ? readFileText(userCfg) : "";
		if (confText == null)
			return "";
		android.graphics.Point p = new android.graphics.Point();
		// getRealSize includes system bar areas, so the numbers are the full panel size.
		getWindowManager().getDefaultDisplay().getRealSize(p);
		int shortSide = Math.min(p.x, p.y), longSide = Math.max(p.x, p.y);
		float curHudScale = readCvarFloat(confText, "hud_scale", 0f);
		float minW = readCvarFloat(confText, "hud_scale_minimal_width", 640f);
		// hud_scale от 320 и не меньше hud_scale_minimal_width задаёт логическую ширину HUD
		float hudScale = curHudScale == 0f ? Math.max(1.2f, Math.min(2f, shortSide / 720f))
				: curHudScale >= 320 && curHudScale >= minW ? longSide / curHudScale : curHudScale;
		// A width-style value is turned into a factor. Examples on a 1080x2400 screen: no
		// hud_scale gives 1080/720 = 1.5, inside the 1.2 to 2 clamp, and 2400/1.5 = 1600 is at
		// least 640, so 1.5 stays; hud_scale 800 gives 2400/800 = 3; hud_scale 2 is below 320 and
		// is used as is. A factor at or below 1, a NaN from an unparsable value, or a logical
		// width under the minimum all end up as 1.
		if (curHudScale != 0f && curHudScale >= 320 && curHudScale >= minW && hudScale <= 1)
			hudScale = 1;
		// логическая ширина HUD (длинная сторона / hud_scale) не должна быть меньше
		// hud_scale_minimal_width, иначе hud_scale = 1
		if (!(hudScale > 0) || longSide / hudScale < minW)
			hudScale = 1;
		StringBuilder hudArgs = new StringBuilder();
		// The computed scale is passed only when the user set none; a NaN hud_scale is not 0, so
		// nothing is added for it.
		if (curHudScale == 0)
			hudArgs.append(" +hud_scale ").append(hudScale);
		// hud_fontscale — только если у игрока значение по умолчанию 1
		if (readCvarFloat(confText, "hud_fontscale", 1f) == 1f) {
			// Example: a 1080 short side and hudScale 1.5 give 0.03*1080/(1.5*19) ≈ 1.137, inside
			// the 1 to 3 clamp.
			float fontScale = Math.max(1f, Math.min(3f, 0.03f * shortSide / (hudScale * 19f)));
			hudArgs.append(" +hud_fontscale ").append(fontScale);
		}
		// то же самое для консольного шрифта
		if (readCvarFloat(confText, "con_fontscale", 1f) == 1f) {
			// Example: 1080*0.025/20 = 1.35.
			float conFontScale = Math.max(1f, Math.min(3f, shortSide * 0.025f / 20f));
			hudArgs.append(" +con_fontscale ").append(conFontScale);
		}
		return hudArgs.toString();
	}

	private float readCvarFloat(String confText, String name, float fallback) {
		// Case-insensitive and per line. The line may begin with the UTF-8 byte-order mark as
		// three ISO-8859-1 chars, then blanks, the name and at least one blank, so "hud_scale"
		// does not match "hud_scale_minimal_width". The value is the text after an optional quote,
		// up to a quote, blank, semicolon or line end.
		Matcher m = Pattern
				.compile("(?mi)^(?:\\xEF\\xBB\\xBF)?[ \\t]*" + Pattern.quote(name)
						+ "[ \\t]+\"?([^\" \\t\\r\\n;]+)")
				.matcher(confText);
		float value = fallback;
		// The loop keeps the last match, so a later assignment in the file overrides an earlier
		// one. A value that is not a number yields NaN, which compares unequal to the fallback in
		// the callers' == checks.
		while (m.find())
			try {
				value = Float.parseFloat(m.group(1));
			} catch (NumberFormatException ignored) {
				// не число — NaN
				value = Float.NaN;
			}
		return value;
	}

	private boolean hasStoragePermission() {
		// Android 11 and later need all-files access; 6 to 10 need the runtime write permission;
		// older versions grant it at install time.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
			return Environment.isExternalStorageManager();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
					== android.content.pm.PackageManager.PERMISSION_GRANTED;
		return true;
	}

	private void startDownloader() {
		// onCreate starts the downloader and the following onResume finds it set, so only one is
		// ever built per activity unless retry clears the field.
		if (downloader != null)
			return;
		downloader = new PackDownloader(this, () -> {
			launchGame();
		});
		downloader.start();
	}

	private void launchGame() {
		// The touch and config migration runs on every launch, before the engine is started.
		migrateTouchLayout();
		// The test engine package is preferred when installed; otherwise the regular one is tried.
		String pkg = "su.dalbemex.engine.test";
		try {
			getPackageManager().getPackageInfo(pkg, 0);
		} catch (android.content.pm.PackageManager.NameNotFoundException e) {
			pkg = "su.dalbemex.engine";
			try {
				getPackageManager().getPackageInfo(pkg, 0);
			} catch (android.content.pm.PackageManager.NameNotFoundException e2) {
				// Ни test, ни обычный движок не установлен — показываем ошибку
				showHeader(2, StringIds.engineMissingTitle, getString(StringIds.engineMissingMessage), false);
				setProgressBar(0, "");
				// Retry clears the field so startDownloader builds and starts a fresh
				// PackDownloader.
				setupButtons(StringIds.retry, () -> {
					// «повторить» — заново ищем движок
					downloader = null;
					startDownloader();
				}, StringIds.exit, () -> finish());
				setStatusText(StringIds.engineMissingStatus);
				return;
			}
		}
		// The new task clears the old one, and finish below closes this screen. The argument
		// string ends with whatever HUD and font settings buildHudArgs adds.
		startActivity(new Intent()
				.setComponent(new android.content.ComponentName(pkg, "su.dalbemex.engine.XashActivity"))
				.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
				.putExtra("gamedir", "cstrike")
				.putExtra("gamelibdir", getApplicationInfo().nativeLibraryDir)
				.putExtra("argv", "-log" + " -console" + " -dll @yapb" + " -language russian" + " +developer 0"
						+ buildHudArgs())
				.putExtra("package", getPackageName()));
		finish();
	}

	private boolean forceNumericalMenu(File confFile) {
		// A missing config counts as success so migration can still be marked done.
		if (!confFile.exists())
			return true;
		String text = readFileText(confFile);
		if (text == null)
			return false;
		// Replaces the value of every numericalmenu line, quoted or bare, while keeping the
		// prefix, e.g. numericalmenu 0 becomes numericalmenu "3".
		String updated = text.replaceAll(
				"(?mi)^((?:\\xEF\\xBB\\xBF)?[ \\t]*numericalmenu[ \\t]+)(?:\"[^\"\\r\\n]*\"|[^ \\t\\r\\n;]+)",
				"$1\"3\"");
		// The file is written only when the text actually changed.
		return text.equals(updated) || writeFileAtomically(confFile, updated);
	}

	private void migrateTouchLayout() {
		try {
			SharedPreferences prefs = getSharedPreferences("cs16-updater", MODE_PRIVATE);
			File storageRoot = Environment.getExternalStorageDirectory();

			// Marker stripping runs every time, before the version check; the later directory pass
			// reaches the scoreboard files again but finds nothing left to remove.
			stripMenuCornerLines(new File(storageRoot, "xash/cstrike/touch.cfg"));
			stripMenuCornerLines(new File(storageRoot, "xash/cstrike/touch/scoreboard_full.cfg"));
			stripMenuCornerLines(new File(storageRoot, "xash/cstrike/touch/scoreboard_short.cfg"));
			stripMenuCornerLines(new File(storageRoot, "xash/cstrike/touch/scoreboard.cfg"));
			stripMenuCornerLinesInDir(new File(storageRoot, "xash/cstrike/touch"));
			stripMenuCornerLinesInDir(new File(storageRoot, "xash/cstrike/touch_profiles"));

			// The "touch-layout" preference stores the migration level; 6 means the button upgrade
			// below is already done.
			int installed = prefs.getInt("touch-layout", 0);
			if (installed >= 6)
				return;
			File touchCfg = new File(storageRoot, "xash/cstrike/touch.cfg");
			boolean ok = forceNumericalMenu(new File(storageRoot, "xash/cstrike/config.cfg"));
			// &= does not short-circuit, so every file is still attempted after an earlier
			// failure.
			ok &= upgradeTouchButtons(touchCfg);
			File profileDir = new File(touchCfg.getParentFile(), "touch_profiles");
			if (profileDir.exists()) {
				File[] profiles = profileDir.listFiles((d, n) -> n.endsWith(".cfg"));
				// Returning here skips saving the level, so migration is retried on the next
				// launch.
				if (profiles == null)
					return;
				for (File f : profiles)
					ok &= upgradeTouchButtons(f);
			}
			// The level is saved only if every file succeeded, so a failed write is retried next
			// time.
			if (ok)
				prefs.edit().putInt("touch-layout", 6).apply();
		} catch (Exception e) {

		}
	}

	private boolean upgradeTouchButtons(File touchCfg) {
		try {
			if (!touchCfg.exists())
				return true;
			String content = readFileText(touchCfg);
			if (content == null)
				return false;
			String original = content;
			// у кнопок chat, bots и menu (не voicechat) снимаем бит 1 в поле флагов
			Matcher flag = Pattern.compile(
					"(?m)^(?:\\xEF\\xBB\\xBF)?[ \\t]*touch_addbutton[ \\t]+\"(chat|voicechat|bots|menu)\"(?:[ \\t]+\"(?:[^\"\\\\\\r\\n]|\\\\[^\\r\\n])*\"){2}(?:[ \\t]+[^ \\t\\r\\n]+){8}[ \\t]+([+-]?\\d+)(?=[ \\t\\r\\n]|$)")
					.matcher(content);
			// The pattern matches touch_addbutton lines for chat, voicechat, bots and menu, skips
			// two quoted fields that may contain backslash escapes and then eight more fields, and
			// captures the integer flags field as group 2. Only changed flag fields are rewritten;
			// pos marks how far the original text has been copied.
			StringBuilder fixed = new StringBuilder();
			int pos = 0;
			while (flag.find()) {
				long current = Long.parseLong(flag.group(2));
				if (!flag.group(1).equals("voicechat") && (current & 1) != 0) {
					// Example: flags 1 become 0 and 3 become 2; values with the bit already clear
					// are left to the tail copy.
					fixed.append(content, pos, flag.start(2)).append(current & ~1L);
					pos = flag.end(2);
				}
			}
			content = fixed.append(content, pos, content.length()).toString();
			// кнопка bots заменяется на servermenu
			content = content.replaceAll(
					"(?m)^((?:\\xEF\\xBB\\xBF)?[ \\t]*touch_addbutton[ \\t]+)\"bots\"[ \\t]+\"touch/gfx/botmenu\"[ \\t]+\"exec touch/bots/bots\"",
					"$1" + "\"servermenu\" \"touch/gfx/servermenu\" \"exec touch/server/server\"");
			// недостающие кнопки дописываются в конец файла с тем же переводом строки
			String[][] defs = {
				{"voicechat", "touch_addbutton \"voicechat\" \"touch/gfx/voicechat\" \"+voicerecord\" 0.000000 0.142222 0.060000 0.248889 255 255 255 150 0 1"},
				{"menu", "touch_addbutton \"menu\" \"touch_default/menu\" \"escape\" 0.560000 0.142222 0.620000 0.248889 255 255 255 150 0 1"},
				{"servermenu", "touch_addbutton " + "\"servermenu\" \"touch/gfx/servermenu\" \"exec touch/server/server\"" + " 0.280000 0.142222 0.340000 0.248889 255 255 255 150 0 1"},
				{"chat", "touch_addbutton \"chat\" \"touch/gfx/chat\" \"toggle_chat\" 0.000000 0.248889 0.060000 0.355556 255 255 255 150 0 1"},
				{"say", "touch_addbutton \"say\" \"touch/gfx/chat_all\" \"touch_hide say;touch_hide say2;messagemode\" 0.080000 0.248889 0.140000 0.355556 255 255 255 150 1 1"},
				{"say2", "touch_addbutton \"say2\" \"touch/gfx/chat_team\" \"touch_hide say;touch_hide say2;messagemode2\" 0.160000 0.248889 0.220000 0.355556 255 255 255 150 1 1"}
			};
			// CRLF wins if present anywhere, then a lone CR, else LF.
			String lineEnding = content.contains("\r\n") ? "\r\n" : content.contains("\r") ? "\r" : "\n";
			for (String[] def : defs) {
				// A button counts as present when a touch_addbutton line uses its quoted name
				// followed by a blank, so re-running adds nothing twice.
				Pattern exists = Pattern.compile("(?m)^(?:\\xEF\\xBB\\xBF)?[ \\t]*touch_addbutton[ \\t]+\""
						+ def[0] + "\"(?=[ \\t])");
				if (exists.matcher(content).find())
					continue;
				// Closes an unterminated last line first so the new button does not join it.
				if (content.length() > 0 && content.charAt(content.length() - 1) != '\n'
						&& content.charAt(content.length() - 1) != '\r')
					content += lineEnding;
				content += def[1] + lineEnding;
			}
			// No write when nothing changed, which keeps repeated launches from touching the file.
			if (original.contentEquals(content))
				return true;
			return writeFileAtomically(touchCfg, content);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Reads all bytes and maps each one to a single char via ISO-8859-1, so any encoding survives
	 * a later write back; returns null on any error.
	 */
	private String readFileText(File file) {
		try (InputStream in = new FileInputStream(file)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int count;
			while ((count = in.read(buf)) != -1)
				out.write(buf, 0, count);
			return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
		} catch (Exception e) {
			return null;
		}
	}

	private void requestStoragePermission() {
		// The app-specific settings page is tried first; if it cannot be opened, the general
		// all-files access list is shown. The result is picked up when onResume checks again.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			try {
				startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
						Uri.parse("package:" + getPackageName())));
			} catch (Exception e) {
				startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
			}
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Request code 1001 is the one onRequestPermissionsResult acts on.
			requestPermissions(new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
					android.Manifest.permission.READ_EXTERNAL_STORAGE }, 1001);
		}
	}

	/**
	 * A resource id of 0 hides the button; a null handler removes any earlier click listener.
	 */
	private void setupButton(int id, int resId, Runnable handler) {
		Button button = findViewById(id);
		button.setVisibility(resId == 0 ? View.GONE : View.VISIBLE);
		if (resId != 0)
			button.setText(resId);
		button.setOnClickListener(handler == null ? null : v -> handler.run());
	}

	private void showPermissionScreen() {
		showHeader(0, StringIds.permissionTitle, getString(StringIds.permissionMessage), true);
		setProgressBar(0, getString(StringIds.permissionHint));
		setupButtons(StringIds.grantPermission, () -> requestStoragePermission(), StringIds.exit, () -> finish());
	}

	void setKeepScreenOn(boolean value) {
		// Posted to the UI thread, so it may be called from any thread, unlike the view setters
		// below, which touch views directly.
		runOnUiThread(() -> {
			if (value)
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			else
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		});
	}

	void setupButtons(int id1, Runnable actionPrimary, int id2, Runnable actionSecondary) {
		// A visible button means the screen is waiting for the user, so it is allowed to sleep
		// again.
		if (id1 != 0 || id2 != 0)
			setKeepScreenOn(false);
		setupButton(ViewIds.primaryButton, id1, actionPrimary);
		setupButton(ViewIds.secondaryButton, id2, actionSecondary);
	}

	void setStatusText(int id) {
		TextView label = findViewById(ViewIds.status);
		label.setVisibility(id == 0 ? View.GONE : View.VISIBLE);
		if (id != 0)
			label.setText(id);
	}

	void setProgressBar(int value, String text) {
		ProgressBar bar = findViewById(ViewIds.progressBar);
		// A negative value shows an indeterminate bar; the progress itself is clamped to 0.
		bar.setIndeterminate(value < 0);
		bar.setProgress(Math.max(0, value));
		((TextView) findViewById(ViewIds.progressText)).setText(text);
	}

	/**
	 * progress counts compressed bytes read, capped at the total; path is the current entry name.
	 */
	interface ProgressListener {
		void onProgress(long progress, String path);
	}

	/**
	 * Resets the whole screen: formatted description, the stage list with the activeIndex entry in
	 * bold accent, indeterminate progress, hidden buttons and status. An out-of-range index
	 * highlights nothing.
	 */
	void showHeader(int activeIndex, int pageTitle, String description, boolean showStages) {
		((TextView) findViewById(ViewIds.title)).setText(pageTitle);
		((TextView) findViewById(ViewIds.description)).setText(formatBulletText(description));
		TextView stagesLabel = findViewById(ViewIds.stages);
		stagesLabel.setVisibility(showStages ? View.VISIBLE : View.GONE);
		SpannableStringBuilder sb = new SpannableStringBuilder();
		String[] stages = getResources().getStringArray(StringArrayIds.stages);
		for (int i = 0; i < stages.length; i++) {
			if (i > 0)
				sb.append(getString(StringIds.stageSeparator));
			int start = sb.length();
			sb.append(stages[i]);
			if (i == activeIndex) {
				sb.setSpan(new ForegroundColorSpan(getResources().getColor(ColorIds.accent)), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				sb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		stagesLabel.setText(sb);
		setProgressBar(-1, "");
		setupButtons(0, null, 0, null);
		setStatusText(0);
	}

	@Override
	public void onRequestPermissionsResult(int code, String[] permissions, int[] result) {
		super.onRequestPermissionsResult(code, permissions, result);
		// Acts only on its own request and only if no downloader exists yet.
		if (code == 1001 && downloader == null) {
			if (hasStoragePermission())
				startDownloader();
			else
				showPermissionScreen();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(LayoutIds.main);
		if (!hasStoragePermission()) {
			showPermissionScreen();
			return;
		}
		startDownloader();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Also covers returning from the all-files settings page, where no permission callback
		// arrives.
		if (downloader != null)
			downloader.resume();
		else if (!hasStoragePermission())
			showPermissionScreen();
		else
			startDownloader();
	}

	@Override
	protected void onDestroy() {
		if (downloader != null)
			downloader.cancel();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back is ignored while both buttons are hidden, that is while work runs with no choice
		// shown.
		if (findViewById(ViewIds.primaryButton).getVisibility() == View.VISIBLE ||
				findViewById(ViewIds.secondaryButton).getVisibility() == View.VISIBLE) {
			if (downloader != null)
				downloader.cancel();
			super.onBackPressed();
		}
	}

	/**
	 * SneakyThrows lets the checked exceptions thrown below escape without a throws clause.
	 */
	@SneakyThrows
	void extractArchive(InputStream in, long totalSize, ProgressListener listener) {
		File storageRoot = Environment.getExternalStorageDirectory();

		// Needs twice the archive size free, at least 100 MiB; e.g. a 300 MiB archive needs 600
		// MiB.
		long estimatedSpace = Math.max(totalSize * 2, 100 * 1024 * 1024L);
		if (storageRoot.getUsableSpace() < estimatedSpace)
			throw new IOException("Недостаточно места на накопителе: требуется " + estimatedSpace + " байт");

		long maxEntries = 50000;
		long maxFileSize = 500 * 1024 * 1024L;
		long maxTotalSize = 2L * 1024 * 1024 * 1024;
		long totalWritten = 0;
		// One-element arrays let the anonymous stream and this method share mutable values.
		String[] currentEntry = { "" };
		long[] lastNotify = { 0 };

		BufferedInputStream buffered = new BufferedInputStream(in, 64 * 1024);
		// Counts compressed bytes as the zip reader pulls them and reports at most every 50 ms,
		// clamped to totalSize.
		FilterInputStream progressStream = new FilterInputStream(buffered) {
			private long total;

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				int read = super.read(b, off, len);
				if (read > 0) {
					total += read;
					long ts = android.os.SystemClock.elapsedRealtime();
					if (ts - lastNotify[0] >= 50) {
						lastNotify[0] = ts;
						listener.onProgress(Math.min(total, totalSize), currentEntry[0]);
					}
				}
				return read;
			}
		};

		File destDir = new File(storageRoot, "xash");
		// Canonical paths resolve ".." and symlinks, so the containment test below compares real
		// locations.
		String destPath = destDir.getCanonicalPath();

		byte[] buffer = new byte[64 * 1024];
		try (ZipInputStream zip = new ZipInputStream(progressStream)) {
			ZipEntry entry = zip.getNextEntry();
			if (entry == null)
				throw new ZipException("empty archive");
			long entryCount = 0;
			do {
				entryCount++;
				if (Thread.currentThread().isInterrupted())
					throw new InterruptedIOException("Распаковка отменена");
				if (entryCount > maxEntries)
					throw new IOException("Превышено максимальное количество записей в архиве: " + maxEntries);
				String entryName = entry.getName();
				currentEntry[0] = entryName;
				// Entry names are resolved against the storage root, not destDir, so valid entries
				// begin with "xash/".
				File dest = new File(storageRoot, entryName);
				String destEntryPath = dest.getCanonicalPath();

				// Rejects anything outside xash, such as "../a" or "Download/a", except a
				// directory entry for xash itself, and anything under ".pack-installed".
				if (!destEntryPath.startsWith(destPath + File.separator)
						&& !(entry.isDirectory() && destEntryPath.equals(destPath))
						|| destEntryPath.startsWith(destPath + File.separator + ".pack-installed"))
					throw new Exception("Недопустимый путь в архиве: " + entryName);
				if (entry.isDirectory()) {
					dest.mkdirs();
					continue;
				}
				// An existing user config.cfg is kept; getNextEntry skips the unread entry data.
				if (destEntryPath.equals(new File(storageRoot, "xash/cstrike/config.cfg").getCanonicalPath())
						&& dest.exists())
					continue;
				File parent = dest.getParentFile();
				if (parent != null && !parent.exists())
					parent.mkdirs();
				boolean finishedCorrectly = false;
				try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(dest), 64 * 1024)) {
					int n;
					long fileSize = 0;
					while ((n = zip.read(buffer)) > 0) {
						if (Thread.currentThread().isInterrupted())
							throw new InterruptedIOException("Распаковка отменена");
						fileSize += n;
						if (fileSize > maxFileSize)
							throw new IOException("Файл превышает максимальный размер: " + entryName);
						totalWritten += n;
						if (totalWritten > maxTotalSize)
							throw new IOException(
									"Превышен максимальный суммарный размер распакованных данных: " + maxTotalSize);
						out.write(buffer, 0, n);
					}
					finishedCorrectly = true;
				} finally {
					// A partly written file is deleted on any failure, so no truncated file is
					// left behind.
					if (!finishedCorrectly && dest.exists())
						dest.delete();
				}
			} while ((entry = zip.getNextEntry()) != null);
		}
		// Final report with the full size and an empty path once all entries are written.
		listener.onProgress(totalSize, "");
	}
}
