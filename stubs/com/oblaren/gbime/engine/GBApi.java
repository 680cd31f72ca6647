// Stands in for the native prediction engine that GBApi once bound to (a closed library that cannot be
// had): a small word-list engine in plain Java. It reads the plain-text dictionaries in res/raw (key maps,
// words with frequencies, next-word lists) and keeps learned words inside the user dictionary byte array
// that it is given. Only the members InputEngine calls are here.
package com.oblaren.gbime.engine;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class GBApi {

    /** Return code of handleKey: the key was not taken. */
    static final int NOT_CONSUMED = 2;
    /** Return code of udbAddPhrase: the phrase is already stored. */
    static final int PHRASE_EXISTS = -4073;
    static final int ERROR = -1;

    static final int STATE_IDLE = 0;
    static final int STATE_COMPOSING = 1;
    static final int STATE_ASSOCIATION = 7;

    /** The engine's backspace, see CharClassifier.mapKeyCode. */
    static final int KEY_BACKSPACE = 8;

    private static final class Word {
        final String text;
        final String lower;
        final int freq;

        Word(String text, int freq) {
            this.text = text;
            this.lower = lower(text);
            this.freq = freq;
        }
    }

    /** Most frequent first. */
    private static final Comparator<Word> BY_FREQUENCY = new Comparator<Word>() {
        @Override
        public int compare(Word a, Word b) {
            return b.freq - a.freq;
        }
    };

    /** One language: what its raw dictionary holds, plus its attached user dictionary. */
    private static final class Lang {
        final List<Word> words = new ArrayList<Word>();
        final Set<String> known = new HashSet<String>();
        final Map<String, String[]> next = new HashMap<String, String[]>();
        final Map<Character, String> keys26 = new HashMap<Character, String>();
        final Map<Character, String> keys9 = new HashMap<Character, String>();
        final Map<Character, Character> digitOf = new HashMap<Character, Character>();
        byte[] udb;
        final LinkedHashMap<String, Integer> user = new LinkedHashMap<String, Integer>();
    }

    private static final Map<Integer, Lang> languages = new HashMap<Integer, Lang>();
    private static Lang lang;
    private static int mode = 18;

    private static final StringBuilder composing = new StringBuilder();
    /** Per typed key: '1' when it was typed upper case (or under shift or caps), else '0'. */
    private static final StringBuilder upperMask = new StringBuilder();
    private static int state = STATE_IDLE;
    private static List<String> rawCandidates = new ArrayList<String>();
    private static List<String> candidates = new ArrayList<String>();
    private static int lastQueryEnd = 0;
    private static String upScreen = "";

    private static boolean shift;
    private static boolean caps;
    private static boolean associate = true;
    private static boolean autoCorrect = false;

    private static final Map<Character, String> neighbours = new HashMap<Character, String>();
    private static final Map<Character, String> fuzzy = new HashMap<Character, String>();

    private GBApi() {
    }

    static String lower(String s) {
        return s.toLowerCase(Locale.ROOT);
    }

    // ---- set-up ----

    /**
     * Reads a raw dictionary: UTF-8 text in sections "[keys26]", "[keys9]", "[words]" and "[next]".
     * The loaded language becomes the current one. A null dictionary is an error.
     */
    public static synchronized int loadLanguageDB(int language, int unused, byte[] dict) {
        if (dict == null) {
            return ERROR;
        }
        Lang l = new Lang();
        String section = "";
        for (String line : new String(dict, StandardCharsets.UTF_8).split("\r?\n")) {
            String t = line.trim();
            if (t.length() == 0 || t.startsWith("#")) {
                continue;
            }
            if (t.startsWith("[") && t.endsWith("]")) {
                section = t.substring(1, t.length() - 1);
                continue;
            }
            String[] parts = t.split("\\s+");
            if (section.equals("words")) {
                int freq = 1;
                if (parts.length > 1) {
                    try {
                        freq = Integer.parseInt(parts[1]);
                    } catch (NumberFormatException e) {
                        freq = 1;
                    }
                }
                l.words.add(new Word(parts[0], freq));
                l.known.add(lower(parts[0]));
            } else if (section.equals("next") && parts.length > 1) {
                l.next.put(lower(parts[0]), Arrays.copyOfRange(parts, 1, parts.length));
            } else if (section.equals("keys26") && parts.length > 1 && parts[0].length() == 1) {
                l.keys26.put(parts[0].charAt(0), parts[1]);
            } else if (section.equals("keys9") && parts.length > 1 && parts[0].length() == 1) {
                char key = parts[0].charAt(0);
                l.keys9.put(key, parts[1]);
                if (key >= '0' && key <= '9') {
                    for (char c : parts[1].toCharArray()) {
                        if (Character.isLetter(c)) {
                            l.digitOf.put(Character.toLowerCase(c), key);
                        }
                    }
                }
            }
        }
        Collections.sort(l.words, BY_FREQUENCY);
        languages.put(language, l);
        lang = l;
        return 0;
    }

    public static synchronized int initialize() {
        reset();
        return lang == null ? ERROR : 0;
    }

    /** Attaches the user dictionary: the learned words live in this very array. */
    public static synchronized int udbAttach(int language, int unused, byte[] udb) {
        Lang l = languages.get(language);
        if (l == null || udb == null) {
            return ERROR;
        }
        l.udb = udb;
        l.user.clear();
        int end = 0;
        while (end < udb.length && udb[end] != 0) {
            end++;
        }
        for (String line : new String(udb, 0, end, StandardCharsets.UTF_8).split("\n")) {
            int tab = line.lastIndexOf('\t');
            if (tab > 0) {
                try {
                    l.user.put(line.substring(0, tab), Integer.parseInt(line.substring(tab + 1)));
                } catch (NumberFormatException e) {
                    // a damaged line is skipped
                }
            }
        }
        return 0;
    }

    public static String getVersion() {
        return "word-list engine 1.0";
    }

    public static synchronized int setCurLanguage(int language, int unused) {
        Lang l = languages.get(language);
        if (l == null) {
            return ERROR;
        }
        lang = l;
        reset();
        return 0;
    }

    /** 17 = 9-key (digits), 18 = 26-key predictive, 19 = 26-key explicit. */
    public static synchronized int setCurInputMode(int inputMode) {
        if (inputMode != 17 && inputMode != 18 && inputMode != 19) {
            return ERROR;
        }
        mode = inputMode;
        reset();
        return 0;
    }

    public static synchronized int setEngineOption(int group, int flag, int value) {
        if (group == 1 && flag == 16) {
            autoCorrect = value != 0;
        } else if (group == 3 && flag == 0x2000000) {
            associate = value != 0;
        }
        return 0;
    }

    /** Rows of width chars: a key, then its neighbours on the same row, 0-padded. */
    public static synchronized int registerCustomCorrection(char[] table, int count, int width) {
        neighbours.clear();
        readRows(table, count, width, neighbours);
        return 0;
    }

    /** Rows of width chars: a letter, then the letters typed through it (e, é, è), 0-padded. */
    public static synchronized int alpRegisterExplicitFuzzyMatchMap(char[] table, int count, int width) {
        fuzzy.clear();
        readRows(table, count, width, fuzzy);
        return 0;
    }

    private static void readRows(char[] table, int count, int width, Map<Character, String> into) {
        if (table == null || width <= 0) {
            return;
        }
        for (int r = 0; r < count && (r + 1) * width <= table.length; r++) {
            char key = Character.toLowerCase(table[r * width]);
            StringBuilder sb = new StringBuilder(into.containsKey(key) ? into.get(key) : "");
            for (int i = 1; i < width; i++) {
                char c = table[r * width + i];
                if (c != 0) {
                    sb.append(Character.toLowerCase(c));
                }
            }
            into.put(key, sb.toString());
        }
    }

    /** The chars of a key: mode 19 (or 18) a 26-key letter key, mode 17 a 9-key digit. */
    public static synchronized String getAlpKeymap(int keyMode, int update, int key) {
        if (lang == null) {
            return null;
        }
        return keyMode == 17 ? lang.keys9.get((char) key) : lang.keys26.get((char) key);
    }

    // ---- input ----

    public static synchronized void reset() {
        composing.setLength(0);
        upperMask.setLength(0);
        state = STATE_IDLE;
        rawCandidates = new ArrayList<String>();
        candidates = new ArrayList<String>();
        lastQueryEnd = 0;
        upScreen = "";
    }

    /** Returns 0 when the key changed the input, 2 when it was not taken. */
    public static synchronized int handleKey(int code) {
        if (lang == null) {
            return NOT_CONSUMED;
        }
        if (code == KEY_BACKSPACE) {
            if (composing.length() == 0) {
                reset();
                return NOT_CONSUMED;
            }
            composing.setLength(composing.length() - 1);
            upperMask.setLength(composing.length());
            if (composing.length() == 0) {
                reset();
            } else {
                compose();
            }
            return 0;
        }
        if (mode == 17 ? !lang.keys9.containsKey((char) code)
                : (code <= ' ' || code >= 0xFF00 || Character.isSurrogate((char) code))) {
            return NOT_CONSUMED;
        }
        if (state == STATE_ASSOCIATION) {
            reset();
        }
        boolean upper = shift || caps || Character.isUpperCase(code);
        composing.append(upper && mode != 17 ? Character.toUpperCase((char) code) : (char) code);
        upperMask.append(upper ? '1' : '0');
        compose();
        return 0;
    }

    private static void compose() {
        state = STATE_COMPOSING;
        rawCandidates = mode == 17 ? digitCandidates() : letterCandidates();
        updateCandidates();
    }

    /** Words that start with the typed letters: a whole-word match, completions, corrections, then the typed text if no word. */
    private static List<String> letterCandidates() {
        String typed = composing.toString();
        String p = lower(typed);
        List<List<String>> tiers = new ArrayList<List<String>>();
        for (int i = 0; i < 3; i++) {
            tiers.add(new ArrayList<String>());
        }
        for (Word w : merged()) {
            if (w.lower.length() < p.length()) {
                continue;
            }
            int misses = 0;
            for (int i = 0; i < p.length() && misses < 2; i++) {
                if (!sameLetter(p.charAt(i), w.lower.charAt(i))) {
                    misses += isNeighbour(p.charAt(i), w.lower.charAt(i)) ? 1 : 2;
                }
            }
            if (misses == 0) {
                tiers.get(w.lower.length() == p.length() ? 0 : 1).add(w.text);
            } else if (misses == 1 && autoCorrect && p.length() >= 2) {
                tiers.get(2).add(w.text);
            }
        }
        LinkedHashSet<String> out = new LinkedHashSet<String>();
        for (List<String> tier : tiers) {
            out.addAll(tier);
        }
        if (tiers.get(0).isEmpty()) {
            out.add(typed);
        }
        return new ArrayList<String>(out);
    }

    /** Words whose letters sit on the typed digits: whole words, the key's chars (one key), the digits, completions. */
    private static List<String> digitCandidates() {
        String digits = composing.toString();
        List<String> exact = new ArrayList<String>();
        List<String> longer = new ArrayList<String>();
        for (Word w : merged()) {
            if (w.lower.length() < digits.length()) {
                continue;
            }
            boolean fits = true;
            for (int i = 0; i < digits.length() && fits; i++) {
                Character d = lang.digitOf.get(w.lower.charAt(i));
                fits = d != null && d == digits.charAt(i);
            }
            if (fits) {
                (w.lower.length() == digits.length() ? exact : longer).add(w.text);
            }
        }
        LinkedHashSet<String> out = new LinkedHashSet<String>(exact);
        if (digits.length() == 1) {
            for (char c : lang.keys9.get(digits.charAt(0)).toCharArray()) {
                out.add(String.valueOf(c));
            }
        }
        out.add(digits);
        out.addAll(longer);
        return new ArrayList<String>(out);
    }

    /** The language's words and the learned ones (a use counts 100), most frequent first. */
    private static List<Word> merged() {
        if (lang.user.isEmpty()) {
            return lang.words;
        }
        List<Word> all = new ArrayList<Word>(lang.words);
        for (Map.Entry<String, Integer> e : lang.user.entrySet()) {
            all.add(new Word(e.getKey(), e.getValue() * 100));
        }
        Collections.sort(all, BY_FREQUENCY);
        return all;
    }

    private static boolean sameLetter(char typed, char letter) {
        if (typed == letter) {
            return true;
        }
        String f = fuzzy.get(typed);
        return f != null && f.indexOf(letter) >= 0;
    }

    private static boolean isNeighbour(char typed, char letter) {
        String n = neighbours.get(typed);
        return n != null && n.indexOf(letter) >= 0;
    }

    public static synchronized String getComposing() {
        return composing.toString();
    }

    public static synchronized int getInputState() {
        return state;
    }

    public static synchronized void setShiftCap(int shiftOn, int capsOn) {
        shift = shiftOn != 0;
        caps = capsOn != 0;
    }

    /**
     * Re-cases the candidates: keys typed upper case stay so (all of a word typed in capitals), shift
     * capitalises the first letter, caps all.
     */
    public static synchronized void updateCandidates() {
        List<String> out = new ArrayList<String>();
        boolean allTypedUpper = upperMask.length() > 1 && upperMask.indexOf("0") < 0;
        for (String s : rawCandidates) {
            String cased = caps || allTypedUpper ? s.toUpperCase(Locale.ROOT) : s;
            if (!caps && !allTypedUpper) {
                char[] c = s.toCharArray();
                for (int i = 0; i < c.length && i < upperMask.length(); i++) {
                    if (upperMask.charAt(i) == '1') {
                        c[i] = Character.toUpperCase(c[i]);
                    }
                }
                if (shift && c.length > 0) {
                    c[0] = Character.toUpperCase(c[0]);
                }
                cased = new String(c);
            }
            if (!out.contains(cased)) {
                out.add(cased);
            }
        }
        candidates = out;
    }

    public static synchronized String[] getCandidates(int offset, int count) {
        int from = Math.max(0, Math.min(offset, candidates.size()));
        int to = Math.max(from, Math.min(candidates.size(), offset + count));
        lastQueryEnd = to;
        return candidates.subList(from, to).toArray(new String[0]);
    }

    public static synchronized boolean haveMoreCandate() {
        return lastQueryEnd < candidates.size();
    }

    /**
     * Commits text (a candidate; found by text, since the caller may have re-sorted its page). A word the
     * language lacks is learned; with association on, the next words for it become the candidates.
     */
    public static synchronized void selectCandidateEx(String text, int index) {
        if (text == null) {
            if (index < 0 || index >= candidates.size()) {
                return;
            }
            text = candidates.get(index);
        }
        learn(text);
        reset();
        upScreen = text;
        String[] next = lang == null ? null : lang.next.get(lower(text));
        if (associate && next != null) {
            state = STATE_ASSOCIATION;
            rawCandidates = new ArrayList<String>(Arrays.asList(next));
            updateCandidates();
        }
    }

    public static synchronized String getUpScreenStr() {
        return upScreen;
    }

    private static void learn(String text) {
        if (lang == null || lang.udb == null || lang.known.contains(lower(text))) {
            return;
        }
        boolean hasLetter = false;
        for (char c : text.toCharArray()) {
            hasLetter |= Character.isLetter(c);
        }
        if (hasLetter) {
            Integer n = lang.user.get(text);
            lang.user.put(text, n == null ? 1 : n + 1);
            saveUser();
        }
    }

    // ---- dictionaries ----

    /** 0 when the language's dictionary holds the word (any case). */
    public static synchronized int isInDatabase(String word) {
        return word != null && lang != null && lang.known.contains(lower(word)) ? 0 : ERROR;
    }

    public static synchronized int udbAddPhrase(String phrase, Object unused) {
        if (phrase == null || phrase.trim().length() == 0 || lang == null || lang.udb == null) {
            return ERROR;
        }
        String p = phrase.trim();
        if (lang.user.containsKey(p)) {
            return PHRASE_EXISTS;
        }
        lang.user.put(p, 1);
        if (!saveUser()) {
            lang.user.remove(p);
            saveUser();
            return ERROR;
        }
        return 0;
    }

    public static synchronized int udbDeletePhrase(String phrase) {
        if (phrase == null || lang == null || lang.user.remove(phrase) == null) {
            return ERROR;
        }
        saveUser();
        return 0;
    }

    /**
     * Writes the learned words into the user array as UTF-8 lines "word TAB uses", then zeros. When they
     * do not fit, the least used are dropped; false when something was dropped.
     */
    private static boolean saveUser() {
        byte[] udb = lang.udb;
        List<Map.Entry<String, Integer>> entries = new ArrayList<Map.Entry<String, Integer>>(lang.user.entrySet());
        Collections.sort(entries, new Comparator<Map.Entry<String, Integer>>() {
            @Override
            public int compare(Map.Entry<String, Integer> a, Map.Entry<String, Integer> b) {
                return b.getValue() - a.getValue();
            }
        });
        int pos = 0;
        boolean all = true;
        for (Map.Entry<String, Integer> e : entries) {
            byte[] line = (e.getKey() + "\t" + e.getValue() + "\n").getBytes(StandardCharsets.UTF_8);
            if (pos + line.length >= udb.length) {
                all = false;
                continue;
            }
            System.arraycopy(line, 0, udb, pos, line.length);
            pos += line.length;
        }
        Arrays.fill(udb, pos, udb.length, (byte) 0);
        return all;
    }
}
