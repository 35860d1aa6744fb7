/*
 * Callback for scroll changes of an ObservableScrollView, receiving that view and four ints.
 */
package com.calvarix.android.activity;

public interface ScrollViewListener {
	
	void onScrollChanged(ObservableScrollView scrollView, int l, int t, int oldl, int oldt);
}
