/*
 * Finds the billing account by the id in its arguments, then asks
 * PaymentMethodManager.ExtraDataRequirements which of cost code, project and reference that
 * account needs, and shows only those fields. All three fields are prefilled from the
 * BookingManager's current values, so reopening the dialog shows what was entered before. OK
 * writes back only the required fields and closes the dialog.
 */
package com.cyridor.app.base.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.app.managers.BookingManager;
import com.cyridor.app.managers.PaymentMethodManager;
import com.cyridor.devicetracker.datatypes.BaseAccount;
import com.cyridor.unicab.app.R;

/**
 * The booking details a billing account asks for (cost code, project, reference): only the
 * fields the account requires are shown; OK stores them in the BookingManager.
 */
public class PaymentAccountRequirementsDialogFragment extends DialogFragment {
    private static final String ARG_ACCOUNT_ID = "account_id";

    /**
     * The id is passed in the arguments bundle. onCreateView matches it against the manager's
     * accounts as they are at that time.
     */
    public static PaymentAccountRequirementsDialogFragment newInstance(int accountId) {
        PaymentAccountRequirementsDialogFragment f = new PaymentAccountRequirementsDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_ACCOUNT_ID, accountId);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final CyriDorAppBase app = (CyriDorAppBase) getActivity().getApplication();
        View v = inflater.inflate(R.layout.dialog_payment_account_requirements, container, false);
        final EditText costCode = (EditText) v.findViewById(R.id.requirements_cost_code);
        final EditText project = (EditText) v.findViewById(R.id.requirements_project);
        final EditText reference = (EditText) v.findViewById(R.id.requirements_reference);
        Button okButton = (Button) v.findViewById(R.id.requirements_ok);

        BaseAccount account = null;
        // The loop does not stop at the first match, so with duplicate ids the last matching
        // account is used.
        for (BaseAccount a : app.getPaymentMethodManager().getAccounts()) {
            if (a.mId == getArguments().getInt(ARG_ACCOUNT_ID)) {
                account = a;
            }
        }
        // An id not found among the accounts falls back to a fresh ExtraDataRequirements instead
        // of failing.
        final PaymentMethodManager.ExtraDataRequirements requirements = account != null
                ? PaymentMethodManager.ExtraDataRequirements.getRequirements(account) : new PaymentMethodManager.ExtraDataRequirements();
        final BookingManager bookingManager = app.getBookingManager();
        costCode.setVisibility(requirements.mCostCode ? View.VISIBLE : View.GONE);
        project.setVisibility(requirements.mProject ? View.VISIBLE : View.GONE);
        reference.setVisibility(requirements.mReference ? View.VISIBLE : View.GONE);
        // Hidden fields are filled too, but their text is never written back.
        costCode.setText(bookingManager.getCostCode());
        project.setText(bookingManager.getProject());
        reference.setText(bookingManager.getReference());

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each value is written only when the account requires it. A field the account
                // does not ask for keeps its stored value in the BookingManager, even if that
                // value was set for another account.
                if (requirements.mCostCode) {
                    bookingManager.setCostCode(costCode.getText().toString());
                }
                if (requirements.mProject) {
                    bookingManager.setProject(project.getText().toString());
                }
                if (requirements.mReference) {
                    bookingManager.setReference(reference.getText().toString());
                }
                dismiss();
            }
        });
        return v;
    }
}
