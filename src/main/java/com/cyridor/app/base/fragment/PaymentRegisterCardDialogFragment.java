/*
 * Shows which company a card is needed for and lets the user ask for a fresh card list. While its
 * view exists the fragment listens to PaymentManager, and the mChecking flag ties the next card
 * update to a Check press, so updates started elsewhere are ignored. If that update finds a card
 * for the provider's dispatch id and card processor, CARD is selected and the dialog closes.
 * Otherwise a no-card message is shown.
 */
package com.cyridor.app.base.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.app.managers.PaymentManager;
import com.cyridor.app.managers.PaymentMethodManager;
import com.cyridor.app.managers.ProviderManager;
import com.cyridor.unicab.app.R;

/**
 * Card registration for the chosen company: the card is registered with the company's card
 * processor (a billing service), then "Check" asks for the client's cards again. A card found
 * for the company is selected as the payment method and the dialog closes.
 */
public class PaymentRegisterCardDialogFragment extends DialogFragment implements PaymentManager.CardsListener {

    CyriDorAppBase mApp;
    TextView mStatusTextView;
    /**
     * Set by Check and cleared by the first card update after it, so each press is answered once.
     */
    boolean mChecking;

    public static PaymentRegisterCardDialogFragment newInstance() {
        return new PaymentRegisterCardDialogFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mApp = (CyriDorAppBase) getActivity().getApplication();
        View v = inflater.inflate(R.layout.dialog_payment_register_card, container, false);
        TextView companyTextView = (TextView) v.findViewById(R.id.register_card_company);
        mStatusTextView = (TextView) v.findViewById(R.id.register_card_status);
        Button checkButton = (Button) v.findViewById(R.id.register_card_check);
        Button cancelButton = (Button) v.findViewById(R.id.register_card_cancel);

        ProviderManager.ProviderListItem item = mApp.getBookingManager().getProviderListItem();
        // The company is the provider currently chosen in the BookingManager, so a provider item
        // must already be set before this dialog opens.
        companyTextView.setText(getString(R.string.payment_register_card_for, item.mProvider.mName));

        checkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mChecking = true;
                mStatusTextView.setText(R.string.payment_register_card_checking);
                // The answer arrives later through onCardsUpdated. The status text shows the
                // checking message until then.
                mApp.getPaymentManager().refresh();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        // The listener is added here and removed in onDestroyView, so card updates reach the
        // dialog only while its view exists.
        mApp.getPaymentManager().addListener(this);
        return v;
    }

    @Override
    public void onDestroyView() {
        mApp.getPaymentManager().removeListener(this);
        super.onDestroyView();
    }

    @Override
    public void onCardsUpdated() {
        // Card updates not started by Check are ignored here, such as the refresh the payment
        // dialog runs when it opens.
        if (!mChecking) {
            return;
        }
        mChecking = false;
        ProviderManager.ProviderListItem item = mApp.getBookingManager().getProviderListItem();
        if (mApp.getPaymentManager().hasCardForCompany(item.mProvider.mDispatchId, item.mCardPayProcessor)) {
            // CARD needs no account, hence the null.
            mApp.getPaymentMethodManager().getPaymentMethodSelectionHelper().select(PaymentMethodManager.PaymentMethod.CARD, null);
            dismiss();
        } else {
            mStatusTextView.setText(R.string.payment_register_card_none);
        }
    }
}
