/*
 * Shows every country from CountryUtils in a scrolling list inside a dialog with no title, with a
 * close button, and it is not closed by touches outside it. The constructor builds and fills the
 * adapter before any view exists, so setCallback can be called right after newInstance.
 * onCreateView then attaches that same adapter to the list. show adds nothing when a fragment with
 * the given tag is already present.
 */
package com.cyridor.app.base.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.cyridor.app.activity.util.CountryUtils;
import com.cyridor.app.base.dialog.adapter.CountryListAdapter;
import com.cyridor.app.components.fontmaterial.ButtonMaterial;
import com.cyridor.unicab.app.R;

import java.util.ArrayList;

public class CountrySelectionDialog extends DialogFragment {

    private RecyclerView mCountryRecyclerView;
    private CountryListAdapter mCountryRecyclerAdapter;

    private ButtonMaterial mCloseButton;

    public static CountrySelectionDialog newInstance() {
        return new CountrySelectionDialog();
    }

    /**
     * Fills the adapter here, so an instance from newInstance is ready for setCallback before it
     * is shown.
     */
    public CountrySelectionDialog() {
        populateCountryAdapter();
    }

    /**
     * Hands the listener to the adapter, which the constructor has already created.
     */
    public void setCallback(CountryListAdapter.CountrySelectionListener callback) {
        mCountryRecyclerAdapter.setCallback(callback);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the dialog window becomes the container.
        View v = inflater.inflate(R.layout.dialog_country_selection, null);

        mCountryRecyclerView = (RecyclerView) v.findViewById(R.id.dialog_country_selection_recycler);
        mCountryRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mCountryRecyclerView.setAdapter(mCountryRecyclerAdapter);

        mCloseButton = (ButtonMaterial) v.findViewById(R.id.dialog_country_selection_close_button);

        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return v;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // requestFeature has to run before any content is set on the window, which is why it
        // happens here rather than after onCreateView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        dialog.setCanceledOnTouchOutside(false);

        // Applies the BookingFlowDialogAnimation style to the window's enter and exit animations.
        dialog.getWindow().getAttributes().windowAnimations = R.style.BookingFlowDialogAnimation;

        return dialog;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // A fragment already registered under this tag stops a second copy from being added.
        Fragment prev = manager.findFragmentByTag(tag);

        if (prev == null) {
            super.show(manager, tag);
        }
    }

    /**
     * Builds two parallel lists in CountryUtils order, so names and ISO codes at the same index
     * belong to the same country.
     */
    private void populateCountryAdapter() {
        mCountryRecyclerAdapter = new CountryListAdapter();

        ArrayList<String> names = new ArrayList<>();
        ArrayList<String> iso = new ArrayList<>();

        for (CountryUtils.CountryNameISO countryNameISO : CountryUtils.getCountries()) {
            names.add(countryNameISO.countryName);
            iso.add(countryNameISO.countryISO);
        }

        mCountryRecyclerAdapter.setCountries(names, iso);
    }
}
