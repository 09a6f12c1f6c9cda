/*
 * Handles a tap on the booking flow's book button. With an open session, it opens the card
 * registration dialog when the selected method is CARD and the payment manager has no card for the
 * selected provider's dispatch id and card processor; otherwise it calls book(). Without a
 * session, it asks the user to sign in. Confirming adds a sign-in fragment on a back-stack entry
 * named "SignInFragment". Login success or a connection failure pops that entry again. On success
 * the booking fragment is put back in the container, and on a connection failure an error dialog
 * is shown.
 */
package com.cyridor.app.base.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.cyridor.app.base.dialog.CustomConfirmDialog;
import com.cyridor.app.base.dialog.CustomConfirmDialog$ConfirmListener;
import com.cyridor.app.managers.PaymentMethodManager;
import com.cyridor.app.managers.ProviderManager;
import com.cyridor.unicab.app.R;

class BookingFlowFragmentNew$BookClickListener implements View.OnClickListener {
    final BookingFlowFragmentNew bookingFlowFragment;

    BookingFlowFragmentNew$BookClickListener(BookingFlowFragmentNew bookingFlowFragment) {
        this.bookingFlowFragment = bookingFlowFragment;
    }

    public void onClick(View view) {
        if (this.bookingFlowFragment.mApp.getClientSessionManager().isSessionOpen()) {
            ProviderManager.ProviderListItem item = this.bookingFlowFragment.mApp.getBookingManager().getProviderListItem();
            // Only the CARD method checks for a stored card. Any other selected method goes
            // straight to book().
            if (this.bookingFlowFragment.mApp.getPaymentMethodManager().getPaymentMethodSelectionHelper().getPaymentMethod().equals(PaymentMethodManager.PaymentMethod.CARD) && !this.bookingFlowFragment.mApp.getPaymentManager().hasCardForCompany(item.mProvider.mDispatchId, item.mCardPayProcessor)) {
                PaymentRegisterCardDialogFragment.newInstance().show(this.bookingFlowFragment.getActivity().getSupportFragmentManager(), "PaymentRegisterCardDialogFragment");
            } else {
                this.bookingFlowFragment.book();
            }
        } else {
            final CustomConfirmDialog dialog = CustomConfirmDialog.newInstance(this.bookingFlowFragment.getResources().getString(R.string.Sign_in), this.bookingFlowFragment.getResources().getString(R.string.please_sign_in), this.bookingFlowFragment.getResources().getString(R.string.icon_signin));
            dialog.setCallback(new CustomConfirmDialog$ConfirmListener() {
                public void OnConfirm() {
                    dialog.dismiss();
                    Fragment signin = SigninFragment.newInstance(new AuthListener() {
                        public void onLoginSuccess() {
                            FragmentManager fm = bookingFlowFragment.getActivity().getSupportFragmentManager();
                            // POP_BACK_STACK_INCLUSIVE removes the named sign-in entry itself, not
                            // just the entries above it.
                            fm.popBackStack("SignInFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            // Skips the replace when the manager is already destroyed.
                            // commitAllowingStateLoss still commits after state has been saved, at
                            // the cost of that change possibly being lost on restore.
                            if (!fm.isDestroyed()) {
                                bookingFlowFragment.transaction = bookingFlowFragment.getActivity().getSupportFragmentManager().beginTransaction();
                                bookingFlowFragment.transaction.replace(R.id.container, bookingFlowFragment, "BOOKRIDEFRAGMENT");
                                bookingFlowFragment.transaction.commitAllowingStateLoss();
                            }
                        }

                        // A failed login leaves the sign-in fragment on screen, so the user can
                        // try again.
                        public void onLoginFail() {
                        }

                        public void onConnectionFailure(ResponseState responseState) {
                            bookingFlowFragment.getActivity().getSupportFragmentManager().popBackStack("SignInFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            FragmentTransaction transaction = bookingFlowFragment.getActivity().getSupportFragmentManager().beginTransaction();
                            ErrorDialog.newInstance(responseState).show(transaction, "errordialog");
                        }
                    }, false);
                    // The back-stack name must match the "SignInFragment" name popped in the
                    // callbacks.
                    bookingFlowFragment.getActivity().getSupportFragmentManager().beginTransaction().add(R.id.container, signin).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).addToBackStack("SignInFragment").commit();
                }

                public void OnDestroyed() {
                }
            });
            FragmentTransaction transaction = this.bookingFlowFragment.getActivity().getSupportFragmentManager().beginTransaction();
            dialog.show(transaction, "dialog");
        }
    }
}
