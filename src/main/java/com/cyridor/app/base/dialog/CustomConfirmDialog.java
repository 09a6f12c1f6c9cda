/*
 * DialogFragment that builds an alert from title, message and icon strings kept in its arguments
 * bundle, so they survive the fragment being recreated. OK calls the callback's OnConfirm, and
 * onDestroy calls OnDestroyed. The callback is a plain field set after newInstance, not part of
 * the arguments, so a fragment recreated by the framework starts with a null callback.
 */
package com.cyridor.app.base.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.content.DialogInterface;

import com.cyridor.unicab.app.R;

/**
 * A message with a title and an OK button. The icon text, when given, goes before the title.
 */
public class CustomConfirmDialog extends DialogFragment {
    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_ICON = "icon";

    private CustomConfirmDialog$ConfirmListener mCallback;

    /**
     * Any of the three strings may be null; a null icon leaves the title as it is.
     */
    public static CustomConfirmDialog newInstance(String title, String message, String icon) {
        CustomConfirmDialog f = new CustomConfirmDialog();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        args.putString(ARG_ICON, icon);
        f.setArguments(args);
        return f;
    }

    public void setCallback(CustomConfirmDialog$ConfirmListener callback) {
        mCallback = callback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // With an icon, it is joined to the title by a space: icon "!" and title "Note" give "!
        // Note".
        String icon = getArguments().getString(ARG_ICON);
        String title = getArguments().getString(ARG_TITLE);
        return new AlertDialog.Builder(getActivity())
                .setTitle(icon != null ? icon + " " + title : title)
                .setMessage(getArguments().getString(ARG_MESSAGE))
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mCallback != null) {
                            mCallback.OnConfirm();
                        }
                    }
                })
                .create();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // OnDestroyed runs whether or not OK was pressed, including when the fragment is torn down
        // by a configuration change.
        if (mCallback != null) {
            mCallback.OnDestroyed();
        }
    }
}
