/*
 * Tests that each language's keyboards, defaults and codes load from its XML, and that the
 * switcher picks among those keyboards by keyboard type and mode. Each test first calls
 * KeyboardTestSupport.start with the enabled list "en,fa," and the current language "en", then
 * finds languages by ISO name and keyboards by the index that indexOf gives. The loader keeps what
 * it loaded from one test to the next, so a test that changes the installed packages undoes the
 * change and reinitializes the loader before it ends.
 */
package com.oblaren.gbime.alph;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.KeyEvent;

import com.oblaren.gbime.alph.alphabet.Alphabet26Keyboard;
import com.oblaren.gbime.alph.alphabet.Alphabet26Layout;
import com.oblaren.gbime.alph.alphabet.Alphabet9Keyboard;
import com.oblaren.gbime.alph.alphabet.AlphabetInfo;
import com.oblaren.gbime.alph.alphabet.AlphabetNumberKeyboard;
import com.oblaren.gbime.alph.alphabet.AlphabetPhoneKeyboard;
import com.oblaren.gbime.alph.alphabet.AlphabetSymbolKeyboard;
import com.oblaren.gbime.alph.alphabet.NineKeyLayout;
import com.oblaren.gbime.alph.alphabet.NumberAlphabet;
import com.oblaren.gbime.alph.alphabet.PhoneLayout;
import com.oblaren.gbime.alph.fa.settings.Settings;
import com.oblaren.gbime.alph.fa.settings.SettingsDefault;
import com.oblaren.gbime.engine.CharClassifier;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The languages load from their XML, and the switcher moves among their keyboards. */
@RunWith(RobolectricTestRunner.class)
public class KeyboardConfigTest {

    @Test
    public void languagesLoadWithTheirKeyboardsDefaultsAndCodes() {
        KeyboardTestSupport.start("en,fa,", "en");
        int en = KeyboardTestSupport.indexOf("en");
        int fa = KeyboardTestSupport.indexOf("fa");
        AlphabetInfo persian = InputMethodConfigLoader.findLanguage("fa");
        assertTrue(persian.isRightToLeft());
        assertFalse(persian.hasUpperCase());
        // The language's id read from the XML must equal the app's Farsi integer resource, so both
        // sides name the same number.
        assertEquals(RuntimeEnvironment.getApplication().getResources().getInteger(R.integer.Farsi),
                persian.getId());
        assertEquals("English", InputMethodConfigLoader.findLanguage("en").getFullName());

        Alphabet26Layout qwerty = (Alphabet26Layout) InputMethodConfigLoader.getKeyboards(en).get(0);
        assertEquals("qwerty", qwerty.getKeyBoard().getName());
        // The keyboard links back to the layout that owns it as its input method, and it is the
        // same object, not a copy.
        assertSame(qwerty, qwerty.getKeyBoard().getInputMethod());
        assertTrue(InputMethodConfigLoader.getNineKeyboard(fa).getKeyBoard() instanceof Alphabet9Keyboard);
        assertTrue(InputMethodConfigLoader.getPhoneKeyboard(en).getKeyBoard() instanceof AlphabetPhoneKeyboard);
        // assertEquals on the class, not instanceof: the symbol page must be exactly
        // AlphabetSymbolKeyboard, while the number page below is a subclass of it.
        assertEquals(AlphabetSymbolKeyboard.class, InputMethodConfigLoader.getSymbolKeyboard(fa).getKeyBoard().getClass());
        AlphabetSymbolKeyboard number = (AlphabetSymbolKeyboard) InputMethodConfigLoader.getNumberKeyboard(fa).getKeyBoard();
        assertTrue(number instanceof AlphabetNumberKeyboard);
        // The Persian file's own number page replaces the default one.
        assertEquals("\u066c", number.getSymbols()[0][0][11]);

        // A hardware key types the Persian letter its key-event tag gives.
        Alphabet26Keyboard persian26 = (Alphabet26Keyboard)
                ((Alphabet26Layout) InputMethodConfigLoader.getKeyboards(fa).get(0)).getKeyBoard();
        assertTrue(persian26.isRightLeft());
        assertEquals('\u0636', persian26.phyKeyToGBKey(KeyEvent.KEYCODE_Q,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Q)));

