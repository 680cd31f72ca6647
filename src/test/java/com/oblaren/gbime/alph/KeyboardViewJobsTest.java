/*
 * Robolectric tests on a fixed 360x640dp xhdpi screen with native graphics, so drawing produces
 * real pixels. `show` builds a keyboard through KeyboardTestSupport, puts it in a GBKeyboardView
 * in an activity, and then measures and lays it out. Tests then either draw the view into a bitmap
 * and count dark pixels inside a key, or send synthetic touches at a key's centre and advance the
 * main looper's clock by set amounts, so that preview, long-press and repeat timers fire. The
 * Recorder listener collects what the view reports, and drawn images are written under
 * target/keyboard.
 */
package com.oblaren.gbime.alph;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.oblaren.gbime.alph.alphabet.Alphabet26Keyboard;
import com.oblaren.gbime.alph.alphabet.Alphabet26Layout;
import com.oblaren.gbime.alph.fa.settings.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The keyboards: a GBKeyboardView in an activity, shown and touched. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KeyboardViewJobsTest {
    private GBKeyboardView view;
    /**
     * JUnit makes a new instance for each test, so every test starts with an empty Recorder.
     */
    private final KeyboardTestSupport.Recorder listener = new KeyboardTestSupport.Recorder();

    /**
     * `which` chooses the layout: 26 takes the first keyboard for the language as an
     * Alphabet26Layout, 9 takes the nine-key pad, and any other value, such as 0, takes the
     * handwriting keyboard.
     */
    private Keyboard show(String iso, int which) {
        // Both English and Persian are always enabled; `iso` only picks the current language.
        KeyboardTestSupport.start("en,fa,", iso);
        int lang = KeyboardTestSupport.indexOf(iso);
        Keyboard kb = which == 26
                ? ((Alphabet26Layout) InputMethodConfigLoader.getKeyboards(lang).get(0)).getKeyBoard()
                : which == 9 ? InputMethodConfigLoader.getNineKeyboard(lang).getKeyBoard()
                : InputMethodConfigLoader.getHandwriteInputMethod(lang).getKeyBoard();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new GBKeyboardView(activity, null);
        activity.setContentView(view);
        view.setOnKeyboardActionListener(listener);
        view.setKeyboard(kb);
        // Both dimensions are left unspecified, so the view sizes itself from the keyboard.
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        // Runs only the messages already due, without moving the clock forward.
        idle(0);
        return kb;
    }

    private static void idle(long ms) {
        // Advances the looper clock by `ms`, running timed messages such as long press or key
        // repeat as they come due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void touch(int action, Key key) {
        long now = SystemClock.uptimeMillis();
        // The touch lands at the key's centre; for example, a key at x 10 with width 36 gives x
        // 28. Down time and event time are both now, and the meta state is 0.
        MotionEvent e = MotionEvent.obtain(now, now, action, key.x + key.width / 2f, key.y + key.height / 2f, 0);
        view.onTouchEvent(e);
        // The event goes back to the pool only after the view has handled it.
        e.recycle();
    }

    /**
     * A hold of 20 ms is shorter than the long-press timeout, and the 400 ms afterwards lets the
     * preview and any pending messages settle before the next touch.
     */
    private void tap(Key key) {
        touch(MotionEvent.ACTION_DOWN, key);
        idle(20);
        touch(MotionEvent.ACTION_UP, key);
        idle(400);
    }

    /** Draws the view, saves it and counts label-dark pixels inside the key. */
    private int darkPixels(String png, Key key) throws Exception {
        // The bitmap matches the measured size, so any key inside the view can be read pixel by
        // pixel.
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The path is relative to the working directory; the PNG is kept for looking at by eye.
        new File("target/keyboard").mkdirs();
        FileOutputStream out = new FileOutputStream("target/keyboard/" + png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        int dark = 0;
        for (int x = key.x; x < key.x + key.width; x++) {
            for (int y = key.y; y < key.y + key.height; y++) {
                int c = bitmap.getPixel(x, y);
                // A pixel counts as dark when its red, green and blue add up to less than 200:
                // grey (60,60,60) gives 180 and counts, while (70,70,70) gives 210 and does not.
                // Alpha is ignored.
                if (Color.red(c) + Color.green(c) + Color.blue(c) < 200) {
                    dark++;
                }
            }
        }
        return dark;
    }

    @Test
    public void englishQwertyShowsItsLabels() throws Exception {
        Keyboard kb = show("en", 26);
        Key q = KeyboardTestSupport.key(kb, 'q');
        assertEquals("q", q.label.toString());
        // On the English layout, q sits to the left of p.
        assertTrue(q.x < KeyboardTestSupport.key(kb, 'p').x);
        assertTrue(darkPixels("en_26.png", q) > 20);
    }

    @Test
    public void persianKeyboardShowsItsLettersRightToLeft() throws Exception {
        Keyboard kb = show("fa", 26);
        assertTrue(((AbstractGBKeyboard) kb).isRightLeft());
        // The key found by code U+0636 must carry that same character as its label and draw it.
        Key zad = KeyboardTestSupport.key(kb, '\u0636');
        assertEquals("\u0636", zad.label.toString());
        assertTrue(darkPixels("fa_26.png", zad) > 20);
    }

    @Test
    public void nineKeyPadShowsLettersAndDigitHints() throws Exception {
        Keyboard kb = show("en", 9);
        Key two = KeyboardTestSupport.key(kb, '2');
        assertEquals("abc", two.label.toString());
        assertTrue(darkPixels("en_9.png", two) > 20);
    }

    @Test
    public void handwritingKeysShowTheirLabels() throws Exception {
        Keyboard kb = show("en", 0);
        // The key with code 65514 on the handwriting keyboard must draw a visible label.
        assertTrue(darkPixels("handwrite.png", KeyboardTestSupport.key(kb, 65514)) > 20);
    }

    @Test
    public void aRedrawBeforeTheViewHasASizeWaitsForIt() throws Exception {
        KeyboardTestSupport.start("en,fa,", "en");
        view = new GBKeyboardView(Robolectric.buildActivity(Activity.class).setup().get(), null);
        Keyboard kb = InputMethodConfigLoader.getNineKeyboard(KeyboardTestSupport.indexOf("en")).getKeyBoard();
        view.setKeyboard(kb);
        // The redraw is asked for while the view still has no size; the label must still appear
        // once the layout below gives it one, with no looper idle in between.
        view.invalidateKeysNeed();
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        assertTrue(darkPixels("en_9_sized_late.png", KeyboardTestSupport.key(kb, '2')) > 20);
    }

    @Test
    public void tapReportsTheKeyAndShowsItsPreview() {
        Keyboard kb = show("en", 26);
        Key q = KeyboardTestSupport.key(kb, 'q');
        touch(MotionEvent.ACTION_DOWN, q);
        idle(100);
        // After 100 ms of holding, the preview shows the key's label.
        assertEquals("q", view.previewText.getText().toString());
        assertEquals(View.VISIBLE, view.previewText.getVisibility());
        touch(MotionEvent.ACTION_UP, q);
        idle(400);
        assertEquals(Arrays.asList((int) 'q'), listener.keys);
        assertEquals(Arrays.asList((int) 'q'), listener.pressed);
    }

    @Test
    public void longPressOpensThePopupCharacters() {
        Keyboard kb = show("en", 26);
        Key e = KeyboardTestSupport.key(kb, 'e');
        touch(MotionEvent.ACTION_DOWN, e);
        // Holding 50 ms past the long-press timeout makes sure the timer has fired.
        idle(KeyboardView.LONGPRESS_TIMEOUT + 50);
        assertTrue(view.isMiniKeyboardShown());
        touch(MotionEvent.ACTION_UP, e);
        idle(100);
        assertFalse(view.isMiniKeyboardShown());
        assertEquals(1, listener.keys.size());
        // The one key reported is one of the four accented e's; `indexOf` takes the int code as a
        // char.
        assertTrue("\u00e9\u00e8\u00ea\u00eb".indexOf(listener.keys.get(0)) >= 0);
    }

    @Test
    public void heldDeleteRepeats() {
        Keyboard kb = show("en", 26);
        Key delete = KeyboardTestSupport.key(kb, 65504);
        touch(MotionEvent.ACTION_DOWN, delete);
        // Holding delete for 600 ms must give at least three reports, all of code 65504.
        idle(600);
        touch(MotionEvent.ACTION_UP, delete);
        idle(100);
        assertTrue(listener.keys.size() >= 3);
        for (int code : listener.keys) {
            assertEquals(65504, code);
        }
    }

    @Test
    public void shiftAndCapsLockChangeLabelsAndTheShiftIcon() {
        Alphabet26Keyboard kb = (Alphabet26Keyboard) show("en", 26);
        DrawableKey shift = (DrawableKey) KeyboardTestSupport.key(kb, 65507);
        Key q = KeyboardTestSupport.key(kb, 'q');
        // Icons are compared by identity, so each shift state must hand out a different Drawable
        // object.
        Drawable offIcon = shift.getKeyIcon();

        // The keyboard state is set first and then the view is told; state 1 makes the q key
        // preview as "Q".
        kb.setShiftState(1);
        view.setShifted(true);
        Drawable onIcon = shift.getKeyIcon();
        assertNotSame(offIcon, onIcon);
        touch(MotionEvent.ACTION_DOWN, q);
        idle(100);
        assertEquals("Q", view.previewText.getText().toString());
        touch(MotionEvent.ACTION_UP, q);
        idle(400);

        kb.setShiftState(2);
        view.setShifted(true);
        assertNotSame(onIcon, shift.getKeyIcon());
        assertTrue(shift.on);
        Drawable icon = shift.getKeyIcon();
        // Setting the shift key's current drawable state picks the state-specific drawable, which
        // `getCurrent` then returns for comparison after the lock is released.
        icon.setState(shift.getCurrentDrawableState());
        Drawable locked = icon.getCurrent();
        tap(q);

        kb.setShiftState(0);
        view.setShifted(false);
        icon.setState(shift.getCurrentDrawableState());
        assertNotSame(locked, icon.getCurrent());
        tap(q);
        // One tap each in state 1, state 2 and state 0 gives Q, Q and then q.
        assertEquals(Arrays.asList((int) 'Q', (int) 'Q', (int) 'q'), listener.keys);
    }

    @Test
    public void aViewWithoutKeyboardStaysEmpty() {
        show("en", 26);
        view.setKeyboard(null);
        // A spec of 0 means unspecified with size 0, and with no keyboard the view measures to
        // zero height.
        view.measure(0, 0);
        assertEquals(0, view.getMeasuredHeight());
    }

    @Test
    public void aKeyboardReloadedSmallerFindsItsKeysWhereTheyNowAre() {
        Keyboard kb = show("en", 26);
        Key p = KeyboardTestSupport.key(kb, 'p');
        // The lookup runs once on the old geometry before the reload, so the check below shows it
        // follows the new key positions.
        kb.getNearestKeys(p.x, p.y);
        int scale = Settings.getKeyboardSacleWidth();
        // The width scale is halved (for example 100 becomes 50) only for the reload, then
        // restored so later reads see the original value.
        Settings.setKeyboardSacleWidth(scale / 2);
        kb.reloadKeyboard();
        Settings.setKeyboardSacleWidth(scale);
        p = KeyboardTestSupport.key(kb, 'p');
        // The keyboard's minimum width is expected to equal p's right edge plus its gap.
        assertEquals(p.x + p.width + p.gap, kb.getMinWidth());
        int[] near = kb.getNearestKeys(p.x + p.width / 2, p.y + p.height / 2);
        // `binarySearch` relies on the nearest-key indices coming back in ascending order.
        assertTrue(Arrays.toString(near), Arrays.binarySearch(near, kb.getKeys().indexOf(p)) >= 0);
    }

    @Test
    public void theKeyPreviewFollowsANewPopupOffset() {
        Key q = KeyboardTestSupport.key(show("en", 26), 'q');
        int[] x = new int[2];
        for (int i = 0; i < 2; i++) {
            // The first pass uses offset 0 and the second uses offset 100; the preview window's x
            // must move by exactly that 100.
            view.setPopupOffset(i * 100, 0);
            touch(MotionEvent.ACTION_DOWN, q);
            idle(100);
            x[i] = ((WindowManager.LayoutParams) view.previewText.getRootView().getLayoutParams()).x;
            touch(MotionEvent.ACTION_UP, q);
            idle(400);
        }
        assertEquals(x[0] + 100, x[1]);
    }
}
