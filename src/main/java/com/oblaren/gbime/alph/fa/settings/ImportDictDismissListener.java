/*
 * Marks the owning import preference as cancelled whenever its dialog is dismissed; ImportDictTask
 * checks that flag between languages and before reporting.
 */
package com.oblaren.gbime.alph.fa.settings;

import android.content.DialogInterface;

class ImportDictDismissListener
  implements DialogInterface.OnDismissListener
{
  final ImportUserDictPreference preference;

  ImportDictDismissListener(ImportUserDictPreference preference)
  {
    this.preference = preference;
  }

  public void onDismiss(DialogInterface dialog)
  {
    this.preference.cancelled = true;
  }
}
