package com.cyridor.app.base.dialog;

/**
 * Told when a progress dialog shown by InterfaceManager ends: true when it was hidden by its
 * owner, false when the user canceled it.
 */
public interface ProgressDialogListener {
    void onComplete(boolean success);
}
