/*
 * Holds every value of the booking being put together, with a getter and a setter for each. Each
 * setter stores its value and then sends one BookingManagerEvent to the registered listeners. The
 * two ride-point setters first recompute the route through RouteUpdater, so a listener that hears
 * of a new point can already read the route state built for it. The constructor and clear() share
 * reset(), which restores the defaults: one passenger, ASAP time, empty ride points and fresh
 * shared-ride extras. Only clear() announces the reset, with CLEARED.
 */
package com.cyridor.app.managers;

import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.app.live.VehicleItemMap.VehicleItem;
import com.cyridor.common.data.payment.voucher.Voucher;
import com.cyridor.datatypes.VehicleType;
import com.cyridor.datatypes.ridepoint.Location;
import com.cyridor.datatypes.ridepoint.RidePoint;
import com.cyridor.geo.RouteUpdater;
import com.cyridor.unicab.app.R;
import com.cyridor.util.TimeFormatter;

import java.util.ArrayList;

/** The booking being made; every change tells the listeners the event of the value that changed. */
public class BookingManager {

    /**
     * Listeners receive only the event, never the new value, so they must read it back through the
     * getter. There is no event for bags or vehicle type, since neither has a setter here.
     */
    public enum BookingManagerEvent {
        RIDE_POINT_FROM_CHANGED,
        RIDE_POINT_TO_CHANGED,
        PASSENGERS_CHANGED,
        WHEN_CHANGED,
        PROVIDER_CHANGED,
        VEHICLE_CHANGED,
        VOUCHER_CHANGED,
        ETICKET_CHANGED,
        PAYMENT_CHANGED,
        PICKUP_INFO_CHANGED,
        INFO_CHANGED,
        FLIGHT_NUMBER_FROM_CHANGED,
        FLIGHT_NUMBER_TO_CHANGED,
        COST_CODE_CHANGED,
        PROJECT_CHANGED,
        REFERENCE_CHANGED,
        SHARED_RIDE_CHANGED,
        HAILING_CHANGED,
        CLEARED
    }

    public interface BookingManagerListener {
        void onBookingManagerEvent(BookingManagerEvent ev);
    }

    /** A shared ride's wishes; times in ms. */
    public static class SharedRideExtras {
        /**
         * A fresh instance, as created by reset(), has every flag false and every count and time
         * 0.
         */
        public boolean mIsSharedRide;
        public boolean mOnlyWomen;
        public boolean mVerifyCompanions;
        public int mMaxCompanions;
        public long mEarliestPickup;
        public long mLatestArrival;
    }

    private final CyriDorAppBase mApp;
    private final ArrayList<BookingManagerListener> mListeners = new ArrayList<BookingManagerListener>();
    private final RouteUpdater mRouteUpdater = new RouteUpdater();

    /**
     * These two objects are never replaced, only given a new location, so callers holding them see
     * later changes. Changing a returned RidePoint directly skips both the route update and the
     * event.
     */
    private RidePoint mRidePointFrom;
    private RidePoint mRidePointTo;
    private int mPassengers;
    private int mBags;
    /** Pickup time in ms, 0 = as soon as possible. */
    private long mWhen;
    private VehicleType mVehicleType;
    private ProviderManager.ProviderListItem mProviderListItem;
    private VehicleItem mSelectedVehicle;
    private Voucher mSelectedVoucher;
    private String mEticketCode;
    private String mPickupInfo;
    private String mInfo;
    private String mFlightNumberFrom;
    private String mFlightNumberTo;
    private String mCostCode;
    private String mProject;
    private String mReference;
    private SharedRideExtras mSharedRideExtras;
    private boolean mHailing;

    /**
     * reset() runs here without an event, because no listener can be registered yet.
     */
    public BookingManager(CyriDorAppBase app) {
        mApp = app;
        reset();
    }

