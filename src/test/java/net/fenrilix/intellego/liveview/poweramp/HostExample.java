/*
 * Replays a text file of host events through Host one line at a time and, after each line, prints
 * only what that line changed. That means new display calls, new player broadcasts, preferences
 * whose values differ, a new toast, started activities, and the settings screen finishing or being
 * redrawn. Counters and snapshots carry over between lines, so each line reports its own effects
 * once. Blank lines and lines starting with # are skipped.
 */
package net.fenrilix.intellego.liveview.poweramp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: runs the host events of the file named by -Devents, one a line, and prints what
 * reached the display and the players, and what the settings screen stored, showed and started.
 * Frames go to target/frames as numbered PNG files, the settings screen to target/settings.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h3200dp") // Tall enough for the whole settings screen.
public class HostExample {
	@Test
	public void run() throws Exception {
		Host host = new Host();
		File frames = new File("target/frames");
		frames.mkdirs();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.context);
		// A key-ordered snapshot of the stored preferences. Each line's new snapshot is compared
		// with it and then replaces it, so a value is printed again only when it changes.
		Map<String, ?> stored = new TreeMap<String, Object>(prefs.getAll());
		// Toasts seen so far. The shadow count is cumulative, so only a rise above this means a
		// toast came from the current line.
		int toasts = 0;
		// The settings screen already reported as finished, so a screen that stays finishing is
		// reported once.
		ServicePreferences finished = null;
		// Index of the first display call not yet printed.
		int calls = 0;
		// Without -Devents, the file is read from sample-events.txt in the working directory.
		for (String line : Files.readAllLines(Paths.get(System.getProperty("events", "sample-events.txt")))) {
			if (line.trim().isEmpty() || line.startsWith("#")) {
				continue;
			}
			System.out.println("> " + line);
			host.run(line);
			List<String> done = host.display.getCalls();
			List<Bitmap> sent = host.display.getFrames();
			for (String call : done.subList(calls, done.size())) {
				if (call.startsWith("frame ")) {
					// Frame numbers count from 1, so "frame 3 at 0,0" saves element 2 of the
					// frames list as frame-003.png.
					int number = Integer.parseInt(call.split(" ")[1]);
					File png = new File(frames, String.format("frame-%03d.png", number));
					Host.save(sent.get(number - 1), png);
					call = call + " -> " + png;
				}
				System.out.println("  display: " + call);
			}
			calls = done.size();
			// Every broadcast is read as a media key event. A missing component means it went to
			// every player rather than to one receiver.
			for (Intent intent : host.newBroadcasts()) {
				KeyEvent key = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
				System.out.println("  broadcast: " + intent.getAction() + " to "
						+ ((intent.getComponent() == null) ? "every player" : intent.getComponent().flattenToShortString())
						+ ", key code " + key.getKeyCode() + ((key.getAction() == KeyEvent.ACTION_DOWN) ? " down" : " up"));
			}
			Map<String, ?> now = new TreeMap<String, Object>(prefs.getAll());
			for (Map.Entry<String, ?> entry : now.entrySet()) {
				// Only the new snapshot is walked, so keys that were added or changed are printed
				// and removed keys are not.
				if (!entry.getValue().equals(stored.get(entry.getKey()))) {
					System.out.println("  stored: " + entry.getKey() + " = " + entry.getValue() + " (" + entry.getValue().getClass().getSimpleName() + ")");
				}
			}
			stored = now;
			if (ShadowToast.shownToastCount() > toasts) {
				toasts = ShadowToast.shownToastCount();
				System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
			}
			// getNextStartedActivity takes each started intent off the queue, so each one is
			// printed once.
			for (Intent started = shadowOf(host.context).getNextStartedActivity(); started != null; started = shadowOf(host.context).getNextStartedActivity()) {
				System.out.println("  started: " + started.getAction() + " " + started.getData());
			}
			// Finishing is checked first, so a screen that just finished is not photographed.
			// "settings" also starts with "setting", so opening the screen takes a shot too. The
			// decor view's size follows the tall qualifier set on the class.
			if ((host.settings != null) && host.settings.isFinishing() && (host.settings != finished)) {
				finished = host.settings;
				System.out.println("  settings: finished");
			} else if ((host.settings != null) && line.startsWith("setting")) {
				View screen = host.settings.getWindow().getDecorView();
				Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
				screen.draw(new Canvas(shot));
				Host.save(shot, new File("target/settings.png"));
				System.out.println("  screenshot -> target/settings.png");
			}
		}
	}
}