        // Also checks a default setting and that the code table maps this code to the text ".com".
        assertEquals(SettingsDefault.CAND_FIX_LEFT, SettingsDefault.candidateMode);
        assertEquals(".com", CharClassifier.getCodeText(0xff21));
    }

    @Test
    public void anInstalledChineseLanguagePackIsListed() {
        PackageInfo zh = new PackageInfo();
        zh.packageName = "com.oblaren.gbime.zh";
        zh.applicationInfo = new ApplicationInfo();
        zh.applicationInfo.packageName = zh.packageName;
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // The pack is installed before start, so the loader finds it while loading, even though
        // "zh" is not in the enabled list.
        pm.installPackage(zh);
        KeyboardTestSupport.start("en,fa,", "en");
        // The listed Chinese language takes its package name from the installed pack.
        assertEquals(zh.packageName, InputMethodConfigLoader.findLanguage("zh").getPackage());
        // The next tests start without the pack.
        pm.deletePackage(zh.packageName);
        // Without reinitializing, the loader would still list "zh" from this test's load and the
        // later tests would see it.
        InputMethodConfigLoader.reinitialize();
    }

    @Test
    public void switcherMovesAmongTheLanguagesKeyboards() {
        KeyboardTestSupport.start("en,fa,", "en");
        int en = KeyboardTestSupport.indexOf("en");
        assertEquals("en", KeyboardSwitcher.getCurrentLang().getIsoName());
        assertSame(InputMethodConfigLoader.getKeyboards(en), KeyboardSwitcher.getLangInputMethods());

        Settings.setKeyboardType("T9");
        // With the keyboard type set to T9, mode 6 (prediction on) gives the nine-key layout, and
        // its keyboard name becomes the current one.
        Alphabet nine = KeyboardSwitcher.applyMode(6);
        assertTrue(nine instanceof NineKeyLayout);
        assertEquals("T9", KeyboardSwitcher.getCurrentKeyboardName());

        Settings.setKeyboardType("qwerty");
        // With the type set back to qwerty, mode 7 (prediction off) gives the 26-key layout, which
        // then reports mode 7 as its own.
        Alphabet full = KeyboardSwitcher.applyMode(7);
        assertTrue(full instanceof Alphabet26Layout);
        assertEquals(7, full.getInputMode());
        assertEquals("qwerty", KeyboardSwitcher.getCurrentKeyboardName());

        assertTrue(KeyboardSwitcher.createNumberInputMethod() instanceof NumberAlphabet);
        assertTrue(KeyboardSwitcher.createPhoneInputMethod() instanceof PhoneLayout);
        // Exact class again, so a number or other subclass page in its place would fail.
        assertEquals(AlphabetSymbolKeyboard.class, KeyboardSwitcher.createSymbolInputMethod().getKeyBoard().getClass());
    }

    @Test
    public void rangesDecideWhichKeysAreSmart() {
        KeyboardTestSupport.start("en,fa,", "en");
        List layouts = InputMethodConfigLoader.getKeyboards(KeyboardTestSupport.indexOf("en"));
        AbstractGBKeyboard kb = ((Alphabet26Layout) layouts.get(0)).getKeyBoard();
        // Keys inside the language's ranges are smart: letters and the apostrophe pass, while
        // digits and space fall outside.
        assertTrue(kb.isSmartkey('a'));
        assertTrue(kb.isSmartkey('\''));
        assertFalse(kb.isSmartkey('1'));
        assertFalse(kb.isSmartkey(' '));
    }

    @Test
    public void deadKeyComposesWithTheNextKey() {
        KeyboardTestSupport.start("en,fa,", "en");
        Alphabet26Keyboard kb = (Alphabet26Keyboard) ((Alphabet26Layout) InputMethodConfigLoader
                .getKeyboards(KeyboardTestSupport.indexOf("en")).get(0)).getKeyBoard();
        // Registers the acute accent as a dead key that maps to itself, then one compose rule:
        // accent followed by 'e' gives 'é'.
        kb.addDeadKey('\u00b4', '\u00b4');
        kb.addCompose("\u00b4e", '\u00e9');
        assertEquals('\u00b4', kb.isDeadKey('\u00b4'));
        assertEquals('\u00e9', kb.composeKey('\u00b4', 'e'));
        // A pair with no compose rule gives 0, and so does asking isDeadKey about a key that was
        // never registered.
        assertEquals(0, kb.composeKey('\u00b4', 'x'));
        assertEquals(0, kb.isDeadKey('e'));
    }
}
