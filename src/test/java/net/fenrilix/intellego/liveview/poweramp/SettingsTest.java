/*
 * Robolectric tests that drive the settings screen through Host.run commands. They check the keys,
 * groups and order on the screen, the values stored in the default shared preferences, the toast
 * and closing after a reset, the activity started for donations, and the frames recorded on
 * host.display. Before each test, setUp builds a fresh Host, takes the default preferences of its
 * context (the store the assertions read) and opens the screen with the "settings" command.
 */
package net.fenrilix.intellego.liveview.poweramp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The settings screen, opened and used as on the phone.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	Host host;
	SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		prefs = PreferenceManager.getDefaultSharedPreferences(host.context);
		host.run("settings");
	}

	@Test
	public void theScreenHoldsEverySettingInItsGroupsWithTheExtrasLocked() throws Exception {
		// Each public field of Service whose name starts with PREFERENCES_ is read as a static
		// String, and that key must exist on the screen. The field name is the assertion message,
		// so a failure names the constant whose key is missing.
		for (Field field : Service.class.getFields()) {
			if (field.getName().startsWith("PREFERENCES_")) {
				assertNotNull(field.getName(), host.settings.findPreference((String) field.get(null)));
			}
		}
		assertNotNull(host.settings.findPreference("pluginEnabled"));
		PreferenceScreen root = host.settings.getPreferenceScreen();
		List<String> groups = new ArrayList<String>();
		// Only direct children of the root that are categories are collected, in screen order, so
		// the check below tests both their titles and their order.
		for (int i = 0; i < root.getPreferenceCount(); i++) {
			if (root.getPreference(i) instanceof PreferenceCategory) {
				groups.add(root.getPreference(i).getTitle().toString());
			}
		}
		assertEquals(Arrays.asList("Clock", "Artist", "Track", "Button", "Art", "Extra"), groups);
		PreferenceCategory extra = (PreferenceCategory) host.settings.findPreference("extraCategory");
		// The Extra category is disabled, and the next line checks that clockArt sits inside it
		// rather than elsewhere on the screen.
		assertFalse(extra.isEnabled());
		assertEquals(extra, host.settings.findPreference("clockArt").getParent());
		host.run("setting buttonHints false");
		assertTrue(prefs.getBoolean("buttonHints", false));
		assertNotNull(host.settings.findViewById(R.id.buttonDonate));
	}

	@Test
	public void aChangeIsStoredAsTheServiceReadsItAndChangesWhatItDraws() throws Exception {
		String[] events = { "start", "plugin start", "setting trackColor #00ff00", "setting trackSize 25",
				"setting trackAlign 2", "setting trackRows 3", "setting vibrate false",
				ServiceTest.META + " | playing=true" };
		for (String event : events) {
			host.run(event);
		}
		// The text #00ff00 is stored as an int colour, and it must equal opaque green
		// (Color.GREEN).
		assertEquals(Color.GREEN, prefs.getInt("trackColor", 0));
		assertEquals(25, prefs.getInt("trackSize", 0));
		// Align and rows come back as strings, while size and colour are ints, so each key must be
		// read with the type its preference writes.
		assertEquals("2", prefs.getString("trackAlign", null));
		assertEquals("3", prefs.getString("trackRows", null));
		assertFalse(prefs.getBoolean("vibrate", true));
		List<android.graphics.Bitmap> frames = host.display.getFrames();
		// Only the last recorded frame is checked; it is drawn after the playing metadata event,
		// so it must use the new track colour in more than 30 pixels.
		assertTrue(ServiceTest.count(frames.get(frames.size() - 1), Color.GREEN) > 30);
	}

	@Test
	public void resetWritesTheDefaultsOfTheScreenShowsTheToastAndCloses() throws Exception {
		// The preferences are copied right after the screen opened, before any change. Reset must
		// give back exactly this map, so values changed below must return and no added key may
		// remain.
		Map<String, ?> defaults = new HashMap<String, Object>(prefs.getAll());
		for (String event : new String[] { "setting trackSize 40", "setting destination htc", "setting clockMode false", "reset" }) {
			host.run(event);
		}
		assertEquals(defaults, prefs.getAll());
		assertEquals(host.context.getString(R.string.restore_text), ShadowToast.getTextOfLatestToast());
		assertTrue(host.settings.isFinishing());
		// The events are replayed from a fresh start, so the frame count below shows the service
		// drawing with the restored defaults.
		for (String event : new String[] { "start", "plugin start", "button up", "button right", "screen off", ServiceTest.META + " | playing=true" }) {
			host.run(event);
		}
		assertEquals(5, host.display.getFrames().size()); // Ready, volume, label, clock, clock with the track.
	}

	@Test
	public void donateOpensTheDonationPage() throws Exception {
		host.run("donate");
		// Robolectric records the intents of started activities; if none was started, this gives
		// null and the next line fails.
		Intent intent = shadowOf(host.context).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https", intent.getData().getScheme());
		assertEquals("www.paypal.com", intent.getData().getHost());
	}
}
