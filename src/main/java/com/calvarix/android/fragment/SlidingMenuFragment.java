/*
 * Builds the side navigation menu. It has a header that shows either the signed-in user's name,
 * member level and Gravatar avatar or the sign-up and sign-in links, a list of rows from
 * SideMenuAdapter, and a footer with the app version. updateTop refreshes both the adapter items
 * and the header. onResume and all four inherited login callbacks call it, and it runs again when
 * LegacyBridgeUtils.updateToken completes. On login success the fragment also starts alert
 * sign-in, tells a SettingsFragment in R.id.root to reload its data and broadcasts
 * WF_LOGIN_SUCCESS. setSelectedRow turns a fragment id into a list row so the adapter can
 * highlight the current screen.
 */
package com.calvarix.android.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.derektrauger.library.imaging.BitmapProcessor;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.calvarix.android.LegacyBridgeUtils;
import com.calvarix.android.R;
import com.calvarix.android.SdkUtils;
import com.calvarix.android.SideMenuAdapter;
import com.calvarix.android.CalvaRixApplication;
import com.calvarix.android.alerts.AlertsManagerKt;
import com.calvarix.android.alerts.AlertsViewModel;
import com.calvarix.android.data.User;
import com.calvarix.android.interfaces.ISaveMapDialogListener;
import com.calvarix.android.interfaces.IStartActivityListener;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.widgets.TypefacedTextView;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SlidingMenuFragment extends LoginFragment {

    private ListView listView;
    private SideMenuAdapter adapter;

    private TextView name;
    private TextView signUp;
    private TextView signIn;
    private LinearLayout signLayout;
    private ImageView userView;

    private AlertsViewModel alertsViewModel;

    /**
     * Built in onCreateView and used by both avatar loads in updateTop; empty or failed URIs fall
     * back to R.drawable.icon.
     */
    private DisplayImageOptions optionsSecond;

    /**
     * Set only when the host activity implements ISaveMapDialogListener; otherwise it stays null
     * and is passed to the adapter as null.
     */
    private ISaveMapDialogListener saveMapListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof ISaveMapDialogListener) {
            saveMapListener = (ISaveMapDialogListener) activity;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        alertsViewModel =
                   ViewModelProvider.AndroidViewModelFactory.getInstance(requireActivity().getApplication())
                        .create(AlertsViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.fragment_sliding_menu_list, container, false);
        // Inflated with no parent because it is attached later as the list footer.
        View versionLayout = inflater.inflate(R.layout.item_side_menu_version, null);

        name = v.findViewById(R.id.left_menu_name);
        signUp = v.findViewById(R.id.left_menu_sign_up);
        signIn = v.findViewById(R.id.left_menu_sign_in);
        signLayout = v.findViewById(R.id.left_menu_sign_layout);
        userView = v.findViewById(R.id.user_icon);

        optionsSecond = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .considerExifParams(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .showImageForEmptyUri(R.drawable.icon)
                .showImageOnFail(R.drawable.icon)
                .cacheInMemory(true)
                .considerExifParams(true)
                .build();

        // adapter is still null here, so on first creation only the header part of updateTop runs.
        updateTop();

        listView = v.findViewById(R.id.menuList);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // The host activity must implement IStartActivityListener or this cast throws;
        // fragmentLoader is an inherited field.
        adapter = new SideMenuAdapter(getActivity(), fragmentLoader, (IStartActivityListener) getActivity(), saveMapListener);
        // The footer is added before setAdapter, which ListView required before API 19.
        listView.addFooterView(versionLayout);
        listView.setFooterDividersEnabled(false);

        listView.setAdapter(adapter);

        // These defaults stay if the package lookup throws, so the footer then reads "vNot
        // Found(0)"; for name 3.2 and code 45 it reads "v3.2(45)".
        String versionName = "Not Found";
        int versionCode = 0;

        try {
            String foundVersionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            versionCode = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode;
            // versionName is replaced only after both lookups succeed, so a failure on the code
            // keeps "Not Found".
            versionName = foundVersionName;
        } catch (Exception e) {
        }

        TypefacedTextView version = versionLayout.findViewById(R.id.valueVersion);
        version.setText("v" + versionName + "(" + String.valueOf(versionCode) + ")");
        versionLayout.setClickable(false);

        fixBackgroundRepeat(v);

        return v;
    }


    /**
     * Set selected row
     */
    public void setSelectedRow(int position) {
        // Calls made before onCreateView has built the list are ignored.
        if (listView == null) return;

        // Maps fragment ids to their row in the menu list
        SparseIntArray positions = new SparseIntArray();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance());
        String primaryActivity = preferences.getString("primary_activity", "Fish");

        // When the upgrade row is shown, id 15 takes row 0 and every other id moves down one; for
        // example, id 2 is row 4 with the upgrade row and row 3 without it.
        if (SdkUtils.shouldShowUpgrade(getContext())) {
            positions.put(15, 0);
            positions.put(14, 1);
            positions.put(13, 2);
            positions.put(16, 3);
            positions.put(2, 4);
            positions.put(20, 5);
            positions.put(0, 6);
            positions.put(18, 7);
            positions.put(3, 8);
            positions.put(10, 9);
            positions.put(12, 10);
            positions.put(4, 11);
            positions.put(7, 12);
            positions.put(8, 13);
            positions.put(9, 14);
            positions.put(5, 15);
            positions.put(6, 16);
        } else {
            positions.put(14, 0);
            positions.put(13, 1);
            positions.put(16, 2);
            positions.put(2, 3);
            positions.put(20, 4);
            positions.put(0, 5);
            positions.put(18, 6);
            positions.put(3, 7);
            positions.put(10, 8);
            positions.put(12, 9);
            positions.put(4, 10);
            positions.put(7, 11);
            positions.put(8, 12);
            positions.put(9, 13);
            positions.put(5, 14);
            positions.put(6, 15);
        }

        // getChildAt counts only rows on screen, so the first visible position is subtracted: row
        // 9 with row 4 first visible gives child 5. An id missing from the table maps to row 0,
        // and an off-screen row gives null.
        View v = listView.getChildAt(positions.get(position) - listView.getFirstVisiblePosition());
        adapter.setCurrentHighlidedView(v, position);
    }


    /**
     * Rebuilds the adapter items when the adapter exists, then draws the header for the signed-in
     * or signed-out state.
     */
    public void updateTop() {
        if (adapter != null) {
            adapter.initItems();
            adapter.notifyDataSetChanged();
        }

        // && binds tighter than ||, so this reads as "not added, or user present and signed in";
        // the inner check returns at once when the fragment is not added.
        if (
                !isAdded() ||
                        RequestManager.getInstance(getActivity()).getUser() != null &&
                        RequestManager.getInstance(getActivity()).isSignedIn()
        ) {
            if (!isAdded() || getContext() == null){
                return;
            }

            signLayout.setVisibility(View.GONE);
            name.setVisibility(View.VISIBLE);

            User user = RequestManager.getInstance(getActivity()).getUser();

            name.setText(String.format("%s (%s)", user.getUsername(), user.getMemberLevelName()));

            userView.setImageDrawable(null);

            String email = user.getEmail();
            // Hashes the trimmed email with md5 to form the Gravatar avatar URL; s=80 asks for an
            // 80-pixel image.
            String hash = md5(email.trim());
            ImageLoader imageLoader = ImageLoader.getInstance();

            String avatarUrl = String.format("https://www.gravatar.com/avatar/%s?s=80", hash);

            // Decodes to a square of the action bar height. The listener checks getContext again
            // because loading finishes asynchronously and the fragment may have been detached by
            // then; corners are rounded with radius 8.
            imageLoader.loadImage(avatarUrl, new ImageSize((int)getResources().getDimension(R.dimen.action_bar_height),
                            (int)getResources().getDimension(R.dimen.action_bar_height)),
                    optionsSecond,
                    new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            if (getContext() != null) {
                                BitmapDrawable drawable = new BitmapDrawable(getResources(), loadedImage);
                                BitmapProcessor processor = new BitmapProcessor(requireContext());
                                BitmapDrawable newDrawable = processor.getRoundedCorners(drawable, 8);
                                userView.setImageDrawable(newDrawable);
                            }
                        }
                    }
            );

        } else {
            signLayout.setVisibility(View.VISIBLE);
            name.setVisibility(View.GONE);

            // Clears any earlier avatar so a signed-out header never keeps the last user's
            // picture.
            userView.setImageDrawable(null);

            if (isAdded() && getContext() != null) {
                ImageLoader imageLoader = ImageLoader.getInstance();
                // Loads the app icon through the same loader and rounding, so the signed-out
                // header matches the signed-in one.
                imageLoader.loadImage("drawable://" + R.drawable.icon,
                        new ImageSize((int)getResources().getDimension(R.dimen.action_bar_height),
                                (int)getResources().getDimension(R.dimen.action_bar_height)),
                        optionsSecond, new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                if (getContext() != null) {
                                    BitmapDrawable drawable = new BitmapDrawable(getResources(), loadedImage);
                                    BitmapProcessor processor = new BitmapProcessor(requireContext());
                                    BitmapDrawable newDrawable = processor.getRoundedCorners(drawable, 8);
                                    userView.setImageDrawable(newDrawable);
                                }
                            }
                        }
                );
            }


            // Click listeners are set again each time the signed-out header is drawn; sign-up
            // opens SettingsFragment through fragmentLoader.
            signUp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragmentLoader.replaceFragment(new SettingsFragment());
                }
            });

            signIn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSignInDialog();
                }
            });
        }
    }

    /**
     * Returns MD5 of s as lowercase hex, using the platform default charset. Each byte is masked
     * with 0xFF to avoid sign extension, and one-digit values get a leading zero: 0x0A becomes
     * "0a" and -1 becomes "ff". It returns "" if MD5 is unavailable.
     */
    public String md5(String s) {
        try {
            // Create MD5 Hash

            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");

            digest.update(s.getBytes());

            byte messageDigest[] = digest.digest();

            // Create Hex String

            StringBuffer hexString = new StringBuffer();

            for (int i = 0; i < messageDigest.length; i++) {
                String hex = Integer.toHexString(0xFF & messageDigest[i]);
                if (hex.length() == 1) hexString.append('0');
                hexString.append(hex);
            }

            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {

            e.printStackTrace();

        }

        return "";
    }


    public SideMenuAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void loginSuccess() {
        // Starts alert sign-in only when both the activity and the view model exist; the view
        // model is created in onCreate.
        if (getActivity() != null && alertsViewModel != null)
        AlertsManagerKt.getLocationAndSignIn(getActivity(), alertsViewModel);

        // updateToken completes asynchronously, so the header is refreshed now and again in
        // onComplete after the token changes.
        LegacyBridgeUtils.updateToken(getContext(), new LegacyBridgeUtils.RequestListener() {
            @Override
            public void onComplete() {
                updateTop();
            }
        });

        hideProgressBar();
        updateTop();

        // Only a SettingsFragment in the R.id.root container is told to reload its preferences.
        Fragment f = getFragmentManager().findFragmentById(R.id.root);

        if (f instanceof SettingsFragment) {
            ((SettingsFragment) f).loadPreferencesData();
        }

        // Local broadcast picked up by SimpleWebViewFragment's signInReceiver and any other
        // receiver registered for this action.
        Intent intent = new Intent("WF_LOGIN_SUCCESS");

        LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(intent);

    }

    @Override
    public void loginFailed() {
        // Hides the progress indicator and redraws the header, which shows the signed-out layout
        // after a failed login.
        hideProgressBar();
        updateTop();
    }

    @Override
    public void logoutSuccess() {
        // Same token refresh as loginSuccess, but without alert sign-in or the broadcast.
        LegacyBridgeUtils.updateToken(getContext(), new LegacyBridgeUtils.RequestListener() {
            @Override
            public void onComplete() {
                updateTop();
            }
        });

        hideProgressBar();
        updateTop();
    }

    @Override
    public void loadPreferencesData() {
        hideProgressBar();
        updateTop();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Redraws the header on each resume so it shows sign-in changes made while the menu was
        // hidden.
        updateTop();
    }
}
