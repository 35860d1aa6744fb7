/*
 * Single-method hook that asks the implementer to resume.
 */
package com.calvarix.android.interfaces;

public interface IResumable {
    void resume();
}
