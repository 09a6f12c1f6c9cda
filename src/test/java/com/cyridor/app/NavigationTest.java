package com.cyridor.app;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;

import com.cyridor.app.base.activity.CyriDorBase;
import com.cyridor.app.base.fragment.BookingFlowFragmentNew;
import com.cyridor.app.base.fragment.BookingFlowFragmentNew$BookingCardType;
import com.cyridor.app.base.fragment.MapSearchFragment;
import com.cyridor.app.base.fragment.RideTrackerFragment;
import com.cyridor.app.managers.PaymentMethodManager;
import com.cyridor.server.TaxiServer;
import com.cyridor.unicab.app.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.cyridor.app.TestApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's navigation: from the map through the booking screen to the ride tracker. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    private CyriDorBase mActivity;

    private Fragment top() {
        return mActivity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Searches a place in the address bar and picks the first one listed. */
    private void choose(String query) {
        ((EditText) mActivity.findViewById(R.id.address_search_bar_text)).setText(query);
        ListView results = (ListView) mActivity.findViewById(R.id.address_search_bar_results);
        waitFor(() -> results.getAdapter() != null && results.getAdapter().getCount() > 0);
        results.performItemClick(null, 0, 0);
        idle();
    }

    @Test
    public void pickupAndDestinationLeadToBookingAndConfirmOpensTheTracker() throws Exception {
        TaxiServer server = server();
        signIn("anna@example.com");
        mActivity = launch();
        assertTrue(top() instanceof MapSearchFragment);

        choose("station");
        mActivity.findViewById(R.id.fragment_map_search_button_pick_me_up_here).performClick();
        idle();
        assertEquals("Central Station", app().getBookingManager().getRidePointFrom().getLocation().getName());
        choose("airport");
        mActivity.findViewById(R.id.fragment_map_search_button_drop_me_off_here).performClick();
        idle();
        assertTrue(top() instanceof BookingFlowFragmentNew);

        waitFor(() -> !app().getProviderManager().getProviderListItems().isEmpty());
        RecyclerView cards = (RecyclerView) mActivity.findViewById(R.id.fragment_booking_flow_recycler_view_cards);
        for (int i = 0; i < cards.getAdapter().getItemCount(); i++) {
            if (cards.getAdapter().getItemViewType(i) == BookingFlowFragmentNew$BookingCardType.COMPANY.ordinal()) {
                RecyclerView.ViewHolder holder = cards.getAdapter().createViewHolder(cards, cards.getAdapter().getItemViewType(i));
                cards.getAdapter().bindViewHolder(holder, i);
                holder.itemView.performClick();
            }
        }
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        app().getPaymentMethodManager().getPaymentMethodSelectionHelper().select(PaymentMethodManager.PaymentMethod.CASH, null);
        idle();
        mActivity.findViewById(R.id.fragment_booking_flow_button_confirm).performClick();
        waitFor(() -> top() instanceof RideTrackerFragment);
        JSONObject job = server.jobs.values().iterator().next();
        assertEquals("City Airport", job.getJSONObject("route").getString("to_text"));
        assertEquals(job.getLong("id"), ((RideTrackerFragment) top()).getArguments().getLong("jobId"));
    }
}
