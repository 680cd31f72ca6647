/*
 * Reacts to system and app broadcasts. Ringer-mode changes refresh sound feedback, and a change to
 * the skin pack in use falls back to the default skin. Language packs are added to or removed from
 * the comma-terminated language list in Settings, with codes from toLanguageCode so both paths
 * write the same form. Two custom actions set prediction and the multitap interval, and a finished
 * download whose path has the expected name opens the package installer.
 */
package com.oblaren.gbime.alph;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.oblaren.gbime.alph.fa.log.Logger;
import com.oblaren.gbime.alph.fa.settings.Settings;
import com.oblaren.gbime.alph.skin.SkinManager;

public final class GBBroadcastReceiver extends BroadcastReceiver
{
    // Turns a language package name into its language code, upper-casing the part after '_'.
    private String toLanguageCode(String languagePackageName)
    {
        // Drops the package prefix, then upper-cases what follows the first '_', e.g. prefix plus
        // "pt_br" gives "pt_BR"; a name without '_' is returned as it stands.
        String languageCode = languagePackageName.replace("com.oblaren.gbime.alph.", "");
        int separator = languageCode.indexOf("_");
        // Requiring separator > 0 leaves a name that starts with '_' unchanged.
        if (separator > 0) {
            languageCode = languageCode.substring(0, separator + 1) + languageCode.substring(separator + 1).toUpperCase();
        }
        return languageCode;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {

        String action = intent.getAction();

        if ("android.media.RINGER_MODE_CHANGED".equals(action)) {
            SoundFeedback.getInstance(context).refreshRingerMode();
        } else if (("android.intent.action.PACKAGE_REPLACED".equals(action)) || ("android.intent.action.PACKAGE_CHANGED".equals(action)) || ("android.intent.action.PACKAGE_REMOVED".equals(action)))
        {
            // For package broadcasts the scheme-specific part of the data URI is the package name.
            String schemeInfo = intent.getData().getSchemeSpecificPart();
            if ((schemeInfo.contains("oblaren.gbime.alph.skins.")))
            {

                // A Settings instance is created from the default preferences for this work and
                // released once the skin branch is done.
                Settings.getInstance(PreferenceManager.getDefaultSharedPreferences(context), context);

                // Only a change to the skin package currently in use resets the skin.
                if (schemeInfo.contains(Settings.getSkinType()))
                {


                    Toast.makeText(context, 2131165304, Toast.LENGTH_LONG).show();
                    Settings.setSkinType("default");
                    Settings.writeBack();

                    // Two messages go to the skin handler, the second 2000 ms later; the message
                    // codes are interpreted by SkinManager.
                    Handler skinHandler = SkinManager.handler;
                    skinHandler.sendMessage(skinHandler.obtainMessage(51));
                    skinHandler.sendMessageDelayed(skinHandler.obtainMessage(50), 2000L);

                }
                Settings.releaseInstance();
            }
            else if ((schemeInfo.contains("oblaren.gbime.alph.")) && (GBIme.getInstance() != null))
            {

                Logger.logInfo("GBBroadcastReceiver", schemeInfo + " enable.. Language list need refresh!!!!!!!!");

                String languageCode = toLanguageCode(schemeInfo);

                // The list is stored as "code,code,", so a removal deletes the code together with
                // its trailing comma.
                String languages = Settings.getLanguages();
                KeyboardSwitcher.reloadLanguages();
                // Only a pack that is gone (not one being replaced) leaves the enabled list.
                if (languages != null && languages.contains(languageCode) && "android.intent.action.PACKAGE_REMOVED".equals(action)
                        && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false))
                {
                    languages = languages.replace(languageCode + ",", "");
                    Settings.setLanguages(languages);
                    Settings.writeBack();
                    Logger.logInfo("GBBroadcastReceiver", Settings.getLanguages() + "saved!!");
                    if (GBIme.getInstance() != null)
                    {
                        // Restarting input makes the running keyboard pick up the shortened list.
                        GBIme.getInstance().onStartInput(GBIme.getInstance().getCurrentInputEditorInfo(), false);
                    }
                    Logger.logInfo("GBBroadcastReceiver", schemeInfo + " : " + Settings.getCurrLanguage());
                    // If the removed language was the current one, the keyboard switches to the
                    // previous language.
                    if (Settings.getCurrLanguage().equalsIgnoreCase(languageCode))
                    {
                        Logger.logInfo("GBBroadcastReceiver", schemeInfo + " equals CurrLanguage.. InputView need restart!!!!!!!!");

                        KeyboardSwitcher.previousLanguage();

                    }

                }

            }

        }
        else if (("android.intent.action.PACKAGE_ADDED".equals(action)) || ("android.intent.action.PACKAGE_INSTALL".equals(action)))
        {
            String schemeInfo = intent.getData().getSchemeSpecificPart();
            if ((schemeInfo.contains("oblaren.gbime.alph.skins."))) {
                //nothing
            } else if ((schemeInfo.contains("oblaren.gbime.alph.")) && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false))
            {
                // An update (a replacement) keeps the language listed once: only a new pack is added.
                Logger.logInfo("GBBroadcastReceiver", schemeInfo + " has been added.. XMLFactory need reinit!!!!!!!!");

                String languageCode = toLanguageCode(schemeInfo);

                String languages = Settings.getLanguages();
                // A missing list starts with just this code; otherwise the code is appended with a
                // comma.
                if (languages == null) {
                    Settings.setLanguages(languageCode + ",");
                } else {
                    languages = languages + languageCode + ",";
                    Settings.setLanguages(languages);
                }
                Settings.writeBack();


                // Languages are reloaded only when an input method instance exists to use them.
                if (GBIme.instance != null)
                {
                    KeyboardSwitcher.reloadLanguages();
                }
            }
        } else if (action.equals("com.oblaren.SET_PREDICT"))
        {

            // "on" enables prediction and any other value disables it; a missing value extra
            // throws.
            KeyboardSwitcher.setPredictionEnabled(intent.getStringExtra("value").equals("on"));
        }
        else if (action.equals("com.oblaren.SET_WRITE_SPEED"))
        {
            String type = intent.getStringExtra("value");
            int val = 0;

            // Interval in milliseconds: slow 1000, normal 500, any other value 250.
            if (type.equals("slow")) {
                val = 1000;
            } else if (type.equals("normal")) {
                val = 500;
            } else {
                val = 250;
            }
            KeyboardView.setMultitapInterval(val);
        } else if (action.equals("android.intent.action.DOWNLOAD_COMPLETE")) {
            // -1 stands for a missing download id.
            long downloadId = intent.getLongExtra("extra_download_id", -1L);

            DownloadManager dm = (DownloadManager)context.getSystemService("download");
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(new long[] { downloadId });
            Cursor c = dm.query(query);
            if (c.moveToFirst()) {
                String filepath = c.getString(c.getColumnIndex("local_uri"));
                if (filepath != null && filepath.contains("OblaRenIME_Alphabetic"))
                {
                    Intent installIntent = new Intent();
                    // FLAG_ACTIVITY_NEW_TASK is required because the installer is started from a
                    // non-Activity context.
                    installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    installIntent.setAction("android.intent.action.VIEW");
                    installIntent.setDataAndType(Uri.parse(filepath), "application/vnd.android.package-archive");
                    context.getApplicationContext().startActivity(installIntent);
                }
            }
            // The cursor is closed whether or not a row was found.
            c.close();
        }
    }
}
