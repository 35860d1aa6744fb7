/*
 * Base for the app's fragments. On attach it picks up the host activity's fragment-loading and
 * left-menu callbacks, and it forwards every navigation request to that loader. Unless a subclass
 * opts out, onCreateView hides every element of the host's shared action-bar holder.
 * showProgressBar and hideProgressBar then swap the progress spinner with the refresh button, and
 * hide restores the refresh visibility that show saved.
 */
package com.calvarix.android.fragment;

import android.app.Activity;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.calvarix.android.activity.BaseFragmentActivity;
import com.calvarix.android.activity.StartActivity;
import com.calvarix.android.interfaces.IFragmentLoader;
import com.calvarix.android.interfaces.ILeftMenuCallListener;

public class BaseFragment extends Fragment implements
	IFragmentLoader {

	/**
	 * Set only when the host implements IFragmentLoader; while it is null, the navigation methods
	 * do nothing.
	 */
	protected IFragmentLoader fragmentLoader;
	protected ILeftMenuCallListener leftMenuCallListener;
	protected BaseFragmentActivity.ActionBarHolder actionBarHolder;
    /**
     * Refresh-button visibility saved by showProgressBar and restored by hideProgressBar. It
     * starts at 0, which is View.VISIBLE, so hide without an earlier show makes refresh visible.
     */
    private int refreshLastVisibilityState;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		if (activity instanceof IFragmentLoader) {
			fragmentLoader = (IFragmentLoader) activity;
		}
		if (activity instanceof ILeftMenuCallListener) {
			leftMenuCallListener = (ILeftMenuCallListener) activity;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (!shouldInflateToolbar()) {
			return super.onCreateView(inflater, container, savedInstanceState);
		}
		if (getActivity() != null) {
			// Only these two hosts supply an action-bar holder; under any other host
			// actionBarHolder stays unset.
			if ((getActivity() instanceof StartActivity || getActivity() instanceof BaseFragmentActivity)) {
				if (getActivity() instanceof StartActivity) {
					actionBarHolder = ((StartActivity) getActivity()).getActionBarHolder();
				} else {
					actionBarHolder = ((BaseFragmentActivity) getActivity()).getActionBarHolder();
				}
				
				// Every listed element is hidden, so each fragment starts from an empty bar.
				actionBarHolder.title.setVisibility(View.GONE);
				actionBarHolder.progressBar.setVisibility(View.GONE);
				actionBarHolder.refresh.setVisibility(View.GONE);
				actionBarHolder.quickAction.setVisibility(View.GONE);
				actionBarHolder.searchBar.setVisibility(View.GONE);
				actionBarHolder.headerIcon.setVisibility(View.GONE);
				actionBarHolder.btnSearch.setVisibility(View.GONE);
				actionBarHolder.btnLocation.setVisibility(View.GONE);
				actionBarHolder.btnStar.setVisibility(View.GONE);
				actionBarHolder.btnReport.setVisibility(View.GONE);
				actionBarHolder.btnSettings.setVisibility(View.GONE);
			}
		}

		return super.onCreateView(inflater, container, savedInstanceState);
	}

	public void showProgressBar() {
		// A fragment that is not added has no activity to post to.
		if (!isAdded()) {
			return;
		}
		// View changes must run on the UI thread, which lets callers use this from background
		// work.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
                actionBarHolder.progressBar.setVisibility(View.VISIBLE);
                // backup the refresh button's state
                refreshLastVisibilityState = actionBarHolder.refresh.getVisibility();
				actionBarHolder.refresh.setVisibility(View.GONE);
			}
		});
	}

	public void hideProgressBar() {
        if (!isAdded()) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                actionBarHolder.progressBar.setVisibility(View.GONE);
				actionBarHolder.refresh.setVisibility(refreshLastVisibilityState);
            }
        });
	}

	@Override
	public void addFragment(Fragment fragment) {
		if (fragmentLoader != null) {
			fragmentLoader.addFragment(fragment);
		}
	}

	@Override
	public void replaceFragment(Fragment fragment) {
		if (fragmentLoader != null) {
			fragmentLoader.replaceFragment(fragment);
		}
	}
	
	@Override
	   public void replaceFragmentNoBackstack(Fragment fragment) {
	      if (fragmentLoader != null) {
	         fragmentLoader.replaceFragmentNoBackstack(fragment);
	      }
	   }
	
	@Override
    public void replaceFavouriteFragment(Fragment fragment) {
        if (fragmentLoader != null) {
            fragmentLoader.replaceFavouriteFragment(fragment);
        }
    }

	/**
	 * mutate comes first so the repeat tiling changes only this view's drawable, not others
	 * sharing its cached state. Backgrounds that are not bitmaps are left as they are.
	 */
	protected static void fixBackgroundRepeat(View view) {
		Drawable d = view.getBackground();
		if (d != null && d instanceof BitmapDrawable) {
			BitmapDrawable bd = (BitmapDrawable) d;
			bd.mutate();
			bd.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		}
	}

	/**
	 * Subclasses return false to skip the action-bar reset in onCreateView.
	 */
	public boolean shouldInflateToolbar() {
		return true;
	}

}
