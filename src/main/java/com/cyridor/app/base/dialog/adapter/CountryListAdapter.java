/*
 * Lists countries in a RecyclerView from two parallel lists, names and ISO codes, where index i of
 * each list belongs to the same country. setCountries swaps both lists and redraws. Each bound row
 * shows the name, and tapping it reports that row's name and code to the callback given to
 * setCallback.
 */
package com.cyridor.app.base.dialog.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * One row per country name; a tap hands the country's name and ISO code to the callback.
 */
public class CountryListAdapter extends RecyclerView.Adapter<CountryListAdapter.ViewHolder> {

    public interface CountrySelectionListener {
        void onCountrySelected(String name, String iso);
    }

    private ArrayList<String> mNames = new ArrayList<>();
    private ArrayList<String> mIsos = new ArrayList<>();
    private CountrySelectionListener mCallback;

    public void setCallback(CountrySelectionListener callback) {
        mCallback = callback;
    }

    /**
     * The iso list must be at least as long as the name list, because the row count comes from the
     * names alone. The lists are kept as given, not copied.
     */
    public void setCountries(ArrayList<String> names, ArrayList<String> isos) {
        mNames = names;
        mIsos = isos;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mNames.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // These are captured as final locals so the click reports the values of this bind. A
        // recycled holder gets a new listener on its next bind.
        final String name = mNames.get(position);
        final String iso = mIsos.get(position);
        holder.mName.setText(name);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no callback set, taps do nothing.
                if (mCallback != null) {
                    mCallback.onCountrySelected(name, iso);
                }
            }
        });
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView mName;

        ViewHolder(View itemView) {
            super(itemView);
            mName = (TextView) itemView.findViewById(android.R.id.text1);
        }
    }
}
