package com.cyridor.app.base.activity;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.cyridor.unicab.app.R;

import java.io.IOException;
import java.util.List;

/**
 * Address entry: the typed text is looked up with the platform Geocoder and the first Address
 * found is returned as the "address" extra of a RESULT_OK result.
 */
public class EnterAddressActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter_address);

        final EditText text = (EditText) findViewById(R.id.enter_address_text);
        findViewById(R.id.enter_address_find).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<Address> found = null;
                try {
                    found = new Geocoder(EnterAddressActivity.this).getFromLocationName(text.getText().toString(), 1);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (found == null || found.isEmpty()) {
                    Toast.makeText(EnterAddressActivity.this, R.string.tracker_no_address_found, Toast.LENGTH_SHORT).show();
                    return;
                }
                setResult(RESULT_OK, new Intent().putExtra("address", found.get(0)));
                finish();
            }
        });
    }
}
