/*
 * Drives the app under Robolectric against a backend started by AppDriver.backend() to check
 * account flows: signing in from the menu header, failed sign-ins, signing out from Settings,
 * server messages at sign-in and at the token check, and password reset and account deletion from
 * Manage Account. Each test starts the backend first, then the app, and reads results back through
 * the UI (header text, row visibility, toasts, dialogs) and through the backend (device lists,
 * token checks). Results that arrive after a backend reply go through AppDriver.waitUntil, which
 * takes a label and a boolean condition. The two private helpers read values the app keeps in
 * SharedPreferences.
 */
package com.calvarix.android.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.test.core.app.ApplicationProvider;

import com.calvarix.android.R;
import com.calvarix.android.activity.SignUpActivity;
import com.calvarix.android.activity.StartActivity;
import com.calvarix.android.fragment.ManageAccountFragment;
import com.calvarix.android.fragment.SettingsFragment;
import com.calvarix.android.testing.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Sign in and out, reset password, delete account: from the menu header and Settings. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Credentials for the main test account; MembershipTest and SettingsTest reuse them as
     * AccountTest.USER and AccountTest.PASS and change this user's member level on the backend.
     */
    static final String USER = "rider@example.com", PASS = "windy123";

    /**
     * Builds the device address the app is expected to register: the "registrationKey" value from
     * the "c2dmPref" preferences with "GCM_" in front, or just "GCM_" when no key is stored.
     */
    private static String pushAddress() {
        Context app = ApplicationProvider.getApplicationContext();
        return "GCM_" + app.getSharedPreferences("c2dmPref", Context.MODE_PRIVATE).getString("registrationKey", "");
    }

    @Test
    public void signInFromTheMenuHeaderShowsTheUserAndRegistersTheDevice() throws Exception {
        AppDriver.backend();
        StartActivity start = AppDriver.startApp();
        assertTrue(Shell.signInLinkShown(start));
        // Signed out, the header text is empty and the sign-in link is visible.
        assertEquals("", Shell.header(start));

        Shell.signInAndWait(start, USER, PASS);
        // The header shows the email followed by the member level in parentheses, "(Free)" for
        // this account.
        assertEquals(USER + " (Free)", Shell.header(start));
        assertFalse(Shell.signInLinkShown(start));
        // Registration is checked by polling the backend's device list; an exception from that
        // lookup returns false, so the wait keeps polling instead of failing the test.
        AppDriver.waitUntil("the device registered", () -> {
            try { return Shell.devices(USER, PASS).contains(pushAddress()); } catch (Exception e) { return false; }
        });
        // Settings shows the signed-in rows.
        SettingsFragment settings = Shell.openSettings(start);
        // A visible logoutBlock together with a gone btnSignIn is the signed-in layout of
        // Settings.
        assertEquals(View.VISIBLE, settings.getView().findViewById(R.id.logoutBlock).getVisibility());
        assertEquals(View.GONE, settings.getView().findViewById(R.id.btnSignIn).getVisibility());
    }

    @Test
    public void aWrongPasswordOrBlankFieldsLeaveTheUserSignedOut() {
        AppDriver.backend();
        StartActivity start = AppDriver.startApp();
        Shell.signIn(start, USER, "wrong-password");
        // The wrong-password toast comes only after the backend replies, hence the wait.
        AppDriver.waitUntil("the failure toast", () -> Shell.string(R.string.UnsuccessfullySignedIn).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(Shell.signInLinkShown(start));

        Shell.signIn(start, "", "");
        // Asserted without waiting, so the blank-field toast is expected as a direct result of the
        // click.
        assertEquals(Shell.string(R.string.NoUserNamePassword), ShadowToast.getTextOfLatestToast());
        assertEquals("", Shell.header(start));
    }

    /**
     * Reads the app's session token from the "wfPrefs" preferences; "" when none is stored.
     */
    private static String appToken() {
        return ApplicationProvider.getApplicationContext().getSharedPreferences("wfPrefs", Context.MODE_PRIVATE).getString("token", "");
    }

    @Test
    public void signOutFromSettingsPurgesTheTokenAndShowsTheSignedOutRows() throws Exception {
        AppDriver.backend();
        StartActivity start = AppDriver.startApp();
        Shell.signInAndWait(start, USER, PASS);
        // The token is kept from before sign-out so the test can later check that the backend
        // answers differently for it and that the app holds a different one.
        String token = appToken();
        AppDriver.waitUntil("the device registered", () -> {
            try { return Shell.devices(USER, PASS).contains(pushAddress()); } catch (Exception e) { return false; }
        });
        SettingsFragment settings = Shell.openSettings(start);
        settings.getView().findViewById(R.id.btnSignOut).performClick();
        // Sign-out first asks for confirmation; the positive button confirms it.
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        AppDriver.waitUntil("the signed-out header", () -> Shell.signInLinkShown(start));
        AppDriver.waitUntil("the signed-out settings", () -> settings.getView().findViewById(R.id.btnSignIn).getVisibility() == View.VISIBLE);
        assertEquals(Shell.string(R.string.SuccessfullySignedOut), ShadowToast.getTextOfLatestToast());
        // Checking the old token through session/checkToken must now give status_code 2.
        assertEquals(2, Shell.api("session/checkToken", "wf_token=" + token).getInt("status_code"));
        // After sign-out the app must hold a new token that is non-empty and differs from the old
        // one.
        AppDriver.waitUntil("a new guest token", () -> !appToken().isEmpty() && !appToken().equals(token));
        AppDriver.waitUntil("the device unregistered", () -> {
            try { return !Shell.devices(USER, PASS).contains(pushAddress()); } catch (Exception e) { return false; }
        });
    }

    /**
     * True only when an alert dialog has been shown, is still showing and has this title;
     * contentEquals is used because the shadow's title is a CharSequence.
     */
    private static boolean messageShown(String title) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() && title.contentEquals(shadowOf(d).getTitle());
    }

    @Test
    public void anAccountsServerMessageShowsItsDialogWhoseButtonsActByType() {
        AppDriver.backend();
        StartActivity start = AppDriver.startApp();
        // An account with no message: no dialog.
        Shell.signInAndWait(start, USER, PASS);
        // USER has no seeded message, so no dialog with that title may appear after its sign-in.
        assertFalse(messageShown("Boat show special"));
        SettingsFragment settings = Shell.openSettings(start);
        settings.getView().findViewById(R.id.btnSignOut).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.waitUntil("the signed-out header", () -> Shell.signInLinkShown(start));
        // Waits for the app's outstanding token requests after sign-out before the next sign-in.
        AppDriver.awaitTokenRequests();
        Shell.clickRow(start, Shell.string(R.string.search));   // Settings checks the token on each load

        // The seeded message at sign-in: its title, text and buttons; type 0 opens its URL.
        Shell.signInAndWait(start, "news@example.com", PASS);
        assertTrue(messageShown("Boat show special"));
        AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Pro is on offer for boat show visitors this week.", shadowOf(message).getMessage().toString());
        assertEquals("Use the code", message.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        // Clears earlier started activities so nextStartedActivity returns the one started by the
        // button click.
        shadowOf(start.getApplication()).clearNextStartedActivities();
        message.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent read = AppDriver.nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, read.getAction());
        // The URL from the message arrives as the intent's data string.
        assertEquals("https://web.forecastservice.example/boatshow", read.getDataString());

        // The next start's token check brings it again; type 2 keeps the promo code and opens the membership screen.
        AppDriver.startApp();
        // Here the message comes with the token check's reply, so the test waits for it.
        AppDriver.waitUntil("the message at the token check", () -> messageShown("Boat show special"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // For this message the negative button acts: it starts SignUpActivity and stores the code,
        // with pref_promo_action saved as the string "true".
        assertEquals(SignUpActivity.class.getName(), AppDriver.nextStartedActivity().getComponent().getClassName());
        assertEquals("boatshow", Shell.prefs().getString("pref_promo_code", null));
        assertEquals("true", Shell.prefs().getString("pref_promo_action", null));
    }

    @Test
    public void resetPasswordAndDeleteAccountFromManageAccount() throws Exception {
        AppDriver.backend();
        StartActivity start = AppDriver.startApp();
        Shell.signInAndWait(start, USER, PASS);
        SettingsFragment settings = Shell.openSettings(start);
        settings.getView().findViewById(R.id.btnDeleteAccount).performClick();
        // The delete-account button in Settings makes ManageAccountFragment the current screen.
        ManageAccountFragment manage = (ManageAccountFragment) Shell.screen(start);
        ListView rows = manage.getView().findViewById(R.id.listSettings);

        // Rows are taken by position: row 1 holds the reset-password entry and row 0 the
        // delete-account entry; withText finds the view in the row that carries the label.
        Shell.withText(rows.getAdapter().getView(1, null, rows), Shell.string(R.string.reset_password)).performClick();
        Dialog reset = ShadowDialog.getLatestDialog();
        ((EditText) reset.findViewById(R.id.user_name)).setText(USER);
        reset.findViewById(R.id.ResetDialogPositiveButton).performClick();
        // The reset toast follows the backend's reply, hence the wait.
        AppDriver.waitUntil("the reset toast", () -> Shell.string(R.string.send_link_reset).equals(ShadowToast.getTextOfLatestToast()));

        Shell.withText(rows.getAdapter().getView(0, null, rows), Shell.string(R.string.delete_account)).performClick();
        Dialog delete = ShadowDialog.getLatestDialog();
        ((EditText) delete.findViewById(R.id.delete_password)).setText("not-my-password");
        delete.findViewById(R.id.DeleteDialogPositiveButton).performClick();
        // A wrong password brings up a second dialog with a SupportDialogPositiveButton; the
        // condition excludes the delete dialog itself, which stays the latest dialog until the new
        // one is shown.
        AppDriver.waitUntil("the support dialog", () -> ShadowDialog.getLatestDialog() != delete
                && ShadowDialog.getLatestDialog().findViewById(R.id.SupportDialogPositiveButton) != null);
        // Dismissing the support dialog lets the delete dialog be opened again below.
        ShadowDialog.getLatestDialog().dismiss();

        // The same delete dialog instance is used again: the test expects the second click to show
        // that dialog and types the right password into it.
        Shell.withText(rows.getAdapter().getView(0, null, rows), Shell.string(R.string.delete_account)).performClick();
        ((EditText) delete.findViewById(R.id.delete_password)).setText(PASS);
        delete.findViewById(R.id.DeleteDialogPositiveButton).performClick();
        // String.valueOf turns a missing toast text into "null", which does not match, so the wait
        // keeps polling.
        AppDriver.waitUntil("the deletion toast", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Account deletion request received"));
        // After deletion the backend gives no token for these credentials.
        assertNull(Shell.tokenOf(USER, PASS));
    }
}
