/*
 * Callbacks for when a save-map dialog is shown and when a choice is made.
 */
package com.calvarix.android.interfaces;

public interface ISaveMapDialogListener {
    public void onChoiceMade();
    public void onShowDialog();
}
