/*
 * Robolectric tests that bind a GBIme service to an EditText in an activity, open its
 * quick-settings panel, and then tap that panel's views. Before each test, `start` calls `bind`
 * and keeps the panel in `qs`. Every tap drains the main looper, so posted work has finished
 * before the assertions run. The tests check preference values, started activities, dialogs, the
 * editor's shared text and which keyboard is shown.
 */
package com.oblaren.gbime.alph;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.inputmethodservice.InputMethodService;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.oblaren.gbime.alph.alphabet.AlphabetEditKeyboard;
import com.oblaren.gbime.alph.fa.settings.QuickSettings;
import com.oblaren.gbime.alph.fa.settings.Settings;
import com.oblaren.gbime.alph.fa.settings.SettingsActivity;
import com.oblaren.gbime.alph.fa.settings.SettingsRig;
import com.umeng.fb.ConversationActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The quick-settings panel, the keyboard's settings dialog, sharing and skins. */
@RunWith(RobolectricTestRunner.class)
public class KeyboardMenusTest {
    /**
     * Both fields are created per test instance; `prefs` is the app's default preference file,
     * read to prove that Settings wrote through to storage.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private GBIme ime;
    private QuickSettings qs;

    /** Binds the keyboard to an editor holding text, as the system does. */
    static GBIme bind(String text) throws Exception {
        // Settings are reset before the service is created, so the keyboard reads them in the
        // state SettingsRig leaves them.
        SettingsRig.freshSettings();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EditText edit = new EditText(activity);
        activity.setContentView(edit);
        edit.setText(text);
        // The service is created but not bound; the steps below do the binding by hand.
        GBIme ime = Robolectric.buildService(GBIme.class).create().get();
        EditorInfo info = new EditorInfo();
        // This is the interface the system would call; `startInput` below goes through it rather
        // than through the service directly.
        InputMethodService.InputMethodImpl impl = (InputMethodService.InputMethodImpl) ime.onCreateInputMethodInterface();
        // What attachToken does, short of a display area: the keyboard's window gets its token.
        ReflectionHelpers.setField(ime, "mToken", new Binder());
        // `setToken` is reached by reflection, and it is handed the same Binder just stored in
        // `mToken`, so that field must be set first.
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(ime, "mWindow"), "setToken",
                ReflectionHelpers.ClassParameter.from(IBinder.class, ReflectionHelpers.getField(ime, "mToken")));
        // `onCreateInputConnection` fills `info` with the editor's details, and only then is the
        // same `info` passed on here.
        impl.startInput(edit.onCreateInputConnection(info), info);
        ime.onStartInputView(info, false);
        // Runs the messages the start-up posted, so the input view is ready when the test begins.
        shadowOf(Looper.getMainLooper()).idle();
        return ime;
    }

    @Before
    public void start() throws Exception {
        // Every test starts with this text in the editor, and the share test expects exactly these
        // words back.
        ime = bind("salaam donya");
        ime.showQuickSettings();
        qs = ime.getQuickSettings();
    }

    private void tap(int id) {
        qs.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void quickSettingsBoxesAreSavedAtOnce() {
        tap(R.id.btn_qs_settings);
        assertEquals(View.VISIBLE, qs.findViewById(R.id.primary_panel).getVisibility());
        assertTrue(qs.findViewById(R.id.btn_qs_settings).isSelected());
        // `boxes`, `values` and `keys` are parallel arrays: index i in each names the same option,
        // so adding an option needs an entry in all three.
        int[] boxes = {R.id.box_enable_sound, R.id.box_enable_vibrate, R.id.box_prediction, R.id.box_auto_space,
                R.id.box_associate, R.id.box_double_space, R.id.box_auto_correction};
        BooleanSupplier[] values = {Settings::enableKeySound, Settings::enableVibrate, Settings::isPrediction,
                Settings::getEngAutoSpace, Settings::isAssociate, Settings::isDoubleSpace, Settings::isAutoCorrection};
        String[] keys = {"EnableSound", "EnableVibrate", "Prediction", "EngAutoSpace", "Associate", "DoubleSpace", "AutoCorrection"};
        for (int i = 0; i < boxes.length; i++) {
            boolean before = values[i].getAsBoolean();
            tap(boxes[i]);
            assertEquals(keys[i], !before, values[i].getAsBoolean());
            // The default passed in is `before`. If the box never wrote its key, the lookup
            // returns `before` and the assertion fails, so this proves a write was made.
            assertEquals(keys[i], !before, prefs.getBoolean(keys[i], before));
        }
    }

    @Test
    public void tabsSwitchPanelsOpenSettingsAndClose() {
        tap(R.id.btn_qs_settings);
        tap(R.id.btn_qs_functions);
        assertEquals(View.VISIBLE, qs.findViewById(R.id.secondary_panel).getVisibility());
        assertEquals(View.GONE, qs.findViewById(R.id.primary_panel).getVisibility());
        assertTrue(qs.findViewById(R.id.btn_qs_functions).isSelected());
        assertFalse(qs.findViewById(R.id.btn_qs_settings).isSelected());
        tap(R.id.btn_qs_more_settings);
        // The service's shadow records the intent it started, here the full settings screen.
        assertEquals(SettingsActivity.class.getName(), shadowOf(ime).getNextStartedActivity().getComponent().getClassName());
        // While the panel is open it is attached to a parent, and the exit tab detaches it.
        assertNotNull(qs.getParent());
        tap(R.id.btn_qs_exit);
        assertNull(qs.getParent());
    }

    @Test
    public void functionButtonsOpenTheirDialogsAndScreens() {
        for (int id : new int[] {R.id.qs_content_functions_language, R.id.qs_content_functions_skin,
                R.id.qs_content_functions_keyboard}) {
            // Dialogs are compared by reference, so a new dialog must appear for each button; the
            // dialog is dismissed so the next loop starts clean.
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            tap(id);
            AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(shown != before && shown.isShowing());
            shown.dismiss();
        }
        tap(R.id.qs_content_functions_feedback);
        assertEquals(ConversationActivity.class.getName(), shadowOf(ime).getNextStartedActivity().getComponent().getClassName());
        tap(R.id.qs_content_functions_edit);
        // The edit function swaps the shown keyboard for an AlphabetEditKeyboard.
        assertTrue(((KeyboardView) ime.getKeyboardView()).getKeyboard() instanceof AlphabetEditKeyboard);
    }

    @Test
    public void shareSendsTheEditorsText() {
        tap(R.id.qs_content_functions_share);
        Intent chooser = shadowOf(ime).getNextStartedActivity();
        // The started intent is a chooser, and the ACTION_SEND intent sits inside it under
        // EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("salaam donya", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void settingsDialogItemsRun() {
        ime.showSettingDialog();
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(4, dialog.getItems().length);
        // The item is found by its text, not its position, so reordering the four items does not
        // break the test.
        dialog.clickOnItem(Arrays.asList(dialog.getItems()).indexOf(app.getString(R.string.item_setting)));
        assertEquals(SettingsActivity.class.getName(), shadowOf(ime).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void chosenSkinIsSavedAndRemovingItsPackageRestoresDefault() {
        Settings.setSkinType("com.oblaren.gbime.alph.skins.blue");
        ime.showSkinDialog();
        // Item 0 of the skin dialog is saved as "default" under the SkinName key.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("default", prefs.getString("SkinName", ""));

        Settings.setSkinType("com.oblaren.gbime.alph.skins.blue");
        // A package-removed broadcast names the skin's package in a "package:" URI, and the idle
        // lets the receiver run before the skin is read.
        ime.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.oblaren.gbime.alph.skins.blue")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("default", Settings.getSkinType());
    }
}
