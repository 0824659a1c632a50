package com.common.adapter;

import android.widget.SeekBar;

/**
 * A SeekBar listener whose methods do nothing, so a caller overrides only the one it needs.
 */
public class OnSeekBarChangeListenerAdapter implements SeekBar.OnSeekBarChangeListener {

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
