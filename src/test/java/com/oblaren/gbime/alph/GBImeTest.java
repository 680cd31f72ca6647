/*
 * Drives the input method end to end under Robolectric. Each test gets a newly bound ImeHarness,
 * feeds it brace tokens such as {code:N}, {cand:N}, {caret:N}, {hard:N} or {swipe:dir}, and then
 * checks the editor text, the composing span, the candidates, the keyboard state or the dialog
 * that appears. Settings values, KeyboardView's multitap interval and AudioManager's service are
 * static and outlive a test, so the sound and broadcast tests set back the last two after use.
 */
package com.oblaren.gbime.alph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.IAudioService;
import android.net.Uri;
import android.os.SystemClock;
import android.os.Vibrator;
import android.text.InputType;
import android.view.MotionEvent;

import com.oblaren.gbime.alph.alphabet.NineKeyLayout;
import com.oblaren.gbime.alph.fa.settings.Settings;

import java.lang.reflect.Proxy;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/** The service's jobs, each through GBIme bound to an editor and touched like a user. */
@RunWith(RobolectricTestRunner.class)
public class GBImeTest {
    /**
     * Created in bind and closed in unbind, so each test starts from its own bound editor.
     */
    private ImeHarness h;

    @Before
    public void bind() {
        h = new ImeHarness();
    }

    @After
    public void unbind() {
        h.close();
    }

    /**
     * Reads the input mode of the layout KeyboardSwitcher currently holds; tests compare it with
     * 7, which both one press of 65522 and a short-message field give here.
     */
    private int mode() {
        return KeyboardSwitcher.getCurrentInputMethodInstance().getInputMode();
    }

    @Test
    public void theStripTakesItsHeightAndTheKeyboardShowsBelowIt() {
        android.view.View strip = h.ime.getActiveCandidateContainer();
        assertEquals(h.ime.getResources().getDimensionPixelSize(R.dimen.candidate_container_height), strip.getHeight());
        KeyboardView kv = h.ime.keyboardView;
        assertEquals(kv.getKeyboard().getHeight() + kv.getPaddingTop() + kv.getPaddingBottom(), kv.getHeight());
        assertEquals(strip.getHeight() + kv.getHeight(), h.ime.getWindow().getWindow().getDecorView().getHeight());
    }

    @Test
    public void lettersGiveCandidatesAndACandidateIsCommitted() {
        // With auto-space on, committing a candidate adds one space. "hel" composes as "Hel"
        // because the empty field starts shifted, and picking "Hello" leaves "Hello " with nothing
        // composing.
        Settings.setEngAutoSpace(true);
        h.typeAll("hel");
        assertEquals("Hel", h.composing());
        int hello = h.candidates().indexOf("Hello");
        assertTrue(h.candidates().toString(), hello >= 0);
        // The candidate is picked by its index, so the test holds wherever the engine ranks
        // "Hello".
        h.type("{cand:" + hello + "}");
        assertEquals("Hello ", h.text());
        assertEquals("", h.composing());
    }

    @Test
    public void persianIsTypedRightToLeft() {
        // After the key with code 65521 the language is right-to-left; the two letters offer the
        // whole word, and space commits "سلام" followed by a space.
        h.type("{code:65521}");
        assertTrue(KeyboardSwitcher.getCurrentLang().isRightToLeft());
        h.typeAll("سل");
        assertTrue(h.candidates().toString(), h.candidates().contains("سلام"));
        h.type("{space}");
        assertEquals("سلام ", h.text());
    }

    @Test
    public void deleteEditsComposingThenTheEditorAndAHoldClears() {
        // Delete first trims the composing span, "Hel" to "He"; after enter commits it, the next
        // delete removes "e" from the editor, leaving "H"; a long hold then clears the whole
        // composing "Hello" at once.
        h.typeAll("hel{del}");
        assertEquals("He", h.composing());
        h.typeAll("{enter}{del}");
        assertEquals("H", h.text());
        h.typeAll("ello{long:del}");
        assertEquals("", h.composing());
    }

    @Test
    public void deleteInTheEditorDropsTheNextWordList() {
        // In the 65520 layout, digits 4663 give "Good" as candidate 0; committing it brings a
        // next-word list with "morning", and one delete removes the character after "Good" and
        // empties that list.
        h.typeAll("{code:65520}4663{cand:0}");
        assertTrue(h.candidates().toString(), h.candidates().contains("morning"));
        h.type("{del}");
        assertEquals("Good", h.text());
        assertTrue(h.candidates().toString(), h.candidates().isEmpty());
    }

