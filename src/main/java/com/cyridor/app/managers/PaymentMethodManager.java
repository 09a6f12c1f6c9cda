/*
 * Holds one selection of payment method and billing account, plus the client's accounts loaded
 * from the payment service. Every change goes through notifyListeners: each update reaches the
 * payment listeners, and selection changes also reach the BookingManager as PAYMENT_CHANGED, so
 * the booking sees each new choice. ExtraDataRequirements reads from an account which booking
 * details it needs.
 */
package com.cyridor.app.managers;

import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.devicetracker.datatypes.BaseAccount;
import com.cyridor.web.JSONRequest;
import com.cyridor.web.JSONResponseListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/** How the booking is paid (a method and, for a bill, the account) and the client's accounts. */
public class PaymentMethodManager {

    public enum PaymentMethod {
        CASH,
        CARD,
        BILL
    }

    /** The current choice: a method, and the account a bill goes to. */
    public class PaymentMethodSelectionHelper {
        private PaymentMethod mPaymentMethod;
        private BaseAccount mAccount;

        public PaymentMethod getPaymentMethod() {
            return mPaymentMethod;
        }

        public BaseAccount getAccount() {
            return mAccount;
        }

        /** Selects a method; the account is kept only for BILL. */
        public void select(PaymentMethod method, BaseAccount account) {
            mPaymentMethod = method;
            // For CASH or CARD the account is discarded, so getAccount returns null even if one
            // was passed. Every call notifies, even when nothing changed.
            mAccount = method == PaymentMethod.BILL ? account : null;
            notifyListeners(PaymentMethodManager$PaymentMethodUpdate.UPDATED_SELECTED_PAYMENT_METHOD);
        }

        public void clear() {
            mPaymentMethod = null;
            mAccount = null;
            notifyListeners(PaymentMethodManager$PaymentMethodUpdate.CLEARED_SELECTED_PAYMENT_METHOD);
        }
    }

    /** The booking details an account asks for; the server refuses a bill without them. */
    public static class ExtraDataRequirements {
        public boolean mCostCode;
        public boolean mProject;
        public boolean mReference;

        public static ExtraDataRequirements getRequirements(BaseAccount account) {
            // Copies the account's three flags; a null account throws NullPointerException.
            ExtraDataRequirements r = new ExtraDataRequirements();
            r.mCostCode = account.mRequiresCostCode;
            r.mProject = account.mRequiresProject;
            r.mReference = account.mRequiresReference;
            return r;
        }

        public boolean hasRequirements() {
            return mCostCode || mProject || mReference;
        }
    }

    private final CyriDorAppBase mApp;
    /**
     * A single shared selection: every caller of getPaymentMethodSelectionHelper changes the same
     * one, and as an inner instance it reports through this manager's notifyListeners.
     */
    private final PaymentMethodSelectionHelper mSelectionHelper = new PaymentMethodSelectionHelper();
    private final ArrayList<PaymentMethodManager$PaymentMethodListener> mListeners = new ArrayList<PaymentMethodManager$PaymentMethodListener>();
    private final ArrayList<BaseAccount> mAccounts = new ArrayList<BaseAccount>();

    public PaymentMethodManager(CyriDorAppBase app) {
        mApp = app;
    }

    public PaymentMethodSelectionHelper getPaymentMethodSelectionHelper() {
        return mSelectionHelper;
    }

    public void addListener(PaymentMethodManager$PaymentMethodListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListeners(PaymentMethodManager$PaymentMethodListener listener) {
        mListeners.remove(listener);
    }

    /** Payment listeners hear the update; the booking's listeners hear PAYMENT_CHANGED. */
    void notifyListeners(PaymentMethodManager$PaymentMethodUpdate update) {
        // Listeners are iterated from a copy so they may remove themselves while being told.
        for (PaymentMethodManager$PaymentMethodListener l : new ArrayList<PaymentMethodManager$PaymentMethodListener>(mListeners)) {
            l.onPaymentMethodUpdate(update);
        }
        // Account loads change only the account list, so they are kept from the booking listeners.
        if (update != PaymentMethodManager$PaymentMethodUpdate.UPDATED_ACCOUNTS) {
            mApp.getBookingManager().notifyListeners(BookingManager.BookingManagerEvent.PAYMENT_CHANGED);
        }
    }

    /** The signed-in client's accounts as last loaded. */
    public ArrayList<BaseAccount> getAccounts() {
        // Returns the live list, which refreshAccounts clears and refills; callers holding it see
        // later loads.
        return mAccounts;
    }

    /** Loads the client's accounts; listeners then hear UPDATED_ACCOUNTS. */
    public void refreshAccounts() {
        JSONRequest.get("/TaxiServer/Payment", "accounts", null, null, new JSONResponseListener() {
            @Override
            public void handleSuccess(String method, Object tag, JSONObject data) {
                // The list is cleared only once a reply arrives, so a failed request keeps the old
                // accounts.
                mAccounts.clear();
                JSONArray accounts = data.optJSONArray("accounts");
                for (int i = 0; accounts != null && i < accounts.length(); i++) {
                    try {
                        // An entry that is not an object or fails to parse is logged and skipped,
                        // so the list can be shorter than the reply's array.
                        mAccounts.add(BaseAccount.fromJSON(accounts.getJSONObject(i)));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                notifyListeners(PaymentMethodManager$PaymentMethodUpdate.UPDATED_ACCOUNTS);
            }

            @Override
            public int handleFailure(String method, Object tag, int code) {
                return code;
            }
        });
    }
}
