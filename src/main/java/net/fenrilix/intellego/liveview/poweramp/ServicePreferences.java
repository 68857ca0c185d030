/*
 * Shows the plugin's preference screen inside a custom layout that adds two buttons. onCreate lets
 * the base class build the screen, enables or disables one category through
 * createPreferenceHierarchy, then sets the layout so the buttons can be found. One button opens a
 * web address with ACTION_VIEW. The other overwrites a fixed set of keys in the default
 * SharedPreferences and closes the activity once they are saved.
 */
package net.fenrilix.intellego.liveview.poweramp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.sonyericsson.extras.liveview.plugins.PluginPreferences;

/**
 * 
 * 
 * 		PLUGIN SETTINGS PART OF PLUGIN:
 * 
 * 
 * Plugin preferences activity. Will handle preferences that are set inside the
 * plugin through the PreferenceScreen in res/xml/preferences.xml.
 * 
 */
public class ServicePreferences extends PluginPreferences {

	/**
	 * Order matters here. super.onCreate must set the preference screen before
	 * createPreferenceHierarchy reads it, and setContentView must run before findViewById, or the
	 * buttons are not found and setting their listeners fails on null.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Reuse the existing PreferenceScreen, enabling extras for checked users.
		this.setPreferenceScreen(createPreferenceHierarchy());

		// Sets the layout that is going to be used to present preferences
		// including the plugins layout.
		setContentView(R.layout.pref);

		// Donate
		Button buttonDonate = (Button) findViewById(R.id.buttonDonate);
		buttonDonate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Uri uri = Uri
						.parse("https://www.paypal.com/cgi-bin/webscr?cmd=_donations&business=DONATION_BUSINESS_ID&lc=GB&item_name=Jan%20Example&item_number=AM&currency_code=USD&bn=PP%2dDonationsBF%3abtn_donate_SM%2egif%3aNonHosted");
				// Hands the address to whichever app the system picks for viewing it;
				// startActivity throws if no app can handle it.
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});

		// Reset To Defaults button
		Button buttonDefault = (Button) findViewById(R.id.buttonDefault);
		buttonDefault.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SharedPreferences sharedPreferences = PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext());

				// All defaults go into one editor so they are saved together by the single commit
				// below; keys not listed here keep their current values.
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putBoolean("pluginEnabled", true);
				editor.putString("destination", "global");
				editor.putBoolean("showMediaInfo", true);
				editor.putBoolean("showart", true);
				editor.putString("displayTimeout", "5");

				editor.putBoolean("clockMode", true);
				editor.putBoolean("vibrate", true);
				editor.putBoolean("buttonHints", true);
				editor.putBoolean("realMediaInfo", true);
				editor.putBoolean("clockArt", true);

				editor.putInt("newClockColor", -6710887);
				editor.putInt("artistColor", -15036961);
				editor.putInt("trackColor", -15009);
				editor.putInt("buttonColor", -256);

				editor.putInt("newClockSize", 30);
				editor.putInt("artistSize", 18);
				editor.putInt("trackSize", 18);
				editor.putInt("buttonSize", 15);
				editor.putInt("artSize", 96);

				editor.putInt("newClockPosition",
						49);
				editor.putInt("artistPosition", 53);
				editor.putInt("trackPosition", 70);
				editor.putInt("buttonPosition", 54);
				editor.putInt("artPosition", 16);

				editor.putString("newClockAlign",
						"1");
				editor.putString("artistAlign",
						"1");
				editor.putString("trackAlign",
						"1");
				editor.putString("buttonAlign",
						"1");
				editor.putString("artAlign",
						"1");

				// Borders are stored as TextData's own constants so that TextData's string
				// equality checks on border values match them.
				editor.putString("newClockBorder", TextData.BORDER_TOP);
				editor.putString("artistBorder", TextData.BORDER_BOTTOM);
				editor.putString("artistRows",
						"1");
				editor.putInt("artistSizeDecrease",
						20);
				editor.putString("trackBorder", TextData.BORDER_TOP);
				editor.putString("trackRows",
						"2");
				editor.putInt("trackSizeDecrease",
						20);
				editor.putString("buttonBorder", TextData.BORDER_TOP);
				editor.putInt("buttonSizeDecrease",
						10);
				editor.putString("artBorder", TextData.BORDER_TOP);

				// commit writes synchronously and returns false on failure, in which case no toast
				// appears and the activity stays open.
				if (editor.commit()) {
					Toast.makeText(getApplicationContext(),
							R.string.restore_text, Toast.LENGTH_SHORT).show();

					finish();
				}

			}
		});
	}

	private PreferenceScreen createPreferenceHierarchy() {
		// Root
		PreferenceScreen root = this.getPreferenceScreen();
		// The enabled state is recomputed from Service.checkUser each time the activity is
		// created. findPreference returns null if the screen has no "extraCategory" key, which
		// would throw here.
		root.findPreference("extraCategory").setEnabled(
				Service.checkUser(getApplicationContext()));
		return root;
	}

}
