/*
 * Shows a search box in an AlertDialog hosted by a DialogFragment and reports the choice through a
 * listener. The search button passes the typed text to onSearchClicked, the location button calls
 * onLocationClicked, and cancel only dismisses. The listener lives in a plain field set by
 * setOnDialogDismissedListener, so a fragment the system recreates starts with none, and its
 * buttons then just close the dialog.
 */
package com.calvarix.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

public class SearchDialogFragment extends DialogFragment {
    private EditText searchEditText;
    private OnDialogDismissedListener onDialogDismissedListener;

    /**
     * Attaches an empty arguments Bundle; no search state is passed in.
     */
    public static SearchDialogFragment newInstance() {
        Bundle args = new Bundle();
        SearchDialogFragment fragment = new SearchDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The search_dialog layout's root view must be an EditText, because the inflated view is
        // cast to it directly.
        searchEditText = (EditText) View.inflate(getActivity(), R.layout.search_dialog, null);
        searchEditText.setBackgroundColor(getResources().getColor(R.color.white));

        // Search sits on the neutral button, my location on the negative one and cancel on the
        // positive one, so their on-screen order follows the platform's button layout rather than
        // the order of these calls.
        AlertDialog searchDialog = new AlertDialog.Builder(getActivity())
                .setNeutralButton(R.string.search,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if(onDialogDismissedListener != null &&  searchEditText != null) {
                                    onDialogDismissedListener.onSearchClicked(searchEditText.getText().toString());
                                }
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(R.string.my_location,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                if(onDialogDismissedListener != null) {
                                    onDialogDismissedListener.onLocationClicked();
                                }
                                dialog.dismiss();
                            }
                        })
                .setPositiveButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                dialog.dismiss();
                            }
                        })
                .setView(searchEditText)
                .setTitle(R.string.search)
                .create();

        Window window = searchDialog.getWindow();
        // getWindow can return null, hence the check; when a window exists, the keyboard opens
        // together with the dialog.
        if(window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        return searchDialog;
    }

    public void setOnDialogDismissedListener(OnDialogDismissedListener onDialogDismissedListener) {
        this.onDialogDismissedListener = onDialogDismissedListener;
    }

    public interface OnDialogDismissedListener {
        void onSearchClicked(String searchString);
        void onLocationClicked();
    }
}
