/*
 * Backs the booking flow RecyclerView. mCards keeps every card in the order added. mShown holds
 * the cards whose shouldShow() was true at the last refreshVisible(), and all positions, counts
 * and view types come from mShown. A position's view type is its card type's ordinal;
 * onCreateViewHolder turns it back into the enum to build the matching CardViewHolder, and bind()
 * asks that holder's getText() for the value. subscribeAll and unsubscribeAll reach every card,
 * hidden ones included.
 */
package com.cyridor.app.base.fragment.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.app.base.fragment.BookingFlowFragmentNew$BookingCard;
import com.cyridor.app.base.fragment.BookingFlowFragmentNew$BookingCardType;
import com.cyridor.unicab.app.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The booking flow's cards, in the order added; a card is listed while its shouldShow() holds.
 * Each card type has its own layout and view holder (BookingCardType).
 */
public class BookingFlowNewRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Package-visible so each CardViewHolder can take the app object from the adapter.
     */
    final CyriDorAppBase mApp;
    /**
     * Every card added, shown or not, in the order added.
     */
    private final List<BookingFlowFragmentNew$BookingCard> mCards = new ArrayList<>();
    /**
     * Snapshot of the shown cards. Only refreshVisible() renews it, so a change in a card's
     * shouldShow() appears only after that call.
     */
    private final List<BookingFlowFragmentNew$BookingCard> mShown = new ArrayList<>();

    public BookingFlowNewRecyclerAdapter(Context context) {
        mApp = (CyriDorAppBase) context.getApplicationContext();
    }

    public void addBookingCard(BookingFlowFragmentNew$BookingCard card) {
        mCards.add(card);
        refreshVisible();
    }

    public void subscribeAll() {
        for (BookingFlowFragmentNew$BookingCard card : mCards) {
            card.subscribe();
        }
    }

    public void unsubscribeAll() {
        for (BookingFlowFragmentNew$BookingCard card : mCards) {
            card.unsubscribe();
        }
    }

    /**
     * Lists the cards that should show now and rebinds them.
     */
    public void refreshVisible() {
        List<BookingFlowFragmentNew$BookingCard> shown = new ArrayList<>();
        for (BookingFlowFragmentNew$BookingCard card : mCards) {
            if (card.shouldShow()) {
                shown.add(card);
            }
        }
        // List.equals compares element by element in order. If the same cards are shown, only
        // their contents are rebound. Any change in which cards are shown, or in their order,
        // replaces the snapshot and reloads every item.
        if (shown.equals(mShown)) {
            notifyItemRangeChanged(0, mShown.size());
        } else {
            mShown.clear();
            mShown.addAll(shown);
            notifyDataSetChanged();
        }
    }

    public void notifyCardChanged(BookingFlowFragmentNew$BookingCard card) {
        // A hidden card is not in mShown, so indexOf gives -1 and nothing is notified.
        int position = mShown.indexOf(card);
        if (position >= 0) {
            notifyItemChanged(position);
        }
    }

    /**
     * Asks shouldShow() live instead of using mShown. A card that should not show never blocks,
     * and with no cards the result is true.
     */
    public boolean areAllConditionsMet() {
        for (BookingFlowFragmentNew$BookingCard card : mCards) {
            if (card.shouldShow() && !card.areConditionsMet()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Scrolls to the first listed card whose condition is not met.
     */
    public void gotoNextUnconfirmed(RecyclerView recyclerView) {
        // Indices come from mShown, so the scroll target matches the adapter position. Nothing
        // happens when every listed card's conditions are met.
        for (int i = 0; i < mShown.size(); i++) {
            if (!mShown.get(i).areConditionsMet()) {
                recyclerView.smoothScrollToPosition(i);
                return;
            }
        }
    }

    @Override
    public int getItemCount() {
        return mShown.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The ordinal is turned back into the enum in onCreateViewHolder, so both rely on the same
        // values() order.
        return mShown.get(position).type.ordinal();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return BookingFlowFragmentNew$BookingCardType.values()[viewType].getViewHolder(this, parent);
    }

    /**
     * The holder is cast to CardViewHolder and bound to the card at the same position of mShown.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((CardViewHolder) holder).bind(mShown.get(position));
    }

    /**
     * A card's view: its title over the value it shows, a note while its condition is not met, and a tap that
     * goes to the card when it is clickable.
     */
    public abstract static class CardViewHolder extends RecyclerView.ViewHolder {
        protected final CyriDorAppBase mApp;
        private final TextView mValue;
        private final TextView mNeeded;
        /**
         * String resource id of the title, fixed per subclass through the constructor.
         */
        private final int mTitle;

        public CardViewHolder(BookingFlowNewRecyclerAdapter adapter, View itemView, int title) {
            super(itemView);
            mApp = adapter.mApp;
            mTitle = title;
            mValue = (TextView) itemView.findViewById(R.id.booking_flow_card_text_view_value);
            mNeeded = (TextView) itemView.findViewById(R.id.booking_flow_card_text_view_needed);
        }

        void bind(final BookingFlowFragmentNew$BookingCard card) {
            // Title and value share one text view, with the title on the first line.
            mValue.setText(string(mTitle) + "\n" + getText());
            mNeeded.setVisibility(card.areConditionsMet() ? View.GONE : View.VISIBLE);
            // Holders are reused across positions. A listener left by an earlier clickable card
            // would leave the view clickable, so the other branch clears both the listener and the
            // clickable flag.
            if (card.isClickable()) {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        card.onCardClick();
                    }
                });
            } else {
                itemView.setOnClickListener(null);
                itemView.setClickable(false);
            }
        }

        protected abstract CharSequence getText();

        /**
         * Formats a string resource with optional arguments through the app object; every card's
         * getText() builds its text this way.
         */
        protected String string(int resId, Object... args) {
            return mApp.getString(resId, args);
        }
    }
}
