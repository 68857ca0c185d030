/*
 * Drives the plugin service through Host's event lines and checks the frames, display calls,
 * broadcasts, alarms, receivers and preferences it leaves behind. The colour constants are the
 * backgrounds and labels the frames are tested for. They are compared with near's per-channel
 * tolerance, so scaled or antialiased pixels still match. Each test gets a fresh Host. Preferences
 * are written before "start" when they must be read at start, or between events to check that a
 * running service picks them up.
 */
package net.fenrilix.intellego.liveview.poweramp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * What the plugin service does, driven as the display's phone app drives it.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
	/**
	 * Backgrounds are found either at a corner pixel or by a full-frame count of 128 * 128. Label
	 * colours are found by counting more than a few dozen pixels.
	 */
	static final int READY = Color.rgb(16, 32, 72);
	static final int CLOCK = Color.rgb(12, 56, 28);
	static final int VOLUME = Color.rgb(56, 20, 60);
	static final int BAR = Color.rgb(255, 200, 0);
	static final int STOP = Color.rgb(220, 0, 0);
	static final int ARTIST = 0xFF1A8DDF;
	static final int TRACK = 0xFFFFC55F;
	/**
	 * Tests append "| playing=true" so that Host adds a boolean extra.
	 */
	static final String META = "broadcast com.android.music.metachanged | artist=Some Artist | track=Some Track | album=Some Album";

	Host host;
	SharedPreferences prefs;

	@Before
	public void setUp() {
		host = new Host();
		prefs = PreferenceManager.getDefaultSharedPreferences(host.context);
	}

	/**
	 * Events run in the given order, and each Host.run ends by idling the main looper.
	 */
	void run(String... events) throws Exception {
		for (String event : events) {
			host.run(event);
		}
	}

	int frames() {
		return host.display.getFrames().size();
	}

	Bitmap frame() {
		List<Bitmap> frames = host.display.getFrames();
		return frames.get(frames.size() - 1);
	}

	String lastCall() {
		List<String> calls = host.display.getCalls();
		return calls.get(calls.size() - 1);
	}

	/**
	 * Each of red, green and blue must differ by less than 24; alpha is ignored.
	 */
	static boolean near(int pixel, int colour) {
		return Math.abs(Color.red(pixel) - Color.red(colour)) < 24 && Math.abs(Color.green(pixel) - Color.green(colour)) < 24
				&& Math.abs(Color.blue(pixel) - Color.blue(colour)) < 24;
	}

	/** Pixels of the colour in rows from top to bottom. */
	static int count(Bitmap frame, int colour, int top, int bottom) {
		int n = 0;
		// Rows run from top up to but not including bottom, across all 128 columns, so
		// count(frame, c, 64, 65) counts a single row.
		for (int y = top; y < bottom; y++) {
			for (int x = 0; x < 128; x++) {
				n += near(frame.getPixel(x, y), colour) ? 1 : 0;
			}
		}
		return n;
	}

	static int count(Bitmap frame, int colour) {
		return count(frame, colour, 0, 128);
	}

	AlarmManager alarms() {
		return (AlarmManager) host.context.getSystemService(Context.ALARM_SERVICE);
	}

	/**
	 * The plugin's broadcast listener shows up here as one registered receiver.
	 */
	int receivers() {
		return shadowOf(host.context).getRegisteredReceivers().size();
	}

	@Test
	public void startLoadsTheBitmapsAndTheTextSettings() throws Exception {
		// These are stored before start so they are loaded with the bitmaps. The red hint then
		// appears only in rows 0 to 39.
		prefs.edit().putInt("buttonColor", Color.RED).putInt("buttonPosition", 10).commit();
		run("start", "plugin start", "button right");
		// The bottom-left corner still shows the ready background around the hint.
		assertTrue(near(frame().getPixel(2, 126), READY));
		assertTrue(count(frame(), Color.RED, 0, 40) > 40);
		assertEquals(0, count(frame(), Color.RED, 40, 128));
	}

	@Test
	public void startPluginVibratesListensAndShowsTheReadyBackground() throws Exception {
		run("start", "plugin start");
		// Polls up to 100 times at 20 ms, about 2 s in all, because the vibrate call arrives from
		// another thread.
		for (int i = 0; (i < 100) && !host.display.getCalls().contains("vibrate 100 ms"); i++) {
			Thread.sleep(20); // The plugin vibrates from a thread of its own.
		}
		List<String> calls = host.display.getCalls();
		assertTrue(calls.contains("vibrate 100 ms") && calls.contains("screen on"));
		assertEquals(128 * 128, count(frame(), READY));
		// A playing track adds exactly one frame after the ready frame.
		run(META + " | playing=true");
		assertEquals(2, frames());
	}

	@Test
	public void startPluginWithoutVibrateDoesNotVibrate() throws Exception {
		prefs.edit().putBoolean("vibrate", false).commit();
		run("start", "plugin start");
		assertFalse(host.display.getCalls().contains("vibrate 100 ms"));
		// Only the ready frame is sent.
		assertEquals(1, frames());
	}

	@Test
	public void startPluginWhenDisabledShowsTheStopIconAndClearsIt() throws Exception {
		prefs.edit().putBoolean("pluginEnabled", false).commit();
		run("start", "plugin start");
		assertFalse(host.display.getCalls().contains("vibrate 100 ms"));
		// The stop icon is a 64x64 square of STOP pixels. It stays up until 2000 ms: at 1999 the
		// frame is still the last call, and at 2000 the display is cleared. A track broadcast
		// while disabled draws nothing, so the frame count stays 1.
		assertEquals(64 * 64, count(frame(), STOP));
		run("wait 1999");
		assertEquals("frame 1 at 0,0", lastCall());
		run("wait 1", META + " | playing=true");
		assertEquals("clear", lastCall());
		assertEquals(1, frames());
	}

	@Test
	public void stopPluginCancelsTheClockDropsPendingScreensAndShowsTheStopIcon() throws Exception {
		// Screen off sets the clock's alarm, and the listener is registered, before the stop is
		// checked.
		run("start", "plugin start", "screen off");
		assertTrue(shadowOf(alarms()).peekNextScheduledAlarm() != null);
		assertEquals(1, receivers());
		run("plugin stop");
		assertEquals(0, receivers());
		assertNull(shadowOf(alarms()).peekNextScheduledAlarm());
		assertEquals(64 * 64, count(frame(), STOP));
		assertEquals("screen auto", lastCall());
		// The volume screen from "button up" would have ended at 1000 ms. Instead, the stop icon
		// is still last at 1500 ms and the clear comes at 2000 ms.
		run("start", "plugin start", "button up", "plugin stop", "wait 1500");
		assertEquals(64 * 64, count(frame(), STOP));
		run("wait 500");
		assertEquals("clear", lastCall());
	}

	@Test
	public void unregisterAndDestroyReleaseTheReceiver() throws Exception {
		// Both unregister and destroy drop the receiver and leave the stop icon.
		run("start", "plugin start", "unregister");
		assertEquals(0, receivers());
		assertEquals(64 * 64, count(frame(), STOP));
		run("plugin start", "destroy");
		assertEquals(0, receivers());
		assertEquals(64 * 64, count(frame(), STOP));
	}

	@Test
	public void volumeButtonsStepTheVolumeAndShowItsLevel() throws Exception {
		AudioManager audio = (AudioManager) host.context.getSystemService(Context.AUDIO_SERVICE);
		// Volume 9 plus one step is 10. On row 64, level n shows 8 + 20 * n bar pixels: 88 for
		// level 4, 68 for level 3 and 8 for level 0.
		run("start", "plugin start", "volume 9", "button up");
		assertEquals(10, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(88, count(frame(), BAR, 64, 65)); // 10 of 15: level 4.
		assertTrue(near(frame().getPixel(2, 2), VOLUME));
		run("button down");
		assertEquals(68, count(frame(), BAR, 64, 65)); // 9 of 15 is not above 0.6: level 3.
		// The volume screen lasts 1000 ms: it is still there at 999 ms, and the ready frame comes
		// at 1000 ms.
		run("wait 999");
		assertEquals(3, frames());
		run("wait 1");
		assertEquals(128 * 128, count(frame(), READY));
		// At volume 0 a further step down stays at 0.
		run("volume 0", "button down");
		assertEquals(8, count(frame(), BAR, 64, 65)); // Level 0.
	}

	@Test
	public void playerButtonsSendMediaKeysToTheChosenPlayerAndShowTheirLabel() throws Exception {
		// One press sends two broadcasts: the first has no component, and the second carries the
		// next-track key. The yellow label shows until 1000 ms have passed.
		run("start", "plugin start", "button right");
		List<Intent> sent = host.newBroadcasts();
		assertEquals(2, sent.size());
		assertNull(sent.get(0).getComponent());
		assertEquals(KeyEvent.KEYCODE_MEDIA_NEXT, ((KeyEvent) sent.get(1).getParcelableExtra(Intent.EXTRA_KEY_EVENT)).getKeyCode());
		assertTrue(count(frame(), Color.YELLOW) > 40);
		run("wait 1000");
		assertEquals(128 * 128, count(frame(), READY));
		// With the destination preference changed, each button sends a down and then an up
		// media-button intent to that player's receiver class. Left sends previous, and select
		// sends play/pause.
		prefs.edit().putString("destination", "poweramp").commit();
		int[] keys = { KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE };
		String[] buttons = { "left", "select" };
		for (int i = 0; i < 2; i++) {
			run("button " + buttons[i]);
			sent = host.newBroadcasts();
			for (int j = 0; j < 2; j++) {
				KeyEvent key = sent.get(j).getParcelableExtra(Intent.EXTRA_KEY_EVENT);
				assertEquals(Intent.ACTION_MEDIA_BUTTON, sent.get(j).getAction());
				assertEquals("com.maxmpz.audioplayer.player.PlayerMediaButtonReceiver", sent.get(j).getComponent().getClassName());
				assertEquals(keys[i], key.getKeyCode());
				assertEquals((j == 0) ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, key.getAction());
			}
		}
	}

	@Test
	public void screenOffShowsTheClockOrTurnsOffAsClockModeSays() throws Exception {
		// The first screen off draws the clock as frame 2. A second screen off clears the display
		// and cancels the alarm, and screen on draws the clock again. With clockMode off, screen
		// off only clears, and screen on shows the ready background.
		run("start", "plugin start", "screen off");
		assertEquals(2, frames());
		assertTrue(near(frame().getPixel(2, 2), CLOCK));
		run("screen off");
		assertEquals("clear", lastCall());
		assertNull(shadowOf(alarms()).peekNextScheduledAlarm());
		run("screen on");
		assertEquals(3, frames());
		assertTrue(near(frame().getPixel(2, 2), CLOCK));
		prefs.edit().putBoolean("clockMode", false).commit();
		run("button select", "screen off");
		assertEquals("clear", lastCall());
		run("screen on");
		assertEquals(128 * 128, count(frame(), READY));
	}

	@Test
	public void theClockIsRedrawnByTheMinuteAlarmUntilSelect() throws Exception {
		run("start", "plugin start", "screen off");
		// Grey pixels from the clock's drawing show it was drawn at screen off.
		assertTrue(count(frame(), Color.rgb(153, 153, 153)) > 100);
		run("alarm");
		assertEquals(3, frames());
		assertTrue(near(frame().getPixel(2, 2), CLOCK));
		// The two buttons add only one frame, the ready screen, and the minute alarm is gone.
		run("button up", "button select");
		assertEquals(4, frames());
		assertEquals(128 * 128, count(frame(), READY));
		assertNull(shadowOf(alarms()).peekNextScheduledAlarm());
	}

	@Test
	public void trackInfoShowsArtistAndTrackForTheTimeout() throws Exception {
		// A timeout of "3" holds the track screen until 3000 ms: it is still there at 2999 ms, and
		// the ready frame comes at 3000 ms. With showMediaInfo off, a track broadcast adds no
		// frame.
		prefs.edit().putString("displayTimeout", "3").commit();
		run("start", "plugin start", META + " | playing=true");
		assertTrue(count(frame(), ARTIST) > 30);
		assertTrue(count(frame(), TRACK) > 30);
		run("wait 2999");
		assertEquals(2, frames());
		run("wait 1");
		assertEquals(128 * 128, count(frame(), READY));
		prefs.edit().putBoolean("showMediaInfo", false).commit();
		run(META + " | playing=true");
		assertEquals(3, frames());
	}

	@Test
	public void everyKindOfPlayerBroadcastSetsThePlayingState() throws Exception {
		run("start", "plugin start");
		// "+" marks a broadcast that leaves the player playing, so its track shows; state actions
		// take their playing flag, else flip. The first is a pause of music that played before the start.
		String[] broadcasts = { "-com.android.music.playstatechanged | playing=false",
				"+com.android.music.metachanged", "-com.android.music.playstatechanged",
				"+com.android.music.playstatechanged", "-com.android.music.playbackcomplete", "+com.htc.music.metachanged | playing=true",
				"+fm.last.android.metachanged", "+com.samsung.sec.android.app.music.metachanged",
				"+com.samsung.sec.android.MusicPlayer.metachanged", "+com.sec.android.app.music.metachanged",
				"-com.sec.android.app.music.playbackcomplete", "+com.adam.aslfms.notify.playstatechanged | state=1",
				"-com.adam.aslfms.notify.playstatechanged | state=2", "+com.htc.music.playstatechanged | isplaying=true",
				"-net.jjc1138.android.scrobbler.action.MUSIC_STATUS | playing=false" };
		// Each broadcast gets artist and track extras, and the frame count rises by one only for
		// "+" entries. The entry itself is the failure message.
		for (String broadcast : broadcasts) {
			int before = frames();
			run("broadcast " + broadcast.substring(1) + " | artist=A | track=T");
			assertEquals(broadcast, before + (broadcast.startsWith("+") ? 1 : 0), frames());
		}
	}

	@Test
	public void albumArtComesFromThePlayersFolderElseTheMediaStore() throws Exception {
		// Media-store art shows green at (18,18), while (14,14) is still ready, so the art starts
		// between those two points. Art from the player's folder then takes the place of the media
		// store's art.
		run("start", "plugin start", "album Some Artist | Some Album | #00ff00", META + " | playing=true");
		assertTrue(near(frame().getPixel(18, 18), Color.GREEN) && near(frame().getPixel(14, 14), READY));
		run("artfile Some Artist | Some Album | #ff00ff", META + " | playing=true");
		assertTrue(near(frame().getPixel(18, 18), Color.MAGENTA));
		prefs.edit().putInt("artSize", 40).putString("artAlign", "2").putInt("artPosition", 120).putString("artBorder", "bottom").commit();
		run(META + " | playing=true");
		// With size 40, align "2", position 120 and a bottom border, the pixels place the art at x
		// 88 to 127 and y 80 to 119. (84,100) lies left of it and (100,122) below it.
		assertTrue(near(frame().getPixel(126, 118), Color.MAGENTA) && near(frame().getPixel(124, 84), Color.MAGENTA));
		assertTrue(near(frame().getPixel(84, 100), READY) && near(frame().getPixel(100, 122), READY));
		prefs.edit().putBoolean("showart", false).commit();
		run(META + " | playing=true");
		// With showart off, no art pixel remains.
		assertEquals(0, count(frame(), Color.MAGENTA));
	}

	@Test
	public void changedSettingsReachTheRunningService() throws Exception {
		run("start", "plugin start");
		// A colour changed after start applies to the next track, so the default TRACK colour is
		// gone.
		prefs.edit().putInt("trackColor", Color.GREEN).commit();
		run(META + " | playing=true");
		assertEquals(0, count(frame(), TRACK));
		assertTrue(count(frame(), Color.GREEN) > 30);
		run("screen off");
		// Changing clockMode while the screen is off makes no new display call.
		prefs.edit().putBoolean("clockMode", false).commit();
		assertEquals("screen off", lastCall());
	}

	@Test
	public void aDisabledPluginShowsOnlyTheStopIcon() throws Exception {
		// Once disabled while running, every button shows only the stop icon, sends no broadcast
		// and leaves the volume at 9.
		run("start", "plugin start", "volume 9");
		prefs.edit().putBoolean("pluginEnabled", false).commit();
		for (String button : new String[] { "up", "down", "left", "right", "select" }) {
			run("button " + button);
			assertEquals(64 * 64, count(frame(), STOP));
		}
		assertTrue(host.newBroadcasts().isEmpty());
		assertEquals(9, ((AudioManager) host.context.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void theLicenceCheckRefusesSoLicensedBranchesStayClosed() throws Exception {
		File key = new File(Environment.getExternalStorageDirectory(), ".LVPlugins/account.lic");
		key.getParentFile().mkdirs();
		FileWriter writer = new FileWriter(key);
		writer.write("1*0123456789abcdef\n");
		writer.close();
		shadowOf(AccountManager.get(host.context)).addAccount(new Account("user@example.com", "com.google"));
		// Even with a licence file and an account present, checkUser returns false. The start
		// frame is then checked with button hints off.
		assertFalse(Service.checkUser(host.context));
		prefs.edit().putBoolean("buttonHints", false).commit();
		run("start", "plugin start");
		// Every pixel is the ready background.
		assertEquals(128 * 128, count(frame(), READY));
	}
}
