package com.oblaren.gbime.alph;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Binder;
import android.os.IBinder;
import android.os.Bundle;
import android.os.Process;
import android.os.SystemClock;
import android.speech.SpeechRecognizer;
import android.text.Editable;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputBinding;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethod;
import android.view.inputmethod.InputMethodSession;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.oblaren.gbime.alph.fa.settings.Settings;
import com.oblaren.gbime.alph.handwrite.HandwritePadView;
import com.oblaren.gbime.alph.skin.SkinManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.util.ReflectionHelpers;

/**
 * Binds GBIme as the system does to an EditText of a plain activity (create, bind the input,
 * start the input, show the soft input) and touches its views like a finger. Used by the Host's
 * ime mode and by the service's tests.
 */
public class ImeHarness {
    /** Time let pass after each touch: the service's own delayed work (sound, auto-caps, hiding) is done by then. */
    static final long SETTLE = 200;
    public final Activity activity;
    public final EditText edit;
    public final GBIme ime;
    private final InputMethod method;
    private final InputMethodSession session;
    private final ServiceController<GBIme> service;
    private int[] selection = { 0, 0, -1, -1 };
    /** The activity the keyboard started last. */
    public Intent started;

    public ImeHarness() {
        this(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    }

    public ImeHarness(int inputType) {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        edit = new EditText(activity);
        root.addView(edit, new LinearLayout.LayoutParams(-1, -2));
        activity.setContentView(root);
        edit.requestFocus();
        // The keyboard starts as in a new process: settings and skin that earlier tests of this
        // JVM left loaded are dropped.
        ReflectionHelpers.setStaticField(Settings.class, "instance", null);
        ReflectionHelpers.setStaticField(Settings.class, "instanceCount", 0);
        SkinManager.context = null;
        service = Robolectric.buildService(GBIme.class).create();
        ime = service.get();
        method = (InputMethod) ime.onCreateInputMethodInterface();
        session = (InputMethodSession) ime.onCreateInputMethodSessionInterface();
        // The system hands the service a window token (attachToken); the window context part of
        // that is not in Robolectric, so the token is given to the service and its window alone.
        IBinder token = new Binder();
        ReflectionHelpers.setField(ime, "mToken", token);
        ReflectionHelpers.callInstanceMethod(ime.getWindow(), "setToken",
                ReflectionHelpers.ClassParameter.from(IBinder.class, token));
        start(inputType);
    }

    /** Starts input on the field with the given input type and shows the keyboard. */
    public void start(int inputType) {
        edit.setInputType(inputType);
        EditorInfo info = new EditorInfo();
        info.packageName = activity.getPackageName();
        InputConnection connection = edit.onCreateInputConnection(info);
        method.bindInput(new InputBinding(connection, null, Process.myUid(), Process.myPid()));
        method.startInput(connection, info);
        method.showSoftInput(InputMethod.SHOW_EXPLICIT, null);
        // The keyboard window never takes the focus from the app's window, whose views receive the
        // key events the service sends.
        ((ShadowViewRootImpl) Shadow.extract(edit.getRootView().getViewRootImpl())).callWindowFocusChanged(true);
        layout();
    }

    /** Unbinds and destroys the service, as the system does when another keyboard is chosen. */
    public void close() {
        method.unbindInput();
        service.destroy();
    }

    /** Lays the keyboard window out at the screen's width, as the window manager would. */
    public void layout() {
        idle(20);
        View decor = ime.getWindow().getWindow().getDecorView();
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        decor.layout(0, 0, decor.getMeasuredWidth(), decor.getMeasuredHeight());
        // A frame is drawn, so running scrolls move on.
        draw(decor);
    }

    /**
     * Lets time pass; the editor's selection changes are then reported to the service, as the
     * input method manager does.
     */
    public void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
        for (int i = 0; i < 3 && reportSelection(); i++) {
            ShadowLooper.idleMainLooper();
        }
    }

    private boolean reportSelection() {
        Editable e = edit.getText();
        int[] now = { edit.getSelectionStart(), edit.getSelectionEnd(),
                BaseInputConnection.getComposingSpanStart(e), BaseInputConnection.getComposingSpanEnd(e) };
        if (Arrays.equals(now, selection)) return false;
        session.updateSelection(selection[0], selection[1], now[0], now[1], now[2], now[3]);
        selection = now;
        return true;
    }

