/*
 * Exercises the app's request layer after AppDriver.backend(): fetching and checking a token,
 * signing in, and the name and location spot searches. Answers come back through Handler messages
 * or listener callbacks rather than return values. The test collects them into thread-safe holders
 * (CopyOnWriteArrayList, AtomicReference) and polls those with AppDriver.waitUntil. Each test
 * first asserts that rm.getWfToken() returned true before it makes any other request.
 */
package com.calvarix.android.infra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import androidx.test.core.app.ApplicationProvider;

import com.braravio.library.WFHelper;
import com.calvarix.android.LegacyBridgeUtils;
import com.calvarix.android.WFConfig;
import com.calvarix.android.data.Spot;
import com.calvarix.android.interfaces.IAuthentificationListener;
import com.calvarix.android.request.AuthUserRequest;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.request.SpotSetRequest;
import com.calvarix.android.request.UrlBuilder;
import com.calvarix.android.testing.AppDriver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

/** The app's request layer against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BackendStandInTest {
    private Context context;
    /**
     * The app's RequestManager for the application context, fetched again in setUp before every
     * test.
     */
    private RequestManager rm;

    @Before
    public void setUp() {
        // The backend is prepared before the manager is fetched, so every request below is made
        // after it is in place.
        AppDriver.backend();
        context = ApplicationProvider.getApplicationContext();
        rm = RequestManager.getInstance(context);
    }

    @Test
    public void tokenIsGotThenAcceptedAndABadOneReplaced() {
        assertTrue(rm.getWfToken());
        String token = rm.getUser().getToken();
        assertFalse(token.isEmpty());

        // A one-element array lets the lambda set the flag, since a lambda may only capture
        // effectively final locals.
        boolean[] done = {false};
        LegacyBridgeUtils.updateToken(context, () -> done[0] = true);
        AppDriver.waitUntil("updateToken's check", () -> done[0]);

        // checkToken returns its list at once and the status is added later by a main-looper
        // Handler, hence the wait for a non-empty list.
        List<Integer> statuses = checkToken();
        AppDriver.waitUntil("checkToken's answer", () -> !statuses.isEmpty());
        assertEquals(0, (int) statuses.get(0));
        // After a good check, the library's stored token is the same one the app's RequestManager
        // fetched.
        assertEquals(token, WFHelper.getInstance().getToken(context));

        // A token the stand-in never issued is refused with status 2 and a new one is fetched.
        WFHelper.getInstance().setToken(context, "not-a-token");
        List<Integer> refused = checkToken();
        // Waits for at least two messages; the first must be the refusal with status 2, and by
        // then the stored token must have changed.
        AppDriver.waitUntil("a refused token replaced", () -> refused.size() >= 2);
        assertEquals(2, (int) refused.get(0));
        assertNotEquals("not-a-token", WFHelper.getInstance().getToken(context));
        // A fresh check of the replaced token must answer 0, the same status the first good check
        // gave.
        List<Integer> again = checkToken();
        AppDriver.waitUntil("the new token checked", () -> !again.isEmpty());
        assertEquals(0, (int) again.get(0));
    }

    @Test
    public void registeredUserSignsInAndAWrongPasswordGetsStatus5() {
        assertTrue(rm.getWfToken());
        AtomicReference<String> outcome = new AtomicReference<>();
        // listener() turns the callbacks into "success" or "failed" in outcome, so a null outcome
        // means no answer yet.
        rm.authUser("rider@example.com", "windy123", listener(outcome));
        AppDriver.waitUntil("sign-in", () -> outcome.get() != null);
        assertEquals("success", outcome.get());
        assertTrue(rm.isSignedIn());
        assertEquals("rider@example.com", rm.getUser().getEmail());

        List<Integer> what = new CopyOnWriteArrayList<>();
        // Builds the sign-in request by hand with a password one character off, so the raw status
        // code and Handler message can be read instead of only the listener callback.
        UrlBuilder url = new UrlBuilder(context, "/wxengine/rest/session/authUser");
        url.addParameter("wf_user", "rider@example.com");
        url.addParameter("wf_pass", "windy124");
        AuthUserRequest wrong = new AuthUserRequest(context, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                what.add(msg.what);
            }
        });
        wrong.execute(url);
        AppDriver.waitUntil("the wrong password's answer", () -> !what.isEmpty());
        // The request records status 5 for the wrong password, and its handler's first message
        // carries what 1.
        assertEquals(5, wrong.getStatusCode());
        assertEquals(1, (int) what.get(0)); // WRONG_CREDENTIALS, which authUser reports as loginFailed
    }

    @Test
    public void searchByNameFindsOnlyMatchingSpots() {
        assertTrue(rm.getWfToken());
        // As the wind list asks: page 1, 15 a page, observations.
        List<Spot> spots = load(l -> rm.getSpotSetBySearch("point", 1, 15, SpotSetRequest.OBSERVATION, l));
        List<String> names = new ArrayList<>();
        for (Spot s : spots) names.add(s.getName());
        // Exactly two spots match "point", and both named spots must be among them.
        assertEquals(2, names.size());
        assertTrue(names.toString(), names.contains("Coyote Point") && names.contains("Candlestick Point"));
    }

    @Test
    public void searchByLocationFindsNearSpotsNearestFirst() {
        assertTrue(rm.getWfToken());
        // As the map asks; sort order 1 (distance) sends no sort, so the server's distance order comes back.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("sort_order_search", "1").commit();
        Location here = new Location("test");
        here.setLatitude(37.80);
        here.setLongitude(-122.45);
        List<Spot> spots = load(l -> rm.getSpotSetByLocation(here, SpotSetRequest.OBSERVATION, l));
        // At least three spots, so the loop below compares at least two neighbouring pairs.
        assertTrue(spots.size() >= 3);
        assertEquals("Crissy Field", spots.get(0).getName());
        // Each spot's distance must be no greater than the next one's; equal distances are
        // allowed.
        for (int i = 1; i < spots.size(); i++) {
            assertTrue(spots.get(i - 1).getName() + " before " + spots.get(i).getName(),
                    spots.get(i - 1).getDistance() <= spots.get(i).getDistance());
        }
    }

    /**
     * Uses the library's RequestManager, not the app's, and records every message's what in
     * arrival order; the list is returned before any answer arrives.
     */
    private List<Integer> checkToken() {
        List<Integer> statuses = new CopyOnWriteArrayList<>();
        com.braravio.library.request.RequestManager.getInstance().checkToken(context, WFConfig.apiKey,
                new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        statuses.add(msg.what);
                    }
                });
        return statuses;
    }

    /**
     * Lets load take each search call as a lambda that receives the listener it must report to.
     */
    private interface Search { void run(SpotSetRequest.IOnSpotSetRequestListener l); }

    /**
     * Returns the list given to onSpotsLoaded, or an empty list after onSpotLoadFailed; marker and
     * info callbacks are ignored, and the result is read only once one of the two has set it.
     */
    private static List<Spot> load(Search search) {
        AtomicReference<List<Spot>> result = new AtomicReference<>();
        search.run(new SpotSetRequest.IOnSpotSetRequestListener() {
            @Override public void onSpotsLoaded(List<Spot> spots) { result.set(spots); }
            @Override public void onSpotMarkerLoaded(Spot spot) {}
            @Override public void onInfoLoaded(double[] info) {}
            @Override public void onSpotLoadFailed() { result.set(new ArrayList<>()); }
        });
        AppDriver.waitUntil("spots", () -> result.get() != null);
        return result.get();
    }

    /**
     * Maps login success and failure to the strings the sign-in test checks; the logout and
     * preference callbacks do nothing.
     */
    private static IAuthentificationListener listener(AtomicReference<String> outcome) {
        return new IAuthentificationListener() {
            @Override public void loginSuccess() { outcome.set("success"); }
            @Override public void loginFailed() { outcome.set("failed"); }
            @Override public void logoutSuccess() {}
            @Override public void loadPreferencesData() {}
        };
    }
}
