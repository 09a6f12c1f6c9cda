package com.cyridor.app.base.activity;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.cyridor.datatypes.Place;
import com.cyridor.datatypes.PlaceQuery;
import com.cyridor.services.PlaceService;
import com.cyridor.unicab.app.R;

import java.util.Locale;

/**
 * Address entry: the typed text is looked up with the app's place search and the first place found
 * is returned as an Address (its name as the address line) in the "address" extra of a RESULT_OK
 * result.
 */
public class EnterAddressActivity extends Activity implements PlaceService.Listener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter_address);

        final EditText text = (EditText) findViewById(R.id.enter_address_text);
        findViewById(R.id.enter_address_find).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new PlaceService(EnterAddressActivity.this).queryPlaces(new PlaceQuery(text.getText().toString(), null), null, EnterAddressActivity.this);
            }
        });
    }

    @Override
    public void receivePlacesByQuery(Place[] places, Object quid) {
        if (places.length == 0) {
            Toast.makeText(EnterAddressActivity.this, R.string.tracker_no_address_found, Toast.LENGTH_SHORT).show();
            return;
        }
        Address found = new Address(Locale.getDefault());
        found.setAddressLine(0, places[0].mName);
        found.setLatitude(places[0].mLat);
        found.setLongitude(places[0].mLon);
        setResult(RESULT_OK, new Intent().putExtra("address", found));
        finish();
    }

    @Override
    public void receivePlacesByPopular(Place[] places, Object quid) {
        // Not requested here.
    }

    @Override
    public void receivePlacesByDestination(Place[] places, Object quid) {
        // Not requested here.
    }
}
