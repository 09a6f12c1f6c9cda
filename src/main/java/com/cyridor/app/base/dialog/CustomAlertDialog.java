/*
 * Base for dialogs built from a layout. The constructor inflates the layout, wraps it in a support
 * AlertDialog, and routes cancel and dismiss to the abstract onCancel and onDismiss. Subclasses
 * find their views in fetchViews and finish setting up in init, which runs once the window is
 * showing.
 */
package com.cyridor.app.base.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.cyridor.app.base.CyriDorAppBase;

/**
 * A window over the activity whose content is a layout. showDialog() hands the inflated layout
 * to fetchViews(), shows the window and then calls init(). A dismiss() before showDialog() means
 * the window is never shown.
 */
public abstract class CustomAlertDialog {

    protected CyriDorAppBase mApp;
    private final FragmentActivity mActivity;
    private final View mView;
    private final AlertDialog mDialog;
    /**
     * Once dismiss sets this flag it is never cleared, so every later showDialog call on this
     * object does nothing.
     */
    private boolean mDismissed;

    public CustomAlertDialog(CyriDorAppBase app, FragmentActivity activity, int layoutRes) {
        mApp = app;
        mActivity = activity;
        // With a null root the layout gets no parent layout params; setView makes the dialog its
        // parent.
        mView = View.inflate(activity, layoutRes, null);
        mDialog = new AlertDialog.Builder(activity).setView(mView).create();
        // A cancel, from back or a tap outside, calls onCancel, and the platform's dismissal that
        // follows then calls onDismiss too.
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                CustomAlertDialog.this.onCancel();
            }
        });
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                CustomAlertDialog.this.onDismiss();
            }
        });
    }

    public void showDialog() {
        if (mDismissed) {
            return;
        }
        // fetchViews runs on every showDialog call, before show, so the views are in hand when
        // init runs.
        fetchViews(mView);
        mDialog.show();
        init();
    }

    public void dismiss() {
        mDismissed = true;
        // Only a dialog that is showing is dismissed, so onDismiss is reached here only if the
        // window was actually up.
        if (mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    public Dialog getDialog() {
        return mDialog;
    }

    public FragmentActivity getActivity() {
        return mActivity;
    }

    /**
     * The context is the activity passed to the constructor, the same object getActivity returns.
     */
    public Context getContext() {
        return mActivity;
    }

    protected abstract void fetchViews(View v);

    protected abstract void init();

    protected abstract void onDismiss();

    protected abstract void onCancel();
}
