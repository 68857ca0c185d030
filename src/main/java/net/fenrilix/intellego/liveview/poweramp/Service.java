/*
 * Runs a plugin service that drives a small remote display for music control. It turns remote
 * button presses into volume changes and media-button broadcasts, listens to music-player
 * broadcasts for artist, track and album, and draws info, volume, clock and stop screens. Every
 * screen is a Runnable posted through mHandler with its own message what code, so stopUpdates can
 * drop pending screens before a new one is queued. mUserMode holds the screen state and is changed
 * by startPlugin, stopPlugin, screenMode, buttonAction, sendStop and sendStart, while the receiver
 * and button handlers read it to choose what to draw. onStart must run first, since it creates
 * mHandler, decodes the bitmaps and loads the text properties.
 */
package net.fenrilix.intellego.liveview.poweramp;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;

import com.sonyericsson.extras.liveview.plugins.AbstractPluginService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import net.fenrilix.intellego.liveview.repository.Repository;

/*
 * Controls flow of program.
 */
public class Service extends AbstractPluginService {
	/**
	 * Created once in onStart on the thread that calls it; every screen Runnable below runs in
	 * order on that thread's queue, and the null check in onStart uses this field so one-time
	 * setup happens only on the first start.
	 */
	private Handler mHandler = null; // Registered thread associated with current handler.
	
	/**
	 * Each Runnable instance is reused for every message of its kind, so parameters such as
	 * volumeButton or displayTimeout are written on the shared object just before it is queued; a
	 * later schedule call overwrites the value for any copy still waiting.
	 */
	private Volume mVolume = new Volume();
	private Player mPlayer = new Player();
	private Info mInfo = new Info();
	private Clock mClock = new Clock();
	private Background mBackground = new Background();
	private Clear mClear = new Clear();
	
	/**
	 * Artist and track shown by Info; filled by ServiceReceiver from player broadcasts and reset
	 * to empty by startPlugin and at the start of every handled media broadcast.
	 */
	private String mArtist = "";
	private String mTrack = "";
	
	private Bitmap mVol0 = null; // Volume level 0.
	private Bitmap mVol1 = null; // Volume level 1.
	private Bitmap mVol2 = null; // Volume level 2.
	private Bitmap mVol3 = null; // Volume level 3.
	private Bitmap mVol4 = null; // Volume level 4.
	private Bitmap mVol5 = null; // Volume level 5.
	private Bitmap mStop = null; // Stopped icon.
	private Bitmap mReadyBkg = null; // Ready background.
	private Bitmap mVolumeBkg = null; // Volume background.
	/**
	 * Stays null when no art was found, art display is off or playback stopped; sendClockData
	 * draws it only when non-null.
	 */
	private Bitmap mArt = null; // Album art for current album.
	private Bitmap mClockBkg = null; // Background for clock.
	
	/**
	 * Set true by startPlugin before startWork runs, because startWork does nothing while it is
	 * false; stopPlugin clears it only after stopWork so the stop screen is still sent.
	 */
	private boolean mPluginRunning = false; // Flag for startPlugin/stopPlugin.
	private int mUserMode = MODE_OFF; // Flag for current advanced user mode. Off = 2, On = 0, Clock = 1. Stop = 3.
	
	/**
	 * Keys into the inherited mSharedPreferences; colour, size and position values are read with
	 * getInt, while align, rows and the display timeout are stored as strings and parsed with
	 * Integer.parseInt, so a non-numeric stored value throws NumberFormatException.
	 */
	public static final String PREFERENCES_DESTINATION = "destination";
	public static final String PREFERENCES_DISPLAY_TIMEOUT = "displayTimeout";
	public static final String PREFERENCES_VIBRATE = "vibrate";
	public static final String PREFERENCES_HINTS = "buttonHints";
	public static final String PREFERENCES_CLOCK_MODE = "clockMode";
	public static final String PREFERENCES_CATEGORY_EXTRA = "extraCategory";
	public static final String PREFERENCES_REAL_MEDIA_INFO = "realMediaInfo";
	public static final String PREFERENCES_SHOW_ART = "showart";
	public static final String PREFERENCES_MEDIA_INFO = "showMediaInfo";
	public static final String PREFERENCES_ARTIST_COLOR = "artistColor";
	public static final String PREFERENCES_ARTIST_SIZE = "artistSize";
	public static final String PREFERENCES_ARTIST_POSITION = "artistPosition";
	public static final String PREFERENCES_ARTIST_ALIGN = "artistAlign";
	public static final String PREFERENCES_ARTIST_BORDER = "artistBorder";
	public static final String PREFERENCES_ARTIST_ROWS = "artistRows";
	public static final String PREFERENCES_ARTIST_SIZE_DECREASE = "artistSizeDecrease";
	
	public static final String PREFERENCES_TRACK_COLOR = "trackColor";
	public static final String PREFERENCES_TRACK_SIZE = "trackSize";
	public static final String PREFERENCES_TRACK_POSITION = "trackPosition";
	public static final String PREFERENCES_TRACK_ALIGN = "trackAlign";
	public static final String PREFERENCES_TRACK_BORDER = "trackBorder";
	public static final String PREFERENCES_TRACK_ROWS = "trackRows";
	public static final String PREFERENCES_TRACK_SIZE_DECREASE = "trackSizeDecrease";
	
	public static final String PREFERENCES_BUTTON_COLOR = "buttonColor";
	public static final String PREFERENCES_BUTTON_SIZE = "buttonSize";
	public static final String PREFERENCES_BUTTON_POSITION = "buttonPosition";
	public static final String PREFERENCES_BUTTON_ALIGN = "buttonAlign";
	public static final String PREFERENCES_BUTTON_BORDER = "buttonBorder";
	public static final String PREFERENCES_BUTTON_SIZE_DECREASE = "buttonSizeDecrease";
	
	public static final String PREFERENCES_CLOCK_COLOR = "newClockColor";
	public static final String PREFERENCES_CLOCK_SIZE = "newClockSize";
	public static final String PREFERENCES_CLOCK_POSITION = "newClockPosition";
	public static final String PREFERENCES_CLOCK_ALIGN = "newClockAlign";
	public static final String PREFERENCES_CLOCK_BORDER = "newClockBorder";
	
	/**
	 * Art settings are not copied into a property object; addArt and Info.run read them from
	 * preferences on every draw, so a change applies on the next draw.
	 */
	public static final String PREFERENCES_ART_SIZE = "artSize";
	public static final String PREFERENCES_ART_POSITION = "artPosition";
	public static final String PREFERENCES_ART_ALIGN = "artAlign";
	public static final String PREFERENCES_ART_BORDER = "artBorder";
	public static final String PREFERENCES_CLOCK_ART = "clockArt";
	
	/**
	 * Text layout for the four text items, filled in onStart and kept current by
	 * onSharedPreferenceChangedExtended; Player, Info and sendClockData set the text just before
	 * each draw.
	 */
	private TextDataProperty mButtonProperty = new TextDataProperty();
	private TextDataProperty mArtistProperty = new TextDataProperty();
	private TextDataProperty mTrackProperty = new TextDataProperty();
	private TextDataProperty mClockProperty = new TextDataProperty();
	
	/**
	 * Written by button on every accepted press and reset by startPlugin.
	 */
	long mLastButtonTime = 0; // Time of last button press.
	String mLastButton = null; // Direction of last button press.
	boolean mLastButtonLong = false; // Flag for last button pressed long.
	
	private AlarmManager mAlarmManager = null; // Handles alarms.
	
	/**
	 * Replaced by a new instance on each registration and set to null after unregistering, so its
	 * isPlaying state starts false after each startWork.
	 */
	private ServiceReceiver mServiceReceiver = null; // BroadcastReceiver object.
	
	private boolean mAdvancedUser = false; // Flag for advanced user level.
	
