/*
 * Builds the payment choice screen from the PaymentMethodManager's selection helper and keeps it
 * in step through PaymentMethodListener updates, each of which calls refresh. Cash and card clicks
 * select a method right away. Bill only reveals the account list at first; picking an account
 * selects BILL with it and may open the requirements dialog. The voucher and e-ticket are stored
 * only when OK is pressed, so closing the dialog any other way drops those edits.
 */
package com.cyridor.app.base.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.cyridor.app.adapter.AccountListAdapter;
import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.app.managers.BookingManager;
import com.cyridor.app.managers.PaymentMethodManager;
import com.cyridor.app.managers.PaymentMethodManager$PaymentMethodListener;
import com.cyridor.app.managers.PaymentMethodManager$PaymentMethodUpdate;
import com.cyridor.app.managers.ProviderManager;
import com.cyridor.common.data.payment.voucher.Voucher;
import com.cyridor.devicetracker.datatypes.BaseAccount;
import com.cyridor.unicab.app.R;

/**
 * How the booking is paid: cash, card (a card registered for the chosen company) or bill (one of
 * the client's accounts), plus a voucher number and an e-ticket code. OK stores the voucher and
 * the code in the BookingManager; the method is selected as it is chosen.
 */
public class UpdatedBookingFlowPaymentDialogFragment extends DialogFragment implements PaymentMethodManager$PaymentMethodListener {

    CyriDorAppBase mApp;
    RadioButton mCashButton;
    RadioButton mCardButton;
    RadioButton mBillButton;
    ListView mAccountsListView;
    /**
     * Lists the manager's accounts and marks the selected account by its id.
     */
    AccountListAdapter mAccountListAdapter;
    EditText mVoucherEditText;
    EditText mEticketEditText;
    /** Bill is chosen while its accounts are listed, before one of them is selected. */
    boolean mBillChosen;

    public static UpdatedBookingFlowPaymentDialogFragment newInstance() {
        return new UpdatedBookingFlowPaymentDialogFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mApp = (CyriDorAppBase) getActivity().getApplication();
        View v = inflater.inflate(R.layout.dialog_booking_payment, container, false);
        mCashButton = (RadioButton) v.findViewById(R.id.payment_cash);
        mCardButton = (RadioButton) v.findViewById(R.id.payment_card);
        mBillButton = (RadioButton) v.findViewById(R.id.payment_bill);
        mAccountsListView = (ListView) v.findViewById(R.id.payment_accounts);
        mVoucherEditText = (EditText) v.findViewById(R.id.payment_voucher);
        mEticketEditText = (EditText) v.findViewById(R.id.payment_eticket);
        Button okButton = (Button) v.findViewById(R.id.payment_ok);

        mAccountListAdapter = new AccountListAdapter(getActivity());
        mAccountsListView.setAdapter(mAccountListAdapter);

        BookingManager bookingManager = mApp.getBookingManager();
        // The fields start from the BookingManager's stored voucher id and e-ticket code, so
        // reopening the dialog shows earlier entries.
        if (bookingManager.getSelectedVoucher() != null) {
            mVoucherEditText.setText(Long.toString(bookingManager.getSelectedVoucher().id));
        }
        if (bookingManager.getEticketCode() != null) {
            mEticketEditText.setText(bookingManager.getEticketCode());
        }

        mCashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBillChosen = false;
                // Clears the pending bill choice so the next refresh no longer lets bill override
                // the selected method.
                helper().select(PaymentMethodManager.PaymentMethod.CASH, null);
            }
        });
        mCardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBillChosen = false;
                ProviderManager.ProviderListItem item = mApp.getBookingManager().getProviderListItem();
                // Card is selected only when a card is registered for the chosen provider's
                // dispatch id and card processor.
                if (mApp.getPaymentManager().hasCardForCompany(item.mProvider.mDispatchId, item.mCardPayProcessor)) {
                    helper().select(PaymentMethodManager.PaymentMethod.CARD, null);
                } else {
                    // refresh puts the radio buttons back to the current selection, undoing the
                    // card click, before the registration dialog opens. That dialog selects CARD
                    // itself once a card is found.
                    refresh();
                    PaymentRegisterCardDialogFragment.newInstance().show(getActivity().getSupportFragmentManager(), "PaymentRegisterCardDialogFragment");
                }
            }
        });
        mBillButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Bill selects nothing yet. It only checks bill and shows the accounts until one
                // is picked.
                mBillChosen = true;
                refresh();
            }
        });
        mAccountsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BaseAccount account = mAccountListAdapter.getItem(position);
                // Accounts that need extra data also open the requirements dialog, passing that
                // account's id.
                helper().select(PaymentMethodManager.PaymentMethod.BILL, account);
                if (PaymentMethodManager.ExtraDataRequirements.getRequirements(account).hasRequirements()) {
                    PaymentAccountRequirementsDialogFragment.newInstance(account.mId).show(getActivity().getSupportFragmentManager(), "PaymentAccountRequirementsDialogFragment");
                }
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String voucher = mVoucherEditText.getText().toString().trim();
                Voucher selected = null;
                // An empty field clears the voucher. Otherwise a Voucher holding only the typed id
                // is built; for example, " 42 " gives id 42.
                if (voucher.length() > 0) {
                    selected = new Voucher();
                    selected.id = Long.parseLong(voucher);
                }
                String eticket = mEticketEditText.getText().toString().trim();
                mApp.getBookingManager().setSelectedVoucher(selected);
                // An empty e-ticket field is stored as null, not as an empty string.
                mApp.getBookingManager().setEticketCode(eticket.length() > 0 ? eticket : null);
                dismiss();
            }
        });

        // The listener is added before fresh accounts are asked for, so the answer to that request
        // reaches this screen.
        mApp.getPaymentMethodManager().addListener(this);
        mApp.getPaymentMethodManager().refreshAccounts();
        mApp.getPaymentManager().refresh();
        // Draws the current selection and accounts at once, before any update arrives.
        refresh();
        return v;
    }

    @Override
    public void onDestroyView() {
        mApp.getPaymentMethodManager().removeListeners(this);
        super.onDestroyView();
    }

    PaymentMethodManager.PaymentMethodSelectionHelper helper() {
        return mApp.getPaymentMethodManager().getPaymentMethodSelectionHelper();
    }

    /** The radio buttons and the account rows follow the selection. */
    void refresh() {
        PaymentMethodManager.PaymentMethod method = helper().getPaymentMethod();
        // Worked cases: with method CASH and bill not clicked, only cash is checked and the list
        // is hidden. After a bill click with the method still CASH, bill is checked and cash is
        // not, because bill wins. With method BILL, bill is always checked.
        boolean bill = mBillChosen || method == PaymentMethodManager.PaymentMethod.BILL;
        mCashButton.setChecked(!bill && method == PaymentMethodManager.PaymentMethod.CASH);
        mCardButton.setChecked(!bill && method == PaymentMethodManager.PaymentMethod.CARD);
        mBillButton.setChecked(bill);
        mAccountsListView.setVisibility(bill ? View.VISIBLE : View.GONE);
        BaseAccount account = helper().getAccount();
        // When no account is selected, -1 is passed as the selected id.
        mAccountListAdapter.setAccounts(mApp.getPaymentMethodManager().getAccounts(), account != null ? account.mId : -1);
    }

    @Override
    public void onPaymentMethodUpdate(PaymentMethodManager$PaymentMethodUpdate update) {
        refresh();
    }
}
