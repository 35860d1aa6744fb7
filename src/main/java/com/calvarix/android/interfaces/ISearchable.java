/*
 * Single callback invoked when the user requests a search.
 */
package com.calvarix.android.interfaces;

public interface ISearchable {
    void onSearchRequested();
}
