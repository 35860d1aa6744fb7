/*
 * Fragment base that opts out of the inherited action-bar reset by returning false, so
 * onCreateView goes straight to plain Fragment view creation.
 */
package com.calvarix.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class BaseSpotPagerFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public boolean shouldInflateToolbar() {
		return false;
	}
}
