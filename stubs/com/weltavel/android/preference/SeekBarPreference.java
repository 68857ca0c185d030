/*
 * A dialog preference whose bar holds the value minus min. With min 10 and max 40 the bar spans 0
 * to 30, and progress 5 stores 15, persisted only on an accepted positive close.
 */
package com.weltavel.android.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/*
 * Stand-in for the number preference library, which no registry serves. Its dialog picks a whole
 * number on a bar, from android:min to android:max of its XML, and stores it as an int.
 */
public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
	private static final String ANDROID = "http://schemas.android.com/apk/res/android";
	private final int mMin;
	private final int mMax;
	private int mValue = 0;
	private TextView mNumber = null;
	private SeekBar mBar = null;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		mMin = attrs.getAttributeIntValue(ANDROID, "min", 0);
		mMax = attrs.getAttributeIntValue(ANDROID, "max", 100);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getInt(index, mMin);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		mValue = restorePersistedValue ? getPersistedInt(mValue) : (Integer) defaultValue;
		persistInt(mValue);
	}

	@Override
	protected View onCreateDialogView() {
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		mNumber = new TextView(getContext());
		mBar = new SeekBar(getContext());
		mBar.setMax(mMax - mMin);
		mBar.setProgress(mValue - mMin);
		mBar.setOnSeekBarChangeListener(this);
		mNumber.setText(String.valueOf(mValue));
		layout.addView(mNumber);
		layout.addView(mBar);
		return layout;
	}

	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		mNumber.setText(String.valueOf(progress + mMin));
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		int value = mBar.getProgress() + mMin;
		if (positiveResult && callChangeListener(value)) {
			mValue = value;
			persistInt(value);
		}
	}
}
