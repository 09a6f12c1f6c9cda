package com.cyridor.app.base.fragment;

import com.cyridor.app.managers.BookingManager;

/**
 * Base of the booking flow's cards. A card stands for one booking value: its type picks the
 * layout and view holder, areConditionsMet tells whether the value lets the booking go ahead,
 * shouldShow whether the card is listed, isClickable whether a tap calls onCardClick.
 * While subscribed it hears the booking manager's events.
 */
public abstract class BookingFlowFragmentNew$BookingCard implements BookingManager.BookingManagerListener {
    protected final BookingFlowFragmentNew mFragment;
    public BookingFlowFragmentNew$BookingCardType type;

    public BookingFlowFragmentNew$BookingCard(BookingFlowFragmentNew fragment) {
        mFragment = fragment;
    }

    public void subscribe() {
        mFragment.mApp.getBookingManager().addListener(this);
    }

    public void unsubscribe() {
        mFragment.mApp.getBookingManager().removeListener(this);
    }

    public void onCardClick() {
    }

    public boolean areConditionsMet() {
        return true;
    }

    /**
     * The fragment rebinds every shown card on each event; a card overrides this to redraw on
     * events of its own.
     */
    @Override
    public void onBookingManagerEvent(BookingManager.BookingManagerEvent event) {
    }

    public boolean shouldShow() {
        return true;
    }

    public boolean isClickable() {
        return false;
    }
}
