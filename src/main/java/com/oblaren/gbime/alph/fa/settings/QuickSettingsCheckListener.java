/*
 * Applies a quick-settings checkbox click to the Settings flag matched by the view ID, then
 * persists Settings.
 */
package com.oblaren.gbime.alph.fa.settings;

import android.view.View;
import android.widget.CheckBox;

class QuickSettingsCheckListener
  implements View.OnClickListener
{
  final QuickSettings settings;

  QuickSettingsCheckListener(QuickSettings settings)
  {
    this.settings = settings;
  }

  public void onClick(View view)
  {
    // Every view this listener is attached to must be a CheckBox, or the cast throws.
    CheckBox checkBox = (CheckBox)view;
    boolean checked = checkBox.isChecked();
    switch (checkBox.getId())
    {
    case 2131558505:
      Settings.setEnableKeySound(checked);
      break;
    case 2131558506:
      Settings.setEnableVibrate(checked);
      break;
    case 2131558507:
      Settings.setPrediction(checked);
      break;
    case 2131558508:
      Settings.setEngAutoSpace(checked);
      break;
    case 2131558509:
      Settings.setAssociate(checked);
      break;
    case 2131558510:
      Settings.setDoubleSpace(checked);
      break;
    case 2131558511:
      Settings.setAutoCorrection(checked);
      break;
    default:
      break;
    }
    // Runs after every click, matched or not, so each toggle is written back at once.
    Settings.writeBack();
  }
}
