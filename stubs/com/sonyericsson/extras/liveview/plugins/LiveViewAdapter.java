package com.sonyericsson.extras.liveview.plugins;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/*
 * Stand-in for the LiveView display, which is not rebuilt. It keeps what the plugin sent, the
 * frames and the calls in their order, so that a run can show them.
 */
public class LiveViewAdapter {
	private final List<String> mCalls = new ArrayList<String>();
	private final List<Bitmap> mFrames = new ArrayList<Bitmap>();

	public synchronized void sendImageAsBitmap(int pluginId, int x, int y, Bitmap bitmap) {
		mFrames.add(bitmap);
		mCalls.add("frame " + mFrames.size() + " at " + x + "," + y);
	}

	public synchronized void screenOn(int pluginId) {
		mCalls.add("screen on");
	}

	public synchronized void screenOff(int pluginId) {
		mCalls.add("screen off");
	}

	public synchronized void screenOnAuto(int pluginId) {
		mCalls.add("screen auto");
	}

	public synchronized void vibrateControl(int pluginId, int delayTime, int onTime) {
		mCalls.add("vibrate " + onTime + " ms");
	}

	public synchronized void clearDisplay(int pluginId) {
		mCalls.add("clear");
	}

	public synchronized List<String> getCalls() {
		return new ArrayList<String>(mCalls);
	}

	public synchronized List<Bitmap> getFrames() {
		return new ArrayList<Bitmap>(mFrames);
	}
}
