/*
 * Tests duplicate detection and server storage of favorites for a signed-in client. There are two
 * ways to add a favorite. The synchronous addFavorite(context, name, coords) throws
 * DuplicateFavoriteException. The asynchronous one takes a CustomLocation and a callback, and the
 * add helper wraps it. Each helper call leaves two entries in mAnswers: the outcome, then
 * "finished". The last part signs out and back in to show the list is reloaded from the server.
 */
package com.cyridor.app.managers;

import com.cyridor.app.TestApp;
import com.cyridor.app.util.Utilities;
import com.cyridor.datatypes.ridepoint.CustomLocation;
import com.cyridor.devicetracker.datatypes.Coords;
import com.cyridor.server.TaxiServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** A place within 10 m of a favorite, or named like one, is a duplicate; favorites live on the server. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesManagerTest {
    private final Coords mHome = new Coords(24.9384, 60.1699);
    /**
     * Outcome and "finished" entries of the asynchronous adds, two per call.
     */
    private final List<String> mAnswers = new ArrayList<>();
    private FavoritesManager mFavorites;
    private TaxiServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = TestApp.server();
        TestApp.signIn("anna@example.com");
        mFavorites = TestApp.app().getFavoritesManager();
    }

    private CustomLocation place(String name, Coords coords) {
        CustomLocation l = new CustomLocation();
        l.setName(name);
        l.setCoords(coords);
        return l;
    }

    /**
     * Waits for the two entries this call adds, so the outcomes sit at indexes 0, 2 and 4 after
     * three calls.
     */
    private void add(CustomLocation location) {
        int before = mAnswers.size();
        mFavorites.addFavorite(location, new Utilities.AsyncCallback<Object>() {
            protected void onResult(Object result) { mAnswers.add("saved"); }
            protected void onError(Exception e) { mAnswers.add(e.getClass().getSimpleName() + ": " + e.getMessage()); }
            protected void onFinished() { mAnswers.add("finished"); }
        });
        TestApp.waitFor(() -> mAnswers.size() >= before + 2);
    }

    @Test
    public void aPlaceWithinTenMetresOfAFavoriteIsADuplicate() throws Exception {
        mFavorites.addFavorite(TestApp.app(), "Home", mHome);
        try {
            // about 5 m north
            mFavorites.addFavorite(TestApp.app(), "Front door", new Coords(24.9384, 60.169945));
            fail("duplicate accepted");
        } catch (FavoritesManager.DuplicateFavoriteException e) {
            assertEquals("This location is already a favorite.", e.getMessage());
        }
        // about 50 m east is another place
        Coords corner = new Coords(24.9393, 60.1699);
        assertFalse(mFavorites.contains(corner));
        mFavorites.addFavorite(TestApp.app(), "Corner", corner);
        // A copied Coords still matches, so contains compares by position.
        assertTrue(mFavorites.contains(new Coords(corner)));
    }

    @Test
    public void theMapsFormRefusesAKnownNameOrPlaceAndSavesOnTheServer() {
        add(place("Office", new Coords(24.95, 60.17)));
        // Same name at a different place: refused by name.
        add(place("Office", new Coords(24.99, 60.19)));
        // A different name 0.00004 degrees north, about 4.4 m: refused by place.
        add(place("Office lobby", new Coords(24.95, 60.17004)));
        assertEquals("saved", mAnswers.get(0));
        assertEquals("DuplicateFavoriteException: This location is already a favorite.", mAnswers.get(2));
        assertEquals("DuplicateFavoriteException: This location is already a favorite.", mAnswers.get(4));
        // A known name matches even at far-away coordinates.
        assertTrue(mFavorites.hasFavorite("Office", new Coords(10, 10)));

        // signed out the list is empty; signed in again it comes back from the server
        TestApp.app().getClientSessionManager().logout();
        // Right after logout, the local list no longer holds the office.
        assertFalse(mFavorites.contains(new Coords(24.95, 60.17)));
        TestApp.waitFor(() -> mServer.sessions.isEmpty());
        TestApp.signIn("anna@example.com");
        // After signing in again, the list is reloaded from the server asynchronously.
        TestApp.waitFor(() -> mFavorites.contains(new Coords(24.95, 60.17)));
        // The second "Office" was refused, so neither its name nor its place is stored.
        assertFalse(mFavorites.hasFavorite("Elsewhere", new Coords(24.99, 60.19)));
    }
}
