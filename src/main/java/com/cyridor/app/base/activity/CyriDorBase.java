package com.cyridor.app.base.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.cyridor.app.base.CustomToolbar;
import com.cyridor.unicab.app.R;

/**
 * The launcher activity: the toolbar and the container the screens go into.
 */
public class CyriDorBase extends AppCompatActivity {
    CustomToolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mToolbar = (CustomToolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }
}
