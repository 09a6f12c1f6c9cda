/*
 * Drives the address search bar over the map. Typing puts the bar into editing mode and starts a
 * search. Empty text lists the listener's automatic results near the camera, text that parses as
 * coordinates lists nothing, and other text lists the listener's own results while PlaceService is
 * asked for places. Those places are merged in only if their reply belongs to the latest query.
 * Picking a result or pressing the editor action ends editing and notifies the listener, and
 * refresh() puts mShownText back into the field whenever the user is not typing.
 */
package com.cyridor.app.base.fragment.components;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cyridor.datatypes.Place;
import com.cyridor.datatypes.PlaceQuery;
import com.cyridor.datatypes.ridepoint.CustomLocation;
import com.cyridor.datatypes.ridepoint.Location;
import com.cyridor.devicetracker.datatypes.Coords;
import com.cyridor.services.PlaceService;
import com.cyridor.unicab.app.R;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The address bar over the map: typing lists places, choosing one requests it; confirmed "lat, lon" text is rendered. */
public class AddressSearchBarController implements PlaceService.Listener {

    /**
     * Callbacks the host supplies: GeoJSON result strings, the map used for the camera position,
     * and notices of what the bar's text now means.
     */
    public static abstract class AddressSearchBarListener {
        /** Extra results (GeoJSON features) for a typed query. */
        protected abstract String getGeoJson(String query);
        /**
         * Read on every search to get the camera target that centers the query.
         */
        public abstract GoogleMap getMap();
        /** Results (GeoJSON features) offered near the camera while nothing is typed. */
        protected abstract String getAutomaticGeoJson(Coords coords);
        /**
         * Called after setLocation(CustomLocation) has updated the shown text.
         */
        protected abstract void onLocationUpdated();
        /**
         * Called with the result the user tapped, after the bar already shows its name.
         */
        protected abstract void userRequestedLocation(Location location);
        /**
         * Called when confirmed text parsed as coordinates, with those coordinates.
         */
        protected abstract void onCoordsRendered(Coords coords);
        /** The bar's text is the user's own name for the point. */
        protected abstract void onCoordsUnrelated();
        /** The bar's text is the address of the point. */
        protected abstract void onCoordsRelated();
    }

    /**
     * Latitude takes up to two integer digits and longitude up to three, each optionally signed
     * and with decimals. They are separated by a comma, semicolon or whitespace, with optional
     * spaces around. For example, " 48.2, 16.37 " and "48.2 16.37" both match, with groups 48.2
     * and 16.37.
     */
    private static final Pattern sCoordsPattern = Pattern.compile("\\s*(-?\\d{1,2}(?:\\.\\d+)?)\\s*[,;\\s]\\s*(-?\\d{1,3}(?:\\.\\d+)?)\\s*");

    private Activity mActivity;
    private AddressSearchBarListener mListener;
    private PlaceService mPlaceService;
    private EditText mText;
    private ListView mResultsView;
    /**
     * Backs the list view row by row. showResults replaces it as a whole, so click positions match
     * the names shown.
     */
    private List<CustomLocation> mResults = new ArrayList<CustomLocation>();
    /**
     * Text the bar shows while not being edited; it is never null.
     */
    private String mShownText = "";
    /**
     * True while refresh() writes the field, so the text watcher ignores that change.
     */
    private boolean mSettingText = false;
    /**
     * Set by the first user edit and cleared by endEditing; while it is true, refresh() leaves the
     * field alone.
     */
    private boolean mEditing = false;
    /**
     * Advanced by each search. A place reply is used only if its tag equals the current value, so
     * late replies to older queries are dropped.
     */
    private int mQueryId = 0;

