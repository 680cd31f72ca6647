package com.oblaren.gbime.alph.fa.settings;

import android.view.View;

import com.oblaren.gbime.alph.UsageTracker;

class QuickSettingsTabListener
  implements View.OnClickListener
{
  final QuickSettings settings;

  QuickSettingsTabListener(QuickSettings settings)
  {
    this.settings = settings;
  }

  public void onClick(View view)
  {
    // Both tabs are deselected first; updateViews selects the one whose panel shows.
    this.settings.findViewById(2131558520).setSelected(false);
    this.settings.findViewById(2131558521).setSelected(false);
    switch (view.getId())
    {
    default:
      return;
    case 2131558520:
      // 8 is View.GONE and 0 is View.VISIBLE, so only one panel shows at a time.
      this.settings.primaryPanel.setVisibility(8);
      this.settings.secondaryPanel.setVisibility(0);
      this.settings.updateViews();
      return;
    case 2131558521:
      this.settings.primaryPanel.setVisibility(0);
      this.settings.secondaryPanel.setVisibility(8);
      this.settings.updateViews();
      UsageTracker.recordEvent("enter_quick_setting_view");
      return;
    case 2131558522:
      this.settings.ime.openSettings();
      return;
    case 2131558523:
    }
    // This id falls through to hiding the quick settings.
    this.settings.ime.getQuickSettings().hide();
  }
}
