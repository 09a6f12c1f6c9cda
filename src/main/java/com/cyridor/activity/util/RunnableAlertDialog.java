/*
 * Shows a two-button alert on the given activity and sends each button's click to its optional
 * AlertRunnable, passing the clicked DialogInterface. A null runnable leaves that button with only
 * the platform's default behaviour of closing the dialog.
 */
package com.cyridor.activity.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * A question with two answers; each answer runs its AlertRunnable (if any) with the dialog.
 */
public class RunnableAlertDialog {

    /**
     * Callback for one button: the Object it receives is the clicked dialog's DialogInterface, so
     * the runnable can cast it to act on the dialog.
     */
    public interface AlertRunnable {
        void run(Object arg);
    }

    private final Activity mActivity;

    public RunnableAlertDialog(Activity activity) {
        mActivity = activity;
    }

    /**
     * All four ints are string resource ids. No reference is kept, so each call builds and shows a
     * new dialog.
     */
    public void show(int title, int message, int positive, int negative,
                     final AlertRunnable positiveRunnable, final AlertRunnable negativeRunnable) {

        new AlertDialog.Builder(mActivity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (positiveRunnable != null) {
                            positiveRunnable.run(dialog);
                        }
                    }
                })
                .setNegativeButton(negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (negativeRunnable != null) {
                            negativeRunnable.run(dialog);
                        }
                    }
                })
                .show();
    }
}
