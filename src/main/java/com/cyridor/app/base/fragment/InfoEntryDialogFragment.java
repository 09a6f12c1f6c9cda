/*
 * Builds an alert with one or two text fields whose title, hints and second field depend on the
 * target request code. On OK the text is put into an Intent and passed straight to the target
 * fragment's onActivityResult with RESULT_OK. Cancel passes nothing back.
 */
package com.cyridor.app.base.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.cyridor.unicab.app.R;

/**
 * Entry of a booking detail, handed back to the target fragment's onActivityResult with its
 * request code: pick-up info (501) and info (502) as extra "info", flight numbers (503) as
 * extras "from" and "to".
 */
public class InfoEntryDialogFragment extends DialogFragment {
    public static final int PICKUP_INFO = 501;
    public static final int FLIGHT_NUMBERS = 503;

    /**
     * The request code both sets up the dialog and is sent back, so the caller tells results apart
     * by it. A target must be set, since OK calls getTargetFragment.
     */
    public static InfoEntryDialogFragment newInstance(Fragment target, int requestCode) {
        InfoEntryDialogFragment f = new InfoEntryDialogFragment();
        f.setTargetFragment(target, requestCode);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final int requestCode = getTargetRequestCode();
        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_info_entry, null);
        final EditText first = (EditText) v.findViewById(R.id.dialog_info_entry_edit_text_first);
        final EditText second = (EditText) v.findViewById(R.id.dialog_info_entry_edit_text_second);
        // Any code other than PICKUP_INFO and FLIGHT_NUMBERS, such as 502, keeps this generic
        // title and the single field.
        int title = R.string.booking_card_info;
        if (requestCode == PICKUP_INFO) {
            title = R.string.Pick_up_info;
        } else if (requestCode == FLIGHT_NUMBERS) {
            title = R.string.booking_card_flight_numbers;
            first.setHint(R.string.info_entry_flight_from);
            second.setHint(R.string.info_entry_flight_to);
            // Only the flight case shows the second field. In the other cases it keeps the
            // layout's visibility and its text is never read.
            second.setVisibility(View.VISIBLE);
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setView(v)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent data = new Intent();
                        // For example, code 503 with AB12 and CD34 typed sends from=AB12 and
                        // to=CD34. Any other code sends only the first field, as info.
                        if (requestCode == FLIGHT_NUMBERS) {
                            data.putExtra("from", first.getText().toString());
                            data.putExtra("to", second.getText().toString());
                        } else {
                            data.putExtra("info", first.getText().toString());
                        }
                        // The result is delivered by a direct call, not through the activity, so
                        // the target gets it while the dialog is still closing.
                        getTargetFragment().onActivityResult(requestCode, Activity.RESULT_OK, data);
                    }
                })
                .setNegativeButton(R.string.Cancel, null)
                .create();
    }
}
