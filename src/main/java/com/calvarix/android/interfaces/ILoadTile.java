/*
 * Callbacks invoked when a tile load starts and when it finishes.
 */
package com.calvarix.android.interfaces;

public interface ILoadTile {
	void onStarted();
	void onFinished();
}
