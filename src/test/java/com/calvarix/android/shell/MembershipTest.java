/*
 * Checks membership flows against the backend: the product list on SignUpActivity, the feature
 * matrix and its detail screen, free sign-up, the upgrade row as it depends on member level, and a
 * promo code leading into the paid checkout page. Screens are reached by clicks; each started
 * activity is taken from AppDriver.nextStartedActivity and brought up with AppDriver.show, so the
 * tests follow the app's own intents from screen to screen. Product and member data come from the
 * backend, so the tests wait on visibility or row counts before asserting.
 */
package com.calvarix.android.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.calvarix.android.R;
import com.calvarix.android.activity.FreeSignUpActivity;
import com.calvarix.android.activity.MembershipDetailActivity;
import com.calvarix.android.activity.MembershipMatrixActivity;
import com.calvarix.android.activity.PaidSignUpActivity;
import com.calvarix.android.activity.SignUpActivity;
import com.calvarix.android.activity.StartActivity;
import com.calvarix.android.testing.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import standin.BackendServer;

/** Membership screens from member/getProducts, free sign-up, the paid checkout page, the upgrade row. */
@RunWith(RobolectricTestRunner.class)
public class MembershipTest {

    private static SignUpActivity openMembership(StartActivity start) {
        // Clicks the first menu row, which is the upgrade row for a guest, and shows the
        // SignUpActivity it starts; ScrollView01 becomes visible once the products have loaded, so
        // callers can read it at once.
        Shell.clickRow(start, Shell.rows(start).get(0));   // the upgrade row
        SignUpActivity signUp = AppDriver.show(SignUpActivity.class, AppDriver.nextStartedActivity());
        AppDriver.waitUntil("the products", () -> signUp.findViewById(R.id.ScrollView01).getVisibility() == View.VISIBLE);
        return signUp;
    }

    @Test
    public void membershipScreensShowTheProducts() {
        AppDriver.backend();
        StartActivity start = AppDriver.startApp();
        SignUpActivity signUp = openMembership(start);
        List<String> texts = AppDriver.shownTexts(signUp.findViewById(R.id.ScrollView01));
        // Passing texts.toString() as the message lists every shown text when a product is
        // missing.
        assertTrue(texts.toString(), texts.containsAll(List.of("Free", "Plus", "Pro", "Gold", "$2.99/month", "$5.99/month")));

        ((TextView) signUp.findViewById(R.id.SignUpExTextLine2b)).performClick();
        Intent matrixIntent = AppDriver.nextStartedActivity();
        // The matrix is opened with its LEVEL extra set to the string "49".
        assertEquals("49", matrixIntent.getStringExtra(MembershipMatrixActivity.LEVEL));
        MembershipMatrixActivity matrix = AppDriver.show(MembershipMatrixActivity.class, matrixIntent);
        ListView features = matrix.findViewById(R.id.membershipList);
        // The matrix lists at least six features, with "Public stations" in row 0.
        assertTrue(features.getAdapter().getCount() >= 6);
        View row = features.getAdapter().getView(0, null, features);
        assertEquals("Public stations", ((TextView) row.findViewById(R.id.itemName)).getText().toString());
        // Clicking a feature row starts MembershipDetailActivity, whose text holds the feature's
        // description and the levels that include it.
        features.performItemClick(row, 0, 0);
        MembershipDetailActivity detail = AppDriver.show(MembershipDetailActivity.class, AppDriver.nextStartedActivity());
        String text = ((TextView) detail.findViewById(R.id.textViewMembershipDetail)).getText().toString();
        assertTrue(text, text.contains("Current wind at public stations.") && text.contains("Free, Plus, Pro, Gold"));
    }

