/*
 * Robolectric tests for MainActivity that drive the whole launch flow: the storage permission
 * screen, pack download and extraction, engine lookup and the launch intent, the error and retry
 * screens, config merging and touch layout upgrades. Each test points external storage at a
 * temporary folder and runs a local HTTP server bound to the packUrl address, which answers with
 * the status and zip body held in the volatile fields. Background work is awaited with idleUntil.
 * The assertions match the Russian UI strings literally.
 */
package su.dalbemex.cs16client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The 1920x1080 dp qualifier determines the hud_scale and font scale values expected in the argv
 * assertions, so changing it changes those numbers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp")
public class MainActivityTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Context context = RuntimeEnvironment.getApplication();
	private File root;
	private HttpServer server;
	// What the pack server answers: a status and a body
	private volatile int status = 200;
	private volatile byte[] pack = new byte[0];
	/**
	 * A count of zero lets every request be answered at once; a test that swaps in a latch of one
	 * holds requests until it counts down.
	 */
	private volatile CountDownLatch answer = new CountDownLatch(0);

	@Before
	public void setUp() throws Exception {
		root = tmp.getRoot();
		// Because external storage is the temporary root, every file the app writes, such as
		// xash/.pack-installed, can be checked under root.
		ShadowEnvironment.setExternalStorageDirectory(root.toPath());
		ShadowEnvironment.addExternalDir("sdcard0");
		// The pack server, at the address of the app's packUrl setting
		URL url = new URL(context.getString(R.string.packUrl));
		// Binding to the packUrl host and port means that string must name an address this JVM can
		// listen on.
		server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
		server.createContext(url.getPath(), exchange -> {
			try {
				// Waits on whichever latch is current when the request arrives; an interruption is
				// ignored so that an answer is still sent.
				answer.await();
			} catch (InterruptedException e) {
			}
			// Any status other than 200 gets an empty body.
			byte[] body = status == 200 ? pack : new byte[0];
			// With the JDK HttpServer, a length of -1 means no body is sent; otherwise the exact
			// length is declared.
			exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	@After
	public void tearDown() {
		// Releases any held request first so the handler is not left waiting when the server
		// stops.
		answer.countDown();
		server.stop(0);
	}

	@Test
	public void permissionScreenGrantsAccessThenDownloads() throws Exception {
		// Without all-files access, the first screen is the permission screen instead of the
		// download.
		setStorageAccess(AppOpsManager.MODE_IGNORED);
		pack = zip("xash/cstrike/liblist.gam", "game \"cs\"");
		installEngine("su.dalbemex.engine");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		assertEquals("Нужен доступ к файлам", text(activity, R.id.title));
		assertTrue(text(activity, R.id.description).contains("\n• "));
		Spanned stages = (Spanned) ((TextView) activity.findViewById(R.id.stages)).getText();
		// The first bold span in the stages text marks the active stage, here storage access.
		StyleSpan bold = stages.getSpans(0, stages.length(), StyleSpan.class)[0];
		assertEquals("Доступ к памяти", stages.subSequence(stages.getSpanStart(bold), stages.getSpanEnd(bold)).toString());
		assertEquals("Выход", text(activity, R.id.secondaryButton));

		activity.findViewById(R.id.primaryButton).performClick();
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
		assertEquals("package:su.dalbemex.cs16client", settings.getDataString());
		// Back from the settings screen with access granted
		setStorageAccess(AppOpsManager.MODE_ALLOWED);
		controller.pause().resume();
		// Finishing means extraction succeeded and the engine intent was started.
		idleUntil(activity::isFinishing);
		assertTrue(new File(root, "xash/cstrike/liblist.gam").exists());

		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.findViewById(R.id.secondaryButton).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void packIsUnpackedAndEngineLaunched() throws Exception {
		// The empty "xash/" directory entry checks that directory entries extract alongside files.
		pack = zip("xash/", "", "xash/cstrike/config.cfg", "name player\n", "xash/cstrike/maps/de_dust2.bsp", "map");
		installEngine("su.dalbemex.engine");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("Загрузка данных игры", text(activity, R.id.title));
		idleUntil(activity::isFinishing);
		// A progress of 100 means the last report reached the full size the server declared.
		assertEquals(100, ((ProgressBar) activity.findViewById(R.id.progressBar)).getProgress());
		assertEquals("map", read("xash/cstrike/maps/de_dust2.bsp"));
		assertTrue(new File(root, "xash/.pack-installed").exists());

		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals("su.dalbemex.engine", intent.getComponent().getPackageName());
		assertEquals("su.dalbemex.engine.XashActivity", intent.getComponent().getClassName());
		// Exactly these two flags are expected, so the engine starts in a fresh task.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.getFlags());
		assertEquals("cstrike", intent.getStringExtra("gamedir"));
		assertEquals(activity.getApplicationInfo().nativeLibraryDir, intent.getStringExtra("gamelibdir"));
		assertEquals("su.dalbemex.cs16client", intent.getStringExtra("package"));
		// 1920x1080: HUD scale 1080/720, fonts from the short side
		assertEquals("-log -console -dll @yapb -language russian +developer 0"
				+ " +hud_scale 1.5 +hud_fontscale 1.136842 +con_fontscale 1.35", intent.getStringExtra("argv"));
	}

	@Test
	public void installedPackSkipsDownloadAndPrefersTestEngine() throws Exception {
		// Stopping the server shows that a present marker needs no request at all.
		server.stop(0);
		markInstalled();
		installEngine("su.dalbemex.engine");
		// With both engines installed, the package ending in .test is expected to be launched.
		installEngine("su.dalbemex.engine.test");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(activity.isFinishing());
		assertEquals("su.dalbemex.engine.test",
				shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
	}

	@Test
	public void missingEngineShowsErrorAndRetryLaunches() throws Exception {
		// The marker is present but no engine is installed, so the activity stays open on the
		// engine-missing screen.
		markInstalled();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertFalse(activity.isFinishing());
		assertEquals("Движок не установлен", text(activity, R.id.title));
		assertEquals("Движок не найден", text(activity, R.id.status));
		assertEquals("Повторить", text(activity, R.id.primaryButton));

		// The engine is installed only now, so the Retry tap must look the engine up again.
		installEngine("su.dalbemex.engine");
		activity.findViewById(R.id.primaryButton).performClick();
		assertTrue(activity.isFinishing());
		assertEquals("su.dalbemex.engine", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
	}

	@Test
	public void backIsIgnoredUntilAButtonShows() throws Exception {
		// The held latch keeps the request pending, so back is pressed while no button is shown;
		// releasing it lets the 404 bring up the failure buttons.
		answer = new CountDownLatch(1);
		status = 404;
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		answer.countDown();
		idleUntil(() -> activity.findViewById(R.id.primaryButton).getVisibility() == View.VISIBLE);
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void failedDownloadShowsErrorAndWritesNoMarker() throws Exception {
		status = 404;
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idleUntil(() -> activity.findViewById(R.id.status).getVisibility() == View.VISIBLE);
		assertEquals("Ошибка загрузки", text(activity, R.id.title));
		assertTrue(text(activity, R.id.description).contains("HTTP 404"));
		assertEquals("Данные игры не установлены", text(activity, R.id.status));

		// Retry: an entry outside xash/ is refused
		status = 200;
		// The second entry climbs out of xash/ with "..". The whole pack must then fail, leaving
		// no evil.txt in root and no marker, even though the first entry is valid.
		pack = zip("xash/cstrike/a.txt", "a", "xash/../evil.txt", "evil");
		activity.findViewById(R.id.primaryButton).performClick();
		// The download title reappears immediately because start shows it before the new request
		// is made.
		assertEquals("Загрузка данных игры", text(activity, R.id.title));
		idleUntil(() -> activity.findViewById(R.id.status).getVisibility() == View.VISIBLE);
		assertTrue(text(activity, R.id.description).contains("Недопустимый путь в архиве: xash/../evil.txt"));
		assertFalse(new File(root, "evil.txt").exists());
		assertFalse(new File(root, "xash/.pack-installed").exists());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void existingConfigIsKeptAndItsHudScaleWins() throws Exception {
		// The config exists before launch, so the pack's copy must not replace it.
		write("xash/cstrike/config.cfg", "hud_scale \"1.5\"\nnumericalmenu 0\n");
		pack = zip("xash/cstrike/config.cfg", "hud_scale 3\n");
		installEngine("su.dalbemex.engine");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idleUntil(activity::isFinishing);
		// The existing hud_scale value is kept instead of the pack's 3.
		assertEquals("hud_scale \"1.5\"\nnumericalmenu \"3\"\n", read("xash/cstrike/config.cfg"));
		// Because the config already sets hud_scale, argv leaves out +hud_scale and ends with only
		// the two font scales.
		assertTrue(shadowOf(activity).getNextStartedActivity().getStringExtra("argv")
				.endsWith("+developer 0 +hud_fontscale 1.136842 +con_fontscale 1.35"));
	}

	@Test
	public void touchLayoutIsUpgradedOnceAndMenuCornerStrippedEachLaunch() throws Exception {
		markInstalled();
		installEngine("su.dalbemex.engine");
		// Lines end in CRLF, and the expected touch.cfg keeps CRLF on every line after the
		// upgrade.
		String head = "touch_addbutton \"chat\" \"touch/gfx/chat\" \"toggle_chat\" 0 0 1 1 255 255 255 150 5 1\r\n"
				+ "touch_addbutton \"voicechat\" \"touch/gfx/voicechat\" \"+voicerecord\" 0 0 1 1 255 255 255 150 1 1\r\n";
		write("xash/cstrike/touch.cfg", head
				+ "touch_addbutton \"bots\" \"touch/gfx/botmenu\" \"exec touch/bots/bots\" 0 0 1 1 255 255 255 150 3 1");
		write("xash/cstrike/touch/scoreboard.cfg", "touch_addbutton \"_menu_corner\" \"\" \"\" 0 0 1 1\r\nbind x\r\n");
		Robolectric.buildActivity(MainActivity.class).setup();
		// After the upgrade, the voicechat button's field changes from 5 to 4, the bots line is
		// gone, and four new buttons are appended.
		assertEquals(head.replace("150 5 1", "150 4 1")
				+ "touch_addbutton \"servermenu\" \"touch/gfx/servermenu\" \"exec touch/server/server\" 0 0 1 1 255 255 255 150 2 1\r\n"
				+ "touch_addbutton \"menu\" \"touch_default/menu\" \"escape\" 0.560000 0.142222 0.620000 0.248889 255 255 255 150 0 1\r\n"
				+ "touch_addbutton \"say\" \"touch/gfx/chat_all\" \"touch_hide say;touch_hide say2;messagemode\" 0.080000 0.248889 0.140000 0.355556 255 255 255 150 1 1\r\n"
				+ "touch_addbutton \"say2\" \"touch/gfx/chat_team\" \"touch_hide say;touch_hide say2;messagemode2\" 0.160000 0.248889 0.220000 0.355556 255 255 255 150 1 1\r\n",
				read("xash/cstrike/touch.cfg"));
		// The _menu_corner line is removed, and the remaining line comes back with LF instead of
		// CRLF.
		assertEquals("bind x\n", read("xash/cstrike/touch/scoreboard.cfg"));
		// The stored touch-layout value is expected to be 6 after the upgrade; the second launch
		// below shows that the upgrade does not repeat.
		assertEquals(6, context.getSharedPreferences("cs16-updater", 0).getInt("touch-layout", 0));

		// Next launch: no upgrade, but _menu_corner lines go again
		write("xash/cstrike/touch.cfg", "touch_addbutton \"_menu_corner\" \"\" \"\" 0 0 1 1\nbind y\n");
		Robolectric.buildActivity(MainActivity.class).setup();
		// Only the bind line survives: nothing is appended, and the _menu_corner line is stripped
		// again.
		assertEquals("bind y\n", read("xash/cstrike/touch.cfg"));
	}

	/**
	 * Polls up to 1000 times. Each pass runs the pending main-looper tasks so the worker's posted
	 * UI updates are applied, then sleeps 10 ms. After about 10 s the final assertion fails.
	 */
	private void idleUntil(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * Sets the manage-external-storage app-op for this app's uid and package; the tests use
	 * MODE_IGNORED for denied and MODE_ALLOWED for granted.
	 */
	private void setStorageAccess(int mode) {
		shadowOf(context.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
				context.getApplicationInfo().uid, context.getPackageName(), mode);
	}

	/**
	 * Registers a bare package with the shadow package manager so the activity can find an engine
	 * by its package name.
	 */
	private void installEngine(String name) {
		PackageInfo info = new PackageInfo();
		info.packageName = name;
		shadowOf(context.getPackageManager()).installPackage(info);
	}

	private void markInstalled() throws Exception {
		write("xash/.pack-installed", "");
	}

	/**
	 * Creates the parent folders and writes ISO-8859-1 bytes, matching read so the text
	 * round-trips byte for byte.
	 */
	private void write(String path, String text) throws Exception {
		File file = new File(root, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
	}

	private String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(root, path).toPath()), StandardCharsets.ISO_8859_1);
	}

	private static String text(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	// Name/content pairs; a name ending in / is a directory
	private static byte[] zip(String... entries) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			// Steps two at a time over the name/content pairs; an odd count would throw on
			// entries[i + 1].
			for (int i = 0; i < entries.length; i += 2) {
				zip.putNextEntry(new ZipEntry(entries[i]));
				// Directory entries have empty content, so this writes no bytes for them.
				zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
		return bytes.toByteArray();
	}
}