    /** The Google API client is not needed: places come from PlaceService. */
    public AddressSearchBarController(Activity activity, GoogleApiClient googleApiClient, View bar, AddressSearchBarListener listener) {
        mActivity = activity;
        mListener = listener;
        mPlaceService = new PlaceService(activity);
        mText = (EditText) bar.findViewById(R.id.address_search_bar_text);
        mResultsView = (ListView) bar.findViewById(R.id.address_search_bar_results);

        mText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Programmatic writes are skipped; any other change counts as the user typing,
                // clearing the field included.
                if (!mSettingText) {
                    mEditing = true;
                    search(s.toString().trim());
                }
            }
        });
        mText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Every editor action confirms the text, and returning true consumes the action.
                confirmText();
                return true;
            }
        });
        mResultsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // mResults and the adapter's names share one order, so the position picks the
                // tapped location.
                CustomLocation location = mResults.get(position);
                // Editing ends before the listener is told, so the bar already shows the chosen
                // name when the host reacts.
                endEditing(location.getName());
                mListener.userRequestedLocation(location);
            }
        });
    }

    public String getBarText() {
        return mText.getText().toString();
    }

    /** Shows the location being set: its edited name, else its name, else its coordinates. */
    public void setLocation(CustomLocation location) {
        // A non-empty edited name wins; otherwise the plain name is used, which may be null.
        String text = location.getEditedName() != null && location.getEditedName().length() > 0 ? location.getEditedName() : location.getName();
        // Empty text on a valid location falls back to its coordinates; on an invalid location the
        // text becomes an empty string.
        if ((text == null || text.length() == 0) && location.isValid()) {
            text = location.getCoords().toEscapedString(null);
        }
        mShownText = text != null ? text : "";
        // refresh() writes only when not editing, so a location set while the user types appears
        // once editing ends.
        refresh();
        mListener.onLocationUpdated();
    }

    /** Shows the address found for the given point. */
    public void setLocation(Location location, Coords coords) {
        // Only the name is checked; coords supplies the fallback text when the name is null or
        // empty.
        mShownText = location.getName() != null && location.getName().length() > 0 ? location.getName() : coords.toEscapedString(null);
        refresh();
        mListener.onCoordsRelated();
    }

    public void setPickupStyle(boolean pickup) {
        mText.setHint(pickup ? R.string.address_search_hint_pickup : R.string.address_search_hint_destination);
    }

    /** Shows the location's text again unless the user is typing. */
    public void refresh() {
        // Comparing first skips the write when the field already shows the text.
        if (!mEditing && !mShownText.equals(getBarText())) {
            mSettingText = true;
            // The text watcher runs during setText, so the flag has to be set around this call to
            // keep it from starting a search.
            mText.setText(mShownText);
            mSettingText = false;
        }
    }

    private void confirmText() {
        String text = getBarText().trim();
        // Text that parses as a position is rewritten in the escaped form of Coords; anything else
        // is kept as typed, trimmed.
        Coords coords = parseCoords(text);
        if (coords != null) {
            endEditing(coords.toEscapedString(null));
            mListener.onCoordsRendered(coords);
        } else {
            endEditing(text);
            mListener.onCoordsUnrelated();
        }
    }

    private void endEditing(String shownText) {
        mShownText = shownText;
        mEditing = false;
        // An empty list also hides the results view.
        showResults(new ArrayList<CustomLocation>());
        mText.clearFocus();
        refresh();
    }

    private void search(String query) {
        // The camera target centers both the automatic results and the place query.
        Coords camera = getCameraCoords();
        // Advanced even for empty or coordinate text, so a pending place reply for earlier text is
        // ignored.
        mQueryId++;
        if (query.length() == 0) {
            showResults(parseGeoJson(mListener.getAutomaticGeoJson(camera)));
        } else if (parseCoords(query) != null) {
            showResults(new ArrayList<CustomLocation>());
        } else {
            // The listener's results are shown at once; the service's places are added when
            // receivePlacesByQuery answers for this mQueryId.
            showResults(parseGeoJson(mListener.getGeoJson(query)));
            mPlaceService.queryPlaces(new PlaceQuery(query, camera), mQueryId, this);
        }
    }

    @Override
    public void receivePlacesByQuery(Place[] places, Object quid) {
        // Replies tagged with an older query id are dropped.
        if (((Integer) quid) == mQueryId) {
            // Rebuilds the listener's results from the current bar text, then appends the places
            // after them.
            List<CustomLocation> results = parseGeoJson(mListener.getGeoJson(getBarText().trim()));
            for (Place place : places) {
                // Coords is built longitude first, as everywhere in this class.
                results.add(newLocation(place.mName, new Coords(place.mLon, place.mLat)));
            }
            showResults(results);
        }
    }

    @Override
    public void receivePlacesByPopular(Place[] places, Object quid) {
        // Not requested by the bar.
    }

    @Override
    public void receivePlacesByDestination(Place[] places, Object quid) {
        // Not requested by the bar.
    }

    private void showResults(List<CustomLocation> results) {
        mResults = results;
        List<String> names = new ArrayList<String>();
        for (CustomLocation location : results) {
            names.add(location.getName());
        }
        // A new adapter is set each time, so the list always mirrors mResults.
        mResultsView.setAdapter(new ArrayAdapter<String>(mActivity, android.R.layout.simple_list_item_1, names));
        // Hidden whenever there is nothing to choose.
        mResultsView.setVisibility(results.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private Coords getCameraCoords() {
        LatLng target = mListener.getMap().getCameraPosition().target;
        // LatLng is latitude first while Coords takes longitude first, so the values are swapped
        // here.
        return new Coords(target.longitude, target.latitude);
    }

    /** "lat, lon" in degrees, or null when the text is not a position. */
    static Coords parseCoords(String text) {
        // matches() needs the whole text to fit, so "48.2, 16.37 north" gives null.
        Matcher m = sCoordsPattern.matcher(text);
        if (!m.matches()) {
            return null;
        }
        double lat = Double.parseDouble(m.group(1));
        double lon = Double.parseDouble(m.group(2));
        // The pattern admits out-of-range values such as 95 or 190, and those give null here. For
        // example, "-33.9; 151.2" yields Coords(151.2, -33.9).
        return Math.abs(lat) <= 90 && Math.abs(lon) <= 180 ? new Coords(lon, lat) : null;
    }

    /** GeoJSON point features as named locations; anything else is skipped. */
    private static List<CustomLocation> parseGeoJson(String geoJson) {
        List<CustomLocation> locations = new ArrayList<CustomLocation>();
        // GeoJSON positions are longitude first, so index 0 fills the longitude slot of Coords.
        try {
            JSONArray features = new JSONArray(geoJson);
            for (int i = 0; i < features.length(); i++) {
                JSONObject feature = features.getJSONObject(i);
                JSONArray point = feature.getJSONObject("geometry").getJSONArray("coordinates");
                String name = feature.getJSONObject("properties").getString("name");
                locations.add(newLocation(name, new Coords(point.getDouble(0), point.getDouble(1))));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return locations;
    }

    /**
     * Builds a location holding only a name and coordinates; both the listener's results and
     * PlaceService places go through it.
     */
    private static CustomLocation newLocation(String name, Coords coords) {
        CustomLocation location = new CustomLocation();
        location.setName(name);
        location.setCoords(coords);
        return location;
    }
}
