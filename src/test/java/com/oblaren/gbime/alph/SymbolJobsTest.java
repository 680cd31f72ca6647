package com.oblaren.gbime.alph;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.inputmethodservice.InputMethodService;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import com.oblaren.gbime.alph.alphabet.AlphabetNumberKeyboard;
import com.oblaren.gbime.alph.alphabet.AlphabetPhoneKeyboard;
import com.oblaren.gbime.alph.alphabet.AlphabetSymbolCustomKeyboard;
import com.oblaren.gbime.alph.alphabet.AlphabetSymbolKeyboard;
import com.oblaren.gbime.alph.alphabet.HardPunctuationInputMethod;
import com.oblaren.gbime.alph.alphabet.NumberAlphabet;
import com.oblaren.gbime.alph.alphabet.PhoneLayout;
import com.oblaren.gbime.alph.alphabet.SymbolLayout;
import com.oblaren.gbime.alph.fa.settings.CustomSymbolActivity;
import com.oblaren.gbime.alph.fa.settings.Settings;
import com.oblaren.gbime.alph.fa.settings.SettingsRig;
import com.oblaren.gbime.alph.skin.SkinManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowViewRootImpl;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Symbol, number, phone and custom-symbol keyboards, the edit pad, field symbols, the hard symbol panel. */
@RunWith(RobolectricTestRunner.class)
public class SymbolJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private EditText edit;
    private GBIme ime;

    /** Binds the keyboard to an editor of the given type holding text, the cursor at its end. */
    private void bind(int inputType, String text) throws Exception {
        SettingsRig.freshSettings();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        edit = new EditText(activity);
        activity.setContentView(edit);
        edit.setText(text);
        edit.setSelection(text.length());
        edit.requestFocus();
        // The editor's window has the focus, so key events sent through the connection reach it.
        ((ShadowViewRootImpl) Shadow.extract(edit.getViewRootImpl())).callWindowFocusChanged(true);
        ime = Robolectric.buildService(GBIme.class).create().get();
        EditorInfo info = new EditorInfo();
        InputConnection connection = edit.onCreateInputConnection(info);
        // The field's kind as an application reports it; the editor itself takes any text.
        info.inputType = inputType;
        InputMethodService.InputMethodImpl impl = (InputMethodService.InputMethodImpl) ime.onCreateInputMethodInterface();
        // The token the system gives the keyboard's window when it binds the input method.
        Method setToken = ime.getWindow().getClass().getDeclaredMethod("setToken", IBinder.class);
        setToken.setAccessible(true);
        setToken.invoke(ime.getWindow(), new Binder());
        impl.startInput(connection, info);
        ime.onStartInputView(info, false);
        idle();
        layOut(ime.getKeyboardView());
        syncSelection();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int selStart, selEnd;

    /** What the system reports after the editor's selection moved. */
    private void syncSelection() {
        ime.onUpdateSelection(selStart, selEnd, edit.getSelectionStart(), edit.getSelectionEnd(), -1, -1);
        selStart = edit.getSelectionStart();
        selEnd = edit.getSelectionEnd();
    }

    private void key(int code) {
        ime.onKey(code, new int[] {code}, null, false);
        idle();
        syncSelection();
    }

    private void hardKey(int keyCode) {
        long t = SystemClock.uptimeMillis();
        ime.onKeyDown(keyCode, new KeyEvent(t, t, KeyEvent.ACTION_DOWN, keyCode, 0));
        ime.onKeyUp(keyCode, new KeyEvent(t, t, KeyEvent.ACTION_UP, keyCode, 0));
        idle();
    }

    private Keyboard shown() {
        return ((KeyboardView) ime.getKeyboardView()).getKeyboard();
    }

    private static Key keyOf(Keyboard kb, int code) {
        for (Object k : kb.getKeys()) {
            if (((Key) k).codes[0] == code) return (Key) k;
        }
        throw new AssertionError("no key " + code);
    }

    private static <T extends View> T find(View v, Class<T> c) {
        if (c.isInstance(v)) return c.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), c);
                if (t != null) return t;
            }
        }
        return null;
    }

    private static void layOut(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
    }

    /** The symbol key opens the symbols, the page key turns them, a symbol is typed, Back returns. */
    @Test
    public void symbolKeyboardTypesASymbolAndBackReturnsToLetters() throws Exception {
        bind(InputType.TYPE_CLASS_TEXT, "a");
        key(65523);
        assertTrue(KeyboardSwitcher.getCurrentInputMethodInstance() instanceof SymbolLayout);
        Keyboard kb = shown();
        assertTrue(kb instanceof AlphabetSymbolKeyboard);
        String first = keyOf(kb, 65329).text.toString();
        key(65528);
        String turned = keyOf(shown(), 65329).text.toString();
        assertNotEquals(first, turned);
        ime.onText(turned);
        assertEquals("a" + turned, edit.getText().toString());
        hardKey(KeyEvent.KEYCODE_BACK);
        assertFalse(KeyboardSwitcher.getCurrentInputMethodInstance() instanceof SymbolLayout);
        assertFalse(shown() instanceof AlphabetSymbolKeyboard);
    }

    /** On the keyboard the symbol key opens, the type keys show faces, maths and other symbols; lock and pages follow. */
    @Test
    public void symbolTypesPagesAndLockOnTheTypedSymbolKeyboard() throws Exception {
        bind(InputType.TYPE_CLASS_TEXT, "");
        key(65523);
        AlphabetSymbolKeyboard kb = (AlphabetSymbolKeyboard) shown();
        key(65525);
        assertEquals(":-)", keyOf(kb, 65329).text.toString());
        key(65528);
        assertEquals("☺", keyOf(kb, 65329).text.toString());
        key(65528);
        assertEquals(":-)", keyOf(kb, 65329).text.toString());
        key(65526);
        assertEquals("+", keyOf(kb, 65329).text.toString());
        key(65527);
        assertEquals("€", keyOf(kb, 65329).text.toString());
        assertFalse(kb.isLocked());
        key(65529);
        assertTrue(kb.isLocked());
        ime.onText("€");
        assertSame(kb, shown());
        kb.setLocked(false);
    }

    /** A number field opens the number keyboard, a phone field the phone keyboard. */
    @Test
    public void numberAndPhoneFieldsOpenTheirKeyboards() throws Exception {
        bind(InputType.TYPE_CLASS_NUMBER, "");
        assertTrue(KeyboardSwitcher.getCurrentInputMethodInstance() instanceof NumberAlphabet);
        Keyboard kb = shown();
        assertTrue(kb instanceof AlphabetNumberKeyboard);
        CharSequence one = keyOf(kb, 65329).text;
        assertTrue(one.length() == 1 && Character.isDigit(one.charAt(0)));
        ime.onText(one);
        assertEquals(one.toString(), edit.getText().toString());
        assertSame(kb, shown());
        // A number layout whose keys reach slot 16 shows its first page too; that slot stays empty.
        AlphabetNumberKeyboard wide = new AlphabetNumberKeyboard(app, R.xml.kb_symbol_26);
        wide.refreshPage();
        assertEquals("", keyOf(wide, 65345).text.toString());

        bind(InputType.TYPE_CLASS_PHONE, "");
        assertTrue(KeyboardSwitcher.getCurrentInputMethodInstance() instanceof PhoneLayout);
        assertTrue(shown() instanceof AlphabetPhoneKeyboard);
    }

    /** An empty custom key opens the editor for it; the symbol set there is typed from then on. */
    @Test
    public void customSymbolIsSetInItsActivityAndTyped() throws Exception {
        bind(InputType.TYPE_CLASS_TEXT, "");
        key(65437);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(CustomSymbolActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(65437, started.getIntExtra("code", 0));

        setCustomSymbol(started, "☕", "cup");
        AlphabetSymbolCustomKeyboard custom = ime.getCustomSymbolKeyboard();
        assertEquals("☕", custom.getSymbol(65437));
        assertEquals("☕", Settings.getCustomSymbol().split("\t")[12]);
        custom.reset();
        Key k = keyOf(custom, 65437);
        assertEquals("cup", k.label.toString());
        ime.onText(k.text);
        assertEquals("☕", edit.getText().toString());

        // The harmless mistake: an empty symbol empties the key again.
        setCustomSymbol(started, "", "cup");
        custom.reset();
        assertEquals("+", keyOf(custom, 65437).label.toString());
        assertNull(keyOf(custom, 65437).text);
        assertEquals("", custom.getSymbolDisplay(65437));
    }

    private void setCustomSymbol(Intent intent, String symbol, String display) {
        CustomSymbolActivity a = Robolectric.buildActivity(CustomSymbolActivity.class, intent).setup().get();
        ((EditText) a.findViewById(R.id.symbol)).setText(symbol);
        ((EditText) a.findViewById(R.id.symbol_display)).setText(display);
        a.findViewById(R.id.confirm).performClick();
        assertTrue(a.isFinishing());
    }

    /** The edit pad's space types one space; select mode, cursor keys and selection end act on the editor. */
    @Test
    public void editPadSpaceSelectionAndCursorActOnTheEditor() throws Exception {
        bind(InputType.TYPE_CLASS_TEXT, "salaam");
        key(65471);
        key(65470);
        assertEquals("salaam ", edit.getText().toString());
        key(65465);
        key(65456);
        key(65456);
        assertEquals(7, edit.getSelectionStart());
        assertEquals(5, edit.getSelectionEnd());
        key(65466);
        key(65456);
        assertEquals(4, edit.getSelectionStart());
        assertEquals(4, edit.getSelectionEnd());
        key(65467);
        assertEquals(0, edit.getSelectionEnd());
        key(65468);
        assertEquals(7, edit.getSelectionEnd());
    }

    /** Touches the key of the keyboard view that shows the label, as a finger would. */
    private static void touchLabel(ImeHarness h, KeyboardView kv, String label) {
        h.layout();
        for (Object o : kv.getKeyboard().getKeys()) {
            Key k = (Key) o;
            if (k.label != null && label.equals(k.label.toString().trim())) {
                h.touch(kv, k.x + k.width / 2f + kv.getPaddingLeft(), k.y + k.height / 2f + kv.getPaddingTop(), 40);
                return;
            }
        }
        throw new AssertionError("no key " + label);
    }

    /** On screen, the empty key of the side panel opens its editor; back in the field, the key types what was set. */
    @Test
    public void customSymbolSetFromThePanelIsTypedThere() {
        ImeHarness h = new ImeHarness();
        h.type("{swipe:right}");
        KeyboardView left = (KeyboardView) h.ime.softInputView.findViewById(R.id.keyboard_left);
        touchLabel(h, left, "+");
        setCustomSymbol(h.nextStarted(), "\u2615", "cup");
        // Back in the editor's window, the system starts the input view again: the main keyboard is in view, undimmed.
        h.start(h.edit.getInputType());
        assertEquals(0f, (Float) org.robolectric.util.ReflectionHelpers.getField(h.keyboardView(), "dimAmount"), 0f);
        h.type("{swipe:right}");
        touchLabel(h, left, "cup");
        assertEquals("\u2615", h.text());
    }

    /** On screen, each key of the edit pad does what its label says. */
    @Test
    public void editPadKeysDoWhatTheirLabelsSay() {
        ImeHarness h = new ImeHarness();
        h.typeAll("salaam{space}{code:65471}");
        for (String label : new String[] {"Home", "Select", "\u25b6", "\u25b6", "Sel. end", "Copy", "End", "Paste"}) {
            touchLabel(h, h.keyboardView(), label);
        }
        assertEquals("Salaam Sa", h.text());
    }

    /** An email field offers the EmailSymols in the strip, with prediction off; one is typed. */
    @Test
    public void emailFieldGetsSymbolCandidatesAndNoPrediction() throws Exception {
        bind(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, "ali");
        CandidateView strip = ime.getActiveCandidateContainer().getCandidatesView();
        assertTrue(strip.getCandidateProvider() instanceof SymbolCandidateProvider);
        List<String> texts = new ArrayList<String>();
        for (Object c : strip.getCandList()) texts.add(((CandidateInfo) c).getText());
        assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.EmailSymols)), texts);
        assertEquals(7, KeyboardSwitcher.getCurrentInputMethodInstance().getInputMode());
        ime.onChooseCandInfo(strip.getCandidateInfoById(0), strip);
        assertEquals("ali@", edit.getText().toString());
    }

    /** In hard mode a short star opens the hard symbol panel; pages turn, a number key types. */
    @Test
    public void hardSymbolPanelOpensTurnsAndTypes() throws Exception {
        bind(InputType.TYPE_CLASS_TEXT, "");
        ime.toggleSoftMode();
        hardKey(KeyEvent.KEYCODE_STAR);
        assertTrue(KeyboardSwitcher.getCurrentInputMethodInstance() instanceof HardPunctuationInputMethod);
        HardSymbolInputView panel = find(ime.getWindow().getWindow().getDecorView(), HardSymbolInputView.class);
        assertNotNull(panel);
        layOut(panel);
        hardKey(KeyEvent.KEYCODE_DPAD_RIGHT);
        hardKey(KeyEvent.KEYCODE_DPAD_RIGHT);
        hardKey(KeyEvent.KEYCODE_POUND);
        layOut(panel);
        assertEquals(0, panel.focusIndex);
        assertEquals("2/", ((android.widget.TextView) panel.findViewById(R.id.tv_page)).getText().toString().substring(0, 2));
        hardKey(KeyEvent.KEYCODE_0);
        assertTrue(panel.isLock());
        hardKey(KeyEvent.KEYCODE_2);
        String typed = edit.getText().toString();
        assertEquals(1, typed.length());
        assertTrue(KeyboardSwitcher.getCurrentInputMethodInstance() instanceof HardPunctuationInputMethod);
        hardKey(KeyEvent.KEYCODE_DEL);
        assertFalse(KeyboardSwitcher.getCurrentInputMethodInstance() instanceof HardPunctuationInputMethod);
    }

    /** A touched item is typed once; a space item ("&nbsp;") types a space, not the symbol before it. */
    @Test
    public void hardPanelSpaceItemTypesASpace() throws Exception {
        bind(InputType.TYPE_CLASS_TEXT, "");
        HardSymbolInputView panel = (HardSymbolInputView) LayoutInflater.from(app).inflate(R.layout.ime_symbol, null);
        PhraseCandidateProvider data = new PhraseCandidateProvider();
        data.setCandidates(Arrays.asList("a", "&nbsp;"));
        final List<String> got = new ArrayList<String>();
        panel.setRowMaxNumber(6);
        panel.setDataProvider(data);
        panel.setCallback(new SymbolCallback() {
            public void onSymbolSelected(CandidateInfo info) { got.add(info.getText()); }
            public void onExit() { got.add("exit"); }
        });
        panel.reset();
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(panel);
        idle();
        layOut(panel);
        panel.onKeyDown(KeyEvent.KEYCODE_1, null);
        View space = panel.gridView.getChildAt(1);
        float x = space.getLeft() + space.getWidth() / 2f, y = space.getTop() + space.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
        assertEquals(Arrays.asList("a", "exit", " ", "exit"), got);
    }
}
