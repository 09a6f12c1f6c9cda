/*
 * Maps numeric codes from offer replies, job states and booker errors to Android string resource
 * IDs, using three static tables. init fills the tables and must run before any lookup; until
 * then, every getter returns 0. getExtendedJobStateToResId reads a BaseJob$State's status bits to
 * decide between closed, canceled and active. For an active job it then uses either the job-state
 * table or the vehicle assignment.
 */
package com.cyridor.app.activity.util;

import com.cyridor.devicetracker.datatypes.BaseJob$State;
import com.cyridor.unicab.app.R;

import java.util.HashMap;

public class TextResUtils {
	/**
	 * Each table maps a code to a string resource ID. The tables are shared by all callers and are
	 * empty until init runs.
	 */
	static HashMap<Integer, Integer> sOfferReplyResIds = new HashMap<Integer, Integer>();
	static HashMap<Integer, Integer> sJobStateResIds = new HashMap<Integer, Integer>();
	static HashMap<Integer, Integer> sBookerErrorResIds = new HashMap<Integer, Integer>();
	
	/**
	 * Calling this again only overwrites the same keys with the same values, so repeated calls
	 * leave the tables unchanged.
	 */
	public static void init(){
		// Offer reply resources.
		sOfferReplyResIds.put(2, R.string.offer_reply_timeout);
		sOfferReplyResIds.put(3, R.string.offer_reply_clientcancel);
		sOfferReplyResIds.put(4, R.string.offer_reply_assignedtoother);
		sOfferReplyResIds.put(10, R.string.offer_reply_declined);
		sOfferReplyResIds.put(11, R.string.offer_reply_notavailable);
		sOfferReplyResIds.put(12, R.string.offer_reply_toofaraway);
		
		// Job extended state resources.
		sJobStateResIds.put(0, R.string.job_state_inactive);
		sJobStateResIds.put(1, R.string.job_state_callout);
		sJobStateResIds.put(2, R.string.job_state_waiting);
		sJobStateResIds.put(3, R.string.job_state_pob);
		sJobStateResIds.put(4, R.string.job_state_delivered);

		// Booker error resources.
		sBookerErrorResIds.put(65536, R.string.booker_error_incomplete_job);
		sBookerErrorResIds.put(131072, R.string.booker_error_multiple_active_job);
		sBookerErrorResIds.put(196608, R.string.booker_error_multiple_asap_job);
		sBookerErrorResIds.put(458752, R.string.booker_error_no_available_vehicle);
		sBookerErrorResIds.put(524288, R.string.booker_error_outside_operating_hours);
		sBookerErrorResIds.put(393216, R.string.booker_error_route_too_long);
		sBookerErrorResIds.put(327680, R.string.booker_error_too_long_notice);
		sBookerErrorResIds.put(262144, R.string.booker_error_too_short_notice);
		sBookerErrorResIds.put(0, R.string.booker_error_unknown);
	}
	
	/**
	 * Returns 0 for an unmapped reply. For example, reply 5 has no entry, so the result is 0.
	 */
	public static int getOfferReplyResId(int reply){
		Integer resId = sOfferReplyResIds.get(reply);
		if(resId != null){
			return resId;
		}else{
			return 0;
		}
	}
	
	/**
	 * Only states 0 to 4 have entries; any other state yields 0.
	 */
	public static int getJobStateResId(int state){
		Integer resId = sJobStateResIds.get(state);
		if(resId != null){
			return resId;
		}else{
			return 0;
		}
	}
	
	/**
	 * Only the exact codes listed in init match, so an unlisted code yields 0.
	 */
	public static int getBookerErrorResId(int error){
		Integer resId = sBookerErrorResIds.get(error);
		if(resId != null){
			return resId;
		}else{
			return 0;
		}
	}
	
	/**
	 * The closed string is the default. If bit 0x10000 is set, the job counts as active and that
	 * test wins even if bits in 0xe0000 are also set. For example, mStatus 0x20000 fails the first
	 * test and passes the second, giving the canceled string.
	 */
	public static int getExtendedJobStateToResId(BaseJob$State jobState){
		int resId = R.string.job_status_closed;
		if((jobState.mStatus & 0x10000) != 0){
			if(jobState.mState != 0){
				// An mState outside the job-state table makes this return 0, not the closed
				// string.
				resId = TextResUtils.getJobStateResId(jobState.mState);
			}else{
				// A zero mState with a nonzero mAssignedVehicle shows the vehicle-assigned text.
				if(jobState.mAssignedVehicle != 0){
				resId = R.string.job_vehicle_assigned;					
				}else{
					resId = R.string.job_vehicle_unassigned;
				}
			}
		}else if((jobState.mStatus & 0xe0000) != 0){
			resId = R.string.job_status_canceled;
		}
		return resId;
	}
}
