/*
 * Operations a host exposes for showing another fragment, in four variants: three replace and one
 * add.
 */
package com.calvarix.android.interfaces;

import androidx.fragment.app.Fragment;

public interface IFragmentLoader {
    public void replaceFragment(Fragment fragment);
    public void replaceFragmentNoBackstack(Fragment fragment);
    public void replaceFavouriteFragment(Fragment fragment);
    public void addFragment(Fragment fragment);
}
