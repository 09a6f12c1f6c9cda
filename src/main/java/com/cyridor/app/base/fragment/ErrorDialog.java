/*
 * Carries a ResponseState to an alert dialog through the fragment's arguments, so newInstance must
 * be used to create it. onCreateDialog reads the state back from the bundle and shows its message
 * under the error title with one OK button.
 */
package com.cyridor.app.base.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.cyridor.unicab.app.R;

/**
 * Shows the text of a failed request.
 */
public class ErrorDialog extends DialogFragment {
    private static final String ARG_STATE = "state";

    public static ErrorDialog newInstance(ResponseState state) {
        ErrorDialog dialog = new ErrorDialog();
        Bundle args = new Bundle();
        // The state is kept in the arguments bundle rather than a field, so it is still there when
        // the fragment is recreated.
        args.putSerializable(ARG_STATE, state);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ResponseState state = (ResponseState) getArguments().getSerializable(ARG_STATE);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.Error)
                .setMessage(state.mMessage)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
