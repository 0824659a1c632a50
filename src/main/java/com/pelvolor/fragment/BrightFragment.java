/*
 * Drives the lights through MainActivity. Three seek bars send their progress as brightness with
 * channel type 1, 2 or 3 and show it in a label. A button flips a local on/off state and calls
 * turnOn or turnOff, and a toggle button stores its state in the activity and calls open or close.
 * updateColor splits a packed color into three components for setRgb. The layout comes from
 * onCreateView and mActivity from initData; every listener uses mActivity, so initData has to run
 * before any of them fires.
 */
package com.pelvolor.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.Bind;

import com.common.adapter.OnSeekBarChangeListenerAdapter;
import com.common.uitl.Tool;
import com.pelvolor.activity.MainActivity;
import com.pelvolor.base.PelvoLorFragment;
import com.leddmx.R;

public class BrightFragment extends PelvoLorFragment {
	@Bind(R.id.imageViewOnOff)
	Button imageViewOnOff;
	@Bind(R.id.seekBarGreenBrightNess)
	SeekBar seekBarGreenBrightNess;
	@Bind(R.id.tvBrightness1)
	TextView tvBrightness1;
	@Bind(R.id.tvBrightness3)
	TextView tvBrightness3;
	private MainActivity mActivity;
	@Bind(R.id.seekBarRedBrightNess)
	SeekBar seekBarRedBrightNess;
	@Bind(R.id.seekBarBlueBrightNess)
	SeekBar seekBarBlueBrightNess;
	@Bind(R.id.tvBrightness2)
	TextView tvBrightness2;
	private View mContentView;
	/**
	 * 0 means off and 1 means on. As an int field it starts at 0, so the first click turns the
	 * lights on.
	 */
	private int offOnBtnState;
	private ToggleButton tgbtn;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mContentView = inflater.inflate(R.layout.fragment_brightness, container, false);
		return mContentView;
	}

	@Override
	public void initData() {// 初始化mActivity获取数据
		mActivity = (MainActivity) getActivity();
	}

	@Override
	public void initView() {// 初始化视图 并添加监听
		seekBarRedBrightNess.setOnSeekBarChangeListener(new OnSeekBarChangeListenerAdapter() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// fromUser is not checked, so a setProgress call from code also sends the value to
				// the activity.
				tvBrightness1.setText(Integer.toString(progress));
				setSmartBrightness(progress, 1);
			}
		});
		seekBarGreenBrightNess.setOnSeekBarChangeListener(new OnSeekBarChangeListenerAdapter() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				tvBrightness2.setText(Integer.toString(progress));
				setSmartBrightness(progress, 2);
			}
		});
		seekBarBlueBrightNess.setOnSeekBarChangeListener(new OnSeekBarChangeListenerAdapter() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				tvBrightness3.setText(Integer.toString(progress));
				setSmartBrightness(progress, 3);
			}
		});
		// Moves the button to the end of its parent's child order, so it draws over any
		// overlapping siblings.
		imageViewOnOff.bringToFront();
		imageViewOnOff.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (offOnBtnState == 0) {
					imageViewOnOff.setBackgroundResource(R.drawable.on_btn);
					offOnBtnState = 1;
					mActivity.turnOn();
				} else {
					imageViewOnOff.setBackgroundResource(R.drawable.off_btn);
					offOnBtnState = 0;
					mActivity.turnOff();
				}
			}
		});
		// This view is not bound by annotation but looked up in mContentView, so onCreateView must
		// already have returned.
		tgbtn = mContentView.findViewById(R.id.toggleButton1);
		tgbtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The flag is stored before open or close is called, so it already holds the new
				// state during either call.
				mActivity.isLightOpen = isChecked;
				if (isChecked)
					mActivity.open();
				else
					mActivity.close();

			}
		});

	}

	@Override
	public void initEvent() {

	}

	public void updateColor(int color) {
		int[] rgb = Tool.getRGB(color);
		mActivity.setRgb(rgb[0], rgb[1], rgb[2]);
	}

	/**
	 * 改变灯光亮度
	 */
	private void setSmartBrightness(int brightness, int type) {
		mActivity.setSmartBrightness(brightness, type);
	}

}