	/**
	 * Used as Message.what so stopUpdates can remove pending screens by kind; none of them is 0,
	 * so a plain Handler.post, which leaves what at 0, is never removed by stopUpdates.
	 */
	private static final int MSG_TYPE_BACKGROUND = 1; // msg type for background update.
	private static final int MSG_TYPE_VOLUME = 2; // msg type for volume update.
	private static final int MSG_TYPE_PLAYER = 3; // msg type for player update.
	private static final int MSG_TYPE_INFO = 4; // msg type for player info update.
	private static final int MSG_TYPE_CLOCK = 5; // msg type for clock update.
	private static final int MSG_TYPE_CLEAR = 6; // msg type for screen clear.
	
	private static final int MODE_ON = 0; // Advanced user on mode.
	private static final int MODE_CLOCK = 1; // Advanced user clock mode.
	private static final int MODE_OFF = 2; // Advanced user off mode.
	private static final int MODE_STOP = 3; // Advanced user stop music mode.
	
	/**
	 * Action of the broadcast fired by the repeating clock alarm; it is also in the receiver's
	 * filter, so the alarm reaches ServiceReceiver only while that receiver is registered.
	 */
	private static final String INTENT_CLOCK = "net.fenrilix.intellego.liveview.poweramp.CLOCK"; // Clock event intent.
	
	private static final String BROADCAST_ALBUM = "album"; // Intent string extra album.
	private static final String BROADCAST_TRACK = "track"; // Intent string extra track.
	private static final String BROADCAST_ARTIST = "artist"; // Intent string extra artist.
	private static final String BROADCAST_ISPLAYING = "isplaying"; // boolean extra from various intents for playing status.
	private static final String BROADCAST_PLAYING = "playing"; // boolean extra from various intents for playing status.
	private static final String BROADCAST_STATE = "state"; // int extra for state.

	/**
	 * ServiceReceiver sorts player actions into three groups: complete actions mean stopped, state
	 * actions carry or toggle the playing flag, meta actions mean playing; actions in none of the
	 * groups get their status from the playing, isplaying or state extras.
	 */
	private static final String BROADCAST_ACTION_STOCK_STATE = "com.android.music.playstatechanged"; // Playing status from stock player.
	private static final String BROADCAST_ACTION_STOCK_META = "com.android.music.metachanged"; // Same as above.
	private static final String BROADCAST_ACTION_STOCK_COMPLETE = "com.android.music.playbackcomplete"; // Same as above.
	
	private static final String BROADCAST_ACTION_HTC_STATE = "com.htc.music.playstatechanged"; // Playing status from HTC player.
	private static final String BROADCAST_ACTION_HTC_META = "com.htc.music.metachanged"; // Same as above.
	
	private static final String BROADCAST_ACTION_LASTFM_STATE = "fm.last.android.playstatechanged"; // Last FM playing status.
	private static final String BROADCAST_ACTION_LASTFM_META = "fm.last.android.metachanged"; // Same as above.
	private static final String BROADCAST_ACTION_LASTFM_COMPLETE = "fm.last.android.playbackcomplete"; // Same as above.
	
	private static final String BROADCAST_ACTION_SLS = "com.adam.aslfms.notify.playstatechanged"; // Intent with state for actual playing status.

	private static final String BROADCAST_ACTION_DROID = "net.jjc1138.android.scrobbler.action.MUSIC_STATUS"; // Intent with playing flag.
	
	// Samsung.
	private static final String BROADCAST_ACTION_SAMSUNG_STATE = "com.samsung.sec.android.app.music.playstatechanged"; // Playing status.
	private static final String BROADCAST_ACTION_SAMSUNG_META = "com.samsung.sec.android.app.music.metachanged"; // Same as above.
	private static final String BROADCAST_ACTION_SAMSUNG_COMPLETE = "com.samsung.sec.android.app.music.playbackcomplete"; // Same as above.
	
	// Samsung, second package name.
	private static final String BROADCAST_ACTION_SAMSUNG_STATE_V2 = "com.samsung.sec.android.MusicPlayer.playstatechanged"; // Playing status.
	private static final String BROADCAST_ACTION_SAMSUNG_META_V2 = "com.samsung.sec.android.MusicPlayer.metachanged"; // Same as above.
	private static final String BROADCAST_ACTION_SAMSUNG_COMPLETE_V2 = "com.samsung.sec.android.MusicPlayer.playbackcomplete"; // Same as above.
	
	// Samsung, third package name.
	private static final String BROADCAST_ACTION_SAMSUNG_STATE_V3 = "com.sec.android.app.music.playstatechanged"; // Playing status.
	private static final String BROADCAST_ACTION_SAMSUNG_META_V3 = "com.sec.android.app.music.metachanged"; // Same as above.
	private static final String BROADCAST_ACTION_SAMSUNG_COMPLETE_V3 = "com.sec.android.app.music.playbackcomplete"; // Same as above.
	
	/**
	 * Runs on every start request, but the mHandler null check limits bitmap decoding and
	 * preference loading to the first call; the alarm manager is fetched each time. The defaults
	 * passed here must match those in onSharedPreferenceChangedExtended, or a displayed value
	 * would jump when the first preference edit arrives.
	 */
	@Override
	public void onStart(Intent intent, int startId)
	{
		super.onStart(intent, startId);
		mAlarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
		if (mHandler == null) {
			mHandler = new Handler();
			mVol0 = BitmapFactory.decodeStream(getResources().openRawResource(net.fenrilix.intellego.liveview.poweramp.R.drawable.vol_0));
			mVol1 = BitmapFactory.decodeStream(getResources().openRawResource(net.fenrilix.intellego.liveview.poweramp.R.drawable.vol_1));
			mVol2 = BitmapFactory.decodeStream(getResources().openRawResource(net.fenrilix.intellego.liveview.poweramp.R.drawable.vol_2));
			mVol3 = BitmapFactory.decodeStream(getResources().openRawResource(net.fenrilix.intellego.liveview.poweramp.R.drawable.vol_3));
			mVol4 = BitmapFactory.decodeStream(getResources().openRawResource(net.fenrilix.intellego.liveview.poweramp.R.drawable.vol_4));
			mVol5 = BitmapFactory.decodeStream(getResources().openRawResource(net.fenrilix.intellego.liveview.poweramp.R.drawable.vol_5));
			mStop = BitmapFactory.decodeStream(getResources().openRawResource(net.fenrilix.intellego.liveview.poweramp.R.drawable.stop));
			mClockBkg = BitmapFactory.decodeStream(getResources().openRawResource(net.fenrilix.intellego.liveview.poweramp.R.drawable.clockbkg));
			mReadyBkg = BitmapFactory.decodeStream(getResources().openRawResource(net.fenrilix.intellego.liveview.poweramp.R.drawable.readybkg));
			mVolumeBkg = BitmapFactory.decodeStream(getResources().openRawResource(net.fenrilix.intellego.liveview.poweramp.R.drawable.volumebkg));
			
			// Load preferences into classes for easy access.
			// Artist.
			mArtistProperty.setColor(mSharedPreferences.getInt(PREFERENCES_ARTIST_COLOR, 0xFF1A8DDF));
			mArtistProperty.setInitFontSize(mSharedPreferences.getInt(PREFERENCES_ARTIST_SIZE, 18));
			mArtistProperty.setPosY(mSharedPreferences.getInt(PREFERENCES_ARTIST_POSITION, 53));
			// Align and rows are stored as strings, so the default "1" is parsed to the int 1.
			mArtistProperty.setAlign(Integer.parseInt(mSharedPreferences.getString(PREFERENCES_ARTIST_ALIGN, "1")));
			mArtistProperty.setBorder(mSharedPreferences.getString(PREFERENCES_ARTIST_BORDER, "bottom"));
			mArtistProperty.setSizeDecrease(mSharedPreferences.getInt(PREFERENCES_ARTIST_SIZE_DECREASE, 20));
			mArtistProperty.setRows(Integer.parseInt(mSharedPreferences.getString(PREFERENCES_ARTIST_ROWS, "1")));
			// Stroke is fixed on for every property and is not read from preferences.
			mArtistProperty.setStroke(true);
			
			// Track.
			mTrackProperty.setColor(mSharedPreferences.getInt(PREFERENCES_TRACK_COLOR, 0xFFFFC55F));
			mTrackProperty.setInitFontSize(mSharedPreferences.getInt(PREFERENCES_TRACK_SIZE, 18));
			mTrackProperty.setPosY(mSharedPreferences.getInt(PREFERENCES_TRACK_POSITION, 70));
			mTrackProperty.setAlign(Integer.parseInt(mSharedPreferences.getString(PREFERENCES_TRACK_ALIGN, "1")));
			mTrackProperty.setBorder(mSharedPreferences.getString(PREFERENCES_TRACK_BORDER, "top"));
			mTrackProperty.setSizeDecrease(mSharedPreferences.getInt(PREFERENCES_TRACK_SIZE_DECREASE, 20));
			mTrackProperty.setRows(Integer.parseInt(mSharedPreferences.getString(PREFERENCES_TRACK_ROWS, "2")));
			mTrackProperty.setStroke(true);
			
			// Button.
			mButtonProperty.setColor(mSharedPreferences.getInt(PREFERENCES_BUTTON_COLOR, 0xFFFFFF00));
			mButtonProperty.setInitFontSize(mSharedPreferences.getInt(PREFERENCES_BUTTON_SIZE, 15));
			mButtonProperty.setPosY(mSharedPreferences.getInt(PREFERENCES_BUTTON_POSITION, 54));
			mButtonProperty.setAlign(Integer.parseInt(mSharedPreferences.getString(PREFERENCES_BUTTON_ALIGN, "1")));
			mButtonProperty.setBorder(mSharedPreferences.getString(PREFERENCES_BUTTON_BORDER, "top"));
			mButtonProperty.setSizeDecrease(mSharedPreferences.getInt(PREFERENCES_BUTTON_SIZE_DECREASE, 10));
			mButtonProperty.setRows(1);
			mButtonProperty.setStroke(true);
			
			// Clock.
			mClockProperty.setColor(mSharedPreferences.getInt(PREFERENCES_CLOCK_COLOR, 0xFF999999));
			mClockProperty.setInitFontSize(mSharedPreferences.getInt(PREFERENCES_CLOCK_SIZE, 30));
			mClockProperty.setPosY(mSharedPreferences.getInt(PREFERENCES_CLOCK_POSITION, 49));
			mClockProperty.setAlign(Integer.parseInt(mSharedPreferences.getString(PREFERENCES_CLOCK_ALIGN, "1")));
			mClockProperty.setBorder(mSharedPreferences.getString(PREFERENCES_CLOCK_BORDER, "top"));
			// Clock size decrease, rows and bold style are fixed here, and no preference change
			// updates them later.
			mClockProperty.setSizeDecrease(0);
			mClockProperty.setRows(1);
			mClockProperty.setStroke(true);
			mClockProperty.setStyle(Typeface.BOLD);
		}
	}

