/*
 * Robolectric tests of the favourites screen. Signed out, it lists spots starred locally. Signed
 * in, it lists the active profile's spots from the backend, where reordering, deleting and
 * creating or switching profiles are stored. The screen is opened through the side menu. Rows are
 * read by binding each adapter position into a fresh holder, and storedFavorites asks
 * RequestManager for what the backend holds. Holders that receive drags and clicks are taken from
 * the laid-out list after the looper has run.
 */
package com.calvarix.android.spots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.calvarix.android.R;
import com.calvarix.android.SideMenuItem;
import com.calvarix.android.activity.SpotDetailActivity;
import com.calvarix.android.activity.StartActivity;
import com.calvarix.android.data.Spot;
import com.calvarix.android.fragment.FavoriteListFragment;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.request.SpotSetRequest;
import com.calvarix.android.support.ItemMoveCallback;
import com.calvarix.android.testing.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Favourites: local ones signed out, the active profile's from the stand-in signed in; reorder and delete. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

    static Context app() {
        return ApplicationProvider.getApplicationContext();
    }

    /** Each row of a recycler view as its adapter binds it. */
    static List<List<String>> rows(RecyclerView list) {
        // Binds every adapter position, whether or not it is on screen. Each row becomes the list
        // of texts its views show.
        RecyclerView.Adapter adapter = list.getAdapter();
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) rows.add(AppDriver.shownTexts(bound(list, i).itemView));
        return rows;
    }

    @SuppressWarnings("unchecked")
    static RecyclerView.ViewHolder bound(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        // The holder is created for the position's view type and bound directly, without being
        // attached to the list. It is suitable only for reading texts.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder;
    }

    /** The shown holder at a position, once the list has drawn its next frame. */
    static RecyclerView.ViewHolder holder(RecyclerView list, int position) {
        // Advancing the looper 50 ms lets the list lay out. The result is null when that position
        // has no laid-out holder yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return list.findViewHolderForAdapterPosition(position);
    }

    static boolean shows(RecyclerView list, String text) {
        // True when any row contains this exact text as one of its shown strings.
        return rows(list).stream().anyMatch(r -> r.contains(text));
    }

    static RecyclerView openFavorites(StartActivity start) {
        WindListTest.clickMenuRow(start, SideMenuItem.FAVORITE_LIST_ID);
        // The menu switch is asynchronous, so the test waits until the favourites fragment is the
        // shown screen before reading its recycler.
        AppDriver.waitUntil("favourites", () -> WindListTest.shown(start) instanceof FavoriteListFragment);
        return start.findViewById(R.id.favorites_recycler);
    }

    /** The names of the active profile's spots, in the stand-in's stored order. */
    static List<String> storedFavorites() {
        List<String> names = new ArrayList<>();
        boolean[] done = new boolean[1];
        // The request is asynchronous. Both callbacks set done, so a failure ends the wait with an
        // empty list, and callers comparing against a non-empty list keep polling.
        RequestManager.getInstance(app()).getFavorites(new SpotSetRequest.IOnSpotSetRequestListener() {
            @Override public void onSpotsLoaded(List<Spot> spots) { for (Spot s : spots) names.add(s.getName()); done[0] = true; }
            @Override public void onSpotLoadFailed() { done[0] = true; }
            @Override public void onSpotMarkerLoaded(Spot s) {}
            @Override public void onInfoLoaded(double[] latLon) {}
        });
        AppDriver.waitUntil("the stored favourites", () -> done[0]);
        return names;
    }

    @Test
    public void signedOutTheStarAddsALocalFavourite() {
        AppDriver.backend();
        StartActivity start = AppDriver.startApp();
        // Opens spot 1003 on page 0 directly, without going through search.
        SpotDetailActivity detail = AppDriver.show(SpotDetailActivity.class, new Intent(app(), SpotDetailActivity.class)
                .putExtra(SpotDetailActivity.KEY_SPOT_BUNDLE_ID, 1003).putExtra("KEY_PAGE", 0));
        // Waits until the star is shown and the spot's title has loaded, so the click acts on the
        // loaded spot.
        AppDriver.waitUntil("the spot", () -> detail.findViewById(R.id.favourite).isShown()
                && "Coyote Point".equals(((TextView) detail.findViewById(R.id.title)).getText().toString()));
        detail.findViewById(R.id.favourite).performClick();
        // The star stores the spot locally while signed out. It comes first because it is the only
        // local favourite.
        assertEquals(1003, RequestManager.getInstance(app()).getLocalFavorites().get(0).getSpotId());

        RecyclerView list = openFavorites(start);
        AppDriver.waitUntil("the local favourite", () -> shows(list, "Coyote Point"));
        // A local favourite shows alone: the account's server favourites are not mixed in while
        // signed out.
        assertFalse("the account's server favourites stay out", shows(list, "Crissy Field"));
    }

    @Test
    public void signedInTheProfilesSpotsReorderAndDeleteAreStored() {
        AppDriver.backend();
        StartActivity start = AppDriver.startApp();
        AppDriver.signIn("rider@example.com", "windy123");
        RecyclerView list = openFavorites(start);
        AppDriver.waitUntil("the profile's spots", () -> shows(list, "Crissy Field") && shows(list, "Kanaha Beach Park"));

        // in the user's own order, drag the second spot above the first: the new order is stored
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("profile_view_state", "6").commit();
        start.findViewById(R.id.btnRefres).performClick();
        AppDriver.waitUntil("the stored order", () -> rows(list).get(0).contains("Crissy Field") && rows(list).get(1).contains("Kanaha Beach Park"));
        // Calls onMove directly, as a drag would, with the holder at position 1 as the source and
        // position 0 as the target.
        new ItemMoveCallback((ItemMoveCallback.ItemTouchHelperContract) list.getAdapter()).onMove(list,
                holder(list, 1), holder(list, 0));
        AppDriver.waitUntil("the new order to be stored", () -> storedFavorites().equals(List.of("Kanaha Beach Park", "Crissy Field")));
        // the last spot dragged over the row below the spots stays where it is
        assertTrue(list.getAdapter().getItemCount() > 2);
        new ItemMoveCallback((ItemMoveCallback.ItemTouchHelperContract) list.getAdapter()).onMove(list,
                holder(list, 1), holder(list, 2));
        // Checked once, right away: the stored order is still the one saved by the first move.
        assertEquals(List.of("Kanaha Beach Park", "Crissy Field"), storedFavorites());

        // edit mode, then the first row's delete button removes its spot from the profile
        start.findViewById(R.id.btnLocation).performClick();
        // The holder can be null until the list has drawn, so that is tested before its icon.
        AppDriver.waitUntil("delete buttons", () -> holder(list, 0) != null && holder(list, 0).itemView.findViewById(R.id.deleteIcon).isShown());
        holder(list, 0).itemView.findViewById(R.id.deleteIcon).performClick();
        AppDriver.waitUntil("the removal to be stored", () -> storedFavorites().equals(List.of("Crissy Field")));
        assertFalse(shows(list, "Kanaha Beach Park"));
    }

    @Test
    public void aNewProfileIsCreatedAndTheFavouritesFollowTheSwitch() {
        AppDriver.backend();
        StartActivity start = AppDriver.startApp();
        AppDriver.signIn("rider@example.com", "windy123");
        RecyclerView list = openFavorites(start);
        AppDriver.waitUntil("the profile's spots", () -> shows(list, "Crissy Field"));

        // the profile button opens the picker; Add profile creates one on the stand-in
        start.findViewById(R.id.btnQuickAction).performClick();
        // Waits for the picker whose list includes the existing profile "Favorites".
        AlertDialog picker = picker("Favorites");
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The name dialog is recognised as a showing dialog that is not the picker.
        AppDriver.waitUntil("the name dialog", () -> ShadowDialog.getLatestDialog() != picker && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
        // the & travels inside the name, not as a parameter of its own
        SearchTest.firstEditText(name.getWindow().getDecorView()).setText("Hatteras & Maui trip");
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After saving, the picker opens again and must list the new name with its "&" intact.
        AlertDialog again = picker("Hatteras & Maui trip");

        // picking it makes it the active profile: the list shows its (no) spots and its name
        int row = 0;
        while (!again.getListView().getAdapter().getItem(row).toString().equals("Hatteras & Maui trip")) row++;
        // The row's own view is passed with its position, as a real tap on the list would.
        again.getListView().performItemClick(again.getListView().getAdapter().getView(row, null, again.getListView()), row, row);
        // The switch is complete when the old spot is gone and the title shows the new profile's
        // name.
        AppDriver.waitUntil("the new profile's list", () -> !shows(list, "Crissy Field")
                && ((TextView) start.findViewById(R.id.title)).getText().toString().equals("Hatteras & Maui trip"));
        // The backend also has the new profile active, with no spots in it.
        assertTrue(storedFavorites().isEmpty());
    }

    /** Waits for the profile picker listing the given name. */
    static AlertDialog picker(String listing) {
        // Polls until the latest dialog is a showing AlertDialog with a list that has an item
        // whose text equals the name exactly.
        AppDriver.waitUntil("the profile picker", () -> {
            if (!(ShadowDialog.getLatestDialog() instanceof AlertDialog) || !ShadowDialog.getLatestDialog().isShowing()) return false;
            ListView l = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            if (l == null) return false;
            for (int i = 0; i < l.getAdapter().getCount(); i++) if (l.getAdapter().getItem(i).toString().equals(listing)) return true;
            return false;
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
