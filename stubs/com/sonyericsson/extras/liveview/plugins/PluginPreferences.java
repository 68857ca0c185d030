package com.sonyericsson.extras.liveview.plugins;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/*
 * Stand-in for the plugin SDK's settings screen: it loads the plugin's res/xml/preferences.xml.
 */
public class PluginPreferences extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(getResources().getIdentifier("preferences", "xml", getPackageName()));
	}
}
