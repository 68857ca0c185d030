package com.sonyericsson.extras.liveview.plugins;

import android.graphics.Bitmap;

/*
 * Stand-in for the plugin SDK's helpers: where a bitmap starts so that it is centred on the
 * 128x128 display.
 */
public class PluginUtils {
	public static int centerX(Bitmap bitmap) {
		return 64 - bitmap.getWidth() / 2;
	}

	public static int centerY(Bitmap bitmap) {
		return 64 - bitmap.getHeight() / 2;
	}
}
