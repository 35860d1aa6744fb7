/*
 * Runs under Robolectric to check the app's build wiring. It checks that the application context
 * is the app's own application class and that ids from the library's R class resolve to entries in
 * the app's resources. It also checks that the app's content provider stores a user row and
 * returns it.
 */
package com.calvarix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import androidx.test.core.app.ApplicationProvider;

import com.calvarix.android.data.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's manifest, resources and application class under Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class BuildSetupTest {

    @Test
    public void pinnedLibraryIdsResolveToTheAppsResources() {
        Context context = ApplicationProvider.getApplicationContext();
        assertTrue(context instanceof CalvaRixApplication);
        // The library's app_name id must give the same string as the app's own id, so both R
        // classes point into one merged resource table.
        assertEquals(context.getString(R.string.app_name), context.getString(com.braravio.library.R.string.app_name));
        assertEquals("drawable", context.getResources().getResourceTypeName(com.braravio.library.R.drawable.ic_launcher));
        assertEquals("main", context.getResources().getResourceEntryName(com.braravio.library.R.layout.main));
        assertEquals("hello", context.getResources().getResourceEntryName(com.braravio.library.R.string.hello));
    }

    @Test
    public void userRowIsStoredByTheAppsProvider() {
        Context context = ApplicationProvider.getApplicationContext();
        ContentValues values = new ContentValues();
        values.put(User.Users.USERNAME, "kiter");
        values.put(User.Users.ACCESS_LEVEL, User.ACCESS_LEVEL_FREE);
        context.getContentResolver().insert(User.Users.CONTENT_URI, values);
        // Only the first row is read, so the check relies on the table holding just this insert.
        try (Cursor c = context.getContentResolver().query(User.Users.CONTENT_URI, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("kiter", c.getString(c.getColumnIndexOrThrow(User.Users.USERNAME)));
        }
    }
}