    /**
     * The route updater is reset along with the points, so no route from the previous booking
     * remains once both points are empty.
     */
    private void reset() {
        mRidePointFrom = new RidePoint();
        mRidePointTo = new RidePoint();
        mPassengers = 1;
        mBags = 0;
        mWhen = 0;
        mVehicleType = null;
        mProviderListItem = null;
        mSelectedVehicle = null;
        mSelectedVoucher = null;
        mEticketCode = null;
        mPickupInfo = null;
        mInfo = null;
        mFlightNumberFrom = null;
        mFlightNumberTo = null;
        mCostCode = null;
        mProject = null;
        mReference = null;
        mSharedRideExtras = new SharedRideExtras();
        mHailing = false;
        mRouteUpdater.reset();
    }

    /** Starts a new booking: every value back to its default. */
    public void clear() {
        reset();
        notifyListeners(BookingManagerEvent.CLEARED);
    }

    /**
     * Duplicates are ignored, so a listener hears each event once even if it is added twice.
     */
    public void addListener(BookingManagerListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(BookingManagerListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Listeners are called over a copy of the list, so a listener may remove itself or add another
     * during the callback without a ConcurrentModificationException. A listener added that way
     * hears only later events.
     */
    void notifyListeners(BookingManagerEvent ev) {
        for (BookingManagerListener l : new ArrayList<BookingManagerListener>(mListeners)) {
            l.onBookingManagerEvent(ev);
        }
    }

    /** The route follows the points; its texts are the points' one-line addresses. */
    private void updateRoute() {
        // An unset point has no location, and then null coordinates and a null text are passed for
        // that end. Multi-line addresses become one line, for example "Main St 1\nTown" becomes
        // "Main St 1, Town".
        Location from = mRidePointFrom.getLocation();
        Location to = mRidePointTo.getLocation();
        mRouteUpdater.update(from != null ? from.getCoords() : null, from != null ? from.stringifyLocal().replace("\n", ", ") : null,
                to != null ? to.getCoords() : null, to != null ? to.stringifyLocal().replace("\n", ", ") : null);
    }

    public RidePoint getRidePointFrom() {
        return mRidePointFrom;
    }

    /**
     * updateRoute() runs before the event, so listeners reading getRouteUpdater() see the update
     * already asked for.
     */
    public void setRidePointFrom(Location location) {
        mRidePointFrom.setLocation(location);
        updateRoute();
        notifyListeners(BookingManagerEvent.RIDE_POINT_FROM_CHANGED);
    }

    public RidePoint getRidePointTo() {
        return mRidePointTo;
    }

    public void setRidePointTo(Location location) {
        mRidePointTo.setLocation(location);
        updateRoute();
        notifyListeners(BookingManagerEvent.RIDE_POINT_TO_CHANGED);
    }

    public RouteUpdater getRouteUpdater() {
        return mRouteUpdater;
    }

    /** Seconds of the route between the points, 0 while either is unset. */
    public long getExpectedTravelTime() {
        // The value comes from the route updater's current route. It is not computed from the
        // points here.
        return mRouteUpdater.getRoute().mEstDuration;
    }

    public int getPassengers() {
        return mPassengers;
    }

    /**
     * The value is stored as given, without any range check.
     */
    public void setPassengers(int passengers) {
        mPassengers = passengers;
        notifyListeners(BookingManagerEvent.PASSENGERS_CHANGED);
    }

    public int getBags() {
        return mBags;
    }

    public long getWhen() {
        return mWhen;
    }

    /**
     * Pass 0 for an immediate pickup, or a time in ms for a planned one.
     */
    public void setWhen(long when) {
        mWhen = when;
        notifyListeners(BookingManagerEvent.WHEN_CHANGED);
    }

    /** The pickup time as the user reads it: "as soon as possible", or its date and time. */
    public String getWhenText() {
        // For example, 0 gives the ASAP resource string, while any other value gives the formatted
        // date, a space, and then the formatted time.
        if (mWhen == 0) {
            return mApp.getString(R.string.time_ASAP);
        }
        return TimeFormatter.jobWhenStringDate(mWhen) + " " + TimeFormatter.jobWhenStringTime(mWhen);
    }

    public VehicleType getVehicleType() {
        return mVehicleType;
    }

    public ProviderManager.ProviderListItem getProviderListItem() {
        return mProviderListItem;
    }

    public void setProviderListItem(ProviderManager.ProviderListItem item) {
        mProviderListItem = item;
        notifyListeners(BookingManagerEvent.PROVIDER_CHANGED);
    }

    public VehicleItem getSelectedVehicle() {
        return mSelectedVehicle;
    }

    public void setSelectedVehicle(VehicleItem vehicle) {
        mSelectedVehicle = vehicle;
        notifyListeners(BookingManagerEvent.VEHICLE_CHANGED);
    }

    public Voucher getSelectedVoucher() {
        return mSelectedVoucher;
    }

    /**
     * Passing null stores null, which removes the voucher from the booking. The same holds for the
     * other reference setters.
     */
    public void setSelectedVoucher(Voucher voucher) {
        mSelectedVoucher = voucher;
        notifyListeners(BookingManagerEvent.VOUCHER_CHANGED);
    }

    public String getEticketCode() {
        return mEticketCode;
    }

    public void setEticketCode(String code) {
        mEticketCode = code;
        notifyListeners(BookingManagerEvent.ETICKET_CHANGED);
    }

    public String getPickupInfo() {
        return mPickupInfo;
    }

    public void setPickupInfo(String info) {
        mPickupInfo = info;
        notifyListeners(BookingManagerEvent.PICKUP_INFO_CHANGED);
    }

    public String getInfo() {
        return mInfo;
    }

    public void setInfo(String info) {
        mInfo = info;
        notifyListeners(BookingManagerEvent.INFO_CHANGED);
    }

    public String getFlightNumberFrom() {
        return mFlightNumberFrom;
    }

    public void setFlightNumberFrom(String flight) {
        mFlightNumberFrom = flight;
        notifyListeners(BookingManagerEvent.FLIGHT_NUMBER_FROM_CHANGED);
    }

    public String getFlightNumberTo() {
        return mFlightNumberTo;
    }

    public void setFlightNumberTo(String flight) {
        mFlightNumberTo = flight;
        notifyListeners(BookingManagerEvent.FLIGHT_NUMBER_TO_CHANGED);
    }

    public String getCostCode() {
        return mCostCode;
    }

    public void setCostCode(String costCode) {
        mCostCode = costCode;
        notifyListeners(BookingManagerEvent.COST_CODE_CHANGED);
    }

    public String getProject() {
        return mProject;
    }

    public void setProject(String project) {
        mProject = project;
        notifyListeners(BookingManagerEvent.PROJECT_CHANGED);
    }

    public String getReference() {
        return mReference;
    }

    public void setReference(String reference) {
        mReference = reference;
        notifyListeners(BookingManagerEvent.REFERENCE_CHANGED);
    }

    public SharedRideExtras getSharedRideExtras() {
        return mSharedRideExtras;
    }

    /**
     * The given object itself is stored. Fields changed on it later alter the booking without any
     * event, and null is accepted.
     */
    public void setSharedRideExtras(SharedRideExtras extras) {
        mSharedRideExtras = extras;
        notifyListeners(BookingManagerEvent.SHARED_RIDE_CHANGED);
    }

    public boolean isSharedRideJob() {
        // The null check covers extras set to null through setSharedRideExtras().
        return mSharedRideExtras != null && mSharedRideExtras.mIsSharedRide;
    }

    /** Hailing: the booking is a minimal offer straight to the selected vehicle. */
    public boolean isHailing() {
        return mHailing;
    }

    public void setHailing(boolean hailing) {
        mHailing = hailing;
        notifyListeners(BookingManagerEvent.HAILING_CHANGED);
    }
}
