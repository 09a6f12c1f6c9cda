/*
 * Shows dialogs and toasts on whichever activity was last passed to setActivity(), held weakly.
 * Progress dialogs and alert windows are kept in maps by tag, so a caller can update or hide a
 * dialog by its tag and the same tag is never shown twice at once. Each map entry is removed when
 * its dialog is cancelled, hidden or dismissed, which frees the tag for reuse. Back presses go to
 * the registered catchers, newest first, until one consumes the press.
 */
package com.cyridor.app.managers;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.app.base.dialog.ProgressDialogListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/** Progress dialogs and dialog windows by tag, toasts, and the back-button catchers, on the current activity. */
public class InterfaceManager {

    /**
     * Implementations return false to let the press pass on to earlier catchers.
     */
    public interface BackButtonCatcher {
        /** True when the back press was consumed. */
        boolean onBackButton();
    }

    private final CyriDorAppBase mApp;
    /**
     * The reference is weak so this manager does not keep a finished activity alive. It starts
     * empty, so getActivity() is null until setActivity() is called.
     */
    private WeakReference<FragmentActivity> mActivity = new WeakReference<FragmentActivity>(null);
    private final HashMap<String, ProgressDialog> mProgressDialogs = new HashMap<String, ProgressDialog>();
    private final HashMap<String, ProgressDialogListener> mProgressListeners = new HashMap<String, ProgressDialogListener>();
    private final HashMap<String, AlertDialog> mDialogWindows = new HashMap<String, AlertDialog>();
    private final ArrayList<BackButtonCatcher> mBackButtonCatchers = new ArrayList<BackButtonCatcher>();

    public InterfaceManager(CyriDorAppBase app) {
        mApp = app;
    }

    public void setActivity(FragmentActivity activity) {
        mActivity = new WeakReference<FragmentActivity>(activity);
    }

    public FragmentActivity getActivity() {
        return mActivity.get();
    }

    /**
     * The same as the full overload, with a null title.
     */
    public void showProgressDialog(String tag, String text, boolean cancelable, ProgressDialogListener listener) {
        showProgressDialog(tag, text, cancelable, listener, null);
    }

    /** Icon text = title; a dialog shown under the tag takes the new text; the listener hears false on cancel, true on hide. */
    public void showProgressDialog(final String tag, String text, boolean cancelable, ProgressDialogListener listener, String icon) {
        // For an existing tag only the message changes, and the cancelable flag, listener and
        // title of this call are ignored.
        ProgressDialog dialog = mProgressDialogs.get(tag);
        if (dialog != null) {
            dialog.setMessage(text);
            return;
        }
        FragmentActivity activity = getActivity();
        // Without an activity nothing is shown and the listener is not kept, so it is never
        // called.
        if (activity == null) {
            return;
        }
        dialog = new ProgressDialog(activity);
        dialog.setIndeterminate(true);
        dialog.setCancelable(cancelable);
        dialog.setTitle(icon);
        dialog.setMessage(text);
        // Cancelling removes both entries, so a later hideProgressDialog() with this tag finds
        // nothing and the listener hears false only once.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                mProgressDialogs.remove(tag);
                ProgressDialogListener l = mProgressListeners.remove(tag);
                if (l != null) {
                    l.onComplete(false);
                }
            }
        });
        mProgressDialogs.put(tag, dialog);
        if (listener != null) {
            mProgressListeners.put(tag, listener);
        }
        dialog.show();
    }

    public void hideProgressDialog(String tag) {
        // The entries are removed even if the dialog is no longer showing, and the listener still
        // hears true.
        ProgressDialog dialog = mProgressDialogs.remove(tag);
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        ProgressDialogListener l = mProgressListeners.remove(tag);
        if (l != null) {
            l.onComplete(true);
        }
    }

    /** One window per tag; a cancel button only with its text; listeners may be null; icon 0 = none. */
    public void showDialogWindow(String title, String message, String cancelText, String okText, int icon,
                                 DialogInterface.OnClickListener okListener, final String tag,
                                 DialogInterface.OnClickListener cancelListener) {
        FragmentActivity activity = getActivity();
        // While a window with this tag is open, further calls with the same tag are ignored.
        if (activity == null || mDialogWindows.containsKey(tag)) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(okText, okListener);
        if (cancelText != null) {
            builder.setNegativeButton(cancelText, cancelListener);
        }
        if (icon != 0) {
            builder.setIcon(icon);
        }
        AlertDialog dialog = builder.create();
        // The tag is freed on every dismissal, whether it came from a button, a cancel or code, so
        // a later call can show the window again.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                mDialogWindows.remove(tag);
            }
        });
        mDialogWindows.put(tag, dialog);
        dialog.show();
    }

    public void showToast(String text) {
        // The application context is used, so toasts work even when no activity is set.
        Toast.makeText(mApp, text, Toast.LENGTH_SHORT).show();
    }

    public void registerBackButtonCatcher(BackButtonCatcher catcher) {
        if (!mBackButtonCatchers.contains(catcher)) {
            mBackButtonCatchers.add(catcher);
        }
    }

    public void unregisterBackButtonCatcher(BackButtonCatcher catcher) {
        mBackButtonCatchers.remove(catcher);
    }

    /** Asks the catchers, the last registered first; true when one consumed the press. */
    public boolean onBackButton() {
        // For example, if A was registered before B, B is asked first and A only if B returns
        // false. With no catchers the result is false.
        for (int i = mBackButtonCatchers.size() - 1; i >= 0; i--) {
            if (mBackButtonCatchers.get(i).onBackButton()) {
                return true;
            }
        }
        return false;
    }
}