    @Test
    public void doubleSpaceGivesAFullStopAndEnterCommitsAsTyped() {
        // With double space on, two spaces after "ok" become ". "; later, enter commits the
        // composing "Hel" as typed, with no line break and no candidate swapped in.
        Settings.setDoubleSpace(true);
        h.typeAll("{code:65522}ok{space}{space}");
        assertEquals("Ok. ", h.text());
        h.typeAll("{code:65522}hel{enter}");
        assertEquals("Ok. Hel", h.text());
        assertEquals("", h.composing());
    }

    @Test
    public void shiftOnceCapsLockAndAutoCapitals() {
        AbstractGBKeyboard keyboard = KeyboardSwitcher.getCurrentInputMethodInstance().getKeyBoard();
        // Shift state 1 in the empty field capitalises one letter and then falls to 0; two shift
        // presses give 2, which holds, so "b" is capital too and the text reads "AB".
        assertEquals(1, keyboard.getShiftState());
        h.type("a");
        assertEquals(0, keyboard.getShiftState());
        h.typeAll("{shift}{shift}b");
        assertEquals(2, keyboard.getShiftState());
        assertEquals("AB", h.text());
    }

    @Test
    public void predictionOffTypesStraightIntoTheEditor() {
        // One press of 65522 gives mode 7: letters go straight into the editor, with no composing
        // span and no candidates, yet the first one is still capitalised.
        h.type("{code:65522}");
        assertEquals(7, mode());
        h.typeAll("ab");
        assertEquals("Ab", h.text());
        assertEquals("", h.composing());
        assertTrue(h.candidates().isEmpty());
    }

    @Test
    public void nineKeyPadSmartKeysAndMultiTap() {
        // 65520 swaps in NineKeyLayout, where 4 then 3 offer "If". After enter commits it, three
        // taps on 2 cycle to "c", and the 1500 ms wait, longer than the multitap interval, fixes
        // that letter; shift then one tap gives "A".
        h.type("{code:65520}");
        assertTrue(KeyboardSwitcher.getCurrentInputMethodInstance() instanceof NineKeyLayout);
        h.typeAll("43");
        assertTrue(h.candidates().toString(), h.candidates().contains("If"));
        h.typeAll("{enter}{code:65522}222{wait:1500}{shift}2{wait:1500}");
        assertEquals("IfcA", h.text());
        assertTrue(h.ime.isInputViewShown());
    }

    @Test
    public void languageKeyLongPressSpaceDialogAndKeyboards() {
        // 65521 gives fa; 65440 then moves to the first enabled language, read from Settings
        // before the press.
        h.type("{code:65521}");
        assertEquals("fa", KeyboardSwitcher.getCurrentLang().getLanguageCode());
        String first = (String) Settings.getEnabledLanguageNames().get(0);
        h.type("{code:65440}");
        assertEquals(first, KeyboardSwitcher.getCurrentLang().getFullName());
        h.type("{code:65532}");
        // 65532 opens a dialog titled with function_language; it is dismissed before the layout
        // change and the keyboard dialog.
        AlertDialog languages = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(languages.isShowing());
        assertEquals(h.ime.getString(R.string.function_language), shadowOf(languages).getTitle());
        languages.dismiss();
        h.type("{code:65520}");
        assertEquals("T9", KeyboardSwitcher.getCurrentKeyboardName());
        h.ime.showKeyboardDialog();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clicking the first item makes that item's label the current keyboard name, so the
        // dialog's labels and KeyboardSwitcher's names must match.
        shadowOf(dialog).clickOnItem(0);
        assertEquals(dialog.getListView().getItemAtPosition(0), KeyboardSwitcher.getCurrentKeyboardName());
    }

    @Test
    public void longPressOnSpaceOpensTheLanguagePopup() {
        // Layout runs first so keys have positions; the touch point is the centre of key 65505
        // shifted by the view's padding, since key coordinates start inside it.
        h.layout();
        KeyboardView kv = h.keyboardView();
        Key space = h.findKey(65505);
        float x = space.x + space.width / 2f + kv.getPaddingLeft(), y = space.y + space.height / 2f + kv.getPaddingTop();
        long down = SystemClock.uptimeMillis();
        kv.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Idling 50 ms past LONGPRESS_TIMEOUT lets the long press fire while the finger is still
        // down and open the mini keyboard; the release must type nothing and leave the language on
        // "en".
        h.idle(KeyboardView.LONGPRESS_TIMEOUT + 50);
        assertTrue(kv.isMiniKeyboardShown());
        kv.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        h.idle(200);
        assertEquals("", h.text());
        assertEquals("en", KeyboardSwitcher.getCurrentLang().getLanguageCode());
    }

