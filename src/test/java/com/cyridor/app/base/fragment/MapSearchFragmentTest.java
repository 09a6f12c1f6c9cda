/*
 * Robolectric tests for the map search screen in the running app, against a local TaxiServer. A
 * GPS fix is fed through the shadow location manager, and touches are dispatched to the map view
 * while the simulated clock is advanced. Reverse geocoding is stubbed by reaching the platform
 * Geocoder through reflection. The tests check the camera, the markers, the pickup in the booking
 * manager and the overlay views. setUp gives every test a server and a good fix; start() then
 * optionally signs in, launches the app and takes the map from the fragment.
 */
package com.cyridor.app.base.fragment;

import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.location.*;
import android.os.*;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.*;

import com.cyridor.app.base.activity.CyriDorBase;
import com.cyridor.app.base.fragment.components.MapController;
import com.cyridor.app.live.VehicleItemMap.VehicleItem;
import com.cyridor.live.LiveImageSource;
import com.cyridor.datatypes.ridepoint.CustomLocation;
import com.cyridor.devicetracker.datatypes.Coords;
import com.cyridor.server.*;
import com.cyridor.unicab.app.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.*;

import static android.view.MotionEvent.*;
import static com.cyridor.app.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The map search jobs in the running app. */
@RunWith(RobolectricTestRunner.class)
public class MapSearchFragmentTest {
    /**
     * Coords takes longitude first, so the fix is written Coords(LON, LAT) throughout.
     */
    static final double LAT = 60.1699, LON = 24.9384;
    TaxiServer mServer;
    CyriDorBase mActivity;
    MapSearchFragment mFragment;
    GoogleMap mMap;

    @Before
    public void setUp() throws Exception {
        mServer = server();
        gps(10);
    }

    /** A fix at (LAT, LON) of this accuracy; 0 = GPS off. */
    void gps(float accuracy) {
        Location fix = new Location("gps");
        fix.setLatitude(LAT);
        fix.setLongitude(LON);
        fix.setAccuracy(accuracy);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        ShadowLocationManager lm = shadowOf((LocationManager) app().getSystemService("location"));
        lm.setProviderEnabled("gps", accuracy > 0);
        lm.setLastKnownLocation("gps", fix);
        if (accuracy > 0) lm.simulateLocation(fix);
    }

    void start(String email) {
        if (email != null) signIn(email);
        mActivity = launch();
        mFragment = (MapSearchFragment) top();
        mMap = mFragment.mMapController.getMap();
    }