    @Test
    public void freeSignUpCreatesAFreeAccountAndTheUpgradeRowStays() throws Exception {
        AppDriver.backend();
        StartActivity start = AppDriver.startApp();
        SignUpActivity signUp = openMembership(start);
        signUp.findViewById(R.id.SignUpFreeButton).performClick();
        FreeSignUpActivity free = AppDriver.show(FreeSignUpActivity.class, AppDriver.nextStartedActivity());
        ((EditText) free.findViewById(R.id.SignUpEmail)).setText("new@example.com");
        ((EditText) free.findViewById(R.id.SignUpPassword)).setText("12345");
        free.findViewById(R.id.SignUpButton).performClick();
        // The 5-character "12345" is refused with a toast before any navigation; the 8-character
        // "gusty456" below is accepted.
        assertEquals(Shell.string(R.string.PasswordTooShort), ShadowToast.getTextOfLatestToast());

        ((EditText) free.findViewById(R.id.SignUpPassword)).setText("gusty456");
        free.findViewById(R.id.SignUpButton).performClick();
        // A successful sign-up starts StartActivity, finishes the sign-up screen, and the backend
        // then issues a token for the new credentials.
        Intent next = AppDriver.nextStartedActivity();
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(free.isFinishing());
        assertNotNull(Shell.tokenOf("new@example.com", "gusty456"));

        StartActivity shell = AppDriver.show(StartActivity.class, next);
        AppDriver.waitUntil("the new member in the header", () -> Shell.header(shell).equals("new@example.com (Free)"));
        // A Free member gets 17 rows with the upgrade row first; a Pro member gets 16 with search
        // first, as the next test shows.
        AppDriver.waitUntil("the menu rows", () -> Shell.rows(shell).size() == 17);
        assertEquals(Shell.string(R.string.UpgradePlusPro), Shell.rows(shell).get(0));
    }

    @Test
    public void aProMemberHasNoUpgradeRow() {
        BackendServer server = AppDriver.backend();
        // Set before the app starts so the sign-in below returns level 49, shown in the header as
        // "(Pro)".
        server.setMemberLevel(AccountTest.USER, 49);
        StartActivity start = AppDriver.startApp();
        // Before sign-in, the guest menu has 17 rows.
        assertEquals(17, Shell.rows(start).size());
        Shell.signInAndWait(start, AccountTest.USER, AccountTest.PASS);
        assertEquals(AccountTest.USER + " (Pro)", Shell.header(start));
        // The upgrade row goes away only after the sign-in reply is handled, hence the wait.
        AppDriver.waitUntil("the upgrade row to go", () -> Shell.rows(start).size() == 16);
        assertEquals(Shell.string(R.string.search), Shell.rows(start).get(0));
    }

    @Test
    public void theBoatshowPromoCodeFromSettingsOpensTheCheckoutPageWhichEndsOnItsThanksUrl() {
        AppDriver.backend();
        StartActivity start = AppDriver.startApp();
        Shell.clickRow(start, Shell.string(R.string.setup_and_help));
        View settings = Shell.screen(start).getView();
        // The Settings container turns visible only after it has loaded, so the test waits before
        // clicking inside it.
        AppDriver.waitUntil("the settings", () -> settings.findViewById(R.id.container).getVisibility() == View.VISIBLE);
        settings.findViewById(R.id.btnEnterPromoCode).performClick();
        android.app.Dialog promo = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((EditText) promo.findViewById(R.id.PromoDialogPromoCode)).setText("boatshow");
        promo.findViewById(R.id.PromoDialogPositiveButton).performClick();
        // The entered code is stored at once, before any screen is started.
        assertEquals("boatshow", Shell.prefs().getString("pref_promo_code", null));

        // SignUpActivity itself starts PaidSignUpActivity with PAYMENT_LEVEL "Pro" for this code.
        AppDriver.show(SignUpActivity.class, AppDriver.nextStartedActivity());
        Intent paidIntent = AppDriver.nextStartedActivity();
        assertEquals("Pro", paidIntent.getStringExtra(PaidSignUpActivity.PAYMENT_LEVEL));
        PaidSignUpActivity paid = AppDriver.show(PaidSignUpActivity.class, paidIntent);
        // Entering the code from Settings leaves pref_promo_action as "false", unlike the server
        // message in AccountTest, which sets "true".
        assertEquals("false", Shell.prefs().getString("pref_promo_action", null));
        WebView page = paid.findViewById(R.id.webview);
        String token = ApplicationProvider.getApplicationContext().getSharedPreferences("wfPrefs", Context.MODE_PRIVATE).getString("token", "");
        String url = shadowOf(page).getLastLoadedUrl();
        // The checkout URL carries the level, the current token and, as its last parameter, the
        // promo code; parameters between the "&" bounds are not checked.
        assertTrue(url, url.startsWith("https://web.forecastservice.example/signup?level=Pro&wf_token=" + token + "&") && url.endsWith("&promo_code=boatshow"));

        assertFalse(Shell.prefs().getBoolean("refresh_settings", false));
        // Calling the page's WebViewClient with the level=thanks URL stands for the checkout
        // finishing, and it sets refresh_settings to true.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://web.forecastservice.example/signup?level=thanks");
        assertTrue(Shell.prefs().getBoolean("refresh_settings", false));
    }
}
