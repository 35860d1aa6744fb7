/*
 * Sends the profile id and a comma-separated list of favorite spot ids, in list order, through the
 * base request. When the profile id is 0 or the list is empty, no request is made and null is
 * returned, unlike the base class's empty object.
 */
package com.calvarix.android.request;

import android.content.Context;

import com.calvarix.android.data.Spot;

import java.util.List;

import org.json.JSONObject;

public class SortSpotsRequest extends Request {

	private int profileId;
	private List<Spot> favList;
	
	public SortSpotsRequest(Context context, int profileId, List<Spot> favList) {
		super(context);
		this.profileId = profileId;
		this.favList = favList;
	}
	
	@Override
	protected JSONObject doInBackground(UrlBuilder... urlBuilders) {		
		StringBuilder builder = new StringBuilder("");
		if (this.profileId != 0 && this.favList.size() > 0) {
			int i;
			
			// The loop stops before the last element so no trailing comma is written. The final id
			// is appended after it, so ids 4, 7 and 9 give "4,7,9".
			for (i = 0; i < this.favList.size() - 1; i++ ) {
				builder.append(favList.get(i).getFavSpotId());
				builder.append(",");
			}
			builder.append(favList.get(i).getFavSpotId());
					
			urlBuilders[0].addParameter("profile_id", this.profileId);
			urlBuilders[0].addParameter("fav_spot_id_list", builder.toString());

			return super.doInBackground(urlBuilders);
		}
		return null;
	}

}
