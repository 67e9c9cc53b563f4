// Stand-in for the phone: runs MainActivity on Robolectric (Android's stand-in here), prints each screen
// and each intent the app starts, and takes the user's taps from standard input. Not part of the app.
//   mvn -q test-compile exec:java -Dstorage=<folder used as external storage> [-Dengine=su.dalbemex.engine[.test]]
// Commands, one a line: 1 / 2 tap the primary / secondary button, back, grant (all-files access granted in
// the settings screen, then back to the app).

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import su.dalbemex.cs16client.MainActivity;
import su.dalbemex.cs16client.R;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-xxhdpi")
public class Phone {
	private MainActivity activity;
	private String shown = "";

	public static void main(String[] args) {
		if (System.getProperty("storage") == null) {
			System.err.println("-Dstorage=<folder> is required");
			System.exit(2);
		}
		System.exit(JUnitCore.runClasses(Phone.class).wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The phone's storage is there from the start
		ShadowEnvironment.setExternalStorageDirectory(
				Files.createDirectories(Paths.get(System.getProperty("storage")).toAbsolutePath()));
		ShadowEnvironment.addExternalDir("sdcard0");
		// The installer gives the app a folder for its native libraries
		context.getApplicationInfo().nativeLibraryDir = context.getApplicationInfo().dataDir + "/lib";
		AppOpsManager appOps = context.getSystemService(AppOpsManager.class);
		// Newly installed: no all-files access yet
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, context.getApplicationInfo().uid,
				context.getPackageName(), AppOpsManager.MODE_IGNORED);
		if (System.getProperty("engine") != null) {
			PackageInfo engine = new PackageInfo();
			engine.packageName = System.getProperty("engine");
			shadowOf(context.getPackageManager()).installPackage(engine);
		}
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String command;
		while (settle() && (command = in.readLine()) != null) {
			shown = "";
			if (command.equals("1"))
				activity.findViewById(R.id.primaryButton).performClick();
			else if (command.equals("2"))
				activity.findViewById(R.id.secondaryButton).performClick();
			else if (command.equals("back"))
				activity.onBackPressed();
			else if (command.equals("grant")) {
				shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
						context.getApplicationInfo().uid, context.getPackageName(), AppOpsManager.MODE_ALLOWED);
				controller.pause().resume();
			} else
				System.out.println("? commands: 1, 2, back, grant");
		}
	}

	// Lets the app work until it shows a button or finishes (at most 10 minutes); false once it finished
	private boolean settle() throws InterruptedException {
		for (int i = 0; i < 60000; i++) {
			// The phone's clock moves on with the real one
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			print();
			if (activity.isFinishing()) {
				System.out.println("== activity finished");
				return false;
			}
			if (visible(R.id.primaryButton) || visible(R.id.secondaryButton))
				return true;
			Thread.sleep(10);
		}
		return true;
	}

	private void print() {
		ProgressBar bar = (ProgressBar) activity.findViewById(R.id.progressBar);
		String screen = "title: " + text(R.id.title) + "\nstages: " + text(R.id.stages) + "\n" + text(R.id.description)
				+ "\nprogress: " + (bar.isIndeterminate() ? "..." : bar.getProgress() + "%") + " "
				+ text(R.id.progressText) + "\nstatus: " + text(R.id.status) + "\nbuttons: 1 " + text(R.id.primaryButton)
				+ ", 2 " + text(R.id.secondaryButton);
		if (!screen.equals(shown))
			System.out.println("== screen\n" + (shown = screen));
		for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null;) {
			System.out.println("== intent " + (intent.getComponent() != null ? intent.getComponent().flattenToString()
					: intent.getAction() + " " + intent.getDataString()));
			if (intent.getExtras() != null)
				for (String key : intent.getExtras().keySet())
					System.out.println("   " + key + " = " + intent.getExtras().get(key));
		}
	}

	private boolean visible(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	// The text of a visible view, with bold parts in [ ] (the active stage)
	private String text(int id) {
		if (!visible(id))
			return "-";
		CharSequence text = ((TextView) activity.findViewById(id)).getText();
		StringBuilder out = new StringBuilder(text);
		if (text instanceof Spanned && id == R.id.stages)
			for (StyleSpan bold : ((Spanned) text).getSpans(0, text.length(), StyleSpan.class))
				out.insert(((Spanned) text).getSpanEnd(bold), ']').insert(((Spanned) text).getSpanStart(bold), '[');
		return out.toString();
	}
}
