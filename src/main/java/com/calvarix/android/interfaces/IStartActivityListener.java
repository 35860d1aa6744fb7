/*
 * Single callback that asks the implementer to hide its menu.
 */
package com.calvarix.android.interfaces;

public interface IStartActivityListener {
	void hideMenu();
}
