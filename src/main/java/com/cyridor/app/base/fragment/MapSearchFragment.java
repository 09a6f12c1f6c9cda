/*
 * Lets the user choose a pickup or destination point by dragging a map under a fixed centre
 * marker, then stores that point in the booking manager and reports it through a result callback.
 * Camera events from MapController start a 50 ms poll that locks the screen and lifts the marker.
 * When the camera goes idle, the centre is reverse-geocoded and the marker drops back. refresh()
 * is the single place that shows or hides the bubbles, the set buttons and the GPS button from the
 * shared flags isGeocoding, mCameraMoving and mMarkerLevitating. A selected vehicle is shown in a
 * sliding bubble and can be picked or cleared from a dialog.
 */
package com.cyridor.app.base.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.app.base.CyriDorAppSettings;
import com.cyridor.app.base.activity.GoogleAPIActionBarActivity.GoogleAPIEvent;
import com.cyridor.app.base.fragment.components.AddressSearchBarController;
import com.cyridor.app.base.fragment.components.MapController;
import com.cyridor.app.base.fragment.util.PositionAnimator;
import com.cyridor.app.components.fontmaterial.ButtonMaterial;
import com.cyridor.app.live.VehicleItemMap.VehicleItem;
import com.cyridor.app.managers.ClientSessionManager.ClientSessionListener;
import com.cyridor.app.managers.VehicleInfoMap;
import com.cyridor.app.util.ToPixelsConverter;
import com.cyridor.app.util.Utilities;
import com.cyridor.app.util.ViewAnimators;
import com.cyridor.datatypes.ridepoint.CustomLocation;
import com.cyridor.devicetracker.datatypes.Coords;
import com.cyridor.geo.AsyncGeocoder;
import com.cyridor.geo.LocationTracker.Listener;
import com.cyridor.live.LiveImageSource;
import com.cyridor.unicab.app.R;

import org.json.JSONObject;

/**
 * Client session events, location tracker updates and Google API state changes all end in
 * refresh(). The listeners are registered in onCreateView and removed in onDestroy.
 */
public class MapSearchFragment extends GoogleAPIFragment implements OnBackstackChangeInterface, ClientSessionListener, Listener {

    /**
     * Wraps the map: camera position, pickup, dropoff and my-location markers, and camera events
     * forwarded to registerCameraMovement and registerCameraStopped.
     */
    MapController mMapController;
    /**
     * Runs mCameraMovementRunnable on the thread that created the fragment, which posts itself
     * every 50 ms while the camera poll continues.
     */
    private Handler mMapHandler = new Handler();

    /* BIG views */
    ButtonMaterial mFavoriteBubbleButton;
    ImageButton mPickupBubbleButton;

    /* Bubbles */
    // Set this location... Buttons
    FrameLayout mSetLocationButtonsFrameLayout;
    /**
     * Slides the frame holding the pick-me-up and drop-me-off buttons in and out; refresh() hides
     * it while the map is busy.
     */
    PositionAnimator mSetLocationsAnimator;

    // Favorite this location
    FrameLayout mFavoriteBubbleFrameLayout;
    PositionAnimator mFavoriteBubbleAnimator;

    // Pickup this location, when this is a dropoff
    FrameLayout mPickupBubbleFrameLayout;
    /**
     * Shows the round pickup bubble only when shouldShowPickupBubble() is true, letting a
     * destination screen jump back to the pickup step.
     */
    PositionAnimator mPickupBubbleAnimator;

    /**
     * Full-screen overlay faded in by lockView while the camera moves; its touch listener returns
     * true so the map gets no touches meanwhile.
     */
    View mFadeView;
    AddressSearchBarController mAddressSearchController;

    private ButtonMaterial mMyLocationBubbleButton;
    private Button mPickMeUpButton;
    private Button mDropMeOffButton;
    /**
     * The ride point location read from the booking manager; mLocation is a copy of it, so edits
     * do not reach the booking until setLocation() runs.
     */
    private CustomLocation mOriginalLocation;
    CustomLocation mLocation;
    private ImageView mPickupMarkerImageView;
    private ImageView mDropoffMarkerImageView;
    private FrameLayout mMarkersFrameLayout;
    private ImageView mMarkerShadowImageView;
    private FrameLayout mVehicleFrameLayout;
    private FrameLayout mDriverCardView;
    ImageView mDriverImageView;
    ImageView mVehicleLargeImageView;
    FrameLayout mVehicleCardView;
    ImageView mVehicleImageView;

    /**
     * Bundle key for the MapLocationType the fragment was created with; refreshLocationToSet,
     * onBackstackResume and shouldShowPickupBubble all read it back.
     */
    private static final String ARG_MAP_LOCATION_TYPE = "map_location";

    MapSearchFragmentResultCallback mResultCallback;
    MapLocationType mLocationType;
    CyriDorAppBase mApp;
    /**
     * True while the vehicle dialog is open, so a second tap or marker click does not stack
     * another dialog; the dismiss and cancel listeners clear it.
     */
    boolean mShowingVehicleSelectionAlert = false;
    /**
     * Set at the end of the first onResume; onGoogleAPIEvent ignores state changes before that,
     * when the views and location may not be loaded yet.
     */
    private boolean initialized = false;

