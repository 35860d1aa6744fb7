/*
 * Two callbacks: onUpdateTop, and onSetMode, which takes an int mode.
 */
package com.calvarix.android.interfaces;

public interface ILeftMenuCallListener {
    public void onUpdateTop();
    public void onSetMode(int mode);
}
