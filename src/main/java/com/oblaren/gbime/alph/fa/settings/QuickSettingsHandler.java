/*
 * Hides the quick-settings view when it receives message 1; messages with any other what value are
 * ignored.
 */
package com.oblaren.gbime.alph.fa.settings;

import android.os.Handler;
import android.os.Message;

class QuickSettingsHandler extends Handler
{
  final QuickSettings settings;

  QuickSettingsHandler(QuickSettings settings)
  {
    this.settings = settings;
  }

  public void handleMessage(Message message)
  {
    switch (message.what)
    {
    default:
      return;
    case 1:
    }
    this.settings.hide();
  }
}
