/*
 * Routes messages to the import preference on the handler's thread: what 1 shows progress, what 2
 * shows the result, and any other value is ignored.
 */
package com.oblaren.gbime.alph.fa.settings;

import android.os.Handler;
import android.os.Message;

class ImportDictHandler extends Handler
{
  final ImportUserDictPreference preference;

  ImportDictHandler(ImportUserDictPreference preference)
  {
    this.preference = preference;
  }

  public void handleMessage(Message message)
  {
    switch (message.what)
    {
    default:
      return;
    case 1:
      this.preference.showProgress();
      return;
    case 2:
    }
    this.preference.showResult();
  }
}
