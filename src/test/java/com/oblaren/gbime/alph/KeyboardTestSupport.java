/*
 * Static helpers for the keyboard-view tests. `start` sets up the language config loader,
 * Settings, the skin manager and the keyboard switcher, in that order, from the application
 * context. `indexOf` and `key` find a language position and a key by its code. Recorder is a
 * listener that keeps what a view reports.
 */
package com.oblaren.gbime.alph;

import android.content.Context;
import android.preference.PreferenceManager;

import com.oblaren.gbime.alph.alphabet.AlphabetInfo;
import com.oblaren.gbime.alph.fa.settings.Settings;
import com.oblaren.gbime.alph.skin.SkinManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Starts what the keyboards stand on the way GBIme.onCreate does, and records a view's keys. */
final class KeyboardTestSupport {
    /**
     * There are no instances; every member is static.
     */
    private KeyboardTestSupport() {
    }

    /** Languages, settings, skin and the switcher, with the given languages enabled. */
    static void start(String languages, String current) {
        Context ctx = RuntimeEnvironment.getApplication();
        // The loader needs its context before `reinitialize` rebuilds its keyboards.
        InputMethodConfigLoader.initialize(ctx);
        // Fresh keyboards for every test: a test's shift or page must not reach the next one.
        InputMethodConfigLoader.reinitialize();
        // Settings are bound to the default preferences before the setters below write languages
        // and the current language.
        Settings.getInstance(PreferenceManager.getDefaultSharedPreferences(ctx), ctx);
        // `languages` is a comma list, for example "en,fa,", and `current` is one ISO name from
        // it.
        Settings.setLanguages(languages);
        Settings.setCurrLanguage(current);
        SkinManager.init(ctx);
        SkinManager.loadSkin();
        // The switcher gets a service that is built but not created, so GBIme's onCreate does not
        // run here.
        KeyboardSwitcher.init(Robolectric.buildService(GBIme.class).get());
        Settings.setKeyboardType("");
    }

    /**
     * Returns a position in the loader's language list, the index that getKeyboards and the other
     * loader lookups take; with "en,fa," enabled, each name maps to its own slot. An unknown name
     * fails the test with that name in the message.
     */
    static int indexOf(String iso) {
        List<AlphabetInfo> langs = InputMethodConfigLoader.getLanguages();
        for (int i = 0; i < langs.size(); i++) {
            if (langs.get(i).getIsoName().equals(iso)) {
                return i;
            }
        }
        throw new AssertionError("no language " + iso);
    }

    /**
     * Returns the first key whose primary code, `codes[0]`, equals `code`; keys whose later codes
     * match are skipped.
     */
    static Key key(Keyboard kb, int code) {
        for (Key k : (List<Key>) kb.getKeys()) {
            if (k.codes[0] == code) {
                return k;
            }
        }
        throw new AssertionError("no key " + code);
    }

    /** What a KeyboardView reports to its listener. */
    static class Recorder implements KeyActionListener {
        /**
         * The primary code of each onKey call, in order.
         */
        final List<Integer> keys = new ArrayList<Integer>();
        final List<String> texts = new ArrayList<String>();
        /**
         * The code of each onPress call; a plain tap adds one entry here and one to `keys`.
         */
        final List<Integer> pressed = new ArrayList<Integer>();

        public void onKey(int primaryCode, int[] codes, CharSequence label, boolean multitap) {
            keys.add(primaryCode);
        }

        public void onText(CharSequence text) {
            texts.add(text.toString());
        }

        public void onPress(int primaryCode) {
            pressed.add(primaryCode);
        }

        /**
         * The remaining callbacks are accepted and ignored.
         */
        public void onKeyCommitted(int primaryCode) {
        }

        public void onModifierPress(int primaryCode) {
        }

        public void onModifierRelease(int primaryCode) {
        }

        public void onMultitapFinished(int primaryCode) {
        }

        public void onFirstAction() {
        }

        public void onSecondAction() {
        }

        public void onThirdAction() {
        }
    }
}