	public void onCreate() {
		super.onCreate();	
	}

	public void onDestroy() {
		super.onDestroy();
		// stopWork cancels the alarm, unregisters the receiver and removes pending screens, so
		// none of them outlives the service.
		stopWork(); // Just in case.
	}

	
	/*
	 * Override methods and basic plugin startup methods.
	 */
	
	@Override
	protected boolean isSandboxPlugin() {
		// isSandboxPlugin should match the sandboxPlugin value in the plugin manifest android:name="com.sonyericsson.extras.liveview.sandboxPluginId"
		//
		// false - The API can be used to display and control a DISPLAY application installed via an APK.
		// true  - The API can also be used to display and control a SANDBOX application embedded into the LiveViewService.
		return true;
	}

	/**
	 * Does nothing until startPlugin has set mPluginRunning. With pluginEnabled on (default true)
	 * it vibrates, registers the broadcast receiver and draws the ready screen; with it off it
	 * shows the stop icon, which also puts mUserMode in stop mode.
	 */
	@Override
	protected void startWork() {
		if (mPluginRunning)
		{
			Log.d("LV Music Plugin", "Start work.");
			if (mSharedPreferences.getBoolean("pluginEnabled", true))
			{
				vibrate(100);
				setServiceReceiver(true);
				sendStart();
			}
			else
			{
				sendStop();
			}
		}
	}

	/**
	 * stopUpdates runs before sendStop, so the delayed clear that sendStop queues is not removed
	 * at once; the stop icon is only sent while the plugin is running.
	 */
	@Override
	protected void stopWork() {
		Log.d("LV Music Plugin", "Stop work.");
		stopResources();
		stopUpdates();
		if (mPluginRunning)
		{
			sendStop();
		}
	}
	
	@Override
	protected void onServiceConnectedExtended(ComponentName className, IBinder service) {
	}

	@Override
	protected void onServiceDisconnectedExtended(ComponentName className) {
	}	
	
	/**
	 * Updates only the property field matching the changed key, with the same defaults as onStart;
	 * settings such as art, hints and vibrate need no copy because they are read from preferences
	 * each time they are used.
	 */
	@Override
	protected void onSharedPreferenceChangedExtended(SharedPreferences prefs, String key) {
		// Keep values in other objects up to date.
		// Artist.
		if (key.equals(PREFERENCES_ARTIST_COLOR))
		{
			mArtistProperty.setColor(prefs.getInt(PREFERENCES_ARTIST_COLOR, 0xFF1A8DDF));
		}
		if (key.equals(PREFERENCES_ARTIST_SIZE))
		{
			mArtistProperty.setInitFontSize(prefs.getInt(PREFERENCES_ARTIST_SIZE, 18));
		}
		if (key.equals(PREFERENCES_ARTIST_POSITION))
		{
			mArtistProperty.setPosY(prefs.getInt(PREFERENCES_ARTIST_POSITION, 53));
		}
		if (key.equals(PREFERENCES_ARTIST_ALIGN))
		{
			mArtistProperty.setAlign(Integer.parseInt(prefs.getString(PREFERENCES_ARTIST_ALIGN, "1")));
		}
		if (key.equals(PREFERENCES_ARTIST_BORDER))
		{
			mArtistProperty.setBorder(prefs.getString(PREFERENCES_ARTIST_BORDER, "bottom"));
		}
		if (key.equals(PREFERENCES_ARTIST_SIZE_DECREASE))
		{
			mArtistProperty.setSizeDecrease(prefs.getInt(PREFERENCES_ARTIST_SIZE_DECREASE, 20));
		}
		if (key.equals(PREFERENCES_ARTIST_ROWS))
		{
			mArtistProperty.setRows(Integer.parseInt(prefs.getString(PREFERENCES_ARTIST_ROWS, "1")));
		}
		
		// Track.
		if (key.equals(PREFERENCES_TRACK_COLOR))
		{
			mTrackProperty.setColor(prefs.getInt(PREFERENCES_TRACK_COLOR, 0xFFFFC55F));
		}
		if (key.equals(PREFERENCES_TRACK_SIZE))
		{
			mTrackProperty.setInitFontSize(prefs.getInt(PREFERENCES_TRACK_SIZE, 18));
		}
		if (key.equals(PREFERENCES_TRACK_POSITION))
		{
			mTrackProperty.setPosY(prefs.getInt(PREFERENCES_TRACK_POSITION, 70));
		}
		if (key.equals(PREFERENCES_TRACK_ALIGN))
		{
			mTrackProperty.setAlign(Integer.parseInt(prefs.getString(PREFERENCES_TRACK_ALIGN, "1")));
		}
		if (key.equals(PREFERENCES_TRACK_BORDER))
		{
			mTrackProperty.setBorder(prefs.getString(PREFERENCES_TRACK_BORDER, "top"));
		}
		if (key.equals(PREFERENCES_TRACK_SIZE_DECREASE))
		{
			mTrackProperty.setSizeDecrease(prefs.getInt(PREFERENCES_TRACK_SIZE_DECREASE, 20));
		}
		if (key.equals(PREFERENCES_TRACK_ROWS))
		{
			mTrackProperty.setRows(Integer.parseInt(prefs.getString(PREFERENCES_TRACK_ROWS, "2")));
		}
		
		// Clock.
		if (key.equals(PREFERENCES_CLOCK_COLOR))
		{
			mClockProperty.setColor(prefs.getInt(PREFERENCES_CLOCK_COLOR, 0xFF999999));
		}
		if (key.equals(PREFERENCES_CLOCK_SIZE))
		{
			mClockProperty.setInitFontSize(prefs.getInt(PREFERENCES_CLOCK_SIZE, 30));
		}
		if (key.equals(PREFERENCES_CLOCK_POSITION))
		{
			mClockProperty.setPosY(prefs.getInt(PREFERENCES_CLOCK_POSITION, 49));
		}
		if (key.equals(PREFERENCES_CLOCK_ALIGN))
		{
			mClockProperty.setAlign(Integer.parseInt(prefs.getString(PREFERENCES_CLOCK_ALIGN, "1")));
		}
		if (key.equals(PREFERENCES_CLOCK_BORDER))
		{
			mClockProperty.setBorder(prefs.getString(PREFERENCES_CLOCK_BORDER, "top"));
		}
		
		// Buttons.
		if (key.equals(PREFERENCES_BUTTON_COLOR))
		{
			mButtonProperty.setColor(prefs.getInt(PREFERENCES_BUTTON_COLOR, 0xFFFFFF00));
		}
		if (key.equals(PREFERENCES_BUTTON_SIZE))
		{
			mButtonProperty.setInitFontSize(prefs.getInt(PREFERENCES_BUTTON_SIZE, 15));
		}
		if (key.equals(PREFERENCES_BUTTON_POSITION))
		{
			mButtonProperty.setPosY(prefs.getInt(PREFERENCES_BUTTON_POSITION, 54));
		}
		if (key.equals(PREFERENCES_BUTTON_ALIGN))
		{
			mButtonProperty.setAlign(Integer.parseInt(prefs.getString(PREFERENCES_BUTTON_ALIGN, "1")));
		}
		if (key.equals(PREFERENCES_BUTTON_BORDER))
		{
			mButtonProperty.setBorder(prefs.getString(PREFERENCES_BUTTON_BORDER, "top"));
		}
		if (key.equals(PREFERENCES_BUTTON_SIZE_DECREASE))
		{
			mButtonProperty.setSizeDecrease(prefs.getInt(PREFERENCES_BUTTON_SIZE_DECREASE, 10));
		}
		
		
		// If in clock mode and clock mode preference is set to false, shut screen off.
		if (mUserMode == MODE_CLOCK)
		{
			if (key.equals(PREFERENCES_CLOCK_MODE))
			{
				if (!(prefs.getBoolean(PREFERENCES_CLOCK_MODE, true)))
				{
					mLiveViewAdapter.screenOff(mPluginId);
				}
			}
		}
	}

