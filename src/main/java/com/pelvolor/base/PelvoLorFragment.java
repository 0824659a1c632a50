package com.pelvolor.base;

import android.app.Fragment;
import android.os.Bundle;
import android.view.View;

import butterknife.ButterKnife;

/**
 * Binds the fragment's views once its view exists, then runs initData, initView and initEvent in
 * that order.
 */
public abstract class PelvoLorFragment extends Fragment {

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		ButterKnife.bind(this, view);
		initData();
		initView();
		initEvent();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		ButterKnife.unbind(this);
	}

	public abstract void initData();

	public abstract void initView();

	public abstract void initEvent();
}
