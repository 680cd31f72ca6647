/*
 * Opens each settings screen through Robolectric and checks that clicks change the static Settings
 * state and the default shared preferences, show the expected dialogs and toasts, and start the
 * expected screens. The dictionary importers are checked against fake providers. SettingsRig
 * resets Settings before every test, and the saving tests pause the screen before reading saved
 * values.
 */
package com.oblaren.gbime.alph.fa.settings;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.UserDictionary;
import android.webkit.WebView;
import android.widget.SeekBar;

import com.oblaren.gbime.alph.InputMethodConfigLoader;
import com.oblaren.gbime.alph.R;
import com.oblaren.gbime.alph.SoundFeedback;
import com.oblaren.gbime.engine.InputEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;

import static com.oblaren.gbime.alph.fa.settings.SettingsRig.click;
import static com.oblaren.gbime.alph.fa.settings.SettingsRig.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The settings screens, each opened as the launcher or the keyboard opens it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void fresh() throws Exception {
        // Settings keeps its state in statics, so without this reset values would leak between
        // tests.
        SettingsRig.freshSettings();
    }

    @Test
    public void topScreenOpensEachSubScreen() {
        SettingsActivity top = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Parallel arrays: the i-th preference must start the i-th screen.
        int[] keys = {R.string.setting_basic_key, R.string.setting_input_option_key, R.string.setting_language_and_layout_key,
                R.string.setting_user_dict_key, R.string.setting_update_key, R.string.setting_help_about_key,
                R.string.setting_help_license_key};
        Class<?>[] screens = {SettingsGeneralActivity.class, SettingsInputOptionsActivity.class,
                SettingsLanguageLayoutActivity.class, SettingsDictionaryActivity.class, SettingsUpdateActivity.class,
                SettingsAboutActivity.class, SettingsLegalStatementActivity.class};
        for (int i = 0; i < keys.length; i++) {
            click(top, top.getString(keys[i]));
            Intent started = shadowOf(top).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void generalSavesVibrationAndKeyPreview() {
        ActivityController<SettingsGeneralActivity> c = Robolectric.buildActivity(SettingsGeneralActivity.class).setup();
        SettingsGeneralActivity a = c.get();
        click(a, a.getString(R.string.setting_vibrate_key));
        // The vibration row opens a dialog with a seek bar; level 3 is set there and confirmed
        // with the positive button.
        Dialog d = ShadowDialog.getLatestDialog();
        ((SeekBar) d.findViewById(R.id.seek_bar)).setProgress(3);
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The click toggles the checkbox. Whatever its new state, that state must be saved under
        // KeyPreView, and the !preview default makes a missing entry fail.
        boolean preview = ((CheckBoxPreference) click(a, "show_keypreview")).isChecked();
        c.pause();
        assertEquals(3, Settings.getVibrate());
        // Saved under Vibrate; the default of -1 makes a missing entry fail.
        assertEquals(3, prefs.getInt("Vibrate", -1));
        assertEquals(preview, prefs.getBoolean("KeyPreView", !preview));
    }

    @Test
    public void soundLevelInSilentModeWarns() {
        // Sound level 2 is set before the screen opens; with the ringer silent, clicking the sound
        // row must show the silent-mode toast.
        SettingsRig.take();
        Settings.setKeySound(2);
        app.getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        ReflectionHelpers.setStaticField(SoundFeedback.class, "instance", null);  // a fresh one reads the ringer
        SettingsGeneralActivity a = Robolectric.buildActivity(SettingsGeneralActivity.class).setup().get();
        click(a, a.getString(R.string.setting_sound_key));
        assertEquals(a.getString(R.string.setting_ringermode_is_silentmode_toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void inputOptionsSavePrediction() {
        ActivityController<SettingsInputOptionsActivity> c = Robolectric.buildActivity(SettingsInputOptionsActivity.class).setup();
        // Read after setup so the toggle is compared with the state the screen started from.
        boolean before = Settings.isPrediction();
        click(c.get(), "prediction");
        c.pause();
        assertEquals(!before, Settings.isPrediction());
        assertEquals(!before, prefs.getBoolean("Prediction", before));
    }

    @Test
    public void languageLayoutSavesEnabledLanguages() {
        ActivityController<SettingsLanguageLayoutActivity> c = Robolectric.buildActivity(SettingsLanguageLayoutActivity.class).setup();
        SettingsLanguageLayoutActivity a = c.get();
        PreferenceScreen langs = (PreferenceScreen) a.findPreference(a.getString(R.string.setting_languages_key));
        // One checkbox per language from the config loader.
        assertEquals(InputMethodConfigLoader.getLanguages().size(), langs.getPreferenceCount());
        CheckBoxPreference first = (CheckBoxPreference) langs.getPreference(0);
        CheckBoxPreference last = (CheckBoxPreference) langs.getPreference(langs.getPreferenceCount() - 1);
        first.setChecked(true);
        last.setChecked(false);
        c.pause();
        assertTrue(Settings.isLanguageEnabled(first.getKey()));
        assertFalse(Settings.isLanguageEnabled(last.getKey()));
        // Saved as codes each followed by a comma, as in "fa,EN,".
        assertTrue(prefs.getString("languages", "").contains(first.getKey() + ","));
    }

    @Test
    public void enabledLanguagesMatchWholeEntriesIgnoringCase() {
        SettingsRig.take();
        // Entries match only as whole entries, ignoring case: "EN" matches "en", while "xen"
        // doesn't match it although it contains it.
        Settings.setLanguages("fa,EN,");
        assertTrue(Settings.isLanguageEnabled("en"));
        Settings.setLanguages("fa,xen,");
        assertFalse(Settings.isLanguageEnabled("en"));
    }

    @Test
    public void defaultLanguageMovesToFrontOnlyAsWholeEntry() {
        SettingsRig.take();
        // "fa_IR" isn't the entry "fa", so the order stays; in "en,fa,de," the whole entry "fa"
        // moves to the front, giving "fa,en,de,".
        Settings.setLanguages("en,fa_IR,");
        assertEquals("en,fa_IR,", Settings.getLanguages());
        Settings.setLanguages("en,fa,de,");
        assertEquals("fa,en,de,", Settings.getLanguages());
        // Emptied first so the locale-based list starts from nothing.
        Settings.setLanguages("");
        Settings.setLanguagesByLocal(); // the test's locale is English: listed once
        assertEquals("fa,en,", Settings.getLanguages());
    }

    @Test
    public void languagePickerOffersPacksAndRefreshesOnPackageChange() {
        SettingLanguageActivity a = Robolectric.buildActivity(SettingLanguageActivity.class).setup().get();
        PreferenceScreen screen = a.getPreferenceScreen();
        // The de pack shows as a plain preference that starts an activity when clicked, while
        // languages such as en are checkboxes.
        Preference pack = screen.findPreference("de");
        assertFalse(pack instanceof CheckBoxPreference);
        pack.performClick(screen);
        assertNotNull(shadowOf(a).getNextStartedActivity());

        assertTrue(((CheckBoxPreference) screen.findPreference("en")).isChecked());
        // After the saved list changes, the package-added broadcast must make the screen re-read
        // it, so en turns unchecked.
        Settings.setLanguages("fa,");
        a.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.oblaren.gbime.alph.de")));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(((CheckBoxPreference) a.getPreferenceScreen().findPreference("en")).isChecked());
    }

    @Test
    public void importFromUserDictionaryGivesCounts() throws Exception {
        // Two fa words stand in for the user dictionary; the result must count both and name one
        // of them.
        ShadowContentResolver.registerProviderInternal(UserDictionary.AUTHORITY, new SettingsRig.RowsProvider(
                new String[] {UserDictionary.Words.WORD, UserDictionary.Words.LOCALE},
                new Object[] {"salaam", "fa"}, new Object[] {"dorood", "fa"}));
        SettingsDictionaryActivity a = openDictionary();
        click(a, "import_udb_userdict");
        // The import finishes in the background, so this polls until the result dialog, not the
        // progress dialog, is showing.
        assertTrue(waitFor(() -> resultDialog() != null));
        String message = shadowOf(resultDialog()).getMessage().toString();
        assertTrue(message, message.contains("2 " + a.getString(R.string.find_user_dict_word_success)));
        assertTrue(message, message.contains("salaam"));
    }

    @Test
    public void importWithoutContactsProviderShowsEmptyResult() throws Exception {
        SettingsDictionaryActivity a = openDictionary();
        // No contacts provider is registered, so the result is only the success text, with no
        // count.
        click(a, "import_udb_contact");
        assertTrue(waitFor(() -> resultDialog() != null));
        assertEquals(a.getString(R.string.find_user_dict_success), shadowOf(resultDialog()).getMessage().toString());
    }

    @Test
    public void importFromMessagesKeepsTheirLastPhrase() throws Exception {
        // Registered under the sms authority, returning just a body column.
        ShadowContentResolver.registerProviderInternal("sms", new SettingsRig.RowsProvider(
                new String[] {"body"}, new Object[] {"see you soon"}, new Object[] {"thank you"}));
        SettingsDictionaryActivity a = openDictionary();
        click(a, "import_udb_sms");
        assertTrue(waitFor(() -> resultDialog() != null));
        String message = shadowOf(resultDialog()).getMessage().toString();
        // five words that the engine, not started, lacks, and each message's phrase
        assertTrue(message, message.contains("7 " + a.getString(R.string.find_user_sms_content_success)));
    }

    /** Opened directly, with no keyboard running and the engine not started. */
    private static SettingsDictionaryActivity openDictionary() {
        // Marks the engine not ready and drops its resources so imports run as they would with no
        // keyboard.
        ReflectionHelpers.setStaticField(InputEngine.class, "engineReady", false);
        ReflectionHelpers.setStaticField(InputEngine.class, "resources", null);
        return Robolectric.buildActivity(SettingsDictionaryActivity.class).setup().get();
    }

    private static AlertDialog resultDialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // A progress dialog or a dismissed dialog yields null, so callers keep waiting for the
        // result dialog itself.
        return d == null || d instanceof ProgressDialog || !d.isShowing() ? null : d;
    }

    @Test
    public void aboutShowsVersionAndLegalStatementLoadsAsset() throws Exception {
        SettingsAboutActivity about = Robolectric.buildActivity(SettingsAboutActivity.class).setup().get();
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        // The version must appear both in the row's summary and in the dialog the click opens.
        Preference item = click(about, about.getString(R.string.settings_about_version));
        assertTrue(item.getSummary().toString().contains(version));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(version));

        SettingsLegalStatementActivity legal = Robolectric.buildActivity(SettingsLegalStatementActivity.class).setup().get();
        String url = shadowOf((WebView) legal.findViewById(R.id.setting_legal_statement_webView)).getLastLoadedUrl();
        // The English page is loaded from the app's assets; a first byte above zero shows the
        // asset exists and has content.
        assertEquals("file:///android_asset/legal_statement_en.html", url);
        try (InputStream page = app.getAssets().open("legal_statement_en.html")) {
            assertTrue(page.read() > 0);
        }
    }
}