    Fragment top() {
        return mActivity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    <T extends View> T view(int id) {
        return (T) mActivity.findViewById(id);
    }

    <T extends View> T v(String name) {
        return view(app().getResources().getIdentifier("fragment_map_search_" + name, "id", app().getPackageName()));
    }

    void pickMeUp() {
        v("button_pick_me_up_here").performClick();
        idle(500);
    }

    String bar() {
        return ((EditText) view(R.id.address_search_bar_text)).getText().toString();
    }

    /**
     * onEditorAction submits the text when done is set; one simulated second lets the search or
     * parsing finish.
     */
    void type(String text, boolean done) {
        EditText bar = view(R.id.address_search_bar_text);
        bar.setText(text);
        if (done) bar.onEditorAction(0);
        idle(1000);
    }

    LiveImageSource.BitmapPack pack(VehicleItem v) {
        return app().getLiveManager().getImageSource().getBitmapPack(v.mVehicleInfo.mTags.optString("type"), v.mVehicleInfo.mTags.optString("color"));
    }

    static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * The fragment keeps a wrapper in mGeocoder whose own mGeocoder field is the platform
     * Geocoder. Its stubbed fromLocation result is a single address line, returned for every later
     * lookup until replaced.
     */
    void geocodes(String name) {
        Address a = new Address(Locale.US);
        a.setAddressLine(0, name);
        Geocoder g = ReflectionHelpers.getField(ReflectionHelpers.getField(mFragment, "mGeocoder"), "mGeocoder");
        shadowOf(g).setFromLocation(Arrays.asList(a));
    }

    /**
     * Every event uses time 0 for both down time and event time; idle(0) then runs whatever the
     * touch posted.
     */
    void touch(int action, float x, float y) {
        mMap.getView().dispatchTouchEvent(obtain(0, 0, action, x, y, 0));
        idle(0);
    }

    /**
     * dx is a horizontal offset in pixels from the map centre.
     */
    void touch(int action, double dx) {
        touch(action, mMap.getView().getWidth() / 2f + (float) dx, mMap.getView().getHeight() / 2f);
    }

    /** A finger lands, moves 10 px, rests there (or at dx), lifts at dx. */
    void lift(double dx, boolean rest) {
        touch(ACTION_DOWN, 0);
        touch(ACTION_MOVE, 10);
        if (!rest) touch(ACTION_MOVE, dx);
        idle(400);
    }

    /**
     * Lifting at dx then waits until the fragment's geocoding flag clears, and one more second
     * lets the views settle.
     */
    void drop(double dx) {
        touch(ACTION_MOVE, dx);
        touch(ACTION_UP, dx);
        waitFor(() -> !mFragment.isGeocoding);
        idle(1000);
    }

    void drag(double dx, boolean rest) {
        lift(dx, rest);
        drop(dx);
    }

    /**
     * Converts metres to pixels along the east-west axis at the camera latitude. It measures how
     * many pixels 0.01 degrees of longitude spans and divides by that span's length in metres,
     * 0.01 × 111320 × cos(lat). At latitude 60.17, cos ≈ 0.498, so 0.01 degrees is about 554 m; if
     * that spans 100 px, 30 m gives about 5.4 px.
     */
    double px(double metres) {
        LatLng c = mMap.getCameraPosition().target;
        Point a = mMap.getProjection().toScreenLocation(c), b = mMap.getProjection().toScreenLocation(new LatLng(c.latitude, c.longitude + 0.01));
        return metres * (b.x - a.x) / (0.01 * 111320 * Math.cos(Math.toRadians(c.latitude)));
    }

    Coords camera() {
        LatLng t = mMap.getCameraPosition().target;
        return new Coords(t.longitude, t.latitude);
    }

    /**
     * Returns the first marker whose position equals c under Coords.equals, or null.
     */
    Marker marker(Coords c) {
        for (Marker m : mMap.getMarkers()) {
            if (new Coords(m.getPosition().longitude, m.getPosition().latitude).equals(c)) return m;
        }
        return null;
    }

    CustomLocation pickup() {
        return (CustomLocation) app().getBookingManager().getRidePointFrom().getLocation();
    }

    /**
     * Polls in one-second steps of simulated time until the live manager holds vehicles.
     */
    List<VehicleItem> vehicles() {
        waitFor(() -> { idle(1000); return !app().getLiveManager().getVehicleItemmap().getItems().isEmpty(); });
        return app().getLiveManager().getVehicleItemmap().getItems();
    }

    @Test
    public void dragPicksTheGeocodedCentre() {
        start("anna@example.com");
        // The camera is expected to open on the fix at zoom 15 with a tilt of 30.
        assertEquals(new Coords(LON, LAT), camera());
        assertEquals(15, mMap.getCameraPosition().zoom, 0);
        assertEquals(30, mMap.getCameraPosition().tilt, 0);
        geocodes("Mannerheimintie 1");
        View marker = v("frame_layout_marker");
        float rest = marker.getY();
        lift(10, true);
        // While the finger rests, the centre marker rises, the location buttons become INVISIBLE
        // and the fade view shows; dropping reverses all three.
        assertTrue(marker.getY() < rest);
        assertEquals(View.INVISIBLE, v("card_view_set_location_buttons").getVisibility());
        assertEquals(View.VISIBLE, v("view_fade").getVisibility());
        drop(10);
        assertEquals(View.GONE, v("view_fade").getVisibility());
        assertEquals("Mannerheimintie 1", bar());
        assertEquals(rest, marker.getY(), 0.5f);
        assertEquals(View.VISIBLE, v("card_view_set_location_buttons").getVisibility());

        Coords centre = camera();
        pickMeUp();
        assertEquals("Mannerheimintie 1", pickup().stringify());
        assertEquals(centre, pickup().getCoords());
        assertEquals(View.VISIBLE, v("button_drop_me_off_here").getVisibility());
        assertNotNull(marker(centre));

        // A drop-off is set 120 px away; after going back from the booking screen, a new drag and
        // pickup must take the new geocoded name and centre.
        drag(120, true);
        v("button_drop_me_off_here").performClick();
        idle(500);
        mActivity.onBackPressed(); // back from the booking screen, the map returns to the pickup
        idle(500);
        geocodes("Bulevardi 2");
        drag(-120, true);
        centre = camera();
        pickMeUp();
        assertEquals("Bulevardi 2", pickup().stringify());
        assertEquals(centre, pickup().getCoords());
    }

    @Test
    public void pickupNeedsPhoneAndUser() {
        start("ben@example.com");
        geocodes("Somewhere");
        drag(100, true);
        pickMeUp();
        // Picking up as a client without a phone goes to verification; after logout the same
        // action goes to sign-in.
        assertTrue(top() instanceof VerificationFragment);
        app().getClientSessionManager().logout();
        mActivity.onBackPressed();
        idle(500);
        pickMeUp();
        assertTrue(top() instanceof SigninFragment);
    }

    @Test
    public void noAddressBarTextNamesThePoint() {
        start("anna@example.com");
        // Text submitted in the search bar is expected to name the point set by the next drag, and
        // the bar keeps showing that text.
        type("Back gate", true);
        drag(100, true);
        assertEquals("Back gate", pickup().getName());
        assertEquals(camera(), pickup().getCoords());
        assertEquals("Back gate", bar());
    }

    @Test
    public void searchPlacesAndCoordinates() {
        start("anna@example.com");
        type("station", false);
        ListView results = view(R.id.address_search_bar_results);
        waitFor(() -> results.getVisibility() == View.VISIBLE);
        assertEquals("Central Station", results.getAdapter().getItem(0));
        results.performItemClick(null, 0, 0);
        idle(1000);
        assertEquals(new Coords(18.0588, 59.3303), camera());
        assertEquals("Central Station", mFragment.mLocation.stringify());
        // Typed coordinates move the camera there and are echoed with six decimals.
        type("60.2, 24.9", true);
        assertEquals("60.200000, 24.900000", bar());
        assertEquals(new Coords(24.9, 60.2), camera());
    }

    @Test
    public void favoriteBubbleSavesAndHides() {
        start("anna@example.com");
        geocodes("Kauppatori");
        drag(100, true);
        View bubble = v("card_view_favorite_round");
        assertEquals(View.VISIBLE, bubble.getVisibility());
        v("button_favorite_round").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Favorite successfully added".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(FavoritesService.of(mServer).favorites(mServer.sessions.values().iterator().next()).toString().contains("Kauppatori"));
        idle(1000);
        assertEquals(View.INVISIBLE, bubble.getVisibility());
    }

    @Test
    public void myLocationButton() {
        gps(0);
        shadowOf((LocationManager) app().getSystemService("location")).setLastKnownLocation("gps", null);
        start("anna@example.com");
        TextView button = v("button_my_location_round");
        // The button text has one colour without a fix and another once a fix arrives.
        assertEquals(0xffe4e4e4, button.getCurrentTextColor());
        button.performClick(); // no fix yet: no current location to take
        assertNull(app().getBookingManager().getRidePointFrom().getLocation());
        gps(10);
        idle(1000);
        assertEquals(0xfff8f8f8, button.getCurrentTextColor());
        assertNotNull(marker(new Coords(LON, LAT)));
        // A fix with 500 m accuracy must remove the my-location marker that the 10 m fix showed.
        gps(500); // bad fix: no my-location marker
        idle(1000);
        assertNull(marker(new Coords(LON, LAT)));
        gps(10);
        // The test expects a tap after an 8 m drag not to name the pickup as the current location.
        // After a 4 m drag the tap recentres the camera on the fix, and the next pickup is named
        // "(Current location)".
        drag(px(8), true);
        button.performClick();
        assertNotEquals("(Current location)", pickup().getName());
        drag(px(4), true);
        button.performClick();
        idle(500);
        assertEquals(new Coords(LON, LAT), camera());
        pickMeUp();
        assertEquals("(Current location)", pickup().getName());
        assertEquals(new Coords(LON, LAT), pickup().getCoords());
    }

    @Test
    public void liveVehicleMarkers() throws Exception {
        start(null);
        VehicleItem v = vehicles().get(0), w = vehicles().get(1);
        Marker m = marker(v.mLocation), n = marker(w.mLocation);
        assertSame(pack(v).mFullMarker, m.getIcon());
        LiveImageSource s = app().getLiveManager().getImageSource();
        assertNotNull(s.getBitmapPack("sedan", "yellow").mFullMarker);
        // An unknown type and colour are expected to share the sedan/yellow pack, and an unknown
        // type with a known colour the sedan pack of that colour.
        assertSame(s.getBitmapPack("sedan", "yellow"), s.getBitmapPack("tram", "plaid"));
        assertSame(s.getBitmapPack("sedan", "red"), s.getBitmapPack("tram", "red"));
        JobsService.of(mServer).moveVehicle(v.mVehicleInfo.mVehicleId, LAT + 0.001, LON);
        waitFor(() -> { idle(1000); return m.getPosition().latitude == LAT + 0.001; });
        // Moving a vehicle one degree north must remove its marker; replacing the fragment must
        // remove the rest.
        JobsService.of(mServer).moveVehicle(w.mVehicleInfo.mVehicleId, LAT + 1, LON); // out of the bounds
        waitFor(() -> { idle(1000); return !mMap.getMarkers().contains(n); });
        mActivity.replaceFragment(new Fragment());
        idle(500);
        assertFalse(mMap.getMarkers().contains(m));
    }

    @Test
    public void selectedVehicleBubbleAndAlert() {
        start("anna@example.com");
        VehicleItem v = vehicles().get(0);
        // Registers an avatar for the vehicle's uid, so the driver picture in the bubble can load.
        BookerService.of(mServer).setDriverAvatar(v.mVehicleInfo.mUid, new byte[] { (byte) 0x89, 'P', 'N', 'G' });
        app().getBookingManager().setSelectedVehicle(v);
        mFragment.onBackstackResume();
        waitFor(() -> v("card_view_vehicle_round").getVisibility() == View.VISIBLE);
        assertSame(pack(v).mFull, ((BitmapDrawable) ((ImageView) v("image_view_vehicle_round")).getDrawable()).getBitmap());
        assertTrue(((ImageView) v("image_view_driver_round")).getDrawable() != null && v("image_view_driver_round").isShown());
        Point p = mMap.getProjection().toScreenLocation(new LatLng(v.mLocation.lat, v.mLocation.lon));
        // Tapping the vehicle's screen position opens the selection alert, whose callsign is
        // expected to be "T" plus the vehicle id.
        touch(ACTION_DOWN, p.x, p.y);
        touch(ACTION_UP, p.x, p.y);
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("T" + v.mVehicleInfo.mVehicleId, ((TextView) alert.findViewById(R.id.alert_dialog_vehicle_selection_text_view_callsign)).getText().toString());
        alert.findViewById(R.id.alert_dialog_vehicle_selection_button_deselect).performClick();
        assertNull(app().getBookingManager().getSelectedVehicle());
    }

    @Test
    public void controllerMarkersAndMoves() {
        start(null);
        MapController c = mFragment.mMapController;
        int n = mMap.getMarkers().size();
        c.addDropoffMarker(new Coords(24.95, 60.18));
        c.addDropoffMarker(new Coords(24.96, 60.19));
        // A second drop-off marker replaces the first, so the count grows by one only.
        assertEquals(n + 1, mMap.getMarkers().size());
        assertNotNull(marker(new Coords(24.96, 60.19)));
        c.moveToCoords(new Coords(LON, 60.2));
        assertEquals(new Coords(LON, 60.2), camera());
        // After fitting these bounds, the visible region must cover both latitudes and start at
        // the west longitude.
        c.moveToBounds(60.1, 60.2, 24.8, 25.0);
        LatLngBounds b = mMap.getProjection().getVisibleRegion().latLngBounds;
        assertTrue(b.southwest.latitude < 60.1001 && b.northeast.latitude > 60.1999);
        assertEquals(24.8, b.southwest.longitude, 1e-6);
    }

    @Test
    public void liftWithin10mGeocodeBeyond20m() {
        start("anna@example.com");
        View marker = v("frame_layout_marker");
        float rest = marker.getY();
        geocodes("First");
        // Without a rest the finger reaches 300 px before the wait, so the marker never lifts and
        // no geocode fills the bar.
        drag(300, false);
        assertEquals(rest, marker.getY(), 0.5f);
        assertEquals("", bar());
        drag(px(30), true);
        assertEquals("First", bar());
        geocodes("Second");
        // The test expects a 15 m drag to keep "First", and a further 10 m drag to bring "Second".
        // Those two drags add up to 25 m.
        drag(px(15), true);
        assertEquals("First", bar());
        drag(px(10), true);
        assertEquals("Second", bar());
    }
}