    /** Puts the caret at pos, as a finger on the editor would. */
    public void caret(int pos) {
        edit.setSelection(pos);
        idle(SETTLE);
    }

    public String text() {
        return edit.getText().toString();
    }

    public String composing() {
        Editable e = edit.getText();
        int a = BaseInputConnection.getComposingSpanStart(e), b = BaseInputConnection.getComposingSpanEnd(e);
        return a < 0 || b < 0 ? "" : e.subSequence(Math.min(a, b), Math.max(a, b)).toString();
    }

    /** Language, input method, prediction mode (6 on, 7 off), shift state and the view on screen. */
    public String state() {
        Alphabet im = KeyboardSwitcher.getCurrentInputMethodInstance();
        ViewGroup input = (ViewGroup) ime.getWindow().getWindow().getDecorView().findViewById(android.R.id.inputArea);
        View shown = input != null && input.getChildCount() > 0 ? input.getChildAt(0) : null;
        return (ime.isInputViewShown() ? "" : "(hidden) ") + KeyboardSwitcher.getCurrentLang().getDisplayName() + " " + (im == null ? "-" : im.getClass().getSimpleName()
                + " '" + KeyboardSwitcher.getCurrentKeyboardName() + "' mode " + im.getInputMode() + " shift "
                + (im.getKeyBoard() == null ? "-" : im.getKeyBoard().getShiftState()))
                + " view " + (shown == null ? "-" : shown.getClass().getSimpleName() + (shown.isShown() ? "" : " (hidden)")
                + (shown instanceof SoftInputView ? " scrolled " + shown.getScrollX() : ""));
    }

    /** The candidate strip on screen: the handwriting pad's or the service's. */
    public CandidateView candidateView() {
        CandidateView v = find(ime.getWindow().getWindow().getDecorView(), CandidateView.class);
        return v != null ? v : ime.getActiveCandidateContainer().getCandidatesView();
    }

    public List<String> candidates() {
        List<String> out = new ArrayList<String>();
        CandidateView v = candidateView();
        if (v != null && v.isShown()) {
            for (Object o : v.getCandList()) out.add(((CandidateInfo) o).getText());
        }
        return out;
    }

    /** The keyboard view on screen (the handwriting keys in handwriting mode). */
    public KeyboardView keyboardView() {
        View decor = ime.getWindow().getWindow().getDecorView();
        View hw = decor.findViewById(R.id.HWKeyboardView);
        if (hw != null && hw.isShown()) return (KeyboardView) hw;
        return ime.keyboardView;
    }

    /**
     * Types one token: a character, {del}, {space}, {enter}, {shift}, {code:N}, {long:X}, {cand:N},
     * {hard:KEYCODE}, {hardlong:KEYCODE}, {draw:x,y x,y|x,y ...} (strokes on the handwriting pad, in
     * percent of the pad), {caret:N}, {swipe:left|right|down}, {speak:TEXT} or {speecherror:N} (what
     * the speech recognizer reports), {click:TEXT} (a view of the dialog the keyboard opened, else of the keyboard window), {send:TEXT}
     * (sent from the feedback screen the keyboard opened) or {wait:MS}. Returns false when nothing
     * on screen matches it.
     */
    public boolean type(String token) {
        if (token.startsWith("{") && token.endsWith("}") && token.length() > 2) {
            String t = token.substring(1, token.length() - 1);
            int colon = t.indexOf(':');
            String name = colon < 0 ? t : t.substring(0, colon);
            String arg = colon < 0 ? "" : t.substring(colon + 1);
            switch (name) {
                case "del": return touchKey(65504, false);
                case "space": return touchKey(65505, false);
                case "enter": return touchKey(65506, false);
                case "shift": return touchKey(65507, false);
                case "code": return touchKey(Integer.parseInt(arg), false) || sendCode(Integer.parseInt(arg));
                case "long": return touchKey(codeOf(arg), true);
                case "cand": return touchCandidate(Integer.parseInt(arg));
                case "hard": return hardKey(Integer.parseInt(arg), false);
                case "hardlong": return hardKey(Integer.parseInt(arg), true);
                case "draw": return draw(arg);
                case "wait": idle(Long.parseLong(arg)); return true;
                case "caret": caret(Integer.parseInt(arg)); return true;
                case "swipe": return swipe(arg);
                case "click": return click(arg);
                case "send": return sendFeedback(arg);
                case "speak": return speak(arg);
                case "speecherror": return speechError(Integer.parseInt(arg));
                default: break;
            }
        }
        return token.length() == 1 && touchKey(codeOf(token), false);
    }

