package net.fenrilix.intellego.liveview.poweramp;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.providers.media.AlbumsProvider;
import com.commonsware.cwac.colormixer.ColorPreference;
import com.sonyericsson.extras.liveview.plugins.AbstractPluginService;
import com.sonyericsson.extras.liveview.plugins.LiveViewAdapter;
import com.weltavel.android.preference.SeekBarPreference;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The display's phone app, as far as the plugin sees it: it starts and registers the plugin, hands
 * on the display's buttons and screen changes, fires the minute alarm, and stands for the players
 * and the phone's media store. Each event is one line of text (see sample-events.txt).
 */
public class Host {
	public final LiveViewAdapter display = new LiveViewAdapter();
	public final Application context = RuntimeEnvironment.getApplication();
	public ServicePreferences settings = null;
	private final ServiceController<PhoneService> mService = Robolectric.buildService(PhoneService.class);
	private AbstractPluginService.PluginBinder mPlugin = null;
	private int mBroadcastsSeen = 0;

	/**
	 * The plugin as a phone runs it. A phone copies each broadcast when it is sent, while the test
	 * framework keeps the intent itself, which the plugin changes before its next send; so the
	 * copy is kept here.
	 */
	public static class PhoneService extends Service {
		final List<Intent> mSent = new ArrayList<Intent>();

		@Override
		public void sendOrderedBroadcast(Intent intent, String receiverPermission) {
			mSent.add(new Intent(intent));
			super.sendOrderedBroadcast(intent, receiverPermission);
		}
	}

	public Host() {
		Robolectric.setupContentProvider(AlbumsProvider.class, MediaStore.AUTHORITY);
	}

	public void run(String line) throws Exception {
		String[] words = line.trim().split("\\s+", 2);
		String rest = (words.length > 1) ? words[1] : "";
		String[] parts = rest.split("\\s*\\|\\s*");
		switch (words[0]) {
		case "start":
			mService.create();
			mPlugin = (AbstractPluginService.PluginBinder) mService.get().onBind(new Intent());
			mPlugin.register(display, 1);
			mService.startCommand(0, 1);
			break;
		case "plugin":
			if (rest.equals("start")) {
				mPlugin.startPlugin();
				Thread.sleep(200); // The plugin vibrates from a thread of its own.
			} else {
				mPlugin.stopPlugin();
			}
			break;
		case "button":
			mPlugin.button(rest.split(" ")[0], rest.endsWith("double"), rest.endsWith("long"));
			break;
		case "screen":
			mPlugin.screenMode(rest.equals("on") ? 1 : 0);
			break;
		case "alarm":
			AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			shadowOf(alarms).peekNextScheduledAlarm().operation.send();
			break;
		case "broadcast":
			Intent intent = new Intent(parts[0]);
			for (int i = 1; i < parts.length; i++) {
				String[] pair = parts[i].split("=", 2);
				if (pair[0].equals("state")) {
					intent.putExtra(pair[0], Integer.parseInt(pair[1]));
				} else if (pair[1].equals("true") || pair[1].equals("false")) {
					intent.putExtra(pair[0], Boolean.parseBoolean(pair[1]));
				} else {
					intent.putExtra(pair[0], pair[1]);
				}
			}
			context.sendBroadcast(intent);
			break;
		case "volume": // The phone's music volume, set on the phone itself.
			AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			audio.setStreamVolume(AudioManager.STREAM_MUSIC, Integer.parseInt(rest), 0);
			break;
		case "wait":
			ShadowLooper.idleMainLooper(Long.parseLong(rest), TimeUnit.MILLISECONDS);
			break;
		case "unregister":
			mPlugin.unregistered();
			break;
		case "destroy":
			mService.destroy();
			break;
		case "album": // artist | album | colour: the media store gets the album with its art.
			ContentValues values = new ContentValues();
			values.put(MediaStore.Audio.Albums.ARTIST, parts[0]);
			values.put(MediaStore.Audio.Albums.ALBUM, parts[1]);
			values.put(MediaStore.Audio.Albums.ALBUM_ART, image(new File(context.getCacheDir(), parts[0] + " - " + parts[1] + ".png"), parts[2]));
			context.getContentResolver().insert(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, values);
			break;
		case "artfile": // artist | album | colour: the player keeps the art on external storage.
			image(new File(Environment.getExternalStorageDirectory(), "Android/data/com.maxmpz.audioplayer/selected_aa/" + parts[0] + " - " + parts[1] + ".jpg"), parts[2]);
			break;
		case "settings": // The phone app opens the plugin's settings screen.
			settings = Robolectric.buildActivity(ServicePreferences.class).setup().get();
			break;
		case "setting": // key value: changed on the screen as a user changes it.
			change(settings.findPreference(rest.split(" ")[0]), rest.split(" ", 2)[1]);
			break;
		case "reset":
			settings.findViewById(R.id.buttonDefault).performClick();
			break;
		case "donate":
			settings.findViewById(R.id.buttonDonate).performClick();
			break;
		default:
			throw new IllegalArgumentException("Unknown event: " + line);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The broadcasts that the plugin sent since the last call.
	 */
	public List<Intent> newBroadcasts() {
		List<Intent> all = mService.get().mSent;
		List<Intent> sent = new ArrayList<Intent>(all.subList(mBroadcastsSeen, all.size()));
		mBroadcastsSeen = all.size();
		return sent;
	}

	/**
	 * A tap on the preference in the settings list, then on its dialog: the list item for the
	 * value, or the bars set to it and the positive button. A switch is tapped when it differs.
	 */
	private void change(Preference preference, String value) {
		if ((preference instanceof CheckBoxPreference) && (((CheckBoxPreference) preference).isChecked() == Boolean.parseBoolean(value))) {
			return;
		}
		ListView list = settings.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == preference) {
				list.performItemClick(null, i, list.getAdapter().getItemId(i));
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		if (preference instanceof ListPreference) {
			dialog.getListView().performItemClick(null, ((ListPreference) preference).findIndexOfValue(value), 0);
			return;
		} else if (preference instanceof ColorPreference) {
			int colour = Color.parseColor(value);
			((SeekBar) dialog.findViewById(R.id.red)).setProgress(Color.red(colour));
			((SeekBar) dialog.findViewById(R.id.green)).setProgress(Color.green(colour));
			((SeekBar) dialog.findViewById(R.id.blue)).setProgress(Color.blue(colour));
		} else if (preference instanceof SeekBarPreference) {
			ViewGroup number = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
			SeekBar bar = (SeekBar) number.getChildAt(1);
			int min = Integer.parseInt(((TextView) number.getChildAt(0)).getText().toString()) - bar.getProgress();
			bar.setProgress(Integer.parseInt(value) - min);
		} else {
			return;
		}
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private static String image(File file, String colour) throws Exception {
		file.getParentFile().mkdirs();
		Bitmap art = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		art.eraseColor(Color.parseColor(colour));
		save(art, file);
		return file.getPath();
	}

	static void save(Bitmap bitmap, File file) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
