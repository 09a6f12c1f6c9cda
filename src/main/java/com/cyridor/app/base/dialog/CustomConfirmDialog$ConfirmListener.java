package com.cyridor.app.base.dialog;

/**
 * Callback of CustomConfirmDialog: OnConfirm when OK is pressed, OnDestroyed when the dialog
 * goes away.
 */
public interface CustomConfirmDialog$ConfirmListener {
    void OnConfirm();

    void OnDestroyed();
}
