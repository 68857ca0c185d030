/*
 * A dialog preference that shows its colour on a swatch while the red, green and blue bars move,
 * and persists it as an int only when the dialog closes positively and the change listener accepts
 * it.
 */
package com.commonsware.cwac.colormixer;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;

/*
 * Stand-in for the colour mixer library's preference, which no registry serves. Its dialog shows
 * the mixer (layout cwac_colormixer_main: a swatch and red, green and blue bars with labels); Set
 * stores the mixed colour as an int. The attr color gives the colour it starts with.
 */
public class ColorPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
	private int mColor = Color.BLACK;
	private View mSwatch = null;
	private SeekBar mRed = null;
	private SeekBar mGreen = null;
	private SeekBar mBlue = null;

	public ColorPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ColorMixer);
		setDefaultValue(a.getColor(R.styleable.ColorMixer_color, Color.BLACK));
		a.recycle();
		setPositiveButtonText(R.string.cwac_colormixer_set);
		setNegativeButtonText(R.string.cwac_colormixer_cancel);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		mColor = restorePersistedValue ? getPersistedInt(mColor) : (Integer) defaultValue;
		persistInt(mColor);
	}

	@Override
	protected View onCreateDialogView() {
		View mixer = LayoutInflater.from(getContext()).inflate(R.layout.cwac_colormixer_main, null);
		mSwatch = mixer.findViewById(R.id.swatch);
		mRed = (SeekBar) mixer.findViewById(R.id.red);
		mGreen = (SeekBar) mixer.findViewById(R.id.green);
		mBlue = (SeekBar) mixer.findViewById(R.id.blue);
		mRed.setProgress(Color.red(mColor));
		mGreen.setProgress(Color.green(mColor));
		mBlue.setProgress(Color.blue(mColor));
		mSwatch.setBackgroundColor(mColor);
		mRed.setOnSeekBarChangeListener(this);
		mGreen.setOnSeekBarChangeListener(this);
		mBlue.setOnSeekBarChangeListener(this);
		return mixer;
	}

	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		mSwatch.setBackgroundColor(Color.rgb(mRed.getProgress(), mGreen.getProgress(), mBlue.getProgress()));
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		int color = Color.rgb(mRed.getProgress(), mGreen.getProgress(), mBlue.getProgress());
		if (positiveResult && callChangeListener(color)) {
			mColor = color;
			persistInt(color);
		}
	}
}
