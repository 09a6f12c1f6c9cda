/*
 * Collects a phone number and saves it for the client. The country button opens
 * CountrySelectionDialog, whose callback keeps the chosen ISO code and shows the country's name.
 * Save combines that code with the typed text through PhoneNumberUtils.formatNumberToE164 and
 * hands the result to the client session manager. On success the fragment pops itself off the back
 * stack. On failure, or when no country is chosen or the number cannot be formatted, the error
 * text view says why. Cancel is shown only when newInstance was called with cancelable true.
 */
package com.cyridor.app.base.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.app.base.dialog.CountrySelectionDialog;
import com.cyridor.app.base.dialog.adapter.CountryListAdapter;
import com.cyridor.unicab.app.R;
import com.cyridor.web.JSONResponseListener;

import org.json.JSONObject;

/**
 * Asks for the client's phone number: the country from CountrySelectionDialog, the number typed
 * in. Save stores the number (international form) for the client and closes the screen.
 */
public class VerificationFragment extends Fragment implements HeaderStringHolder {
    /**
     * Argument key that onCreateView reads to decide whether the Cancel button is visible.
     */
    private static final String ARG_CANCELABLE = "cancelable";

    private CyriDorAppBase mApp;
    /**
     * ISO code of the chosen country; it stays null until the dialog reports a choice, and save()
     * refuses the number while it is null.
     */
    private String mCountryIso;
    private Button mCountryButton;
    private EditText mPhoneEditText;
    private TextView mErrorTextView;

    /**
     * @param cancelable whether a Cancel button lets the client leave without a number
     */
    public static VerificationFragment newInstance(boolean cancelable) {
        VerificationFragment f = new VerificationFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_CANCELABLE, cancelable);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The application object is cast to the app base class; save() uses it to reach the client
        // session manager.
        mApp = (CyriDorAppBase) getActivity().getApplication();
        View v = inflater.inflate(R.layout.fragment_verification, container, false);
        mCountryButton = (Button) v.findViewById(R.id.fragment_verification_button_country);
        mPhoneEditText = (EditText) v.findViewById(R.id.fragment_verification_edit_text_phone);
        mErrorTextView = (TextView) v.findViewById(R.id.fragment_verification_text_view_error);
        Button cancel = (Button) v.findViewById(R.id.fragment_verification_button_cancel);

        mCountryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final CountrySelectionDialog dialog = CountrySelectionDialog.newInstance();
                dialog.setCallback(new CountryListAdapter.CountrySelectionListener() {
                    @Override
                    public void onCountrySelected(String name, String iso) {
                        // The code is kept for save(), and the name goes on the button so the user
                        // sees the choice.
                        mCountryIso = iso;
                        mCountryButton.setText(name);
                        dialog.dismiss();
                    }
                });
                dialog.show(getFragmentManager(), "CountrySelectionDialog");
            }
        });

        v.findViewById(R.id.fragment_verification_button_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        // GONE rather than INVISIBLE, so the hidden button takes no room in the layout.
        cancel.setVisibility(getArguments().getBoolean(ARG_CANCELABLE) ? View.VISIBLE : View.GONE);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
        return v;
    }

    private void save() {
        // With no country chosen, phone stays null and the formatter is never called.
        // formatNumberToE164 also returns null for text it cannot parse, so both cases reach the
        // same error message.
        String phone = mCountryIso == null ? null : PhoneNumberUtils.formatNumberToE164(mPhoneEditText.getText().toString(), mCountryIso);
        if (phone == null) {
            mErrorTextView.setText(R.string.verification_invalid_number);
            return;
        }
        // Clears any earlier error before the request goes out.
        mErrorTextView.setText("");
        mApp.getClientSessionManager().setPhone(phone, new JSONResponseListener() {
            @Override
            public void handleSuccess(String method, Object tag, JSONObject data) {
                // The reply can arrive after the user has left the screen; isAdded() keeps a
                // detached fragment from touching the fragment manager.
                if (isAdded()) {
                    getFragmentManager().popBackStack();
                }
            }

            @Override
            public int handleFailure(String method, Object tag, int code) {
                if (isAdded()) {
                    // The error is shown only while attached; the typed number stays in the field
                    // so the user can retry.
                    mErrorTextView.setText(R.string.verification_not_saved);
                }
                // The failure code is passed back unchanged to whoever called the listener.
                return code;
            }
        });
    }

    @Override
    public int getHeader() {
        // String resource used as this screen's header.
        return R.string.verification_title;
    }
}
