package com.cyridor.app.live;

import com.cyridor.devicetracker.datatypes.CompanyInfo;
import com.cyridor.devicetracker.datatypes.VehicleInfo;

/**
 * Where a screen looks up the vehicle and company of a job it shows.
 */
public interface LiveSource {
    VehicleInfo getVehicleInfo(int companyId, int vehicleId);

    CompanyInfo getCompanyInfo(int companyId);
}
