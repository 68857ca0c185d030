package com.sonyericsson.extras.liveview.plugins;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;

/*
 * Stand-in for the base service of the LiveView plugin SDK. The display and its phone app (the
 * host) are not rebuilt: the host binds to the plugin, registers it with its display and id, and
 * then calls the plugin's callbacks through the binder that onBind returns.
 */
public abstract class AbstractPluginService extends Service {
	protected SharedPreferences mSharedPreferences = null; // Default preferences, as the settings screen writes them.
	protected LiveViewAdapter mLiveViewAdapter = null; // The display, handed over by the host.
	protected int mPluginId = 0; // Id the host gave this plugin.

	// Kept in a field: the preferences hold their listeners weakly.
	private final SharedPreferences.OnSharedPreferenceChangeListener mPreferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			onSharedPreferenceChangedExtended(prefs, key);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		mSharedPreferences.registerOnSharedPreferenceChangeListener(mPreferenceListener);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mSharedPreferences.unregisterOnSharedPreferenceChangeListener(mPreferenceListener);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new PluginBinder();
	}

	/**
	 * What the host calls on the plugin.
	 */
	public class PluginBinder extends Binder {
		public void register(LiveViewAdapter liveView, int pluginId) {
			mLiveViewAdapter = liveView;
			mPluginId = pluginId;
		}

		public void startPlugin() {
			AbstractPluginService.this.startPlugin();
		}

		public void stopPlugin() {
			AbstractPluginService.this.stopPlugin();
		}

		public void button(String buttonType, boolean doublepress, boolean longpress) {
			AbstractPluginService.this.button(buttonType, doublepress, longpress);
		}

		public void screenMode(int mode) {
			AbstractPluginService.this.screenMode(mode);
		}

		public void unregistered() throws RemoteException {
			onUnregistered();
		}
	}

	protected abstract boolean isSandboxPlugin();

	protected abstract void startWork();

	protected abstract void stopWork();

	protected abstract void onServiceConnectedExtended(ComponentName className, IBinder service);

	protected abstract void onServiceDisconnectedExtended(ComponentName className);

	protected abstract void onSharedPreferenceChangedExtended(SharedPreferences prefs, String key);

	protected abstract void startPlugin();

	protected abstract void stopPlugin();

	protected abstract void button(String buttonType, boolean doublepress, boolean longpress);

	protected abstract void displayCaps(int displayWidthPx, int displayHeigthPx);

	protected abstract void openInPhone(String openInPhoneAction);

	protected abstract void onUnregistered() throws RemoteException;

	protected abstract void screenMode(int mode);
}
