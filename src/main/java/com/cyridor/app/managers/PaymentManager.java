/*
 * Holds the client's cards as last loaded from the payment service and tells listeners after each
 * successful load. refresh replaces the whole list from the reply, and lookups match a card by
 * both company and processor.
 */
package com.cyridor.app.managers;

import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.web.JSONRequest;
import com.cyridor.web.JSONResponseListener;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/** The client's payment cards (billing service); a company's card payments go through its card processor. */
public class PaymentManager {

    public interface CardsListener {
        void onCardsUpdated();
    }

    /**
     * One card; fields missing from the reply read as 0.
     */
    public static class Card {
        public long id;
        public int processor;
        public int companyId;
    }

    private final CyriDorAppBase mApp;
    private final ArrayList<Card> mCards = new ArrayList<Card>();
    private final ArrayList<CardsListener> mListeners = new ArrayList<CardsListener>();

    public PaymentManager(CyriDorAppBase app) {
        mApp = app;
    }

    public Card getCardForCompany(int companyId, int processor) {
        // Returns the first card that matches both company and processor, or null when none does.
        for (Card c : mCards) {
            if (c.companyId == companyId && c.processor == processor) {
                return c;
            }
        }
        return null;
    }

    public boolean hasCardForCompany(int companyId, int processor) {
        return getCardForCompany(companyId, processor) != null;
    }

    public void addListener(CardsListener listener) {
        // Duplicate registrations are ignored, so each listener hears an update once.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(CardsListener listener) {
        mListeners.remove(listener);
    }

    public void refresh() {
        JSONRequest.get("/TaxiServer/Payment", "cards", null, null, new JSONResponseListener() {
            @Override
            public void handleSuccess(String method, Object tag, JSONObject data) {
                // The list is rebuilt only on success, so a failed request leaves the previous
                // cards in place. A reply without a cards array leaves the list empty, and
                // listeners are still told.
                mCards.clear();
                JSONArray cards = data.optJSONArray("cards");
                for (int i = 0; cards != null && i < cards.length(); i++) {
                    JSONObject o = cards.optJSONObject(i);
                    Card c = new Card();
                    c.id = o.optLong("id");
                    c.processor = o.optInt("processor");
                    c.companyId = o.optInt("company_id");
                    mCards.add(c);
                }
                // A copy is iterated so a listener may remove itself during the callback.
                for (CardsListener l : new ArrayList<CardsListener>(mListeners)) {
                    l.onCardsUpdated();
                }
            }

            @Override
            public int handleFailure(String method, Object tag, int code) {
                return code;
            }
        });
    }
}
