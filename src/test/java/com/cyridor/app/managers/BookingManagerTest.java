/*
 * Checks that the booking manager and its route updater report each change to their listeners in
 * order, and that clear() resets the booking. A single list collects events from both listener
 * kinds, so the interleaving of route updates (the int 3) with booking events is asserted
 * directly.
 */
package com.cyridor.app.managers;

import com.cyridor.app.TestApp;
import com.cyridor.app.managers.BookingManager.BookingManagerEvent;
import com.cyridor.datatypes.ridepoint.CustomLocation;
import com.cyridor.devicetracker.datatypes.Coords;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The booking being made tells its listeners of every change, and its route follows its points. */
@RunWith(RobolectricTestRunner.class)
public class BookingManagerTest {

    /**
     * Builds a named location with Coords taking longitude first, as this helper's parameters pass
     * them.
     */
    private static CustomLocation place(String name, double lon, double lat) {
        CustomLocation l = new CustomLocation();
        l.setName(name);
        l.setCoords(new Coords(lon, lat));
        return l;
    }

    @Test
    public void everyChangeFiresItsEventAndClearStartsOver() {
        BookingManager booking = TestApp.app().getBookingManager();
        List<Object> events = new ArrayList<>();
        booking.addListener(events::add);
        // The route updater's events land in the same list, so their order relative to the point
        // events is visible.
        booking.getRouteUpdater().addListener(events::add);

        booking.setRidePointFrom(place("Central Station", 24.941, 60.171));
        booking.setRidePointTo(place("Harbour", 24.956, 60.167));
        // Setting null still fires the vehicle event.
        booking.setSelectedVehicle(null);
        booking.setEticketCode("ET-1");
        booking.setSelectedVoucher(null);
        booking.setPassengers(3);
        // Selecting a payment method through the payment manager's helper reaches the booking
        // manager as PAYMENT_CHANGED.
        TestApp.app().getPaymentMethodManager().getPaymentMethodSelectionHelper().select(PaymentMethodManager.PaymentMethod.CASH, null);

        // The route is computed before the point's own event, so listeners read the new route.
        assertEquals(Arrays.asList(3, BookingManagerEvent.RIDE_POINT_FROM_CHANGED, 3, BookingManagerEvent.RIDE_POINT_TO_CHANGED,
                BookingManagerEvent.VEHICLE_CHANGED, BookingManagerEvent.ETICKET_CHANGED, BookingManagerEvent.VOUCHER_CHANGED,
                BookingManagerEvent.PASSENGERS_CHANGED, BookingManagerEvent.PAYMENT_CHANGED), events);
        assertEquals("Harbour", booking.getRouteUpdater().getRoute().mToText);
        int metres = booking.getRouteUpdater().getRoute().mDistance;
        assertTrue("straight line of about 950 m: " + metres, metres > 900 && metres < 1000);
        // Travel time is distance over 30 km/h in metres per second (30 / 3.6 ≈ 8.33): 950 m gives
        // round(114.0) = 114.
        assertEquals(Math.round(metres / (30 / 3.6)), booking.getExpectedTravelTime());

        events.clear();
        // Clearing also fires a route update (3) before CLEARED.
        booking.clear();
        assertEquals(Arrays.asList(3, BookingManagerEvent.CLEARED), events);
        assertNull(booking.getEticketCode());
        // The passenger count resets to 1, not 0.
        assertEquals(1, booking.getPassengers());
        assertEquals(0, booking.getExpectedTravelTime());
        // The time text falls back to the as-soon-as-possible wording.
        assertEquals("As soon as possible", booking.getWhenText());
    }
}