	/**
	 * Puts the plugin in MODE_ON and sets the running flag before startWork, clears track info and
	 * art left from an earlier run, and repeats the advanced-user check on every start.
	 */
	@Override
	protected void startPlugin() {
		Log.d("LV Music Plugin", "Start plugin.");
		mUserMode = MODE_ON;
		mPluginRunning = true;
		
		// Attempt to cleanup any residuals.
		mArtist = "";
		mTrack = "";
		mArt = null;
		mLastButtonTime = 0;
		mLastButton = null;
		mLastButtonLong = false;
		
		// Check user.
		mAdvancedUser = checkUser(this);
		
		startWork();
	}

	/**
	 * stopWork runs while mPluginRunning is still true, so the stop icon is shown before the flag
	 * is cleared and the mode reset; screenOnAuto comes last.
	 */
	@Override
	protected void stopPlugin() {
		Log.d("LV Music Plugin", "Stop plugin.");
		stopWork();
		mPluginRunning = false;
		mUserMode = MODE_OFF;
		mLiveViewAdapter.screenOnAuto(mPluginId); // Release forced on screen.
	}
	
	/**
	 * Both calls cope with nothing being active: setServiceReceiver catches the
	 * IllegalArgumentException from unregistering a receiver that is not registered, and
	 * cancelling an alarm with no match has no effect.
	 */
	private void stopResources() {
		setServiceReceiver(false);
		stopClock();
	}
	
	@Override
	protected void button(String buttonType, boolean doublepress, boolean longpress) {
		Log.d("LV Music Plugin", "Button pressed - type " + buttonType + ", doublepress " + doublepress + ", longpress " + longpress);
		if (!(mSharedPreferences.getBoolean("pluginEnabled", true)))
		{
			sendStop();
		}
		else
		{
			// With the plugin enabled, the press is recorded and then handled by buttonAction
			// according to the current mode; when disabled, every press only shows the stop icon.
			mLastButtonTime = System.currentTimeMillis();
			mLastButton = buttonType;
			mLastButtonLong = longpress;
			// Send to button action.
			buttonAction(buttonType, longpress);
		}
	}
	
	@Override
	protected void displayCaps(int displayWidthPx, int displayHeigthPx) {
		Log.d("LV Music Plugin", "Display caps - width " + displayWidthPx + ", height " + displayHeigthPx);
	}
	
	@Override
	protected void openInPhone(String openInPhoneAction) {
	}
	
	@Override
	protected void onUnregistered() throws RemoteException {
		Log.d("LV Music Plugin", "Service onUnregistered().");
		stopWork();
	}
	
	
	/*
	 * Modified screen mode override.
	 */
	@Override
	protected void screenMode(int mode) {
		// mode 0 means the display went off; any other value means on.
		Log.d("LV Music Plugin", "Screen Mode - screen is now " + (mode == 0 ? "OFF" : "ON"));
		if (mode == 0) { // Off.
			// The display is cleared first on every off event, so the state change below starts
			// from a blank screen.
			quickClear();
			if (mUserMode == MODE_ON) {
				// Example with clock mode enabled: ON, screen off, becomes CLOCK; screen off
				// again, becomes OFF with alarm and updates stopped; screen on, becomes CLOCK
				// again. In MODE_STOP an off event redraws the stop icon.
				if (mSharedPreferences.getBoolean(PREFERENCES_CLOCK_MODE, true)) {
					mUserMode = MODE_CLOCK;
					startClock();
				} else {
					mUserMode = MODE_OFF;
					stopUpdates();
				}
			} else if (mUserMode == MODE_CLOCK) {			
				mUserMode = MODE_OFF;
				stopClock();
				stopUpdates();
			} else if (mUserMode == MODE_STOP) {
				sendStop();
			} 
		} else { // On.
			// Turning the screen on only acts in MODE_OFF; in ON, CLOCK and STOP it changes
			// nothing.
			if (mUserMode == MODE_OFF) {
				if (mSharedPreferences.getBoolean(PREFERENCES_CLOCK_MODE, true)) {
					mUserMode = MODE_CLOCK;
					startClock();
				} else {
					mUserMode = MODE_ON;
					mLiveViewAdapter.screenOn(mPluginId);
					// Advanced users with real media info on (default) see the info screen with
					// the last known artist and track; everyone else sees the ready background.
					if (mAdvancedUser && mSharedPreferences.getBoolean(PREFERENCES_REAL_MEDIA_INFO, true))
					{
						scheduleInfo();
					}
					else
					{
						scheduleBackground();
					}
				}
			}
		}
	}
	
	
	/*
	 * Plugin action (internally derived).
	 */
	
	private void stopUpdates() {
		// Stop all updates.
		mHandler.removeMessages(MSG_TYPE_BACKGROUND);
		// Removal goes by what code alone, so every pending screen of every kind is dropped,
		// including delayed returns to info or background and the delayed clear; each immediate
		// scheduler calls this first so only the newest screen runs.
		mHandler.removeMessages(MSG_TYPE_CLOCK);
		mHandler.removeMessages(MSG_TYPE_VOLUME);
		mHandler.removeMessages(MSG_TYPE_PLAYER);
		mHandler.removeMessages(MSG_TYPE_INFO);
		mHandler.removeMessages(MSG_TYPE_CLEAR);
	}
	
