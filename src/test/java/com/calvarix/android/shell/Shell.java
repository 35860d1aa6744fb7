/*
 * Static helpers that let Robolectric tests drive the app's shell as a user would. They locate the
 * sliding menu and the current screen by container id, tap menu rows by title, read the menu
 * header and fill the sign-in dialog. They also search a view tree by text or by type. Helpers
 * that click idle the main looper afterwards, so fragment transactions have run before the next
 * lookup. The last three methods read what the backend stored by calling its REST API over HTTP:
 * each gets a guest token first, then exchanges it for the user's token.
 */
package com.calvarix.android.shell;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.test.core.app.ApplicationProvider;

import com.calvarix.android.R;
import com.calvarix.android.SideMenuAdapter;
import com.calvarix.android.SideMenuItem;
import com.calvarix.android.activity.StartActivity;
import com.calvarix.android.fragment.SettingsFragment;
import com.calvarix.android.fragment.SlidingMenuFragment;
import com.calvarix.android.testing.AppDriver;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** What a user does in the shell: menu rows, the menu header, dialogs; and a look at the stand-in. */
public final class Shell {
    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private Shell() {}

    /**
     * These are the default shared preferences of the test application, where the app keeps the
     * settings that the tests assert on.
     */
    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(ApplicationProvider.getApplicationContext());
    }

    /**
     * This is the fragment in the sliding_root container. The cast throws if any other fragment
     * type sits there.
     */
    static SlidingMenuFragment menu(StartActivity start) {
        return (SlidingMenuFragment) start.getSupportFragmentManager().findFragmentById(R.id.sliding_root);
    }

    static Fragment screen(StartActivity start) {
        // Idling first commits transactions posted by an earlier click, so the fragment read from
        // the root container is the one now showing.
        shadowOf(Looper.getMainLooper()).idle();
        return start.getSupportFragmentManager().findFragmentById(R.id.root);
    }

    /**
     * Returns the titles in adapter order. They are used in assertions and in the failure message
     * of clickRow.
     */
    static List<String> rows(StartActivity start) {
        SideMenuAdapter adapter = menu(start).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) titles.add(((SideMenuItem) adapter.getItem(i)).getTitle());
        return titles;
    }

    /** Taps the menu row with this title, as the user does. */
    public static void clickRow(StartActivity start, String title) {
        SideMenuAdapter adapter = menu(start).getAdapter();
        // The list is passed as the parent to getView, so the row is inflated as it would be
        // inside the menu.
        ListView list = menu(start).getView().findViewById(R.id.menuList);
        for (int i = 0; i < adapter.getCount(); i++) {
            if (title.equals(((SideMenuItem) adapter.getItem(i)).getTitle())) {
                // A fresh row view is built with a null convertView and its button is clicked, so
                // the row does not have to be on screen. With duplicate titles, only the first
                // match is tapped.
                adapter.getView(i, null, list).findViewById(R.id.button).performClick();
                // Idling lets the fragment switch started by the click finish before the caller
                // inspects the screen.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // This is reached only when no title matched. The message lists the titles actually
        // present, which helps when a resource string changed.
        fail("no menu row " + title + " in " + rows(start));
    }

    /** Opens Setup & Help from the menu and waits until Settings has loaded. */
    static SettingsFragment openSettings(StartActivity start) {
        clickRow(start, string(R.string.setup_and_help));
        SettingsFragment settings = (SettingsFragment) screen(start);
        // Polls until the Settings container is visible, which marks the point where its content
        // has loaded. The settings view must already exist by then.
        AppDriver.waitUntil("the settings", () -> settings.getView().findViewById(R.id.container).getVisibility() == View.VISIBLE);
        return settings;
    }

    /** The menu header: the user line when shown, else "". */
    static String header(StartActivity start) {
        TextView name = menu(start).getView().findViewById(R.id.left_menu_name);
        // A hidden name view gives "" rather than its stale text, so callers can use startsWith or
        // equals without any null checks.
        return name.getVisibility() == View.VISIBLE ? name.getText().toString() : "";
    }

    static boolean signInLinkShown(StartActivity start) {
        return menu(start).getView().findViewById(R.id.left_menu_sign_layout).getVisibility() == View.VISIBLE;
    }

    /** Signs in through the menu header's sign-in dialog. */
    static void signIn(StartActivity start, String user, String pass) {
        // The header link opens the dialog first. signInOnDialog then takes the latest dialog, so
        // this order is required.
        menu(start).getView().findViewById(R.id.left_menu_sign_in).performClick();
        signInOnDialog(user, pass);
    }

    /** Fills in and sends the sign-in dialog just opened. */
    static void signInOnDialog(String user, String pass) {
        // Takes the most recent dialog Robolectric recorded. It must be called right after the
        // sign-in dialog opened, or the fields are looked up in some other dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.AuthDialogUsername)).setText(user);
        ((EditText) dialog.findViewById(R.id.AuthDialogPassword)).setText(pass);
        // Only sends the form. The sign-in completes asynchronously, so callers must wait for its
        // effect.
        dialog.findViewById(R.id.AuthDialogPositiveButton).performClick();
    }

    static void signInAndWait(StartActivity start, String user, String pass) {
        signIn(start, user, pass);
        try {
            // The header shows the user line once signed in, so a header starting with the
            // username marks success.
            AppDriver.waitUntil("the signed-in header", () -> header(start).startsWith(user));
        } catch (AssertionError e) {
            // On timeout the error is rethrown with the header text, the latest toast and the
            // username RequestManager holds, so a failure shows where the sign-in stopped.
            throw new AssertionError(e.getMessage() + "; header '" + header(start) + "', toast " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast()
                    + ", user " + com.calvarix.android.request.RequestManager.getInstance(start).getUser().getUsername());
        }
    }

    /** The first view under root showing this text. */
    static View withText(View root, String text) {
        // Depth-first search in child order. contentEquals compares character sequences, so styled
        // text also matches. Returns null when no view matches.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View v = withText(g.getChildAt(i), text);
                if (v != null) return v;
            }
        }
        return null;
    }

    static <T extends View> T find(View root, Class<T> type) {
        // The root itself is tested before its children, so a matching root wins over matching
        // descendants. Returns null when nothing matches.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                T v = find(g.getChildAt(i), type);
                if (v != null) return v;
            }
        }
        return null;
    }

    static String string(int id) {
        return ApplicationProvider.getApplicationContext().getString(id);
    }

    /** Asks the stand-in directly (what it stored), as another client would. */
    public static JSONObject api(String op, String query) throws Exception {
        // The query is appended as given, with no encoding, so values must already be URL-safe. An
        // empty query leaves a bare "?".
        URL url = new URL("http://api.forecastservice.example/wxengine/rest/" + op + "?" + query);
        try (InputStream in = url.openStream()) {
            // Reads the whole body as UTF-8 and parses it as one JSON object. A body that is not
            // an object throws JSONException.
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    public static String tokenOf(String user, String pass) throws Exception {
        // getToken is called with an empty query to obtain a guest token, which authUser needs.
        String guest = api("session/getToken", "").getString("wf_token");
        JSONObject auth = api("session/authUser", "wf_token=" + guest + "&wf_user=" + user + "&wf_pass=" + pass);
        // Returns null when the authUser response carries no wf_token.
        return auth.optString("wf_token", null);
    }

    /** The push addresses the stand-in holds for an account. */
    static String devices(String user, String pass) throws Exception {
        // Returns the array as JSON text, so callers can check for a registration with contains.
        return api("alert/getAlertDevices", "wf_token=" + tokenOf(user, pass)).getJSONArray("alert_devices").toString();
    }
}
