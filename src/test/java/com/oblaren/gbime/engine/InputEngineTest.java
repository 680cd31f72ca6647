/*
 * Drives InputEngine through the same calls the service and keyboards make, and checks the
 * candidates, commits, casing, key maps and learned words that come back. setUp loads the language
 * configs, makes the user dictionary directory, sets a GBIme service as the running instance and
 * starts English. startLanguage can be called again to switch language or to reload one, and it
 * always leaves 26-key mode 18 with shift off. The engine keeps its state in statics, so each test
 * relies on setUp restarting it.
 */
package com.oblaren.gbime.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;

import com.oblaren.gbime.alph.CandidateInfo;
import com.oblaren.gbime.alph.DefaultCandidateProvider;
import com.oblaren.gbime.alph.GBIme;
import com.oblaren.gbime.alph.InputMethodConfigLoader;
import com.oblaren.gbime.alph.R;
import com.oblaren.gbime.alph.dict.UserDictCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

/** The prediction jobs, driven through InputEngine the way GBIme and the keyboards call it. */
@RunWith(RobolectricTestRunner.class)
public class InputEngineTest {

    private Context context;
    private Resources res;
    private int english;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        res = context.getResources();
        InputMethodConfigLoader.initialize(context);
        UserDictCache.ensureDir(context);
        // onCandidateSelected asks the running service whether the word was auto-capitalised.
        GBIme.instance = Robolectric.buildService(GBIme.class).get();
        english = res.getInteger(R.integer.lang_english);
        startLanguage(english);
    }

    private void startLanguage(int language) {
        // The test fails here if the engine cannot load the language.
        assertTrue(InputEngine.initEngine(res, language, 6));
        InputEngine.setLanguage(language, 6);
        // Mode 18 is the 26-key predictive keyboard, 17 the 9-key digits, 19 the 26-key explicit
        // one.
        InputEngine.setInputMode(18);
        InputEngine.setShiftState(0, false);
    }

    private static void type(String letters) {
        for (char c : letters.toCharArray()) {
            // Each letter is sent as its char code, with the same letter as the key's text.
            InputEngine.handleKey(c, String.valueOf(c));
        }
    }

    private static List<String> candidates() {
        // An unchecked cast: the list is read as strings.
        return (List<String>) InputEngine.getCandidateList();
    }

    /** Picks a candidate the way a tap on the strip does. */
    private static void pick(String text) {
        DefaultCandidateProvider provider = new DefaultCandidateProvider();
        // init fills the provider from the engine; the loop then takes the first entry whose text
        // matches exactly.
        provider.init();
        while (provider.hasNextCandidateInfo()) {
            CandidateInfo info = provider.getNextCandidateInfo();
            if (info.getText().equals(text)) {
                InputEngine.onCandidateSelected(info);
                return;
            }
        }
        // The error shows the candidates that were offered.
        throw new AssertionError(text + " not among " + candidates());
    }

    @Test
    public void typedLettersGiveDictionaryWordsMostFrequentFirst() {
        type("hel");
        // Dictionary words are sorted by frequency, highest first, so the most common completion
        // leads. When "hel" is not a word itself, the typed text is added at the end, and it
        // passes the startsWith check too.
        assertEquals("hello", candidates().get(0));
        for (String word : candidates()) {
            assertTrue(word, word.startsWith("hel"));
        }
        assertTrue(candidates().contains("helicopter"));
    }

    @Test
    public void nineKeyDigitsGiveTheWordsOnThoseKeys() {
        InputEngine.setInputMode(17);
        // These digit keys carry h, e, l, l, o in turn. In mode 17 the composing text stays as the
        // typed digits.
        type("43556");
        assertEquals("hello", candidates().get(0));
        assertEquals("43556", InputEngine.getComposingText());
    }

    // The strip's list joins the pages past the engine's first 30 (key 6 fits 32 words), and the
    // engine's own list stays on its first page for the next time the strip is drawn.
    @Test
    public void theStripReachesCandidatesPastTheFirstPage() {
        InputEngine.setInputMode(17);
        type("6");
        // One 9-key digit gives whole words first, then the key's own letters, then the digit,
        // then longer words.
        List<String> first = candidates();
        // Building another provider must leave the engine's own list unchanged.
        new DefaultCandidateProvider().init();
        assertEquals(first, candidates());
        pick("over");
        assertEquals("over", InputEngine.getUpScreenText());

        // One letter on the 26-key keyboard is offered alone, even with more than 30 words behind it.
        InputEngine.setInputMode(18);
        for (int i = 0; i < 30; i++) {
            // Adds 30 learned words starting with h, so more than 30 words sit behind the single
            // letter.
            InputEngine.addUserPhrase(0, "hq" + i);
        }
        type("h");
        DefaultCandidateProvider single = new DefaultCandidateProvider();
        single.init();
        assertEquals("h", single.getNextCandidateInfo().getText());
        // The provider offers just the letter h and nothing after it.
        assertFalse(single.hasNextCandidateInfo());
    }

    @Test
    public void pickingAWordCommitsItAndOffersTheNextWords() {
        type("thank");
        pick("thank");
        assertEquals("thank", InputEngine.getUpScreenText());
        // After the pick, the engine reports state type 2 and offers next words for "thank".
        assertEquals(2, InputEngine.getInputStateType());
        assertEquals("you", candidates().get(0));
    }

    @Test
    public void deleteRemovesTheLastKeyThenGoesToTheEditor() {
        type("he");
        // The first two calls take the key while the text shrinks from "he" to "h" and then to
        // empty; the third has nothing to remove and returns false.
        assertTrue(InputEngine.handleKey(65504, null));
        assertEquals("h", InputEngine.getComposingText());
        assertTrue(InputEngine.handleKey(65504, null));
        assertEquals(0, InputEngine.getInputStateType());
        assertFalse(InputEngine.handleKey(65504, null));
    }

    @Test
    public void shiftAndCapsChangeTheCaseOfTheCandidates() {
        type("hel");
        // Shift state 2 upper-cases the whole word and 1 only its first letter; 0 restores the
        // dictionary's case.
        InputEngine.setShiftState(2, false);
        assertEquals("HELLO", candidates().get(0));
        InputEngine.setShiftState(1, false);
        assertEquals("Hello", candidates().get(0));
        InputEngine.setShiftState(0, false);
        assertEquals("hello", candidates().get(0));
    }

    @Test
    public void aLearnedWordIsSavedAndOfferedAfterARestart() throws Exception {
        // "zorblax" is not in the dictionary, so picking it learns it and saveAll writes it to the
        // language's .udb file.
        type("zorblax");
        pick("zorblax");
        assertTrue(UserDictCache.saveAll());
        assertTrue(new File(context.getDir("userdict", 0), english + ".udb").isFile());

        // Clearing the private in-memory cache makes the restart read the word back from the saved
        // file.
        Field cache = UserDictCache.class.getDeclaredField("dictCache");
        cache.setAccessible(true);
        ((Map) cache.get(null)).clear();
        startLanguage(english);
        type("zorb");
        assertTrue(candidates().toString(), candidates().contains("zorblax"));
    }

    @Test
    public void keyMapsGiveEachKeysLettersForTheLanguage() {
        // For English, the explicit-mode 'a' key starts with "aA" and the 9-key '2' starts with
        // "abc".
        assertTrue(InputEngine.getKeymap(19, 0, 'a').startsWith("aA"));
        assertTrue(InputEngine.getKeymap(17, 1, '2').startsWith("abc"));

        int persian = InputMethodConfigLoader.findLanguage("fa").getId();
        startLanguage(persian);
        // For Persian, the 'a' key maps to exactly "ش".
        assertEquals("ش", InputEngine.getKeymap(19, 0, 'a'));
        assertTrue(InputEngine.getKeymap(17, 1, '2').contains("ب"));
        type("سل");
        assertEquals("سلام", candidates().get(0));
    }

    @Test
    public void deleteAfterAPickEndsTheAssociationAndGoesToTheEditor() {
        type("thank");
        pick("thank");
        // After a pick, the delete key is not taken, and the state goes back to 0.
        assertFalse(InputEngine.handleKey(65504, null));
        assertEquals(0, InputEngine.getInputStateType());
    }

    @Test
    public void numberPadKeysOfferTheirDigit() {
        InputEngine.setInputMode(17);
        // Digit keys are sent with a null key text.
        InputEngine.handleKey('5', null);
        assertTrue(candidates().contains("5"));
        InputEngine.resetInput();
        InputEngine.handleKey('*', null);
        assertTrue(candidates().contains(","));
    }

    // A stroke longer than the buffer still ends its character.
    @Test
    public void aFullStrokeBufferStillEndsTheCharacter() {
        // 3000 points at one spot come before the stroke is ended.
        InputEngine.handwriteInput(0, 0, 3);
        InputEngine.handwriteInput(0, 0, 2);
        assertEquals("", InputEngine.getHandwriteResult());
        for (int i = 0; i < 3000; i++) {
            InputEngine.handwriteInput(100, i, 0);
        }
        // The ending call must still succeed and give a non-empty result.
        assertTrue(InputEngine.handwriteInput(0, 0, 2));
        assertFalse(InputEngine.getHandwriteResult().isEmpty());
    }

    @Test
    public void aPickedWordEndingInASymbolIsNotLearned() {
        type("qwzx.");
        pick("qwzx.");
        assertEquals("qwzx.", InputEngine.getUpScreenText());
        InputEngine.resetInput();
        type("qwz");
        // After a reset, typing the start of the word again must not bring the picked text back as
        // a candidate.
        assertFalse(candidates().contains("qwzx."));
    }
}