    @Test
    public void swipesMoveBetweenPanelsAndTheKeyboardHides() {
        SoftInputView view = h.ime.softInputView;
        int middle = view.getScrollX();
        // The side panels are as wide as the step, so the main keyboard starts whole in view.
        assertEquals(middle, h.keyboardView().getLeft(), 2);
        // A left swipe scrolls past the middle; two right swipes reach scroll 0, the leftmost
        // panel, and a down swipe hides the input view.
        h.type("{swipe:left}");
        assertTrue(view.getScrollX() > middle);
        h.typeAll("{swipe:right}{swipe:right}");
        assertEquals(0, view.getScrollX());
        h.type("{swipe:down}");
        assertFalse(h.ime.isInputViewShown());
    }

    @Test
    public void aLowRingStillGivesAQuietClick() {
        // The click goes through the system sound path, with the ringer normal and the ring stream
        // at 1 of 15.
        Settings.setSoundSystem(true);
        AudioManager audio = ReflectionHelpers.getField(h.ime.soundFeedback, "audioManager");
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        h.ime.soundFeedback.refreshRingerMode();
        shadowOf(audio).setStreamMaxVolume(15);
        audio.setStreamVolume(AudioManager.STREAM_RING, 1, 0);
        float[] played = { -2 };
        // The proxy replaces AudioManager's static service and records the volume passed to
        // playSoundEffectVolume; played starts at -2, so a missing call fails the range check of 0
        // up to 0.1.
        ReflectionHelpers.setStaticField(AudioManager.class, "sService", Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { IAudioService.class }, (proxy, m, args) -> m.getName().equals("playSoundEffectVolume") ? played[0] = (Float) args[1] : null));
        h.type("a");
        // Cleared straight after typing and before the assertion, so a failing check cannot leave
        // the proxy for later tests.
        ReflectionHelpers.setStaticField(AudioManager.class, "sService", null);
        assertTrue(String.valueOf(played[0]), played[0] >= 0 && played[0] < 0.1f);
    }

    @Test
    public void keyPressVibratesAsSet() {
        Settings.setEnableVibrate(true);
        // Vibration level 2 gives a 30 ms pulse for one key press.
        Settings.setVibrate(2);
        h.type("a");
        Vibrator vibrator = (Vibrator) h.ime.getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(30, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void caretInAKnownWordReopensIt() {
        // In "Hello world ", moving the caret to offset 5, the end of "Hello", reopens that word
        // as the composing span.
        h.typeAll("hello{space}world{space}{caret:5}");
        assertEquals("Hello", h.composing());
    }

    @Test
    public void phonePadKeysReachTheHardView() {
        // Hard keys 11 then 10 show the input-mode key and offer "If"; holding 17 commits the last
        // shown candidate, and holding 18 switches the language to fa.
        h.typeAll("{hard:11}{hard:10}");
        assertTrue(h.ime.getWindow().getWindow().getDecorView().findViewById(R.id.key_inputmode).isShown());
        assertTrue(h.candidates().toString(), h.candidates().contains("If"));
        // Captured before the hold, since the commit changes the candidates.
        List<String> shown = h.candidates();
        h.type("{hardlong:17}");
        assertEquals(shown.get(shown.size() - 1), h.text());
        h.type("{hardlong:18}");
        assertEquals("fa", KeyboardSwitcher.getCurrentLang().getLanguageCode());
    }

    @Test
    public void broadcastsSetPredictionPauseAndRinger() {
        Context app = RuntimeEnvironment.getApplication();
        // Prediction and write speed arrive as broadcasts with a "value" extra; idling for SETTLE
        // lets the receivers run first. "slow" is checked as a multitap interval of 1000.
        app.sendBroadcast(new Intent("com.oblaren.SET_PREDICT").putExtra("value", "off"));
        app.sendBroadcast(new Intent("com.oblaren.SET_WRITE_SPEED").putExtra("value", "slow"));
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        app.sendBroadcast(new Intent("android.media.RINGER_MODE_CHANGED"));
        h.idle(ImeHarness.SETTLE);
        assertEquals(7, mode());
        assertEquals(1000, KeyboardView.MULTITAP_INTERVAL);
        assertTrue(SoundFeedback.getInstance(app).isSilentMode());
        // MULTITAP_INTERVAL is static and outlives this test, so it is set to 800 once the checks
        // pass.
        KeyboardView.setMultitapInterval(800);
    }

    @Test
    public void aRemovedLanguagePackLeavesTheEnabledLanguages() {
        // The languages are one comma-terminated string; appending "de," and removing the package
        // ending in ".de" must take that entry out.
        Settings.setLanguages(Settings.getLanguages() + "de,");
        Intent removed = new Intent("android.intent.action.PACKAGE_REMOVED", Uri.parse("package:com.oblaren.gbime.alph.de"));
        RuntimeEnvironment.getApplication().sendBroadcast(removed);
        h.idle(ImeHarness.SETTLE);
        assertFalse(Settings.getLanguages(), Settings.getLanguages().contains("de,"));
    }

    @Test
    public void aReopenedWordIsReplacedOnceOnly() {
        // Reopening "Hello", then space and "x " inserts one new word at the caret, and "Hello"
        // stays there only once.
        h.typeAll("hello{space}world{space}{caret:5}{space}x{space}");
        assertEquals("Hello x world ", h.text());
    }

    @Test
    public void aReopenedWordEndedByEnterOrTheQuickSettingsKeepsTheRest() {
        // Caret 8 falls inside "world" after "wor"; enter ends the reopened word there, so "x "
        // goes in and "ld" is kept. Code 65530 does the same for the word reopened at caret 3
        // inside "Help".
        h.typeAll("help{space}world{space}{caret:8}{enter}x{space}");
        assertEquals("Help worx ld ", h.text());
        h.typeAll("{caret:3}{code:65530}y{space}");
        assertEquals("Hely p worx ld ", h.text());
    }

    @Test
    public void aWordReopenedAfterASentenceEndKeepsItsCase() {
        // The word reopened at caret 3 must offer "Help" and leave shift at 0, although the text
        // ends with ". ".
        h.typeAll("hello{space}x.{space}{caret:3}");
        assertTrue(h.candidates().toString(), h.candidates().contains("Help"));
        assertEquals(0, KeyboardSwitcher.getCurrentInputMethodInstance().getKeyBoard().getShiftState());
    }

    @Test
    public void aReopenedWordKeepsTheCommaAfterIt() {
        // Caret 2 reopens "help" ahead of its comma; picking candidate 0 gives "He , world", so
        // the comma survives the replacement.
        h.typeAll("help,{space}world{caret:2}{cand:0}");
        assertEquals("He , world", h.text());
    }

    @Test
    public void aShortMessageFieldStartsWithPredictionOff() {
        // Only the input type differs here: a short-message text field opens in mode 7.
        h.start(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE);
        assertEquals(7, mode());
    }

    @Test
    public void aPhysicalDigitIsTypedInANumberField() {
        h.start(InputType.TYPE_CLASS_NUMBER);
        // In a number field hard keys 16 then 9 type "92" straight into the editor.
        h.typeAll("{hard:16}{hard:9}");
        assertEquals("92", h.text());
    }

    @Test
    public void anUpdatedLanguagePackStaysListedOnce() {
        Settings.setLanguages(Settings.getLanguages() + "de,");
        String before = Settings.getLanguages();
        Uri pack = Uri.parse("package:com.oblaren.gbime.alph.de");
        // EXTRA_REPLACING marks all three broadcasts as an update, so the remove and re-add must
        // leave the string as before, with "de," listed once.
        for (String action : new String[] {"PACKAGE_REMOVED", "PACKAGE_ADDED", "PACKAGE_REPLACED"}) {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.intent.action." + action, pack)
                    .putExtra(Intent.EXTRA_REPLACING, true));
        }
        h.idle(ImeHarness.SETTLE);
        assertEquals(before, Settings.getLanguages());
    }

    @Test
    public void theCloseKeyHidesTheKeyboard() {
        h.type("{code:65531}");
        assertFalse(h.ime.isInputViewShown());
    }

    @Test
    public void theSettingsDialogOffersItsItems() {
        // With no candidates shown, holding 17 opens a dialog with as many items as PopupSetting,
        // starting with its first entry.
        h.type("{hardlong:17}");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String[] items = h.ime.getResources().getStringArray(R.array.PopupSetting);
        assertEquals(items.length, dialog.getListView().getCount());
        assertEquals(items[0], dialog.getListView().getItemAtPosition(0));
    }
}
