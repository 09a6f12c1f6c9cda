/*
 * Fills a ListView with BaseAccount rows, each wrapped with a flag that says whether its id
 * matched the selected id given to setAccounts. An AccountListAdapter$BaseAccountListItemView
 * draws each row; it is refilled when the list hands back one of that type and built new
 * otherwise.
 */
package com.cyridor.app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.cyridor.devicetracker.datatypes.BaseAccount;

import java.util.ArrayList;
import java.util.List;

/**
 * The client's billing accounts as list rows, one of them selected.
 */
public class AccountListAdapter extends BaseAdapter {
    private final Context mContext;
    /**
     * Replaced as a whole by setAccounts; list positions index straight into it.
     */
    private final ArrayList<AccountListAdapter$BaseAccountWrapper> mAccounts = new ArrayList<AccountListAdapter$BaseAccountWrapper>();

    public AccountListAdapter(Context context) {
        mContext = context;
    }

    /** Lists the accounts; the one with selectedId (if any) is selected. */
    public void setAccounts(List<BaseAccount> accounts, int selectedId) {
        mAccounts.clear();
        for (BaseAccount account : accounts) {
            // If several accounts share selectedId, all of them are flagged; an id that matches no
            // account leaves every row unselected.
            mAccounts.add(new AccountListAdapter$BaseAccountWrapper(account, account.mId == selectedId));
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mAccounts.size();
    }

    @Override
    public BaseAccount getItem(int position) {
        return mAccounts.get(position).mBaseAccount;
    }

    @Override
    public long getItemId(int position) {
        // The account's int id, widened to long, serves as the row id.
        return mAccounts.get(position).mBaseAccount.mId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row view is updated in place; a null or foreign convertView gets a freshly
        // built row view.
        if (convertView instanceof AccountListAdapter$BaseAccountListItemView) {
            ((AccountListAdapter$BaseAccountListItemView) convertView).update(mAccounts.get(position), mContext);
            return convertView;
        }
        return new AccountListAdapter$BaseAccountListItemView(this, mContext, mAccounts.get(position));
    }
}