	/**
	 * Drops pending screens and redraws the clock at once; used on start of clock mode, on each
	 * minute alarm and on player changes while in clock mode.
	 */
	private void scheduleClock() {
		// Schedule a clock update.
		stopUpdates();
		Message msg = Message.obtain(mHandler, mClock);
		msg.what = MSG_TYPE_CLOCK;
		mHandler.sendMessage(msg);
	}	
	
	/**
	 * Delayed variant used by screen runnables to return to the ready screen; it cancels nothing,
	 * and a later immediate schedule call removes it if the user acts first.
	 */
	private void scheduleBackground(int delay) {
		// Schedule a background update.
		Message msg = Message.obtain(mHandler, mBackground);
		msg.what = MSG_TYPE_BACKGROUND;
		mHandler.sendMessageDelayed(msg, delay);
	}
	
	/**
	 * Immediate variant that first drops pending screens, so a stale delayed info or volume return
	 * cannot overwrite the ready screen.
	 */
	private void scheduleBackground() {
		// Schedule a background update.
		stopUpdates();
		Message msg = Message.obtain(mHandler, mBackground);
		msg.what = MSG_TYPE_BACKGROUND;
		mHandler.sendMessage(msg);
	}
	
	/**
	 * No stopUpdates here, so screens already queued still run; the clear is removed if an
	 * immediate schedule call comes within the delay.
	 */
	private void scheduleClear(int delay) {
		// Schedule a screen clear.
		Message msg = Message.obtain(mHandler, mClear);
		msg.what = MSG_TYPE_CLEAR;
		mHandler.sendMessageDelayed(msg, delay);
	}
	
	/**
	 * Stores the button code on the shared Volume runnable before posting; code 0 redraws the
	 * level without changing it.
	 */
	private void scheduleVolume(int button) {
		// Schedule a volume update.
		stopUpdates();
		mVolume.volumeButton = button;
		Message msg = Message.obtain(mHandler, mVolume);
		msg.what = MSG_TYPE_VOLUME;
		mHandler.sendMessage(msg);
	}
	
	private void schedulePlayer(int button) {
		// Schedule a player update.
		stopUpdates();
		mPlayer.playerButton = button;
		Message msg = Message.obtain(mHandler, mPlayer);
		msg.what = MSG_TYPE_PLAYER;
		mHandler.sendMessage(msg);
	}
	
	/**
	 * Sets how long Info waits before returning to the background; the no-argument variant below
	 * keeps the timeout set last, which is 0 before any broadcastInfo call.
	 */
	private void scheduleInfo(int timeout) {
		// Schedule a player info update.
		stopUpdates();
		mInfo.displayTimeout = timeout;
		Message msg = Message.obtain(mHandler, mInfo);
		msg.what = MSG_TYPE_INFO;
		mHandler.sendMessage(msg);
	}
	
	private void scheduleInfo() {
		// Schedule a player info update.
		stopUpdates();
		Message msg = Message.obtain(mHandler, mInfo);
		msg.what = MSG_TYPE_INFO;
		mHandler.sendMessage(msg);
	}
	
	/**
	 * Used after the volume and player screens to come back to the info screen without cancelling
	 * anything.
	 */
	private void scheduleInfoDelayed(int delay) {
		// Schedule a delayed player info update.
		Message msg = Message.obtain(mHandler, mInfo);
		msg.what = MSG_TYPE_INFO;
		mHandler.sendMessageDelayed(msg, delay);
	}
	
	private void buttonVolume(int mode) {
		// 0 = neutral, 1 = up, 2 = down.
		scheduleVolume(mode);
	}
	
	private void buttonPlayer(int mode) {
		// 0 = neutral, 1 = next, 2 = previous, 3 = playpause.
		schedulePlayer(mode);
	}
	
	/**
	 * The preference check and the adapter call both run on the new thread, so the caller never
	 * waits on them; durationMs is captured by the anonymous class.
	 */
	private void vibrate(int durationMs) {
		// Start a new thread to vibrate, to keep things moving along.
		Thread t = new Thread() {
		     public void run() {
		    	 if (mSharedPreferences.getBoolean(PREFERENCES_VIBRATE, true)) {
		    		 mLiveViewAdapter.vibrateControl(mPluginId, 0, durationMs);
				 }
		     }
		};
		t.start();
	}
	
