/*
 * Joins the spot-set and onsite-report request callbacks so a single object can receive both.
 */
package com.calvarix.android.interfaces;

import com.calvarix.android.request.GetOnsiteReportsRequest;
import com.calvarix.android.request.SpotSetRequest;

public interface IAllSpotsListener extends SpotSetRequest.IOnSpotSetRequestListener,
		GetOnsiteReportsRequest.IOnGetOnsiteReportsListener{

}
