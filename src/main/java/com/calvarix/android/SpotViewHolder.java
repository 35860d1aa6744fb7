/*
 * Holds view references for one spot row so that callers can fill them without repeated
 * findViewById lookups. The class has only public fields and no behavior. Whoever inflates the row
 * sets the fields, and every field stays null until it is assigned.
 */
package com.calvarix.android;

import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calvarix.android.widgets.TypefacedButton;

public class SpotViewHolder {
  public TextView name;
  public TextView time;
  public TextView distance;
  public TextView infos;
  public RelativeLayout arrowLayout;
  public ImageView arrow;
  public TextView arrowText;
  public TextView gustText;
  public TextView speedText;
  public ImageView rightIcon;
  public ImageView thumb;
  public ImageView rightArrowIcon;
  public TextView temperatureText;
  public RelativeLayout graphWrapper;
  public TextView altText;
  public TextView pressureText;
  public SeekBar pressureSeekBar;
  public ProgressBar wheel;
  public RelativeLayout upgradeArrowView;
  public ImageView deleteIcon;
  public RelativeLayout upgradeAvailableWrapper;
  public TypefacedButton upgradeButton;
  public RelativeLayout upgradeMessageView;
  public TextView upgradeMessageLabel;
  public ImageView upgradeArrow;
}
