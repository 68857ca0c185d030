package net.fenrilix.intellego.liveview.poweramp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.KeyEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the host events of the file named by -Devents, one a line, and prints what
 * reached the display and the players. Frames go to target/frames as numbered PNG files.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
	@Test
	public void run() throws Exception {
		Host host = new Host();
		File frames = new File("target/frames");
		frames.mkdirs();
		int calls = 0;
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
					int number = Integer.parseInt(call.split(" ")[1]);
					File png = new File(frames, String.format("frame-%03d.png", number));
					FileOutputStream out = new FileOutputStream(png);
					sent.get(number - 1).compress(Bitmap.CompressFormat.PNG, 100, out);
					out.close();
					call = call + " -> " + png;
				}
				System.out.println("  display: " + call);
			}
			calls = done.size();
			for (Intent intent : host.newBroadcasts()) {
				KeyEvent key = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
				System.out.println("  broadcast: " + intent.getAction() + " to "
						+ ((intent.getComponent() == null) ? "every player" : intent.getComponent().flattenToShortString())
						+ ", key code " + key.getKeyCode() + ((key.getAction() == KeyEvent.ACTION_DOWN) ? " down" : " up"));
			}
		}
	}
}
