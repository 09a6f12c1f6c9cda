/*
 * Drives the app through Robolectric as a user would, against the TaxiServer that TestApp.server()
 * returns. It signs in from the drawer, then books rides by searching pickup and drop-off places
 * and choosing a company card and cash. It then leaves the ride tracker three ways: a cancel made
 * on the server, a cancel from the tracker's button, and the drawer's book-ride item. Each helper
 * ends with idle() before the next step. waitFor covers results that arrive later, such as server
 * replies posted back to the main looper.
 */
package com.cyridor.app;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.cyridor.app.base.CustomToolbar;
import com.cyridor.app.base.activity.CyriDorBase;
import com.cyridor.app.base.fragment.BookingFlowFragmentNew;
import com.cyridor.app.base.fragment.BookingFlowFragmentNew$BookingCardType;
import com.cyridor.app.base.fragment.MapSearchFragment;
import com.cyridor.app.base.fragment.RideTrackerFragment;
import com.cyridor.app.managers.PaymentMethodManager;
import com.cyridor.server.JobsService;
import com.cyridor.server.TaxiServer;
import com.cyridor.unicab.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import static com.cyridor.app.TestApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's navigation: from the map through the booking screen to the ride tracker. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    /**
     * Set from launch() before any helper runs; every helper finds its views through it.
     */
    private CyriDorBase mActivity;

    /**
     * The fragment now in R.id.container, which is the screen the assertions treat as shown.
     */
    private Fragment top() {
        return mActivity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Searches a place in the address bar and picks the first one listed. */
    private void choose(String query) {
        ((EditText) mActivity.findViewById(R.id.address_search_bar_text)).setText(query);
        // Results come from a search that answers later, so the list is waited on before its first
        // item is clicked.
        ListView results = (ListView) mActivity.findViewById(R.id.address_search_bar_results);
        waitFor(() -> results.getAdapter() != null && results.getAdapter().getCount() > 0);
        results.performItemClick(null, 0, 0);
        idle();
    }

    /** Opens the drawer with the toolbar's menu button and taps an item. */
    private void drawer(int position) {
        // Every ImageButton child of the toolbar is clicked, and that click is what opens the
        // drawer before the item is tapped.
        CustomToolbar toolbar = (CustomToolbar) mActivity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        ((ListView) mActivity.findViewById(R.id.drawer_list)).performItemClick(null, position, 0);
        idle();
    }

    /** Taps a button that the user can see. */
    private void tap(int id) {
        // performClick also works on a hidden view, so this assertion is what makes the test fail
        // when the user could not see the button.
        assertTrue(mActivity.findViewById(id).isShown());
        mActivity.findViewById(id).performClick();
        idle();
    }

    /** Waits for the alert of this title and taps its OK. */
    private void ok(String title) {
        // Matching on the title keeps an older alert, still recorded as latest, from being taken
        // for the one expected.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** From the home map through the booking screen to the tracker of the new job. */
    private long book(TaxiServer server) throws Exception {
        // The pickup is checked by place name after the first pick. The second pick, for drop-off,
        // is expected to open the booking screen.
        choose("station");
        tap(R.id.fragment_map_search_button_pick_me_up_here);
        assertEquals("Central Station", app().getBookingManager().getRidePointFrom().getLocation().getName());
        choose("airport");
        tap(R.id.fragment_map_search_button_drop_me_off_here);
        assertTrue(top() instanceof BookingFlowFragmentNew);

        // The cards are read only after the provider list has loaded.
        waitFor(() -> !app().getProviderManager().getProviderListItems().isEmpty());
        RecyclerView cards = (RecyclerView) mActivity.findViewById(R.id.fragment_booking_flow_recycler_view_cards);
        // Cards are bound by hand into new holders instead of being read from the laid-out list,
        // and every company card found is clicked.
        for (int i = 0; i < cards.getAdapter().getItemCount(); i++) {
            if (cards.getAdapter().getItemViewType(i) == BookingFlowFragmentNew$BookingCardType.COMPANY.ordinal()) {
                RecyclerView.ViewHolder holder = cards.getAdapter().createViewHolder(cards, cards.getAdapter().getItemViewType(i));
                cards.getAdapter().bindViewHolder(holder, i);
                holder.itemView.performClick();
            }
        }
        // Takes the latest alert, which the company click is expected to have opened, and picks
        // its first item.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        app().getPaymentMethodManager().getPaymentMethodSelectionHelper().select(PaymentMethodManager.PaymentMethod.CASH, null);
        idle();
        mActivity.findViewById(R.id.fragment_booking_flow_button_confirm).performClick();
        // The booking reply arrives later, so the tracker screen is waited for.
        waitFor(() -> top() instanceof RideTrackerFragment);
        // The tracker's jobId argument finds the job on the server. The route's to_text there
        // proves that the drop-off choice reached the server.
        long id = ((RideTrackerFragment) top()).getArguments().getLong("jobId");
        assertEquals("City Airport", server.jobs.get(id).getJSONObject("route").getString("to_text"));
        return id;
    }

    @Test
    public void signInFromTheDrawerBookAndLeaveTheTracker() throws Exception {
        // server() is called before launch(), the same order Launcher uses.
        TaxiServer server = server();
        mActivity = launch();
        drawer(CyriDorBase.DRAWER_SIGN_IN);
        ((EditText) mActivity.findViewById(R.id.signin_email)).setText("anna@example.com");
        ((EditText) mActivity.findViewById(R.id.signin_password)).setText("secret");
        tap(R.id.signin_button);
        waitFor(() -> top() instanceof MapSearchFragment);
        // Runs main-looper tasks posted with delays of up to one second before the pickup button's
        // visibility is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(mActivity.findViewById(R.id.fragment_map_search_button_pick_me_up_here).isShown());

        long id = book(server);
        // The cancel happens on the server's side, and refreshing the jobs tracker is how the app
        // learns of it and shows the alert.
        JobsService.of(server).cancel(id);
        app().getBookerManager().getMyJobsTracker().refresh();
        ok("Your ride was canceled.");
        assertTrue(top() instanceof MapSearchFragment);

        book(server);
        // Cancelling from the tracker first asks for confirmation and then reports success, so the
        // two alerts are confirmed in that order.
        tap(R.id.trackRideCancelButton);
        ok("Cancel ride");
        ok("Ride successfully canceled");
        assertTrue(top() instanceof MapSearchFragment);

        // The third ride is left open. Choosing book-ride from the drawer must still return to the
        // map and leave the drawer unlocked.
        book(server);
        drawer(CyriDorBase.DRAWER_BOOK_RIDE);
        assertTrue(top() instanceof MapSearchFragment);
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, ((DrawerLayout) mActivity.findViewById(R.id.drawer_layout)).getDrawerLockMode(Gravity.START));
    }
}
