/*
 * Holds the latest job, vehicle and company given to it and turns them into one multi-line string
 * only when refresh runs, so the setters alone never change the screen. init must be called before
 * refresh, because refresh both reads the TextView's context for the state text and writes the
 * result into it.
 */
package com.cyridor.app.base.fragment.util;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.cyridor.app.activity.util.TextResUtils;
import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.devicetracker.datatypes.ClientJob;
import com.cyridor.devicetracker.datatypes.CompanyInfo;
import com.cyridor.devicetracker.datatypes.VehicleInfo;

/**
 * The ride tracker's pane: the job's state and route, the vehicle with its company, and the driver,
 * one a line. updateJob and setVehicleInfo keep what to show; refresh shows it.
 */
public class ActiveJobPane {

    /**
     * Only the pane from init's arguments is kept.
     */
    private TextView mText;
    private ClientJob mJob;
    private VehicleInfo mVehicleInfo;
    private CompanyInfo mCompanyInfo;

    public void init(Activity activity, View pane, CyriDorAppBase app) {
        mText = (TextView) pane;
    }

    public void updateJob(ClientJob job) {
        mJob = job;
    }

    public void setVehicleInfo(VehicleInfo vehicleInfo, CompanyInfo companyInfo) {
        mVehicleInfo = vehicleInfo;
        mCompanyInfo = companyInfo;
    }

    public void refresh() {
        StringBuilder text = new StringBuilder();
        if (mJob != null) {
            // A result of 0 means the state has no text. The line stays empty, but its newline is
            // still added, so the origin is always on the second line.
            int state = TextResUtils.getExtendedJobStateToResId(mJob.mState);
            text.append(state != 0 ? mText.getContext().getString(state) : "").append('\n').append(mJob.mRoute.mFromText);
            // With an empty destination only the origin is shown, with no arrow. Otherwise it
            // reads as "from → to".
            if (!mJob.mRoute.mToText.isEmpty()) {
                text.append(" \u2192 ").append(mJob.mRoute.mToText);
            }
        }
        // With no job but a vehicle, the text starts with a newline, so the first line is blank.
        // The company name follows the callsign after a comma only when a company was set.
        if (mVehicleInfo != null) {
            text.append('\n').append(mVehicleInfo.mCallsign).append(mCompanyInfo != null ? ", " + mCompanyInfo.mName : "");
            if (mVehicleInfo.mDriver != null) {
                text.append('\n').append(mVehicleInfo.mDriver.getFullDriverName());
            }
        }
        mText.setText(text);
    }
}
