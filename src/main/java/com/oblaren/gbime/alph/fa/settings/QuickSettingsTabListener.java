/*
 * Handles clicks on the quick-settings header views. Two IDs swap which of the two panels is
 * visible and refresh the views, one opens the full settings through the input method, and one
 * hides the quick settings.
 */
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
    // The deselection above happens for every click, including unmatched IDs, which then return
    // with no further change.
    switch (view.getId())
    {
    default:
      return;
    case 2131558520:
      // Only one panel shows at a time.
      this.settings.primaryPanel.setVisibility(View.GONE);
      this.settings.secondaryPanel.setVisibility(View.VISIBLE);
      this.settings.updateViews();
      return;
    case 2131558521:
      this.settings.primaryPanel.setVisibility(View.VISIBLE);
      this.settings.secondaryPanel.setVisibility(View.GONE);
      this.settings.updateViews();
      // Recorded only when the primary panel is brought up.
      UsageTracker.recordEvent("enter_quick_setting_view");
      return;
    case 2131558522:
      this.settings.ime.openSettings();
      return;
    case 2131558523:
    }
    this.settings.ime.getQuickSettings().hide();
  }
}
