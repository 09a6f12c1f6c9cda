package com.cyridor.app.base.fragment.util;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.cyridor.app.activity.util.TextResUtils;
import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.devicetracker.datatypes.ClientJob;
import com.cyridor.devicetracker.datatypes.CompanyInfo;
import com.cyridor.devicetracker.datatypes.VehicleInfo;
import com.cyridor.unicab.app.R;

/**
 * The ride tracker's pane about the job: its state, its route, the vehicle and its driver.
 * updateJob and setVehicleInfo keep what to show; refresh shows it.
 */
public class ActiveJobPane {

    private TextView mStateText;
    private TextView mRouteText;
    private TextView mVehicleText;
    private TextView mDriverText;

    private ClientJob mJob;
    private VehicleInfo mVehicleInfo;
    private CompanyInfo mCompanyInfo;

    public void init(Activity activity, View pane, CyriDorAppBase app) {
        mStateText = (TextView) pane.findViewById(R.id.active_job_pane_state);
        mRouteText = (TextView) pane.findViewById(R.id.active_job_pane_route);
        mVehicleText = (TextView) pane.findViewById(R.id.active_job_pane_vehicle);
        mDriverText = (TextView) pane.findViewById(R.id.active_job_pane_driver);
    }

    public void updateJob(ClientJob job) {
        mJob = job;
    }

    public void setVehicleInfo(VehicleInfo vehicleInfo, CompanyInfo companyInfo) {
        mVehicleInfo = vehicleInfo;
        mCompanyInfo = companyInfo;
    }

    public void refresh() {
        int state = (mJob != null) ? TextResUtils.getExtendedJobStateToResId(mJob.mState) : 0;
        if (state != 0) {
            mStateText.setText(state);
        } else {
            mStateText.setText("");
        }
        mRouteText.setText((mJob == null) ? "" : (mJob.mRoute.mToText == null || mJob.mRoute.mToText.isEmpty())
                ? mJob.mRoute.mFromText : mJob.mRoute.mFromText + " \u2192 " + mJob.mRoute.mToText);

        String vehicle = (mVehicleInfo != null && mVehicleInfo.mCallsign != null) ? mVehicleInfo.mCallsign : "";
        if (mCompanyInfo != null && mCompanyInfo.mName != null) {
            vehicle = vehicle.isEmpty() ? mCompanyInfo.mName : vehicle + ", " + mCompanyInfo.mName;
        }
        mVehicleText.setText(vehicle);
        mDriverText.setText((mVehicleInfo != null && mVehicleInfo.mDriver != null) ? mVehicleInfo.mDriver.getFullDriverName() : "");
    }
}
