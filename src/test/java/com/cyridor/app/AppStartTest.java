/*
 * Robolectric checks of the launched app. They cover the toolbar's visibility and header text, how
 * booker and offer codes map to string resources, how a job state maps from its status bits, state
 * and assigned vehicle, and TimeFormatter's output. The expected words assume the app's resource
 * proxy is installed, since without one TimeFormatter returns key names such as asap.
 */
package com.cyridor.app;

import android.view.View;

import com.cyridor.app.activity.util.TextResUtils;
import com.cyridor.app.base.CustomToolbar;
import com.cyridor.app.base.activity.CyriDorBase;
import com.cyridor.devicetracker.datatypes.BaseJob$State;
import com.cyridor.unicab.app.R;
import com.cyridor.util.TimeFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Fills only the three fields that the state mapping is tested on.
     */
    private static BaseJob$State state(int status, int state, int vehicle) {
        BaseJob$State s = new BaseJob$State();
        s.mStatus = status;
        s.mState = state;
        s.mAssignedVehicle = vehicle;
        return s;
    }

    @Test
    public void launcherShowsTheToolbarWithTheLogotype() {
        CyriDorBase activity = TestApp.launch();
        CustomToolbar toolbar = (CustomToolbar) activity.findViewById(R.id.toolbar);
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        assertEquals("Unicab", toolbar.getHeaderText().toString());
    }

    @Test
    public void codesResolveToTheAppsTexts() {
        assertEquals(R.string.booker_error_incomplete_job, TextResUtils.getBookerErrorResId(65536));
        // Code 0 falls back to the generic booker error, while an unmapped offer reply such as 5
        // maps to 0, meaning no text at all.
        assertEquals(R.string.booker_error_unknown, TextResUtils.getBookerErrorResId(0));
        assertEquals(R.string.offer_reply_declined, TextResUtils.getOfferReplyResId(10));
        assertEquals(0, TextResUtils.getOfferReplyResId(5));
        assertEquals("The booking is incomplete.", TestApp.app().getString(TextResUtils.getBookerErrorResId(65536)));
    }

    @Test
    public void extendedJobStateFollowsTheStatusBits() {
        // All four rows use status 0x10000. State 0 splits on the vehicle (0 versus 7), state 3
        // maps by state, and state 9 maps to no text.
        assertEquals(R.string.job_vehicle_unassigned, TextResUtils.getExtendedJobStateToResId(state(0x10000, 0, 0)));
        assertEquals(R.string.job_vehicle_assigned, TextResUtils.getExtendedJobStateToResId(state(0x10000, 0, 7)));
        assertEquals(R.string.job_state_pob, TextResUtils.getExtendedJobStateToResId(state(0x10000, 3, 7)));
        assertEquals(0, TextResUtils.getExtendedJobStateToResId(state(0x10000, 9, 7)));
        assertEquals(R.string.job_state_callout, TextResUtils.getExtendedJobStateToResId(state(0x30000, 1, 7)));
        assertEquals(R.string.job_status_canceled, TextResUtils.getExtendedJobStateToResId(state(0x40000, 0, 0)));
        assertEquals(R.string.job_status_closed, TextResUtils.getExtendedJobStateToResId(state(0, 0, 0)));
    }

    @Test
    public void timesUseTheWordsFromResources() {
        assertEquals("1 h 5 min", TimeFormatter.digitalDurationToString(3900));
        assertEquals("12 min", TimeFormatter.digitalDurationToString(720));
        assertEquals("40 s", TimeFormatter.digitalDurationToString(40));
        // A time of 0 short-circuits to the asap text, before any date formatting.
        assertEquals("As soon as possible", TimeFormatter.jobWhenStringTime(0));
        Calendar c = Calendar.getInstance();
        // Calendar.set leaves the current seconds and milliseconds in place, which neither HH:mm
        // nor the day-of-month format shows.
        c.set(2026, Calendar.DECEMBER, 16, 9, 5);
        assertEquals("Wed 16 Dec", TimeFormatter.jobWhenStringDate(c.getTimeInMillis()));
        assertEquals("09:05", TimeFormatter.jobWhenStringTime(c.getTimeInMillis()));
        assertEquals("10:05", TimeFormatter.jobWhenStringTime(c.getTimeInMillis() - java.util.TimeZone.getDefault().getOffset(c.getTimeInMillis()), 60));
    }
}