    /** "{...}" is one token, any other character is a token of its own. */
    public static List<String> tokens(String s) {
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < s.length(); ) {
            int end = s.charAt(i) == '{' ? s.indexOf('}', i) + 1 : 0;
            if (end <= 0) end = i + Character.charCount(s.codePointAt(i));
            out.add(s.substring(i, end));
            i = end;
        }
        return out;
    }

    /** Types each token of keys in turn. */
    public void typeAll(String keys) {
        for (String token : tokens(keys)) type(token);
    }

    private static int codeOf(String s) {
        switch (s) {
            case "del": return 65504;
            case "space": return 65505;
            case "enter": return 65506;
            case "shift": return 65507;
            default: return s.codePointAt(0);
        }
    }

    /** The key that sends code, or else shows it as its label (either case), or else sends it last. */
    public Key findKey(int code) {
        KeyboardView kv = keyboardView();
        if (kv == null || kv.getKeyboard() == null) return null;
        String label = new String(Character.toChars(code));
        Key byLabel = null, byCode = null;
        for (Object o : kv.getKeyboard().getKeys()) {
            Key k = (Key) o;
            if (k.codes != null && k.codes.length > 0 && k.codes[0] == code) return k;
            if (byLabel == null && k.label != null && k.label.toString().equalsIgnoreCase(label)) byLabel = k;
            // A multi-tap key (the 9-key pad with prediction off) sends its digit last.
            if (byCode == null && k.codes != null && k.codes.length > 1 && k.codes[k.codes.length - 1] == code) byCode = k;
        }
        return byLabel != null ? byLabel : byCode;
    }

    public boolean touchKey(int code, boolean longPress) {
        layout();
        Key key = findKey(code);
        if (key == null) return false;
        KeyboardView kv = keyboardView();
        touch(kv, key.x + key.width / 2f + kv.getPaddingLeft(), key.y + key.height / 2f + kv.getPaddingTop(),
                longPress ? 1000 : 40);
        return true;
    }

    /** A quick fling across the keyboard view, to the left, right or down. */
    public boolean swipe(String direction) {
        layout();
        KeyboardView kv = keyboardView();
        if (kv == null) return false;
        float w = kv.getWidth(), h = kv.getHeight();
        float x0 = w / 2, y0 = h / 4, dx = 0, dy = 0;
        if (direction.equals("left")) dx = -w / 2;
        else if (direction.equals("right")) dx = w / 2;
        else dy = h / 2;
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i <= 5; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 5 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent e = MotionEvent.obtain(down, down + i * 10, action, x0 + dx * i / 5, y0 + dy * i / 5, 0);
            kv.dispatchTouchEvent(e);
            e.recycle();
        }
        idle(600);
        layout();
        return true;
    }

    /** A finger down at (x, y) of the view, held for holdMs, then up. */
    public void touch(View v, float x, float y, long holdMs) {
        long down = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
        idle(holdMs);
        long up = SystemClock.uptimeMillis();
        e = MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
        idle(SETTLE);
    }

    /**
     * A code that no key on screen sends (a side panel's or a popup's key): handed to the service as
     * the keyboard view hands a key over. Returns false, so the caller can tell it was not touched.
     */
    public boolean sendCode(int code) {
        ime.onPress(code);
        ime.onKey(code, new int[] { code }, null, false);
        ime.onKeyCommitted(code);
        idle(SETTLE);
        return false;
    }

    public boolean touchCandidate(int index) {
        CandidateView v = candidateView();
        if (v == null || index >= v.getCandListSize()) return false;
        layout();
        draw(v);
        List<?> rects = field(v, "candidateRects");
        if (rects == null || index >= rects.size()) return false;
        RectF r = (RectF) rects.get(index);
        touch(v, r.centerX(), r.centerY(), 40);
        return true;
    }

    public boolean hardKey(int keyCode, boolean longPress) {
        long now = SystemClock.uptimeMillis();
        // A key that the keyboard leaves goes on to the focused field, as the system sends it.
        KeyEvent down = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0);
        if (!ime.onKeyDown(keyCode, down)) edit.dispatchKeyEvent(down);
        if (longPress) {
            idle(500);
            ime.onKeyDown(keyCode, new KeyEvent(now, SystemClock.uptimeMillis(), KeyEvent.ACTION_DOWN, keyCode, 1));
        }
        KeyEvent up = new KeyEvent(now, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, keyCode, 0);
        if (!ime.onKeyUp(keyCode, up)) edit.dispatchKeyEvent(up);
        idle(SETTLE);
        return true;
    }

    /** Clicks the view that shows the text: in the dialog the keyboard opened, else in the keyboard window. */
    public boolean click(String text) {
        layout();
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        View root = d != null && d != ime.getWindow() && d.isShowing() ? d.getWindow().getDecorView()
                : ime.getWindow().getWindow().getDecorView();
        if (!clickText(root, text)) return false;
        idle(SETTLE);
        return true;
    }

    /** Clicks the view under root that shows the text (a list's row as its item); false when none does. */
    static boolean clickText(View root, String text) {
        View v = root == null ? null : findText(root, text);
        if (v == null) return false;
        if (v.getParent() instanceof android.widget.AdapterView) {
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
            int pos = list.getPositionForView(v);
            list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
        } else {
            v.performClick();
        }
        return true;
    }

    private static View findText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) v).getText())) {
            for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
                if (c.isClickable() || c.getParent() instanceof android.widget.AdapterView) return c;
            }
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = findText(g.getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** The activity the keyboard started last, if it started one since the last call. */
    public Intent nextStarted() {
        Intent next = org.robolectric.Shadows.shadowOf(activity.getApplication()).getNextStartedActivity();
        if (next != null) started = next;
        return next;
    }

    /** Opens the feedback screen the keyboard started, writes the text there and sends it. */
    public boolean sendFeedback(String text) {
        nextStarted();
        if (started == null || started.getComponent() == null
                || !started.getComponent().getClassName().equals(com.umeng.fb.ConversationActivity.class.getName())) {
            return false;
        }
        Activity screen = Robolectric.buildActivity(com.umeng.fb.ConversationActivity.class, started).setup().get();
        find(screen.getWindow().getDecorView(), EditText.class).setText(text);
        find(screen.getWindow().getDecorView(), android.widget.Button.class).performClick();
        idle(SETTLE);
        return true;
    }

    /** The speech recognizer of the voice panel recognizes text. */
    public boolean speak(String text) {
        ShadowSpeechRecognizer r = recognizer();
        if (r == null) return false;
        r.triggerOnReadyForSpeech(new Bundle());
        r.triggerOnEndOfSpeech();
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(Arrays.asList(text)));
        r.triggerOnResults(results);
        idle(SETTLE);
        return true;
    }

    /** The speech recognizer of the voice panel fails with an error code of SpeechRecognizer. */
    public boolean speechError(int error) {
        ShadowSpeechRecognizer r = recognizer();
        if (r == null) return false;
        r.triggerOnError(error);
        idle(SETTLE);
        return true;
    }

    private static ShadowSpeechRecognizer recognizer() {
        SpeechRecognizer r = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        ShadowSpeechRecognizer s = r == null ? null : (ShadowSpeechRecognizer) Shadow.extract(r);
        return s == null || s.isDestroyed() ? null : s;
    }

    /** Writes strokes on the handwriting pad, then waits for the recognizer. */
    public boolean draw(String strokes) {
        layout();
        HandwritePadView pad = find(ime.getWindow().getWindow().getDecorView(), HandwritePadView.class);
        if (pad == null || !pad.isShown()) return false;
        float w = pad.getWidth() / 100f, h = pad.getHeight() / 100f;
        for (String stroke : strokes.split("\\|")) {
            String[] points = stroke.trim().split("\\s+");
            long down = SystemClock.uptimeMillis();
            for (int i = 0; i < points.length; i++) {
                String[] xy = points[i].split(",");
                int action = i == 0 ? MotionEvent.ACTION_DOWN
                        : i == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
                MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action,
                        Float.parseFloat(xy[0]) * w, Float.parseFloat(xy[1]) * h, 0);
                pad.dispatchTouchEvent(e);
                e.recycle();
                idle(10);
            }
            idle(100);
        }
        idle(1000);
        return true;
    }

    /** The keyboard window (candidates and keys) drawn into a bitmap. */
    public Bitmap draw() {
        return draw(ime.getWindow().getWindow().getDecorView());
    }

    private Bitmap draw(View v) {
        Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    /** The first view of the type among the views on screen. */
    static <T> T find(View v, Class<T> type) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T f = find(g.getChildAt(i), type);
                if (f != null) return f;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(o);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
