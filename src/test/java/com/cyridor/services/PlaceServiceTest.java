/*
 * Exercises PlaceService against the server that TestApp supplies in setUp; tearDown stops it, so
 * a test can also stop it early to make requests fail. Each reply to the shared listener is
 * flattened into one line such as "query q: A; B;" and queued in mReplies. await blocks until a
 * line is queued and takes the oldest, so a test reads replies in the order they arrived and must
 * consume each reply it causes.
 */
package com.cyridor.services;

import com.cyridor.app.TestApp;
import com.cyridor.datatypes.Place;
import com.cyridor.datatypes.PlaceQuery;
import com.cyridor.datatypes.PlaceSuggestion;
import com.cyridor.devicetracker.datatypes.Coords;
import com.cyridor.server.TaxiServer;
import com.cyridor.unicab.app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaceServiceTest {
    private TaxiServer mServer;
    private PlaceService mService;
    private final List<String> mReplies = new ArrayList<>();

    private final PlaceService.Listener mListener = new PlaceService.Listener() {
        public void receivePlacesByQuery(Place[] places, Object quid) {
            add("query", places, quid);
        }

        public void receivePlacesByPopular(Place[] places, Object quid) {
            add("popular", places, quid);
        }

        public void receivePlacesByDestination(Place[] places, Object quid) {
            add("dest", places, quid);
        }
    };

    /**
     * Builds the kind, the caller's quid, a colon, then each place name followed by ";". For
     * example kind "query", quid "q" and places A and B give "query q: A; B;", while an empty
     * array leaves just "query q:".
     */
    private void add(String kind, Place[] places, Object quid) {
        StringBuilder b = new StringBuilder(kind + " " + quid + ":");
        for (Place p : places) {
            b.append(" ").append(p.mName).append(";");
        }
        mReplies.add(b.toString());
    }

    @Before
    public void setUp() throws Exception {
        mServer = TestApp.server();
        mService = new PlaceService(TestApp.launch());
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * Takes the oldest reply rather than the newest, so an unconsumed reply from an earlier
     * request would be returned here instead of the one the caller expects.
     */
    private String await() {
        TestApp.waitFor(() -> !mReplies.isEmpty());
        return mReplies.remove(0);
    }

    /**
     * Always queries from the same point with quid "q", so its replies read "query q: ...".
     */
    private String query(String text) {
        mService.queryPlaces(new PlaceQuery(text, new Coords(18.06, 59.33)), "q", mListener);
        return await();
    }

    @Test
    public void queryReturnsTheMatchingPlacesNearestFirst() {
        mService.queryPlaces(new PlaceQuery("ST", new Coords(18.0, 59.372)), "mine", mListener);
        assertEquals("query mine: Stadium North Gate; Central Station;", await());
    }

    @Test
    public void popularPlacesAndDestinationsComeBackRankedByUse() {
        PlaceQuery here = new PlaceQuery("", new Coords(18.06, 59.33));
        mService.popularPlaces(here, 1, mListener);
        // startsWith is used because the popular list may hold more places after the three that
        // are checked.
        assertTrue(await().startsWith("popular 1: Central Station; City Airport; University Hospital;"));
        mService.popularDestinations(here, 2, mListener);
        assertTrue(await().startsWith("dest 2: City Airport; Central Station; Stadium North Gate;"));
    }

    @Test
    public void aSuggestionIsKeptAndFoundByLaterQueries() {
        // The first query must find nothing, so a later match can only come from the suggestion.
        assertEquals("query q:", query("lakeside"));
        mService.postPlaceSuggestion(new PlaceSuggestion("Lakeside Καφέ", new Coords(18.1, 59.34)), null, mListener);
        // Queries repeatedly until the suggestion is found, because it may be stored some time
        // after the post. Each query takes its own reply off the queue inside the wait.
        TestApp.waitFor(() -> query("lakeside").equals("query q: Lakeside Καφέ;"));
        assertTrue(mReplies.isEmpty());
    }

    @Test
    public void aFailedRequestShowsTheConnectionToast() {
        // With the server stopped the request fails; the test expects the connection-error toast
        // and no call to the listener.
        mServer.stop();
        mService.queryPlaces(new PlaceQuery("station", null), "q", mListener);
        TestApp.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(TestApp.app().getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
        assertTrue(mReplies.isEmpty());
    }
}
