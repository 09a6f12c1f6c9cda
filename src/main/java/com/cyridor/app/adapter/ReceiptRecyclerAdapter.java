/*
 * Turns a receipt into name/value string pairs and shows each pair in a view_receipt_row.
 * setDataset rebuilds the rows in a fixed order: fare components, then receipt details, then
 * charges, but charges only if showCharges was set at construction. Amount rows are formatted by
 * PriceFormatter, with the currency added after a space.
 */
package com.cyridor.app.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyridor.common.data.job.fare.Fare;
import com.cyridor.common.data.job.fare.FareReceipt;
import com.cyridor.unicab.app.R;
import com.cyridor.util.PriceFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * A receipt's rows, each a name and a value: the fare's components and the receipt's details,
 * then, when the adapter was made to show them, the charges. Amounts are in thousandths.
 */
public class ReceiptRecyclerAdapter extends RecyclerView.Adapter<ReceiptRecyclerAdapter.RowHolder> {

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView mName;
        final TextView mValue;

        RowHolder(View v) {
            super(v);
            mName = (TextView) v.findViewById(R.id.receipt_row_name);
            mValue = (TextView) v.findViewById(R.id.receipt_row_value);
        }
    }

    private final LayoutInflater mInflater;
    private final boolean mShowCharges;
    /**
     * Each entry is a two-element array: [0] is the name text and [1] is the value text.
     */
    private final ArrayList<String[]> mRows = new ArrayList<String[]>();

    public ReceiptRecyclerAdapter(Context context, boolean showCharges) {
        mInflater = LayoutInflater.from(context);
        mShowCharges = showCharges;
    }

    /**
     * Any of the lists may be null, and a null list is skipped. Charges are ignored when
     * showCharges is false, even if a list is passed.
     */
    public void setDataset(List<Fare.Comp> comps, String currency, List<FareReceipt.Detail> details, List<Fare.Comp> charges) {
        mRows.clear();
        addAmounts(comps, currency);
        if (details != null) {
            for (FareReceipt.Detail d : details) {
                // Detail values are shown exactly as given, with no amount formatting or currency.
                mRows.add(new String[] {d.name, d.value});
            }
        }
        if (mShowCharges) {
            addAmounts(charges, currency);
        }
        notifyDataSetChanged();
    }

    private void addAmounts(List<Fare.Comp> comps, String currency) {
        if (comps == null) {
            return;
        }
        for (Fare.Comp c : comps) {
            // With a null currency the row shows only the formatted amount; with currency "EUR" it
            // shows the formatted amount followed by " EUR".
            mRows.add(new String[] {c.name, PriceFormatter.formatAmount(c.amount) + (currency != null ? " " + currency : "")});
        }
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // With attachToRoot false, the RecyclerView attaches the row itself; parent is passed only
        // so the row's layout params are applied.
        return new RowHolder(mInflater.inflate(R.layout.view_receipt_row, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        holder.mName.setText(mRows.get(position)[0]);
        holder.mValue.setText(mRows.get(position)[1]);
    }

    @Override
    public int getItemCount() {
        return mRows.size();
    }
}
