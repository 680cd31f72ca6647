/*
 * Opens a market listing when a preference is clicked. The package name is the fixed prefix plus
 * the preference key, so key foo becomes com.oblaren.gbime.alph.foo.
 */
package com.oblaren.gbime.alph.fa.settings;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.preference.Preference;

import com.oblaren.common.util.app.ActivityLauncher;
import com.oblaren.gbime.alph.fa.log.Logger;

class PreferenceClickListener implements Preference.OnPreferenceClickListener {
    final SettingLanguageActivity activity;

    PreferenceClickListener(SettingLanguageActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Logger.logInfo("SettingsActivity", "com.oblaren.gbime.alph." + preference.getKey());
        Intent intent = ActivityLauncher.createMarketIntent(activity, "com.oblaren.gbime.alph." + preference.getKey());
        // Launch failures, including having no app that can handle the intent, are only logged,
        // and the click is still reported as handled.
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.logDebug("SettingsActivity", e.getMessage());
        } catch (Exception e){
            Logger.logDebug("SettingsActivity", e.getMessage());
        }

        return true;
    }
}
