/*
 * Copies a list of Spot into a new ArrayList of SpotListItem, keeping the order; an empty input
 * gives an empty list.
 */
package com.calvarix.android;

import com.calvarix.android.data.Spot;
import com.calvarix.android.data.SpotListItem;

import java.util.ArrayList;
import java.util.List;

public class SpotTransformer {

  public static ArrayList<SpotListItem> transformList(List<Spot> wa) {
    ArrayList<SpotListItem> sl = new ArrayList<>();

    for (Spot spot : wa) {
      sl.add(spot);
    }

    return sl;
  }
}