    /**
     * The location type goes into the arguments bundle, while the callback is held only in a field
     * through setResult.
     */
    public static MapSearchFragment newInstance(MapLocationType type, MapSearchFragmentResultCallback callback) {
        MapSearchFragment fragment = new MapSearchFragment();
        fragment.setResult(callback);
        Bundle args = new Bundle();
        args.putSerializable(ARG_MAP_LOCATION_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    public MapSearchFragment() {
        // Required empty public constructor
    }

    public void setResult(MapSearchFragmentResultCallback resultCallback) {
        mResultCallback = resultCallback;
    }

    /**
     * Acts only when the type actually changes, so onBackstackResume with the same type leaves
     * markers and bubbles alone. With locationsReady true, the bubble and vehicle work waits for
     * the next layout pass; with false it runs at once.
     */
    public void setLocationType(boolean locationsReady, MapLocationType newLocationType) {
        if (mLocationType != newLocationType) {
            mLocationType = newLocationType;

            // On the destination step the pickup point is pinned on the map and the centre marker
            // stands for the dropoff; the other types do the reverse.
            if (mLocationType == MapLocationType.DESTINATION) {
                // Add Pickup marker
                com.cyridor.datatypes.ridepoint.Location from = mApp.getBookingManager().getRidePointFrom().getLocation();
                mMapController.addPickupMarker(from.getGeoPoint().getCoords());
                mMapController.removeDropoffMarker();
            }
            else {
                // Any exception while reading the destination just skips the dropoff marker, so a
                // pickup step with no destination yet still proceeds.
                try {
                    com.cyridor.datatypes.ridepoint.Location to = mApp.getBookingManager().getRidePointTo().getLocation();
                    mMapController.addDropoffMarker(to.getGeoPoint().getCoords());
                } catch(Exception e) {

                }
                mMapController.removePickupMarker();
            }


            // Ends any lift animation so the marker is not left floating after the type switch.
            abortMarkerLevitation();

            try {
                // When called from refreshLocationToSet with a null type, this inner call runs
                // after mLocationType is set and so does not recurse again; the outer call then
                // runs its own body a second time.
                refreshLocationToSet();
            } catch(Exception e) {

            }
            if (locationsReady) {
                // This listener is never removed, so it runs on this view's first layout and on
                // every later layout pass as well.
                mPickupBubbleFrameLayout.getViewTreeObserver()
                        .addOnGlobalLayoutListener(
                                new ViewTreeObserver.OnGlobalLayoutListener() {
                                    @Override
                                    public void onGlobalLayout() {
                                        try{
                                            refreshLocationTypeUI();
                                            if (shouldShowPickupBubble()) {
                                                mPickupBubbleAnimator.showBubble();
                                            } else {
                                                mPickupBubbleAnimator.hideBubble();
                                            }
                                        } catch(Exception e) {

                                        }

                                        switchVehicleBubble();

                                    }
                                });
            }
            else {
                if (shouldShowPickupBubble()) {
                    mPickupBubbleAnimator.showBubble();
                } else {
                    mPickupBubbleAnimator.hideBubble();
                }

                switchVehicleBubble();

                refreshLocationTypeUI();
            }

        }
    }

    /**
     * FIRST_PICKUP_THEN_DESTINATION counts as a pickup type, so it behaves as PICKUP until the
     * type is switched to DESTINATION.
     */
    private boolean isPickupLocationType() {
        return mLocationType == MapLocationType.PICKUP || mLocationType == MapLocationType.FIRST_PICKUP_THEN_DESTINATION;
    }

    /**
     * Shows the pick-me-up text and pickup marker for pickup types and the drop-me-off text and
     * dropoff marker only for DESTINATION; the bar style follows the same choice.
     */
    final void refreshLocationTypeUI() {
        /* Text */
        mPickMeUpButton.setVisibility((isPickupLocationType() ? View.VISIBLE : View.GONE));
        mDropMeOffButton.setVisibility((mLocationType == MapLocationType.DESTINATION ? View.VISIBLE : View.GONE));

        /* Markers */
        mPickupMarkerImageView.setVisibility((isPickupLocationType() ? View.VISIBLE : View.INVISIBLE));
        mDropoffMarkerImageView.setVisibility((mLocationType != MapLocationType.DESTINATION ? View.INVISIBLE : View.VISIBLE));

        mAddressSearchController.setPickupStyle(isPickupLocationType());
    }

    /**
     * getViews must run before the PositionAnimators are built, because they wrap the frames it
     * looks up. mApp is read only later, inside listeners and refresh calls.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_map_search, container, false);
        getViews(v);

        mSetLocationsAnimator = new PositionAnimator(getActivity(), mSetLocationButtonsFrameLayout);
        mFavoriteBubbleAnimator = new PositionAnimator(getActivity(), mFavoriteBubbleFrameLayout, new PositionAnimator.PositionAnimationListener() {
            @Override
            public void OnAnimationStart(PositionAnimator.Direction direction) {
            }

            @Override
            public void OnAnimationStop(PositionAnimator.Direction direction) {
            }
        });
        mPickupBubbleAnimator = new PositionAnimator(getActivity(), mPickupBubbleFrameLayout, new PositionAnimator.PositionAnimationListener() {
            @Override
            public void OnAnimationStart(PositionAnimator.Direction direction) {
            }

            @Override
            public void OnAnimationStop(PositionAnimator.Direction direction) {
            }
        });


        mGeocoder = new AsyncGeocoder(getActivity());

        mApp = (CyriDorAppBase) getActivity().getApplication();

        // Each subscription here has a matching unsubscribe in onDestroy; both end in refresh()
        // through the three listener methods at the end of the class.
        mApp.getClientSessionManager().subscribe(this);
        mApp.getLocationTracker().addListener(this);

        return v;
    }

    /**
     * Location.distanceBetween writes the distance in metres into results[0]; Coords passes lat
     * and lon separately, so their order inside Coords does not matter here.
     */
    public float distanceBetween(Coords start, Coords end) {
        float[] results = new float[1];
        results[0] = 0.0f;
        Location.distanceBetween(start.lat, start.lon, end.lat, end.lon, results);
        return results[0];
    }

    @Override
    public void onDestroy() {
        mApp.getClientSessionManager().unsubscribe(this);
        mApp.getLocationTracker().removeListener(this);
        super.onDestroy();
    }

    /**
     * Looks up every view and attaches every listener. The listener bodies read mApp, mLocation
     * and mMapController only when they fire, after onCreateView has set them.
     */
    private void getViews(View v) {
        mSetLocationButtonsFrameLayout = (FrameLayout)v.findViewById(R.id.fragment_map_search_card_view_set_location_buttons);

        /* BIG views */
        mFadeView = (View)v.findViewById(R.id.fragment_map_search_view_fade);
        mPickMeUpButton = (Button)v.findViewById(R.id.fragment_map_search_button_pick_me_up_here);
        mDropMeOffButton = (Button)v.findViewById(R.id.fragment_map_search_button_drop_me_off_here);

        // The bar's callbacks turn search results, typed coordinates and text edits into changes
        // of mLocation, followed by refresh() and, where needed, a camera move.
        mAddressSearchController = new AddressSearchBarController(getActivity(), getGoogleAPIActionBarActivity().getGoogleApiClient(),
                v.findViewById(R.id.fragment_map_search_view_address_search), new AddressSearchBarController.AddressSearchBarListener() {
            @Override
            protected String getGeoJson(String query) {
                // Returns an empty JSON array, so free-text searches get no extra GeoJSON results
                // from this fragment.
                return "[]";
            }

            @Override
            public GoogleMap getMap() {
                return mMapController.getMap();
            }

            @Override
            protected String getAutomaticGeoJson(Coords coords) {
                return getMapSpecialLocationsGeoJson(coords);
            }

            @Override
            protected void onLocationUpdated() {
                refresh();
            }

            @Override
            protected void userRequestedLocation(com.cyridor.datatypes.ridepoint.Location location) {
                // Sets the picked name and clears any edited name; the camera is moved directly
                // and then through moveToLocation with false, so the camera poll may lift the
                // marker.
                setNameAndCoords(location.getName(), location.getCoords());
                mMapController.moveToCoords(location.getCoords());
                moveToLocation(false, location.getCoords(), null, null);
            }

            @Override
            protected void onCoordsRendered(Coords coords) {
                // Stores the typed coordinates, in Coords' escaped string form, as the edited
                // name, then moves the map there the same way as for a picked location.
                setEditedAddress(coords.toEscapedString(null));
                refresh();
                mMapController.moveToCoords(coords);
                moveToLocation(false, coords, null, null);
            }

            @Override
            protected void onCoordsUnrelated() {
                setEditedAddress(mAddressSearchController.getBarText());
                refresh();
            }

            @Override
            protected void onCoordsRelated() {
                setEditedAddress(mAddressSearchController.getBarText());
                refresh();
            }


        });

        mMapController = new MapController(getActivity(), getChildFragmentManager(), new MapController.MapControllerListener() {
            @Override
            public void onCameraChange(Coords coords) {
                // The coords argument is ignored in both handlers; the polling and idle handling
                // read the camera position back from the controller.
                registerCameraMovement();
            }

            @Override
            public void onCameraIdle(Coords coords) {
                registerCameraStopped();
            }

            @Override
            public void onMarkerClick(MapController.ClickedMarkerType type) {
                // Only a click on the vehicle marker while a vehicle is selected opens the dialog,
                // and it opens for the selected vehicle, whichever marker was clicked.
                if (type == MapController.ClickedMarkerType.VEHICLE && mApp.getBookingManager().getSelectedVehicle() != null) {
                    showVehicleSelectionAlert(mApp.getBookingManager().getSelectedVehicle());
                }
            }
        });
        // Swallows all touches while the view is locked
        mFadeView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });


        /* Bubble Listeners */
        View.OnClickListener onLocationSetOnClickListener = new View.OnClickListener() {
            // Shared by both set buttons. The centre of the camera replaces the stored coords, and
            // setLocation() writes them to the booking. If setLocation throws for missing coords
            // or name, the catch ends the click with no callback.
            @Override
            public void onClick(View v) {
                CustomLocation location = mLocation;
                try {
                    if (location != null && location.getCoords().isValid()) {
                        Coords framelessCoords = mMapController.getCameraCoords();
                        if (framelessCoords != null) {
                            location.setCoords(framelessCoords);
                            setLocation();
                        }

                        // With no session user the app logs out. A user with a null or empty phone
                        // is asked for one first. Only a user with a phone reaches onLocationSet
                        // with the current type.
                        if (mApp.getClientSessionManager().getUser() == null) {
                            mApp.logout(true);
                        }
                        else if (mApp.getClientSessionManager().getUser().getPhone() == null
                                || mApp.getClientSessionManager().getUser().getPhone().length() <= 0) {
                            if (mResultCallback != null) {
                                mResultCallback.onRequestPhoneNumber();
                            }
                        }
                        else {
                            if (mResultCallback != null) {
                                mResultCallback.onLocationSet(mLocationType);
                            }
                        }
                    }
                } catch (Exception e) {

                }
            }
        };
        mPickMeUpButton.setOnClickListener(onLocationSetOnClickListener);
        mDropMeOffButton.setOnClickListener(onLocationSetOnClickListener);

        /* Markers */
        mMarkersFrameLayout = (FrameLayout)v.findViewById(R.id.fragment_map_search_frame_layout_marker);
        mPickupMarkerImageView = (ImageView)v.findViewById(R.id.fragment_map_search_image_view_pickup_marker);
        mDropoffMarkerImageView = (ImageView)v.findViewById(R.id.fragment_map_search_image_view_dropoff_marker);
        mMarkerShadowImageView = (ImageView)v.findViewById(R.id.fragment_map_search_image_view_marker_shadow);


        /* Bubbles */
        mPickupBubbleFrameLayout = (FrameLayout)v.findViewById(R.id.fragment_map_search_card_view_pick_me_up_here_round);
        mPickupBubbleButton = (ImageButton)v.findViewById(R.id.fragment_map_search_button_pick_me_up_here_round);
        mPickupBubbleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Reports PICKUP only when the booking already has a pickup location; the bubble
                // goes back to the pickup step without storing anything new.
                com.cyridor.datatypes.ridepoint.Location location = mApp.getBookingManager().getRidePointFrom().getLocation();

                if (location != null) {
                    if (mResultCallback != null) {
                        mResultCallback.onLocationSet(MapLocationType.PICKUP);
                    }
                }
            }
        });


        /**
         * FAVORITE
         */
        mFavoriteBubbleFrameLayout = (FrameLayout)v.findViewById(R.id.fragment_map_search_card_view_favorite_round);
        mFavoriteBubbleButton = (ButtonMaterial)v.findViewById(R.id.fragment_map_search_button_favorite_round);
        mFavoriteBubbleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same steps as the set buttons: take the camera centre, store it with
                // setLocation(), then offer it as a favourite. If setLocation throws, addFavorite
                // is skipped.
                CustomLocation location = mLocation;
                try {
                    if (location != null && location.getCoords().isValid()) {
                        Coords framelessCoords = mMapController.getCameraCoords();
                        if (framelessCoords != null) {
                            location.setCoords(framelessCoords);
                            setLocation();
                        }

                        addFavorite(mLocation);
                    }
                } catch(Exception e) {

                }
            }
        });

        mMyLocationBubbleButton = (ButtonMaterial)v.findViewById(R.id.fragment_map_search_button_my_location_round);
        mMyLocationBubbleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only acts when the device has a fix and the map is not already on it. The new
                // location is stored, the screen reloaded through onBackstackResume() and the map
                // brought to it at zoom 15 and tilt 30. Coords takes
                // longitude first here, as elsewhere in this class.
                if (mCurrentGPSButtonState != GPSButtonState.CURRENT_LOCATION && mApp.getLocationTracker().getFixQuality() != 2) {
                    // The tracker's last known location is used as is; its coords become a new
                    // location named after the current-location string.
                    Location lastLocation = mApp.getLocationTracker().getLastKnownLocation();

                    CustomLocation currentLocation = new CustomLocation();
                    currentLocation.setName("(" + getString(R.string.current_location) + ")");
                    currentLocation.setCoords(new Coords(lastLocation.getLongitude(), lastLocation.getLatitude()));
                    try {
                        mLocation = currentLocation;
                        setLocation();
                        // Reloading through onBackstackResume picks the just-stored location back
                        // up from the booking manager. The move with true then refreshes the
                        // bubbles instead of lifting the marker.
                        onBackstackResume();
                        moveToLocation(true, currentLocation.getCoords(), 15, 30);
                    } catch(Exception e) {

                    }
                }
            }
        });

        /* Vehicle  */
        mVehicleFrameLayout = (FrameLayout)v.findViewById(R.id.fragment_map_search_frame_layout_vehicle);
        mDriverCardView = (FrameLayout)v.findViewById(R.id.fragment_map_search_card_view_driver_round);
        mDriverImageView = (ImageView)v.findViewById(R.id.fragment_map_search_image_view_driver_round);
        mVehicleLargeImageView = (ImageView)v.findViewById(R.id.fragment_map_search_image_view_vehicle_large_round);
        mVehicleCardView = (FrameLayout)v.findViewById(R.id.fragment_map_search_card_view_vehicle_round);
        mVehicleImageView = (ImageView)v.findViewById(R.id.fragment_map_search_image_view_vehicle_round);
        // Looks up the live VehicleItem by the selected vehicle's uid, so the dialog shows current
        // live data rather than the stored selection object.
        mDriverCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (mApp.getBookingManager().getSelectedVehicle() != null) {
                    VehicleItem vehicleItem;
                    // Reads the live item map while holding its monitor, so the lookup is
                    // serialised with any other code that synchronises on the same map.
                    synchronized (mApp.getLiveManager().getItemMap()) {
                        vehicleItem = mApp.getLiveManager().getItemMap().get(mApp.getBookingManager().getSelectedVehicle().mVehicleInfo.mUid);
                    }

                    if (vehicleItem != null) {
                        showVehicleSelectionAlert(vehicleItem);
                    }
                }
            }
        });
    }

    /**
     * Builds and shows a one-off dialog for a vehicle: driver, capacity, image, company, number
     * and callsign. Any text field whose value is missing is hidden rather than left blank.
     */
    final void showVehicleSelectionAlert(final VehicleItem vehicleItem) {
        if (!mShowingVehicleSelectionAlert) {
            mShowingVehicleSelectionAlert = true;
            final View v = getActivity().getLayoutInflater().inflate(R.layout.alert_dialog_vehicle_selection, null);
            final AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                    .setCancelable(true)
                    .setView(v)
                    .create();

            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mShowingVehicleSelectionAlert = false;
                }
            });

            alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    mShowingVehicleSelectionAlert = false;
                }
            });

            // optInt gives 0 and optString an empty string for a missing key, so a missing
            // capacity hides its row. The model and colour checks below pass even when those tags
            // are absent.
            JSONObject tags = vehicleItem.mVehicleInfo.mTags;

            int capacity = tags.optInt("capacity");
            String model = tags.optString("type");
            String colorString = tags.optString("color");

            String driverName = null;

            // The app setting chooses the full or short driver name; if reading the driver throws,
            // the name stays null and its row is hidden.
            try {
                if (CyriDorAppSettings.driverFullLastName) {
                    driverName = vehicleItem.mVehicleInfo.mDriver.getFullDriverName();
                }
                else {
                    driverName = vehicleItem.mVehicleInfo.mDriver.getShortDriverName();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            String companyName = VehicleInfoMap.getCompanyName(vehicleItem.mVehicleInfo, null, mApp.getLiveManager().getCompanyInfo(vehicleItem.mVehicleInfo.mCompanyId));
            // The vehicle number is always shown, prefixed with "#", for example "#17" for number
            // 17.
            String vehicleNum = "#" + vehicleItem.mVehicleInfo.mNum;
            String callsign = vehicleItem.mVehicleInfo.mCallsign;
            // Capacity 0 or less counts as unknown. For example, capacity 4 becomes the
            // Has_seats_for string, " 4 ", then the people string.
            String capacityString = (capacity > 0 ? Integer.toString(capacity) : null);

            if (driverName != null && driverName.length() > 0) {
                ((TextView)v.findViewById(R.id.alert_dialog_vehicle_selection_text_view_driver_name)).setText(driverName);
            }
            else {
                v.findViewById(R.id.alert_dialog_vehicle_selection_text_view_driver_name).setVisibility(View.GONE);
            }

            if (capacityString != null) {
                capacityString = getString(R.string.Has_seats_for) + " " + capacityString + " " + getString(R.string.people);
                ((TextView)v.findViewById(R.id.alert_dialog_vehicle_selection_text_view_capacity)).setText(capacityString);
            }
            else {
                v.findViewById(R.id.alert_dialog_vehicle_selection_text_view_capacity).setVisibility(View.GONE);
            }

            if (model != null && colorString != null) {
                LiveImageSource.BitmapPack bitmapPack = mApp.getLiveManager().getImageSource().getBitmapPack(model, colorString);
                ((ImageView)v.findViewById(R.id.alert_dialog_vehicle_selection_image_view_vehicle)).setImageBitmap(bitmapPack.mFull);
            }

            if (companyName != null) {
                ((TextView)v.findViewById(R.id.alert_dialog_vehicle_selection_text_view_company)).setText(companyName);
            }
            else {
                v.findViewById(R.id.alert_dialog_vehicle_selection_text_view_company).setVisibility(View.GONE);
            }

            ((TextView)v.findViewById(R.id.alert_dialog_vehicle_selection_text_view_vehicleid)).setText(vehicleNum);
            if (callsign != null) {
                ((TextView)v.findViewById(R.id.alert_dialog_vehicle_selection_text_view_callsign)).setText(callsign);
            }
            else {
                v.findViewById(R.id.alert_dialog_vehicle_selection_text_view_callsign).setVisibility(View.GONE);
            }

            v.findViewById(R.id.alert_dialog_vehicle_selection_button_back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                }
            });

            v.findViewById(R.id.alert_dialog_vehicle_selection_button_select).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Selecting stores this live item in the booking manager; later refresh()
                    // calls then run switchVehicleBubble, which slides the vehicle bubble in for
                    // it.
                    mApp.getBookingManager().setSelectedVehicle(vehicleItem);

                    alertDialog.dismiss();
                }
            });

            v.findViewById(R.id.alert_dialog_vehicle_selection_button_deselect).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mApp.getBookingManager().setSelectedVehicle(null);

                    alertDialog.dismiss();
                }
            });

            // If this vehicle is already the selected one, only Deselect is offered; otherwise
            // only Select.
            if (mApp.getBookingManager().getSelectedVehicle() != null && mApp.getBookingManager().getSelectedVehicle().mVehicleInfo.mUid == vehicleItem.mVehicleInfo.mUid) {
                v.findViewById(R.id.alert_dialog_vehicle_selection_button_select).setVisibility(View.GONE);
                v.findViewById(R.id.alert_dialog_vehicle_selection_button_deselect).setVisibility(View.VISIBLE);
            }
            else {
                v.findViewById(R.id.alert_dialog_vehicle_selection_button_select).setVisibility(View.VISIBLE);
                v.findViewById(R.id.alert_dialog_vehicle_selection_button_deselect).setVisibility(View.GONE);
            }

            final ImageView driverImageView = (ImageView)v.findViewById(R.id.alert_dialog_vehicle_selection_image_view_driver);
            final FrameLayout driverCardView = (FrameLayout)v.findViewById(R.id.fragment_map_search_card_view_vehicle_round);

            // When driver pictures are on, the avatar loads asynchronously and the card is shown
            // in onFinished whether the load succeeded or failed.
            if (CyriDorAppSettings.driverPicturesEnabled) {
                mApp.getBookerManager().getDriverAvatar(vehicleItem.mVehicleInfo.mUid, new Utilities.AsyncCallback<Bitmap>() {

                    @Override
                    protected void onResult(Bitmap result) {
                        driverImageView.setImageBitmap(result);
                    }

                    @Override
                    protected void onError(Exception e) {

                    }

                    @Override
                    protected void onFinished() {
                        driverCardView.setVisibility(View.VISIBLE);
                    }

                });
            }
            else {
                driverCardView.setVisibility(View.GONE);
            }

            alertDialog.show();

        }
    }

    /**
     * onLocationSet receives the type whose point was just stored, or PICKUP from the pickup
     * bubble; onRequestPhoneNumber is sent when the session user has no phone.
     */
    public interface MapSearchFragmentResultCallback {
        public void onLocationSet(MapLocationType locationType);
        public void onRequestPhoneNumber();
        public void onFinished();
    }

    /**
     * Stores the edited location as pickup or destination. The Coords must be valid and a name or edited name set.
     */
    final void setLocation() throws InvalidCoordsException, InvalidNameException {
        boolean hasName = (this.mLocation.getName() != null && this.mLocation.getName().length() > 0);
        boolean hasEditedName = (this.mLocation.getEditedName() != null && this.mLocation.getEditedName().length() > 0);

        if (!this.mLocation.getCoords().isValid()) {
            throw new InvalidCoordsException();
        }
        else if (!hasName && !hasEditedName) {
            throw new InvalidNameException();
        }

        if (isPickupLocationType()) {
            mApp.getBookingManager().setRidePointFrom(mLocation);
        }
        else {
            mApp.getBookingManager().setRidePointTo(mLocation);
        }
    }

    class InvalidNameException extends Exception {

    }

    class InvalidCoordsException extends Exception {

    }


    final void showAlertDialog(String message) {
        new AlertDialog.Builder(getActivity())
                .setTitle(null)
                .setMessage(message)
                .setIcon(null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * Ten metres or less counts as the same spot. For example, points 9.5 m apart are the same, 12
     * m apart are not.
     */
    final boolean sameCoords(Coords first, Coords second) {
        return (distanceBetween(first, second) <= 10f);
    }

    /**
     * A chosen name replaces any user edit, so the edited name is reset to empty.
     */
    final void setNameAndCoords(String name, Coords coords) {
        mLocation.setName(name);
        mLocation.setEditedName("");
        mLocation.setCoords(coords);
        refresh();
    }

    /**
     * The edited name is kept only when it differs from the resolved name. For example, name "Main
     * St 1" with bar text "Main St 1" clears it, while "Main St 1 B" stores it.
     */
    final void setEditedAddress(String editedAddress) {
        if (editedAddress.equals(mLocation.getName())) {
            mLocation.setEditedName("");
        }
        else {
            mLocation.setEditedName(editedAddress);
        }
        refresh();
    }

    /**
     * Set by moveToLocation: true makes the camera poll call refresh() instead of lifting the
     * marker. registerCameraStopped clears it.
     */
    boolean mMovingTowardKnownLocation;
    boolean mCameraMoving = false;
    /**
     * Runs 50 ms after a camera change. While the origin is set and the centre stays within 10 m
     * of it, the first run locks the screen and either lifts the marker or refreshes, and every
     * run posts itself again. The poll stops once the centre is more than 10 m away or the origin
     * has been cleared.
     */
    private Runnable mCameraMovementRunnable = new Runnable() {
        @Override
        public void run() {
            Coords currCoords = mMapController.getCameraCoords();
            if (mOriginCoords != null && sameCoords(currCoords, mOriginCoords)) {
                if (!mCameraMoving) {
                    lockView();
                    if (!mMovingTowardKnownLocation) {
                        levitateMarker();
                    }
                    else {
                        refresh();
                    }
                    mCameraMoving = true;
                }

                mMapHandler.postDelayed(mCameraMovementRunnable, 50);
            }
        }
    };
    /**
     * Camera centre at the start of a movement; kept until registerCameraStopped clears it, so
     * repeated camera changes do not move the reference point.
     */
    Coords mOriginCoords = null;
    public void registerCameraMovement() {
        if (mOriginCoords == null) {
            mOriginCoords = mMapController.getCameraCoords();
        }


        // No new poll is posted once the movement has been registered as started; a running poll
        // reposts itself.
        if (!mCameraMoving) {
            mMapHandler.postDelayed(mCameraMovementRunnable, 50);
        }
    }

    /**
     * Clearing the origin makes a running poll stop at its next check. Resetting mCameraMoving
     * lets refresh() bring the bubbles and buttons back; the next movement is the user's unless
     * moveToLocation() says otherwise. After a drag (the marker is lifted) the
     * centre becomes the location's position and is reverse-geocoded, and the marker lands.
     */
    public void registerCameraStopped() {
        mOriginCoords = null;
        if (mCameraMoving) {
            unlockView();
        }
        mCameraMoving = false;
        mMovingTowardKnownLocation = false;

        if (isMarkerLevitating()) {
            mLocation.setCoords(mMapController.getCameraCoords());
            queryGeocoderForLocation(mLocation.getCoords());
            landMarker();
        }
        refresh();
    }

    /**
     * The fade overlay is made visible before its 200 ms alpha animation starts, so touches are
     * blocked from the first frame.
     */
    final void lockView() {
        mFadeView.setVisibility(View.VISIBLE);

        ValueAnimator alphaAnimator = ViewAnimators.getAlphaAnimator(mFadeView, 0f, 1f);
        alphaAnimator.setInterpolator(new DecelerateInterpolator());
        alphaAnimator.setDuration(200);
        alphaAnimator.start();
    }


    private boolean mMarkerLevitating = false;
    /**
     * The marker frame's resting Y, recorded on the first lift only, so a lift that starts
     * mid-bounce still returns to the true resting position.
     */
    private Float mMarkerOriginalY = null;
    private ValueAnimator mMarkerPositionAnimator = null;
    private ValueAnimator mMarkerShadowAlphaAnimator = null;
    private boolean isMarkerLevitating() { return mMarkerLevitating; }

    /**
     * Returns true only on an actual change, and refreshes the UI then. levitateMarker and
     * landMarker use the result so that repeated calls do not restart their animations.
     */
    public boolean setMarkerLevitating(boolean markerLevitating) {
        if (mMarkerLevitating != markerLevitating) {
            mMarkerLevitating = markerLevitating;
            refresh();

            return true;
        }

        return false;
    }

    private void cancelMarkerAnimation() {
        if (mMarkerPositionAnimator != null) {
            mMarkerPositionAnimator.cancel();
        }

        if (mMarkerShadowAlphaAnimator != null) {
            mMarkerShadowAlphaAnimator.cancel();
        }
    }

    /**
     * Lifts the marker frame 20 dp above its resting Y, using ToPixelsConverter for the dp value,
     * with a 300 ms overshoot. The shadow animates to 0.2 alpha and scale at the same time.
     */
    final void levitateMarker() {
        if (setMarkerLevitating(true)) {
            if (mMarkerOriginalY == null) {
                mMarkerOriginalY = mMarkersFrameLayout.getY();
            }

            // Stops any running lift or landing first, so the new animation starts from the
            // marker's current Y instead of competing with the old one.
            cancelMarkerAnimation();

            mMarkerPositionAnimator = ViewAnimators.getPositionYAnimator(mMarkersFrameLayout, mMarkersFrameLayout.getY(), mMarkerOriginalY - ToPixelsConverter.convertDip(getActivity(), 20));
            mMarkerPositionAnimator.setInterpolator(new OvershootInterpolator());
            mMarkerPositionAnimator.setDuration(300);
            mMarkerPositionAnimator.start();

            mMarkerShadowAlphaAnimator = ViewAnimators.getAlphaAndScaleAnimator(mMarkerShadowImageView, mMarkerShadowImageView.getAlpha(), 0.2f);
            mMarkerShadowAlphaAnimator.setInterpolator(new OvershootInterpolator());
            mMarkerShadowAlphaAnimator.setDuration(300);
            mMarkerShadowAlphaAnimator.start();
        }
    }
    /**
     * Drops the marker back to the recorded resting Y with an 800 ms bounce and animates the
     * shadow to 0. Does nothing unless the marker was lifted.
     */
    public void landMarker() {
        if (setMarkerLevitating(false)) {
            cancelMarkerAnimation();

            mMarkerPositionAnimator = ViewAnimators.getPositionYAnimator(mMarkersFrameLayout, mMarkersFrameLayout.getY(), mMarkerOriginalY);
            mMarkerPositionAnimator.setInterpolator(new BounceInterpolator());
            mMarkerPositionAnimator.setDuration(800);
            mMarkerPositionAnimator.start();

            mMarkerShadowAlphaAnimator = ViewAnimators.getAlphaAndScaleAnimator(mMarkerShadowImageView, mMarkerShadowImageView.getAlpha(), 0.0f);
            mMarkerShadowAlphaAnimator.setInterpolator(new BounceInterpolator());
            mMarkerShadowAlphaAnimator.setDuration(800);
            mMarkerShadowAlphaAnimator.start();
        }
    }
    /**
     * end() jumps running animations to their final values instead of freezing them as cancel()
     * would. No landing animation is started, and the levitating flag is cleared first.
     */
    public void abortMarkerLevitation() {
        setMarkerLevitating(false);
        if (mMarkerPositionAnimator != null) {
            mMarkerPositionAnimator.end();
        }
        if (mMarkerShadowAlphaAnimator != null) {
            mMarkerShadowAlphaAnimator.end();
        }
    }

    /**
     * The overlay turns GONE when the 150 ms fade-out ends, so the map receives touches again.
     */
    final void unlockView() {
        ValueAnimator alphaAnimator = ViewAnimators.getAlphaAnimator(mFadeView, 1f, 0f);
        alphaAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mFadeView.setVisibility(View.GONE);
            }
        });
        alphaAnimator.setInterpolator(new AccelerateInterpolator());
        alphaAnimator.setDuration(150);
        alphaAnimator.start();
    }

    @Override
    public void onPause() {
        mMapController.onPause();

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Loads the location every time the fragment resumes; initialized is set afterwards so
        // Google API refreshes only run once the view has its data.
        mMapController.onResume();
        refreshLocationToSet();

        initialized = true;
    }

    public static enum MapLocationType {
        PICKUP, DESTINATION, FIRST_PICKUP_THEN_DESTINATION
    }

    /**
     * Hides both bubbles at once, then reapplies the type from the arguments and reloads the
     * location. Before the first layout the vehicle bubble has no width, so its hide waits for it.
     */
    @Override
    public void onBackstackResume() {
        if (ViewCompat.isLaidOut(mVehicleFrameLayout)) {
            hideVehicleBubbleInstant();
        }
        else {
            mVehicleFrameLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    mVehicleFrameLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    hideVehicleBubbleInstant();
                }
            });
        }
        mPickupBubbleAnimator.hideBubbleInstant();

        setLocationType(false, (MapLocationType)getArguments().getSerializable(ARG_MAP_LOCATION_TYPE));
        refreshLocationToSet();
    }

    @Override
    public void onBackstackPause() {

    }

    /**
     * Loads the booking's point for the current type into a fresh editable copy, falling back to
     * the pickup point on a destination step with no destination. The camera is moved to the
     * point, or to the device's last known location when there are no valid coords. A null type is
     * first taken from the arguments.
     */
    public void refreshLocationToSet() {

        if (mLocationType == null) {
            setLocationType(true, (MapLocationType)getArguments().getSerializable(ARG_MAP_LOCATION_TYPE));
        }

        com.cyridor.datatypes.ridepoint.Location desired;

        if (isPickupLocationType()) {
            desired = mApp.getBookingManager().getRidePointFrom().getLocation();
        }
        else {
            desired = mApp.getBookingManager().getRidePointTo().getLocation();
        }

        /**
         * If no destination is set yet, fall back to the pickup location.
         */
        if (desired == null && mLocationType == MapLocationType.DESTINATION) {
            desired = mApp.getBookingManager().getRidePointFrom().getLocation();
        }

        boolean mapCoordsChanged = false;
        // mapCoordsChanged is true when the stored point differs from the one being edited or
        // there is no stored point, so an unchanged point does not move the camera again.
        if (desired instanceof CustomLocation) {
            CustomLocation customDesired = (CustomLocation)desired;

            mOriginalLocation = customDesired;
            mapCoordsChanged = !(mOriginalLocation.equals(mLocation));

            mLocation = mOriginalLocation.copy();
        }
        else {
            mOriginalLocation = new CustomLocation();
            mapCoordsChanged = true;
            mLocation = mOriginalLocation.copy();
        }

        // Without valid coords the camera goes to the device's last known location with false, so
        // the marker may lift during the move. A changed stored point is reached with true, zoom
        // 15 and tilt 30.
        if (mLocation.getCoords() == null || !mLocation.getCoords().isValid()) {
            Coords coords = new Coords(mApp.getLocationTracker().getLastKnownLocation().getLongitude(), mApp.getLocationTracker().getLastKnownLocation().getLatitude());
            moveToLocation(false, coords, 15, 30);
        }
        else if(mapCoordsChanged) {
            moveToLocation(true, mLocation.getCoords(), 15, 30);
        }

        mAddressSearchController.setLocation(mLocation);

        refresh();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Only a change of state updates the button colour; OTHER_LOCATION and CURRENT_LOCATION share
     * the BAD_FIX colour and differ only in the stored state.
     */
    private void setGPSButtonState(GPSButtonState gpsButtonState) {
        if (mCurrentGPSButtonState != gpsButtonState) {
            mCurrentGPSButtonState = gpsButtonState;

            switch(mCurrentGPSButtonState) {
                case DISABLED:
                    mMyLocationBubbleButton.setTextColor(Color.parseColor("#e4e4e4"));
                    break;
                case BAD_FIX:
                    mMyLocationBubbleButton.setTextColor(Color.parseColor("#f8f8f8"));
                    break;
                case OTHER_LOCATION:
                case CURRENT_LOCATION:
                    mMyLocationBubbleButton.setTextColor(Color.parseColor("#f8f8f8"));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Starts as true so that the first hideVehicleBubble call really slides the bubble away.
     */
    private boolean mVehicleBubbleShowing = true;
    private boolean isVehicleBubbleShowing() { return mVehicleBubbleShowing; }
    /**
     * The bubble's on-screen X, recorded on the first hide and used as the target when it slides
     * back in.
     */
    private Float mVehicleBubbleLocationX = null;
    /**
     * Until hideVehicleBubbleInstant sets this, hideVehicleBubble does not animate and only
     * notifies its listener.
     */
    private boolean mVehicleBubbleInitialHide = false;
    private ValueAnimator mVehicleBubblePositionAnimator = null;
    public boolean setVehicleBubbleShowing(boolean vehicleBubbleShowing) {
        if (mVehicleBubbleShowing != vehicleBubbleShowing) {
            mVehicleBubbleShowing = vehicleBubbleShowing;

            return true;
        }

        return false;
    }
    private void cancelVehicleBubbleAnimation() {
        if (mVehicleBubblePositionAnimator != null) {
            mVehicleBubblePositionAnimator.cancel();
        }
    }
    /**
     * Slides the vehicle frame left to its recorded X minus its width minus 20 dp. For example, X
     * 16, width 100 and a 20 dp conversion of 40 px give -124. The driver card stops taking clicks
     * while hidden.
     */
    private void hideVehicleBubble(Animator.AnimatorListener listener) {
        if (mVehicleBubbleInitialHide && setVehicleBubbleShowing(false)) {
            mDriverCardView.setClickable(false);

            if (mVehicleBubbleLocationX == null) {
                mVehicleBubbleLocationX = mVehicleFrameLayout.getX();
            }

            cancelVehicleBubbleAnimation();

            mVehicleBubblePositionAnimator = ViewAnimators.getPositionXAnimator(mVehicleFrameLayout, mVehicleFrameLayout.getX(), mVehicleBubbleLocationX - mVehicleFrameLayout.getWidth() - ToPixelsConverter.convertDip(getActivity(), 20));
            mVehicleBubblePositionAnimator.setInterpolator(new DecelerateInterpolator());
            if (listener != null) {
                mVehicleBubblePositionAnimator.addListener(listener);
            }
            mVehicleBubblePositionAnimator.setDuration(300);
            mVehicleBubblePositionAnimator.start();

        }
        else {
            // When no slide is started, the listener's end callback is called directly with the
            // current animator field, so callers are always notified.
            if (listener != null) {
                listener.onAnimationEnd(mVehicleBubblePositionAnimator);
            }
        }
    }
    /**
     * Returns the frame to mVehicleBubbleLocationX, which hideVehicleBubble recorded, and makes
     * the driver card clickable again.
     */
    private void showVehicleBubble() {
        if (setVehicleBubbleShowing(true)) {
            mDriverCardView.setClickable(true);
            cancelVehicleBubbleAnimation();
            mVehicleBubblePositionAnimator = ViewAnimators.getPositionXAnimator(mVehicleFrameLayout, mVehicleFrameLayout.getX(), mVehicleBubbleLocationX);
            mVehicleBubblePositionAnimator.setInterpolator(new DecelerateInterpolator());
            mVehicleBubblePositionAnimator.setDuration(300);
            mVehicleBubblePositionAnimator.start();

        }
    }

    private MapSearchFragment.GPSButtonState mCurrentGPSButtonState = null;
    VehicleItem mShowingVehicle;
    /**
     * Tracks which vehicle the bubble shows. Example: selecting A with nothing shown records A and
     * hides the bubble; the next call sees the same A with the bubble hidden and slides it in. A
     * different vehicle hides it first the same way.
     */
    final void switchVehicleBubble() {
        boolean showingSameVehicle = (mShowingVehicle != null && (mApp.getBookingManager().getSelectedVehicle() != null) && mShowingVehicle.mVehicleInfo.mUid == mApp.getBookingManager().getSelectedVehicle().mVehicleInfo.mUid);
        if (!showingSameVehicle) {
            mShowingVehicle = mApp.getBookingManager().getSelectedVehicle();
        }

        if (mApp.getBookingManager().getSelectedVehicle() == null) {
            hideVehicleBubble(null);
        }
        else if (showingSameVehicle && !mVehicleBubbleShowing) {
            showUpdatedVehicleBubble();
        }
        else if (!showingSameVehicle) {
            hideVehicleBubble(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                }
            });
        }
    }

    /**
     * Shows the vehicle image at once. When driver pictures are on, the avatar request swaps to
     * the small vehicle card in onFinished whether the avatar loaded or not. The second
     * showVehicleBubble call there does nothing if the bubble is already showing.
     */
    final void showUpdatedVehicleBubble() {
        JSONObject tags = mApp.getBookingManager().getSelectedVehicle().mVehicleInfo.mTags;

        String model = tags.optString("type");
        String colorString = tags.optString("color");

        if (model != null && colorString != null) {
            LiveImageSource.BitmapPack bitmapPack = mApp.getLiveManager().getImageSource().getBitmapPack(model, colorString);
            mVehicleLargeImageView.setImageBitmap(bitmapPack.mFull);
            mVehicleImageView.setImageBitmap(bitmapPack.mFull);
        }
        mDriverImageView.setVisibility(View.GONE);
        mVehicleLargeImageView.setVisibility(View.VISIBLE);
        mVehicleCardView.setVisibility(View.GONE);

        if (CyriDorAppSettings.driverPicturesEnabled) {
            mApp.getBookerManager().getDriverAvatar(mApp.getBookingManager().getSelectedVehicle().mVehicleInfo.mUid, new Utilities.AsyncCallback<Bitmap>() {
                @Override
                protected void onResult(Bitmap result) {
                    mDriverImageView.setImageBitmap(result);
                    mDriverImageView.setVisibility(View.VISIBLE);
                }

                @Override
                protected void onError(Exception e) {

                }

                @Override
                protected void onFinished() {
                    mVehicleLargeImageView.setVisibility(View.INVISIBLE);
                    mVehicleCardView.setVisibility(View.VISIBLE);
                    showVehicleBubble();
                }
            });
        }
        showVehicleBubble();
    }
    /**
     * Enables hiding, starts the hide slide and ends it at once, so the frame jumps off-screen
     * without a visible animation before it is made visible.
     */
    final void hideVehicleBubbleInstant() {
        mVehicleBubbleInitialHide = true;
        hideVehicleBubble(null);
        mVehicleBubblePositionAnimator.end();
        mVehicleFrameLayout.setVisibility(View.VISIBLE);
    }

    private static enum GPSButtonState {
        DISABLED, OTHER_LOCATION, BAD_FIX, CURRENT_LOCATION
    }

    /**
     * True only when the fragment was opened as FIRST_PICKUP_THEN_DESTINATION, has moved on to a
     * non-pickup type, and the booking has a pickup location. The variable named to holds that
     * pickup location.
     */
    final boolean shouldShowPickupBubble() {
        boolean shouldShow = false;
        com.cyridor.datatypes.ridepoint.Location to = mApp.getBookingManager().getRidePointFrom().getLocation();
        if (getArguments().getSerializable(ARG_MAP_LOCATION_TYPE) == MapLocationType.FIRST_PICKUP_THEN_DESTINATION && !isPickupLocationType()) {
            if (to != null) {
                shouldShow = true;
            }
        }

        return shouldShow;
    }

    /**
     * Asks for confirmation with mLocation's string form. On success the location is stored again
     * and the screen reloaded, so the favourite bubble hides once the favourites manager reports
     * the location.
     */
    public void addFavorite(final CustomLocation location) {

        if (location != null && location.isValid()) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.add_to_favorites_q)
                    .setMessage(mLocation.stringify())
                    .setIcon(null)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            mApp.getFavoritesManager().addFavorite(location, new Utilities.AsyncCallback<Object>() {
                                @Override
                                protected void onResult(Object result) {
                                    try {
                                        setLocation();
                                        onBackstackResume();
                                    } catch(Exception e) {

                                    }
                                    Toast.makeText(getActivity(), R.string.favorite_successfully_added, Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                protected void onError(Exception e) {
                                    Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                protected void onFinished() {

                                }

                            });
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // do nothing
                        }
                    })
                    .show();

        }
    }

    protected void refresh() {
        // Bubbles and buttons are only available while the map is idle, the marker
        // rests and no geocoding is running

        if (isGeocoding || mCameraMoving || isMarkerLevitating()) {
            mSetLocationsAnimator.hideBubble();
        }
        else {
            mSetLocationsAnimator.showBubble();
        }

        // The favourite bubble also needs a valid location that the favourites manager does not
        // already have for the same string and coords.
        if (!isGeocoding && !mCameraMoving && !isMarkerLevitating() && mLocation != null && mLocation.isValid()
                && !mApp.getFavoritesManager().hasFavorite(mLocation.stringify(), mLocation.getCoords())) {
            mFavoriteBubbleAnimator.showBubble();
        }
        else {
            mFavoriteBubbleAnimator.hideBubble();
        }

        if (!isGeocoding && !mCameraMoving && !isMarkerLevitating() && shouldShowPickupBubble()) {
            mPickupBubbleAnimator.showBubble();
        }
        else {
            mPickupBubbleAnimator.hideBubble();
        }

        // Runs on every refresh, so the GPS button follows location fixes and camera moves without
        // separate listeners.
        refreshGPSButtonState();

        /* TEXTS */
        mPickMeUpButton.setClickable(!isGeocoding && !mCameraMoving && !isMarkerLevitating());
        mDropMeOffButton.setClickable(!isGeocoding && !mCameraMoving && !isMarkerLevitating());

        mAddressSearchController.refresh();

        // Runs on every refresh, so selecting or clearing a vehicle in the dialog updates the
        // vehicle bubble on the next refresh.
        switchVehicleBubble();

    }

    /**
     * With GPS off, or a fix quality other than 0, the my-location marker is removed. Otherwise
     * the marker follows the device and the state is CURRENT_LOCATION when the camera is idle and
     * the edited point is within 10 m, else OTHER_LOCATION. For example, 8 m gives
     * CURRENT_LOCATION and 50 m gives OTHER_LOCATION.
     */
    private void refreshGPSButtonState() {
        if (mApp.getLocationTracker().isGPSEnabled()) {
            Location location = mApp.getLocationTracker().getLastKnownLocation();

            Coords coords = null;
            if (location != null) {
                coords = new Coords(location.getLongitude(), location.getLatitude());
            }
            if (mApp.getLocationTracker().getFixQuality() != 0) {
                mMapController.removeMyLocationMarker();
                setGPSButtonState(GPSButtonState.BAD_FIX);
            }
            else if (!mCameraMoving && coords != null && ((mLocation == null) || !(distanceBetween(coords, mLocation.getCoords()) > 10f))) {
                if (coords != null) {
                    mMapController.addMyLocationMarker(coords);
                }

                setGPSButtonState(GPSButtonState.CURRENT_LOCATION);
            }
            else {
                if (coords != null) {
                    mMapController.addMyLocationMarker(coords);
                }

                setGPSButtonState(GPSButtonState.OTHER_LOCATION);

            }
        }
        else {
            mMapController.removeMyLocationMarker();
            setGPSButtonState(GPSButtonState.DISABLED);
        }
    }

    // Geocoder
    private AsyncGeocoder mGeocoder;
    /**
     * Coords of the most recent reverse-geocode request; replies for other coords still clear
     * isGeocoding but do not change the booking.
     */
    private Coords lastQueriedCoords = null;
    /**
     * Static, so the id passed with each request increases across all instances of this fragment.
     */
    static int sReverseGeocodeId = 0;
    boolean isGeocoding = false;

    /**
     * Skips the request when the point is within 20 m of the last one. For example, 15 m away
     * reuses the previous result, while 25 m away starts a new query and sets isGeocoding, which
     * hides the bubbles until a reply arrives.
     */
    public void queryGeocoderForLocation(Coords coords) {

        if (lastQueriedCoords == null || !(distanceBetween(lastQueriedCoords, coords) < 20f)) {
            lastQueriedCoords = coords;
            isGeocoding = true;
            mGeocoder.asyncFromLocation(
                    coords,
                    new AsyncGeocoder.OnLocationCallListener() {

                        @Override
                        public void onSuccess(com.cyridor.datatypes.ridepoint.Location result, Coords originQuery) {
                            // Only a reply within 10 m of the latest query updates the booking and
                            // the search bar, so an older, slower reply cannot overwrite a newer
                            // point.
                            if (lastQueriedCoords != null && sameCoords(lastQueriedCoords, originQuery)) {
                                if (isPickupLocationType()) {
                                    mApp.getBookingManager().getRidePointFrom().setLocation(result);
                                }
                                else {
                                    mApp.getBookingManager().getRidePointTo().setLocation(result);
                                }
                                mAddressSearchController.setLocation(result, mMapController.getCameraCoords());
                            }

                            isGeocoding = false;
                            refresh();
                        }

                        @Override
                        public void onFail(Coords originQuery, Exception e) {
                            // When reverse geocoding fails, the point is still stored under the
                            // search bar's current text, so the user can confirm it anyway.
                            if (lastQueriedCoords != null && sameCoords(lastQueriedCoords, originQuery)) {
                                try {
                                    CustomLocation newLocation = new CustomLocation();
                                    newLocation.setName(mAddressSearchController.getBarText());
                                    newLocation.setCoords(originQuery);

                                    if (isPickupLocationType()) {
                                        mApp.getBookingManager().getRidePointFrom().setLocation(newLocation);
                                    }
                                    else {
                                        mApp.getBookingManager().getRidePointTo().setLocation(newLocation);
                                    }

                                    mAddressSearchController.setLocation(newLocation, mMapController.getCameraCoords());
                                } catch(Exception e1) {

                                }
                            }

                            isGeocoding = false;

                            refresh();
                        }

                    },
                    ++sReverseGeocodeId
            );
        }
    }

    /* Google API events */
    @Override
    public void onGoogleAPIEvent(GoogleAPIEvent event) {
        switch(event) {
            case GOOGLE_API_STATE_CHANGED:
                if (initialized) {
                    refresh();
                }
                break;
            default:
                break;

        }
    }

    /**
     * Sets the flag and records the pre-move camera origin before the camera moves, so the poll
     * sees the move from the start. Zoom and tilt are applied only when both are given.
     */
    public void moveToLocation(boolean fromUserInteraction, Coords coords, Integer zoom, Integer tilt) {
        mMovingTowardKnownLocation = fromUserInteraction;
        registerCameraMovement();

        if (zoom != null && tilt != null) {
            mMapController.moveToCoords(coords, zoom, tilt);
        }
        else {
            mMapController.moveToCoords(coords);
        }
    }

    @Override
    public void onClientSessionEvent(int event, Object object) {
        refresh();
    }

    @Override
    public void onLocationChanged(Location location) {
        refresh();
    }

    @Override
    public void onProviderChanged() {
        refresh();
    }
}
