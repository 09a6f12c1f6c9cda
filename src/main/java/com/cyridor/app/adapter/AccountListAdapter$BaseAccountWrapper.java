package com.cyridor.app.adapter;

import com.cyridor.devicetracker.datatypes.BaseAccount;

/**
 * An account row of AccountListAdapter and whether it is the selected one (a top-level type: the
 * given code writes only this name).
 */
class AccountListAdapter$BaseAccountWrapper {
    BaseAccount mBaseAccount;
    boolean mSelected;

    AccountListAdapter$BaseAccountWrapper(BaseAccount account, boolean selected) {
        mBaseAccount = account;
        mSelected = selected;
    }
}