	/**
	 * Draws the clock at once, then sets an RTC_WAKEUP alarm at the next full minute. Example:
	 * when the current second is 42 the first alarm is (60 - 42) * 1000 = 18000 ms ahead and then
	 * repeats every 60000 ms; at second 0 it waits a full 60000 ms.
	 */
	private void startClock() {
		Log.d("LV Music Plugin", "Clock started.");
		mLiveViewAdapter.screenOn(mPluginId);
		scheduleClock();
		if (mAlarmManager != null)
		{
			mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + ((60 - Calendar.getInstance().get(Calendar.SECOND)) * 1000), 60000, alarmIntent());
		}
	}
	
	private void stopClock() {
		Log.d("LV Music Plugin", "Clock stopped.");
		if (mAlarmManager != null)
		{
			mAlarmManager.cancel(alarmIntent());
		}
	}
	
	/**
	 * Built the same way each time, with request code 0 and the same action, so the PendingIntent
	 * from stopClock matches the one set by startClock and cancel removes that alarm.
	 */
	private PendingIntent alarmIntent() {
		Intent intent = new Intent(INTENT_CLOCK);
		return PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	/**
	 * Direction names are compared ignoring case. In MODE_ON up and down map to volume codes 1 and
	 * 2, right, left and select to player codes 1, 2 and 3; in MODE_CLOCK only select acts,
	 * cancelling the alarm and leaving the clock; in MODE_OFF and MODE_STOP presses are ignored.
	 */
	private void buttonAction(String mode, boolean longPress) {
		if (mUserMode == MODE_ON) {
			if (mode.equalsIgnoreCase("up")) {
				buttonVolume(1);
			} else if (mode.equalsIgnoreCase("down")) {
				buttonVolume(2);
			} else if (mode.equalsIgnoreCase("right")) {
				buttonPlayer(1);
			} else if (mode.equalsIgnoreCase("left")) {
				buttonPlayer(2);
			} else if (mode.equalsIgnoreCase("select")) {
				buttonPlayer(3);
			}
		} else if (mUserMode == MODE_CLOCK) {
			if (mode.equalsIgnoreCase("select")) {
				stopClock();
				mUserMode = MODE_ON;
				mLiveViewAdapter.screenOn(mPluginId);
				if (mAdvancedUser && mSharedPreferences.getBoolean(PREFERENCES_REAL_MEDIA_INFO, true))
				{
					scheduleInfo();
				}
				else
				{
					scheduleBackground();
				}
			}
		}
	}
	
	/**
	 * Enters MODE_STOP, forces the screen on, draws only the stop icon and clears it 2000 ms
	 * later; while in this mode buttons and media broadcasts are ignored and a screen-off event
	 * redraws the icon.
	 */
	private void sendStop() {
		Log.d("LV Music Plugin", "Service sendStop().");
		mUserMode = MODE_STOP;
		mLiveViewAdapter.screenOn(mPluginId);
		TextData textData = new TextData();
		textData.addBitmapCenter(mStop);
		textData.sendMultiTextBitmap(mLiveViewAdapter, mPluginId);
		scheduleClear(2000);
	}
	
	/**
	 * Returns to MODE_ON and draws the ready screen at once, dropping any pending screen.
	 */
	private void sendStart() {
		Log.d("LV Music Plugin", "Service sendStart().");
		mUserMode = MODE_ON;
		mLiveViewAdapter.screenOn(mPluginId);
		scheduleBackground();
	}
	
	/**
	 * Any exception from the adapter is logged and swallowed, so callers such as screenMode go on
	 * with their state change.
	 */
	private void quickClear() {
		try {
			mLiveViewAdapter.clearDisplay(mPluginId);
			} catch (Exception e) {
					Log.e("LV Music Plugin", "Failed to clear display.");
				}
	}
	
	/**
	 * Layers the clock background, then the current track art, then the clock text, and sends the
	 * result through the adapter. Non-advanced users always get the background whatever the hints
	 * preference says; art needs an advanced user, a known mArt and clockArt on. When playback
	 * stops the receiver nulls mArt, so the next redraw drops the art.
	 */
	private void sendClockData() {
		TextData textData = new TextData();
		if (!mAdvancedUser || mSharedPreferences.getBoolean(PREFERENCES_HINTS, true))
		{
			textData.addBitmapCenter(mClockBkg);
		}
		if ((mArt != null) && mAdvancedUser && mSharedPreferences.getBoolean(PREFERENCES_CLOCK_ART, true))
		{
			addArt(textData, mArt);
		}
		mClockProperty.setText(TextData.time());
		textData.composeMultiRow(mClockProperty);
		textData.sendMultiTextBitmap(mLiveViewAdapter, mPluginId);
	}
	

	
	/*
	 * Helpers.
	 */
	

	private void broadcastInfo() {
		// Send media info.
		int timeout = Integer.parseInt(mSharedPreferences.getString(PREFERENCES_DISPLAY_TIMEOUT, "5")) * 1000;
		// The timeout preference holds seconds as a string; the default "5" gives 5 * 1000 = 5000
		// ms, after which Info returns to the ready screen when real media info is not in use.
		scheduleInfo(timeout);
	}
	
	/**
	 * Tries a JPEG named from artist and album in a fixed folder under external storage first,
	 * then asks MediaStore for the ALBUM_ART path of the album row whose artist and album match
	 * exactly; returns null when neither yields a decodable image. For artist A and album B the
	 * file tried ends in selected_aa/A - B.jpg.
	 */
	private Bitmap albumArt(String artist, String album) {
		// Find album art.
		Bitmap art = null; // no art found default.
		
		// See if album art exists on the SD card from poweramp. This is probably unnecessary.
		String aa = Environment.getExternalStorageDirectory() + "/Android/data/com.maxmpz.audioplayer/selected_aa/" + artist + " - " + album + ".jpg";
		File f = new File(aa);
		if (f != null) {
			if (f.exists()) {
				art = BitmapFactory.decodeFile(aa);
			}
		}
		
		// Check default art location.
		if (art == null) {
			Uri uri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
			String[] projection = new String[] {
			        MediaStore.Audio.Albums.ALBUM_ART
			};

			String selection = MediaStore.Audio.Albums.ARTIST + "=? AND " + MediaStore.Audio.Albums.ALBUM + "=?";
			String[] selectArgs = new String[] {
			        artist, album
			};

			// Artist and album go in as selection arguments, so quotes in them need no escaping;
			// only the first matching row is used.
			Cursor cursor = getContentResolver().query(uri, projection, selection, selectArgs, null);
			if (cursor.moveToFirst())
			{
				aa = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));
				if (aa != null)
				{
					art = BitmapFactory.decodeFile(aa);
				}
			}
			cursor.close();
		}

		// Logs the last path tried: the file path, or the MediaStore value when the query returned
		// a row.
		Log.d("LV Music Plugin", "Album art path - " + aa);
		return art;
	}
	
	/**
	 * true creates a fresh receiver and registers it for the clock action and every player action;
	 * false unregisters the current one, ignoring the IllegalArgumentException thrown when it is
	 * not registered, and drops the reference.
	 */
	private void setServiceReceiver(boolean doSet) {
		// Register/Unregister the receiver.
		if (doSet) {
			// Register.
			mServiceReceiver = new ServiceReceiver();
			IntentFilter ifilter = new IntentFilter(INTENT_CLOCK);
			ifilter.addAction(BROADCAST_ACTION_SLS);
			ifilter.addAction(BROADCAST_ACTION_DROID);
			ifilter.addAction(BROADCAST_ACTION_HTC_STATE);
			ifilter.addAction(BROADCAST_ACTION_HTC_META);
			ifilter.addAction(BROADCAST_ACTION_STOCK_STATE);
			ifilter.addAction(BROADCAST_ACTION_STOCK_META);
			ifilter.addAction(BROADCAST_ACTION_STOCK_COMPLETE);
			ifilter.addAction(BROADCAST_ACTION_LASTFM_STATE);
			ifilter.addAction(BROADCAST_ACTION_LASTFM_META);
			ifilter.addAction(BROADCAST_ACTION_LASTFM_COMPLETE);
			ifilter.addAction(BROADCAST_ACTION_SAMSUNG_STATE);
			ifilter.addAction(BROADCAST_ACTION_SAMSUNG_META);
			ifilter.addAction(BROADCAST_ACTION_SAMSUNG_COMPLETE);
			ifilter.addAction(BROADCAST_ACTION_SAMSUNG_STATE_V2);
			ifilter.addAction(BROADCAST_ACTION_SAMSUNG_META_V2);
			ifilter.addAction(BROADCAST_ACTION_SAMSUNG_COMPLETE_V2);
			ifilter.addAction(BROADCAST_ACTION_SAMSUNG_STATE_V3);
			ifilter.addAction(BROADCAST_ACTION_SAMSUNG_META_V3);
			ifilter.addAction(BROADCAST_ACTION_SAMSUNG_COMPLETE_V3);
			ifilter.setPriority(1000);
			registerReceiver(mServiceReceiver, ifilter);
			Log.d("LV Music Plugin", "Service receiver registered.");
		} else {
			try {
				// Unregister.
				unregisterReceiver(mServiceReceiver);
				Log.d("LV Music Plugin", "Service receiver unregistered.");
			} catch (IllegalArgumentException e) {
				// Ignore.
			}
			mServiceReceiver = null;
		}
	}
	
	/**
	 * Art is square: the single artSize preference (default 96) sets both height and width.
	 * Info.run builds the same property inline, so both places must change together.
	 */
	private void addArt(TextData textData, Bitmap bitmap) {
		BitmapProperty bitmapProperty = new BitmapProperty();
		bitmapProperty.setBitmap(bitmap);
		bitmapProperty.setBitmapHeight(mSharedPreferences.getInt(PREFERENCES_ART_SIZE, 96));
		bitmapProperty.setBitmapWidth(mSharedPreferences.getInt(PREFERENCES_ART_SIZE, 96));
		bitmapProperty.setBitmapAlign(Integer.parseInt(mSharedPreferences.getString(PREFERENCES_ART_ALIGN, "1")));
		bitmapProperty.setBitmapTopPosition(mSharedPreferences.getInt(PREFERENCES_ART_POSITION, 16));
		bitmapProperty.setBitmapBorder(mSharedPreferences.getString(PREFERENCES_ART_BORDER, "top"));
	    textData.add(bitmapProperty);
	}
	
	/**
	 * Reads the first line of a key file on external storage. A "1*" or "2*" prefix selects the
	 * identity type and is stripped; any other line is kept whole and treated as type 1. Type 1
	 * collects the names of all accounts of type com.google, type 2 the device ID. Keys and
	 * identities go to Repository.checkString, whose result is returned.
	 */
	public static boolean checkUser(Context context) {
		ArrayList<String> accounts = new ArrayList<String>();
		String[] keys = new String[1];
		int keyType = 0; // 1 - Google Account. 2 - Phone ID.
		// Get keys.
		try {
			File fhandle = new File(Environment.getExternalStorageDirectory() + "/.LVPlugins/account.lic");
			BufferedReader buf = new BufferedReader(new FileReader(fhandle));
			keys[0] = buf.readLine();
			buf.close();
		} catch (FileNotFoundException e) {
			Log.e("LV Music Plugin", "A key file not found.");
		} catch (IOException e) {
			Log.e("LV Music Plugin", "A key file not found.");
		}
		
		if (keys[0] != null)
		{
			// Example: a line "2*XYZ" gives keyType 2 and key "XYZ"; a line "ABCD" gives keyType 1
			// and key "ABCD" unchanged.
			String type = keys[0].substring(0, 2);
			if (type.equals("1*"))
			{
				keyType = 1;
				keys[0] = keys[0].substring(2);
			}
			else if (type.equals("2*"))
			{
				keyType = 2;
				keys[0] = keys[0].substring(2);
			}
			else
			{
				keyType = 1;
			}	
		}
		
		// Get accounts.
		if (keyType == 1)
		{
			AccountManager am = AccountManager.get(context);
			Account[] licensedAccounts = am.getAccountsByType("com.google");
			for(Account account : licensedAccounts)
			{
				accounts.add(account.name);
			}
		}
		else if (keyType == 2)
		{
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE); 
			accounts.add(telephonyManager.getDeviceId());
		}
		
		String[] acArray = new String[accounts.size()];
		accounts.toArray(acArray);
		return Repository.checkString(keys, acArray, "LV Music Plugin");
	}
	
	
	/*
	 * Run function classes.
	 */
	
	
	private class Player implements Runnable {
		/**
		 * Any value other than 1 to 3 sends no key event and redraws the label left from the
		 * previous press.
		 */
		int playerButton = 0;
		
		/**
		 * The destination preference (default "global") picks the target: each recognised value
		 * pins the intent to one receiver class with setClassName, and any other value leaves it
		 * unset, so every receiver of ACTION_MEDIA_BUTTON may get it.
		 */
		public void run() {
			// Send proper button event for proper player.
			Intent i = new Intent(Intent.ACTION_MEDIA_BUTTON);
			String pref = mSharedPreferences.getString(PREFERENCES_DESTINATION, "global");
			if (pref.equalsIgnoreCase("htc")) {
				i.setClassName("com.htc.music", "com.htc.music.MediaButtonIntentReceiver");
			} else if (pref.equalsIgnoreCase("poweramp")) {
				i.setClassName("com.maxmpz.audioplayer", "com.maxmpz.audioplayer.player.PlayerMediaButtonReceiver");
			} else if (pref.equalsIgnoreCase("winamp")) {
				i.setClassName("com.nullsoft.winamp", "com.nullsoft.winamp.MediaButtonIntentReceiver");
			} else if (pref.equalsIgnoreCase("playerprotrial")) {
				i.setClassName("com.tbig.playerprotrial", "com.tbig.playerprotrial.MediaButtonIntentReceiver");
			} else if (pref.equalsIgnoreCase("playerpro")) {
				i.setClassName("com.tbig.playerpro", "com.tbig.playerpro.MediaButtonIntentReceiver");
			} else if (pref.equalsIgnoreCase("meridian")) {
				i.setClassName("org.iii.romulus.meridian", "org.iii.romulus.meridian.MediaButtonIntentReceiver");
			}
			
			// Buttons & hints.
			TextData textData = new TextData();
			if (!mAdvancedUser || mSharedPreferences.getBoolean(PREFERENCES_HINTS, true))
			{
				textData.addBitmapCenter(mReadyBkg);
			}
			
			if (playerButton == 1) {
				mButtonProperty.setText(getString(R.string.nexttrack));
				// Each action sends a key press and then a release, each as an ordered broadcast;
				// the same intent is reused, and putExtra replaces the key event before the second
				// send.
				i.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
				sendOrderedBroadcast(i, null);
				i.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT));
				sendOrderedBroadcast(i, null);
			} else if (playerButton == 2) {
				mButtonProperty.setText(getString(R.string.prevtrack));
				i.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
				sendOrderedBroadcast(i, null);
				i.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
				sendOrderedBroadcast(i, null);
			} else if (playerButton == 3) {
				mButtonProperty.setText(getString(R.string.playpause));
				i.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
				sendOrderedBroadcast(i, null);
				i.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
				sendOrderedBroadcast(i, null);
			}	
			textData.composeMultiRow(mButtonProperty);
			textData.sendMultiTextBitmap(mLiveViewAdapter, mPluginId);
			
			// Get real info, or if no player listening, back to background.
			if (mAdvancedUser && mSharedPreferences.getBoolean(PREFERENCES_REAL_MEDIA_INFO, true))
			{
				scheduleInfoDelayed(2000);
			}
			else
			{
				scheduleBackground(1000);
			}
		}
	}
	

	/**
	 * Draws the hint background, the current art, then artist and track text, all from fields
	 * filled by ServiceReceiver.
	 */
	private class Info implements Runnable {
		int displayTimeout = 0; // how long to diplay in milliseconds at this iteration.
		
		public void run() {
			// Buttons, hints & art.
			TextData textData = new TextData();
			if (!mAdvancedUser || mSharedPreferences.getBoolean(PREFERENCES_HINTS, true))
			{
				textData.addBitmapCenter(mReadyBkg);
			}
			BitmapProperty bitmapProperty = new BitmapProperty();
			// mArt may be null here when no art was found; it is passed on as it is.
			bitmapProperty.setBitmap(mArt);
			bitmapProperty.setBitmapHeight(mSharedPreferences.getInt(PREFERENCES_ART_SIZE, 96));
			bitmapProperty.setBitmapWidth(mSharedPreferences.getInt(PREFERENCES_ART_SIZE, 96));
			bitmapProperty.setBitmapAlign(Integer.parseInt(mSharedPreferences.getString(PREFERENCES_ART_ALIGN, "1")));
			bitmapProperty.setBitmapTopPosition(mSharedPreferences.getInt(PREFERENCES_ART_POSITION, 16));
			bitmapProperty.setBitmapBorder(mSharedPreferences.getString(PREFERENCES_ART_BORDER, "top"));
			textData.add(bitmapProperty);
			mArtistProperty.setText(mArtist);
			textData.composeMultiRow(mArtistProperty);
			mTrackProperty.setText(mTrack);
			textData.composeMultiRow(mTrackProperty);
			textData.sendMultiTextBitmap(mLiveViewAdapter, mPluginId);
			
			// Schedule back to background screen in case no further updates occur (less likely with advanced mode on, due to real time updates).
			if (!mAdvancedUser || !mSharedPreferences.getBoolean(PREFERENCES_REAL_MEDIA_INFO, true))
			{
				// Example: with the default 5-second timeout the ready screen replaces the info
				// after 5000 ms unless a newer screen drops this message first.
				scheduleBackground(displayTimeout);
			}	
		}	
	}
	
	
	/**
	 * Runs on mHandler's thread like the other screens, so a clock draw never overlaps another
	 * screen's draw.
	 */
	private class Clock implements Runnable {
		public void run() {
			// Send Time data.
			sendClockData();	
		}
	}
	
	
	/**
	 * For an advanced user with hints off nothing is added before sending.
	 */
	private class Background implements Runnable {
		public void run() {
			// Send Background data.
			TextData textData = new TextData();
			if (!mAdvancedUser || mSharedPreferences.getBoolean(PREFERENCES_HINTS, true))
			{
				textData.addBitmapCenter(mReadyBkg);
			}
			textData.sendMultiTextBitmap(mLiveViewAdapter, mPluginId);
		}	
	}
	
	
	/**
	 * Queued by sendStop; an immediate schedule call within its delay removes it through
	 * stopUpdates.
	 */
	private class Clear implements Runnable {
		public void run() {
			// Clear screen.
			quickClear();
		}
	}
	
	
	/**
	 * The volume index is turned into a fraction of the maximum and mapped to six icons in steps
	 * of 0.2. Example: max 15 and level 7 give 7 / 15 = 0.467, above 0.4 but not 0.6, so mVol3 is
	 * shown; level 0 gives mVol0.
	 */
	private class Volume implements Runnable {
		int volumeButton = 0;
		
		public void run() {
			// Volume action.
			AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
			// Held as double so the division below is not integer division, which would give only
			// 0 or 1.
			double max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			
			// Step volume.			
		    if (volumeButton == 1) {
		    	// FLAG_SHOW_UI also shows the phone's own volume panel.
		    	audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
		    } else if (volumeButton == 2) {
		    	audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
		    }

		    // Send data.
		    double now = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		    // The level is read after the adjustment, so the icon shows the new volume.
		    double vol = now / max;  
		    TextData textData = new TextData();
		    if (!mAdvancedUser || mSharedPreferences.getBoolean(PREFERENCES_HINTS, true))
			{
				textData.addBitmapCenter(mVolumeBkg);
			}
		    if (vol > 0.8) {
		    	textData.addBitmapCenter(mVol5);
		    } else if (vol > 0.6) {
		    	textData.addBitmapCenter(mVol4);
		    } else if (vol > 0.4) {
		    	textData.addBitmapCenter(mVol3);
		    } else if (vol > 0.2) {
		    	textData.addBitmapCenter(mVol2);
		    } else if (vol > 0.0) {
		    	textData.addBitmapCenter(mVol1);
		    } else { // is 0
		    	textData.addBitmapCenter(mVol0);
		    }
		    textData.sendMultiTextBitmap(mLiveViewAdapter, mPluginId);
		    
		    // Schedule return to info or background screen.
		    if (mAdvancedUser && mSharedPreferences.getBoolean(PREFERENCES_REAL_MEDIA_INFO, true))
			{
		    	// Both returns wait 1000 ms; a further press within that time drops the return
		    	// through stopUpdates.
		    	scheduleInfoDelayed(1000);
			}
		    else
		    {
		    	scheduleBackground(1000);
		    }
		}
	}
	
	
	/**
	 * Handles the minute alarm and every registered player broadcast on the main thread, updating
	 * the shared track fields and scheduling the next screen.
	 */
	private class ServiceReceiver extends BroadcastReceiver { 		
		/**
		 * Kept across broadcasts; state actions without a playing flag flip it.
		 */
		boolean isPlaying = false; // Player is playing.
		
		public void onReceive (Context context, Intent intent) {
			// Clock.
			if (intent.getAction().equals(INTENT_CLOCK)) {
				// Alarms arriving outside clock mode are ignored; the repeating alarm keeps firing
				// until stopClock cancels it.
				if(mUserMode == MODE_CLOCK)
				{
					// Get wake lock to make sure update gets completed, then release.
					PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
					PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"LV Music Plugin");
			        wakeLock.acquire();
					Log.d("LV Music Plugin", "Alarm received.");

				    // scheduleClock posts with no delay to the same handler, so the release posted
				    // next runs after the draw; post leaves what at 0, so stopUpdates never
				    // removes the release.
				    scheduleClock();
				    // Released by a message queued after the clock update, once it has run.
				    mHandler.post(new Runnable() { public void run() { wakeLock.release(); } });
				}
			} else if ((mUserMode == MODE_ON) || (mUserMode == MODE_CLOCK)) {
				// Media info.
				if (mSharedPreferences.getBoolean(PREFERENCES_MEDIA_INFO, true)) {
					// Player broadcasts only count in MODE_ON or MODE_CLOCK and while
					// showMediaInfo is on; intents without extras are skipped entirely and keep
					// the previous track info.
					Bundle bundle = intent.getExtras();
					String action = intent.getAction();
					if ((bundle != null) && (action != null)) {
						// Reset track info variables.
						mArtist = "";
						mTrack = "";
						mArt = null;
						Log.d("LV Music Plugin", "POSSIBLE media info received.");
						Log.d("LV Music Plugin", "Intent action - " + action);
						
						// Get playing status.
						if (action.equalsIgnoreCase(BROADCAST_ACTION_LASTFM_COMPLETE) ||
								action.equalsIgnoreCase(BROADCAST_ACTION_STOCK_COMPLETE) ||
								action.equalsIgnoreCase(BROADCAST_ACTION_SAMSUNG_COMPLETE) ||
								action.equalsIgnoreCase(BROADCAST_ACTION_SAMSUNG_COMPLETE_V2) ||
								action.equalsIgnoreCase(BROADCAST_ACTION_SAMSUNG_COMPLETE_V3)
								) {
							isPlaying = false;
						} else if (action.equalsIgnoreCase(BROADCAST_ACTION_LASTFM_STATE) ||
								action.equalsIgnoreCase(BROADCAST_ACTION_STOCK_STATE) ||
								action.equalsIgnoreCase(BROADCAST_ACTION_SAMSUNG_STATE) ||
								action.equalsIgnoreCase(BROADCAST_ACTION_SAMSUNG_STATE_V2) ||
								action.equalsIgnoreCase(BROADCAST_ACTION_SAMSUNG_STATE_V3)
								) {
							// State actions take the playing flag they carry; without one each
							// flips the stored status, while complete and meta actions set it outright.
							isPlaying = bundle.containsKey(BROADCAST_PLAYING) ? bundle.getBoolean(BROADCAST_PLAYING) : !isPlaying;
						} else if (action.equalsIgnoreCase(BROADCAST_ACTION_LASTFM_META) ||
								action.equalsIgnoreCase(BROADCAST_ACTION_STOCK_META) ||
								action.equalsIgnoreCase(BROADCAST_ACTION_SAMSUNG_META) ||
								action.equalsIgnoreCase(BROADCAST_ACTION_SAMSUNG_META_V2) ||
								action.equalsIgnoreCase(BROADCAST_ACTION_SAMSUNG_META_V3)
								)
						{
							isPlaying = true;
						} else if (bundle.containsKey(BROADCAST_PLAYING)) {
							isPlaying = bundle.getBoolean(BROADCAST_PLAYING);
						} else if (bundle.containsKey(BROADCAST_ISPLAYING)) {
							isPlaying = bundle.getBoolean(BROADCAST_ISPLAYING);
						} else if (bundle.containsKey(BROADCAST_STATE)) {
							// Example: state 0 or 1 counts as playing, any other state as stopped;
							// an intent with none of the three extras keeps the previous
							// isPlaying.
							int state = bundle.getInt(BROADCAST_STATE);
							if ((state == 0) || (state == 1)) {
								isPlaying = true;
							} else {
								isPlaying = false;
							}
						}
						
						// Update the display for the new playing status.
						if (!isPlaying)
						{
							// Track info already reset above; show clock or background.
							if (mUserMode == MODE_CLOCK)
							{
								// In clock mode a stop just redraws the clock, now without art
								// since mArt was cleared above.
								scheduleClock();
							}
							else
							{
								// Outside clock mode the ready screen replaces the info only for
								// advanced users with real media info; otherwise nothing is
								// scheduled here.
								if (mAdvancedUser && mSharedPreferences.getBoolean(PREFERENCES_REAL_MEDIA_INFO, true))
								{
									scheduleBackground();
								}
							}
						}
						else
						{
							// Get track info.
							if (bundle.containsKey(BROADCAST_ARTIST)) {
								// A missing artist or track key gives an empty string; album
								// defaults to empty and is used only for the art lookup.
								mArtist = bundle.getString(BROADCAST_ARTIST);
							} else { // clear defaults
								mArtist = "";
							}
							if (bundle.containsKey(BROADCAST_TRACK)) {
								mTrack = bundle.getString(BROADCAST_TRACK);
							} else { // clear defaults
								mTrack = "";
							}
							String album = "";
							if (bundle.containsKey(BROADCAST_ALBUM)) {
								album = bundle.getString(BROADCAST_ALBUM);
							}
							Log.d("LV Music Plugin", "VALID media info received.");
							Log.d("LV Music Plugin", "Artist - " + mArtist);
							Log.d("LV Music Plugin", "Album - " + album);
							Log.d("LV Music Plugin", "Track - " + mTrack);
							
							// Make sure we have some track info.
							if (!mArtist.equals("") || !mTrack.equals(""))
							{
								// Art is looked up only with a non-empty album and artist and
								// showart on, since albumArt matches on both; the lookup runs
								// inside onReceive before any screen is queued.
								if (!album.equalsIgnoreCase("")) {
									if (!mArtist.equalsIgnoreCase("")) {
										if (mSharedPreferences.getBoolean(PREFERENCES_SHOW_ART, true)) {
											// Get album art.
											mArt = albumArt(mArtist, album);
										}
									}
								}
								
								// In clock mode new track info only redraws the clock with the new
								// art; otherwise broadcastInfo shows the info screen with the
								// display timeout.
								if (mUserMode == MODE_CLOCK)
								{
									scheduleClock();
								}
								else
								{
									broadcastInfo();
								}
							}
						}
					}
				}
			}
	    }
	}	
}
