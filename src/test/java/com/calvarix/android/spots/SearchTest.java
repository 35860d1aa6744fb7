/*
 * Drives the start screen's search under Robolectric against the backend reset by
 * AppDriver.backend, and checks where each term leads. A term can open the wind list of matching
 * spots with its header, the list's own search dialog, a toast for an empty term, or the live-wind
 * or map screen chosen by the "search_options" preference. Screens are found with WindListTest's
 * helpers, and each step waits on the main looper for the screen it expects before asserting.
 */
package com.calvarix.android.spots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import androidx.test.core.app.ApplicationProvider;

import com.calvarix.android.R;
import com.calvarix.android.activity.StartActivity;
import com.calvarix.android.fragment.LiveWindFragment;
import com.calvarix.android.fragment.UniversalMapFragment;
import com.calvarix.android.fragment.WindListFragment;
import com.calvarix.android.fragment.WindListSearchFragment;
import com.calvarix.android.testing.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Search: the first screen turns a term into the result screen the Settings search option names. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * The condition holds at once, so waitUntil runs the main looper exactly one pass and returns;
     * callers then wait on their own for the screen the search should open.
     */
    static void search(StartActivity start, String term) {
        ((EditText) start.findViewById(R.id.search_bar)).setText(term);
        start.findViewById(R.id.search).performClick();
        AppDriver.waitUntil("the search to be handled", () -> true);
    }

    /**
     * Depth-first in child index order, so the first EditText in layout order wins; returns null
     * when the tree holds none.
     */
    static EditText firstEditText(android.view.View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                EditText e = firstEditText(((android.view.ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    @Test
    public void aTermListsTheMatchingSpots() {
        AppDriver.backend();
        StartActivity start = AppDriver.startApp();
        // Before any term is entered, the root container shows the search fragment.
        assertTrue(WindListTest.shown(start) instanceof WindListSearchFragment);
        search(start, "hatteras");
        AppDriver.waitUntil("the wind list", () -> WindListTest.shown(start) instanceof WindListFragment);
        ListView list = start.findViewById(R.id.wind_list);
        AppDriver.waitUntil("the spots found", () -> WindListTest.rowTexts(list).contains("Cape Hatteras"));
        List<String> texts = WindListTest.rowTexts(list);
        assertTrue(texts.containsAll(List.of("Kitty Hawk Pier", "Oregon Inlet")));
        assertFalse(texts.contains("Crissy Field"));
        // The header puts the term, capitalised, after the flavor string read from resources:
        // "hatteras" is shown as "Hatteras".
        assertEquals(start.getString(R.string.flavor) + " stations for \"Hatteras\"", ((android.widget.TextView) start.findViewById(R.id.location_header)).getText().toString());

        // the list's own search dialog: its Search button lists the new term's spots
        start.findViewById(R.id.btnSearch).performClick();
        // getLatestDialog is null until some dialog has been made, and the dialog must also be
        // showing before its buttons are clicked.
        AppDriver.waitUntil("the search dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The test knows no id for the dialog's input, so it takes the first EditText under the
        // window's decor view.
        firstEditText(dialog.getWindow().getDecorView()).setText("maui");
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AppDriver.waitUntil("the new term's spots", () -> {
            // The list is looked up again on each pass instead of reusing the earlier reference,
            // and it may be null while no wind_list view is attached.
            ListView l = start.findViewById(R.id.wind_list);
            return l != null && WindListTest.rowTexts(l).contains("Kanaha Beach Park");
        });
    }

    @Test
    public void theSearchOptionPicksTheResultScreenAndAnEmptyTermIsRefused() {
        AppDriver.backend();
        StartActivity start = AppDriver.startApp();
        search(start, "");
        // An empty term only raises the toast; the search fragment stays in the root container.
        assertEquals(start.getString(R.string.search_term_empty_message), ShadowToast.getTextOfLatestToast());
        assertTrue(WindListTest.shown(start) instanceof WindListSearchFragment);

        // commit writes synchronously, so the search that follows reads the new option.
        PreferenceManager.getDefaultSharedPreferences(ApplicationProvider.getApplicationContext()).edit().putString("search_options", "live_wind").commit();
        search(start, "maui");
        AppDriver.waitUntil("live wind", () -> WindListTest.shown(start) instanceof LiveWindFragment);
        assertEquals("maui", ((LiveWindFragment) WindListTest.shown(start)).searchText);

        // Live wind is shown now, so the root container is returned to the search fragment and the
        // next search starts from the same screen as the first.
        start.getSupportFragmentManager().beginTransaction().replace(R.id.root, new WindListSearchFragment()).commit();
        AppDriver.waitUntil("the search screen", () -> WindListTest.shown(start) instanceof WindListSearchFragment);
        PreferenceManager.getDefaultSharedPreferences(ApplicationProvider.getApplicationContext()).edit().putString("search_options", "wind_map").commit();
        search(start, "maui");
        AppDriver.waitUntil("the map", () -> WindListTest.shown(start) instanceof UniversalMapFragment);
        assertEquals("maui", ((UniversalMapFragment) WindListTest.shown(start)).searchText);
    }
}
