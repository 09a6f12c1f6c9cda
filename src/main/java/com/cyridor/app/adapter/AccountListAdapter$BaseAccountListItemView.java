/*
 * Displays one account entry in a list. It inflates its layout, shows the account name in upper
 * case and darkens the background according to the wrapper's selection state. The adapter can
 * reuse the view by calling update with another wrapper.
 */
package com.cyridor.app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyridor.unicab.app.R;

import java.util.Locale;

class AccountListAdapter$BaseAccountListItemView extends LinearLayout {
	final AccountListAdapter mAdapter;

	private TextView mClientName;

	private LinearLayout mBackground;

	/**
	 * update runs at the end of the constructor, so a new view already shows its wrapper.
	 */
	public AccountListAdapter$BaseAccountListItemView(AccountListAdapter adapter, Context context, AccountListAdapter$BaseAccountWrapper baseAccount) {
		super(context);
		mAdapter = adapter;
		inflate(context, R.layout.view_account_list_item, this);
		mClientName = (TextView) findViewById(R.id.account_client_name);
		mBackground = (LinearLayout) findViewById(R.id.account_background);

		// The item itself does not take clicks or focus.
		setClickable(false);
		setFocusable(false);

		update(baseAccount, context);
	}

	public void update(AccountListAdapter$BaseAccountWrapper wrapper, Context context) {
		try {
			// Selected items get opaque black; unselected ones get black at alpha 0x88, which is
			// partly transparent.
			if (wrapper.mSelected) {
				mBackground.setBackgroundColor(Color.parseColor("#000000"));
			} else {
				mBackground.setBackgroundColor(Color.parseColor("#88000000"));
			}
			mClientName.setText(Integer.toString(wrapper.mBaseAccount.mId));
			mClientName.setText(wrapper.mBaseAccount.mCName.toUpperCase(Locale.US));
		} catch(NullPointerException e) {
			e.printStackTrace();
		}
	}

}
