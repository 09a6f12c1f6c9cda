/*
 * Supplies the localized words that TimeFormatter needs, such as hour, minute and second units and
 * the ASAP label. It looks each one up by a fixed string ID, mostly from Android resources held by
 * this object. The day-of-month format is the exception and comes from branding settings.
 */
package com.cyridor.app.activity.util;

import android.content.res.Resources;

import com.cyridor.app.base.CyriDorBrandingSettings;
import com.cyridor.unicab.app.R;
import com.cyridor.util.TimeFormatter$ResourceProxy;
import com.cyridor.util.TimeFormatter$ResourceProxy$StringId;

public class TimeFormatterResourceProxy implements TimeFormatter$ResourceProxy {
	Resources mResources;
	public TimeFormatterResourceProxy(Resources resources){
		mResources = resources;
	}

	/**
	 * The id must be non-null, because a switch on a null enum throws. A constant with no case
	 * leaves the result as the empty string.
	 */
	@Override
	public String getString(TimeFormatter$ResourceProxy$StringId id) {
		String r = "";
		switch(id){
		case hour_short:
			r = mResources.getString(R.string.time_hour_short);
			break;
		case hour_long:
			r = mResources.getString(R.string.time_hour_long);
			break;
		case hours_long:
			r = mResources.getString(R.string.time_hours_long);
			break;
		case minute_short:
			r = mResources.getString(R.string.time_minute_short);
			break;
		case minute_long:
			r = mResources.getString(R.string.time_minute_long);
			break;
		case minutes_long:
			r = mResources.getString(R.string.time_minutes_long);
			break;
		case second_short:
			r = mResources.getString(R.string.time_second_short);
			break;
		case second_long:
			r = mResources.getString(R.string.time_second_long);
			break;
		case seconds_long:
			r = mResources.getString(R.string.time_seconds_long);
			break;
		case asap:
			r = mResources.getString(R.string.time_ASAP);
			break;
		case format_day_of_month:
			// This format comes from branding settings rather than from mResources.
			r = CyriDorBrandingSettings.getDayOfMonthFormat();
			break;
		}
		return r;
	}
}
