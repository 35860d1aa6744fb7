package com.calvarix.android;

import com.calvarix.android.data.SpotListItem;

import java.util.List;

/**
 * Utility methods for inline advertisements in the spot list.
 *
 */
public class AdUtils {

	/**
	 * Positions are indices in the list as it grows, since each insert shifts later items down
	 * one.
	 */
	public static void addAds(List<Integer> adPositions, List<SpotListItem> listItems) {
		for (int i = 0; i < listItems.size(); i++) {
			if (adPositions.contains(i)) {
				// placeholder item rendered as an ad row
				listItems.add(i, new SpotListItem() {
					@Override
					public int getListItemType() {
						return 4;
					}
				});
			}
		}
	}

}
