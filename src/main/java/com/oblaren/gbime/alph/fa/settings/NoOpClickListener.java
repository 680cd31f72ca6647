/*
 * Dialog button listener whose click handler does nothing, so pressing the button has only the
 * dialog's default behaviour.
 */
package com.oblaren.gbime.alph.fa.settings;

import android.content.DialogInterface;

class NoOpClickListener
  implements DialogInterface.OnClickListener
{
  final ImportUserDictPreference preference;

  NoOpClickListener(ImportUserDictPreference preference)
  {
    this.preference = preference;
  }

  public void onClick(DialogInterface dialog, int which)
  {
  }
}
