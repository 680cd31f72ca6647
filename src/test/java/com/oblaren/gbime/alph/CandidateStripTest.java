/*
 * Drives a real GBIme service under Robolectric, with native graphics and a 480 by 800 mdpi
 * screen, and checks the candidate bar against what InputEngine computes. setUp builds an activity
 * holding an EditText, creates the service, gives its window a token, connects it to the editor by
 * reflection and then starts input. Each test calls start to pick a language and put the service's
 * candidate bar under the editor. It then types keys through onKey and calls settle to run queued
 * work and draw. Touches are synthetic MotionEvents, and xOf finds where candidates lie by probing
 * rather than computing.
 */
package com.oblaren.gbime.alph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.oblaren.gbime.engine.InputEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The candidate strip, its expanded grid, the composing popup and the balloon, with candidates that
 * the engine computes from keys typed into the running service.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class CandidateStripTest {
    /**
     * At mdpi one dp is one pixel, so the qualifier's 480dp width is 480 pixels, the bar's width
     * here.
     */
    private static final int WIDTH = 480;
    private static final int HIGHLIGHT = 0xFF2F6FD0; // drawable/candidate_hl_bg

    private Activity activity;
    private EditText editor;
    private GBIme ime;
    private CandidateContainer bar;
    private CandidateView strip;
    /**
     * Every candidate the strip reports, in order, filled by the listener that start installs.
     */
    private final List<CandidateInfo> picked = new ArrayList<CandidateInfo>();

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        editor = new EditText(activity);
        root.addView(editor);
        activity.setContentView(root);

        // Only create runs here; the steps below do what the system does when it binds an input
        // method to an editor.
        ime = Robolectric.buildService(GBIme.class).create().get();
        // The system gives the service's window its token before the service shows it.
        Object window = field("mWindow").get(ime);
        java.lang.reflect.Method setToken = window.getClass().getDeclaredMethod("setToken", android.os.IBinder.class);
        setToken.setAccessible(true);
        setToken.invoke(window, new android.os.Binder());
        // The service's started connection and editor info are set directly, so text it commits
        // lands in this EditText.
        EditorInfo info = new EditorInfo();
        info.inputType = InputType.TYPE_CLASS_TEXT;
        set("mStartedInputConnection", editor.onCreateInputConnection(info));
        set("mInputEditorInfo", info);
        ime.onInitializeInterface();
        ime.onStartInput(info, false);
        ime.onStartInputView(info, false);
        layOut(ime.getKeyboardView());
    }

    private static void layOut(View v) {
        // Exactly 480 wide with an unbounded height, so the view takes the height it asks for; the
        // height is kept at least one pixel so bitmaps can be made from it.
        v.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        v.layout(0, 0, WIDTH, Math.max(v.getMeasuredHeight(), 1));
    }

    private static Field field(String name) throws Exception {
        Field f = android.inputmethodservice.InputMethodService.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private void set(String name, Object value) throws Exception {
        field(name).set(ime, value);
    }

    /** Picks the language, then shows the service's candidate bar under the editor. */
    private void start(String language) {
        // Switching only when the language differs keeps the current keyboard when a test asks for
        // the one already active.
        if (!language.equals(KeyboardSwitcher.getCurrentLang().getLanguageCode())) {
            KeyboardSwitcher.switchLanguage(language);
        }
        bar = ime.getActiveCandidateContainer();
        // The bar may still sit in the service's own views, and a view can have only one parent,
        // so it is detached before being added under the editor.
        if (bar.getParent() != null) {
            ((ViewGroup) bar.getParent()).removeView(bar);
        }
        ((ViewGroup) editor.getParent()).addView(bar,
                new LinearLayout.LayoutParams(WIDTH, ViewGroup.LayoutParams.WRAP_CONTENT));
        strip = bar.getCandidatesView();
        final CandidateActionListener service = ime;
        // Wraps the service as the strip's listener and records each pick before the service
        // commits it, so tests can check both the chosen info and the editor.
        strip.setOnCandInfoActionListener(new CandidateActionListener() {
            public void onChooseCandInfo(CandidateInfo info, View view) {
                picked.add(info);
                service.onChooseCandInfo(info, view);
            }
        });
        // settle(0) runs the layout and drawing that give the strip its measured width and
        // candidate positions before any touch.
        settle(0);
    }

    private void type(String keys) {
        for (char c : keys.toCharArray()) {
            ime.onKey(c, null, null, false);
        }
        settle(0);
    }

    /** Runs what is due after the given time, and lays out and draws the bar as a frame would. */
    private void settle(long millis) {
        // Moving the clock makes delayed messages due, such as a long press timeout, before the
        // looper runs them.
        ShadowSystemClock.advanceBy(millis, TimeUnit.MILLISECONDS);
        ShadowLooper.idleMainLooper();
        // Two passes, because the strip's width follows what it draws, and a layout after the
        // first draw can change it.
        for (int i = 0; i < 2; i++) {
            layOut(bar);
            bar.draw(new Canvas(Bitmap.createBitmap(WIDTH, bar.getHeight(), Bitmap.Config.ARGB_8888)));
            ShadowLooper.idleMainLooper();
        }
    }

    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are equal, so a down followed by an up is a quick tap unless
        // the clock moves between them.
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** The x at the middle of the place where a press makes candidate index active. */
    private static float xOf(View v, int index, float y) {
        int first = -1;
        int last = -1;
        // Presses and cancels at every odd x and notes where the wanted candidate becomes active;
        // the cancel ends each probe without picking anything. If candidate 1 is active from x 41
        // to 97, the result is 69, its middle.
        for (int x = 1; x < v.getWidth(); x += 2) {
            touch(v, MotionEvent.ACTION_DOWN, x, y);
            touch(v, MotionEvent.ACTION_CANCEL, x, y);
            // The grid has no active index getter, so its active candidate is looked up in its
            // list.
            int active = v instanceof CandidateView ? ((CandidateView) v).getActiveCandidateIndex()
                    : ((CandidateViewExtend) v).getCandList().indexOf(((CandidateViewExtend) v).getActiveCandidate());
            if (active == index) {
                first = first < 0 ? x : first;
                last = x;
            }
        }
        // x starts at 1, so first stays -1 only when no probe made the candidate active.
        assertTrue("candidate " + index + " not found", first > 0);
        return (first + last) / 2f;
    }

    private static void tap(View v, float x, float y) {
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        touch(v, MotionEvent.ACTION_UP, x, y);
    }

    private static List<String> texts(List<?> infos) {
        List<String> out = new ArrayList<String>();
        for (Object o : infos) {
            out.add(((CandidateInfo) o).getText());
        }
        return out;
    }

    /**
     * Draws the view into a bitmap, writes it under target/candidates for inspection and returns
     * it for pixel checks.
     */
    private static Bitmap png(View v, String name) throws Exception {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        File dir = new File("target/candidates");
        dir.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"));
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return b;
    }

    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // The strip lists what the engine offers for the typed keys, the first one highlighted.
    @Test
    public void englishCandidatesFillTheStripLeftToRight() throws Exception {
        start("en");
        type("hel");
        // The strip's texts must equal the engine's list, in the same order.
        assertEquals(InputEngine.getCandidateList(), texts(strip.getCandList()));
        assertTrue(strip.getCandListSize() > 1);
        assertFalse(strip.isRightLeft());
        assertEquals("hello", strip.getActiveCandidate().getText());
        Bitmap b = png(bar, "strip_en");
        // Four pixels in from the left at mid-height lies on the highlight, so the first candidate
        // is drawn leftmost.
        assertEquals(HIGHLIGHT, b.getPixel(4, b.getHeight() / 2));
        assertTrue(xOf(strip, 0, strip.getHeight() / 2f) < xOf(strip, 1, strip.getHeight() / 2f));
    }

    // The same in a right-to-left language, and a pick by a touch at the right end.
    @Test
    public void persianCandidatesRunRightToLeftAndTheRightmostIsTheFirst() throws Exception {
        start("fa");
        type("سل");
        assertTrue(strip.isRightLeft());
        assertEquals("سلام", strip.getActiveCandidate().getText());
        Bitmap b = png(bar, "strip_fa");
        // In right-to-left order the highlight sits four pixels in from the right edge.
        assertEquals(HIGHLIGHT, b.getPixel(b.getWidth() - 4, b.getHeight() / 2));
        int[] at = new int[2];
        strip.getLocationInWindow(at);
        int[] barAt = new int[2];
        bar.getLocationInWindow(barAt);
        // Converts a point ten pixels in from the bar's right edge into strip coordinates: with
        // the strip 40 pixels into the bar, x is 480 - 10 - 40 = 430.
        tap(strip, WIDTH - 10 - (at[0] - barAt[0]), strip.getHeight() / 2f);
        assertEquals(1, picked.size());
        assertEquals(0, picked.get(0).getIndex());
        assertEquals("سلام", picked.get(0).getText());
    }

    // A touch picks the candidate under the finger; the service commits it.
    @Test
    public void touchingACandidatePicksItsTextAndIndex() {
        start("en");
        type("hel");
        String second = (String) InputEngine.getCandidateList().get(1);
        tap(strip, xOf(strip, 1, strip.getHeight() / 2f), strip.getHeight() / 2f);
        assertEquals(1, picked.size());
        assertEquals(1, picked.get(0).getIndex());
        assertEquals(second, picked.get(0).getText());
        assertTrue(editor.getText().toString(), editor.getText().toString().startsWith(second));
    }

    // The active candidate moves; moving past the visible ones scrolls the strip, and the
    // strip pages forward and back.
    @Test
    public void movingTheActiveCandidateScrollsAndPagesTheStrip() throws Exception {
        start("en");
        type("he");
        HorizontalScrollView scroller = (HorizontalScrollView) bar.findViewById(R.id.candidates_scroller);
        int count = strip.getCandListSize();
        assertTrue(strip.getMeasuredWidth() > scroller.getWidth());
        assertTrue(strip.activeCursorRight());
        assertEquals(1, strip.getActiveCandidateIndex());
        // Moves right one candidate at a time, letting the scroll run 300 ms each step, until the
        // scroller leaves 0 or the last candidate is reached.
        while (scroller.getScrollX() == 0 && strip.getActiveCandidateIndex() < count - 1) {
            strip.activeCursorRight();
            settle(300);
        }
        assertTrue(scroller.getScrollX() > 0);
        int active = strip.getActiveCandidateIndex();
        strip.activeCursorLeft();
        assertEquals(active - 1, strip.getActiveCandidateIndex());

        settle(300);
        Thread.sleep(250); // pages turn only 200 ms (wall clock) after the last scroll
        int before = scroller.getScrollX();
        // After the wait a page turn must be possible in each direction, and each turn moves the
        // scroll position that way.
        assertTrue(strip.canTurnNextPage());
        strip.scrollNextPage();
        settle(300);
        int next = scroller.getScrollX();
        assertTrue(next > before);
        Thread.sleep(250);
        assertTrue(strip.canTurnPrevPage());
        strip.scrollPrevPage();
        settle(300);
        assertTrue(scroller.getScrollX() < next);

        // Past the last page and back: the strip is as wide as the page it shows again.
        strip.turnNextPage();
        strip.turnPrevPage();
        assertTrue(strip.getCandListSize() > 1);
        assertTrue(strip.getMeasuredWidth() > scroller.getWidth());
    }

    // The arrow opens the grid in place of the keyboard; a touch there picks a candidate and
    // brings the strip back.
    @Test
    public void theArrowOpensTheGridAndAPickThereRestoresTheStrip() throws Exception {
        start("en");
        type("he");
        ImageButton arrow = (ImageButton) bar.findViewById(R.id.candidate_expand_button);
        assertTrue(arrow.isEnabled());
        android.graphics.drawable.Drawable closed = arrow.getDrawable();
        // A press alone opens the grid, and the arrow's drawable changes.
        touch(arrow, MotionEvent.ACTION_DOWN, 2, 2);
        assertNotSame(closed, arrow.getDrawable());

        // The grid lives in the service's window, so it is searched for from that window's decor
        // view.
        CandidateViewExtend grid = find(ime.getWindow().getWindow().getDecorView(), CandidateViewExtend.class);
        assertNotNull(grid);
        List<String> all = texts(strip.getCandList());
        List<String> shown = texts(grid.getCandList());
        // The grid shows the tail of the strip's list: with 12 in the strip and 8 in the grid, the
        // grid holds items 4 to 11.
        assertEquals(all.subList(all.size() - shown.size(), all.size()), shown);
        layOut(grid);
        png(grid, "grid_en");

        CandidateInfo first = grid.getCandidateInfoById(0);
        // A tenth of the grid's height must lie in the row holding candidate 0, or xOf fails.
        float y = grid.getHeight() / 10f;
        tap(grid, xOf(grid, 0, y), y);
        assertTrue(editor.getText().toString().startsWith(first.getText()));
        // After the pick the arrow has its closed drawable again, and the grid is detached from
        // its parent.
        assertSame(closed, arrow.getDrawable());
        assertNull(grid.getParent());
    }

    // The composing text shows in a popup just above the bar, or in the hardware bar itself.
    @Test
    public void theComposingTextShowsAboveTheBar() {
        start("en");
        type("hel");
        LinearLayout layout = (LinearLayout) LayoutInflater.from(ime).inflate(R.layout.composing_container, null);
        ComposingView composing = (ComposingView) layout.getChildAt(0);
        PopupWindow window = new PopupWindow(ime);
        window.setContentView(layout);
        // ComposingPopup anchors to the strip bar; its window must then show narrower than the
        // screen and with some height.
        new ComposingPopup(window).show(composing, bar);
        ShadowLooper.idleMainLooper();
        assertTrue(window.isShowing());
        assertTrue(window.getWidth() > 0 && window.getWidth() < WIDTH);
        assertTrue(window.getHeight() > 0);

        // With the hardware bar the composing text goes into its composing_text view instead.
        CandidateContainer hard = (CandidateContainer) LayoutInflater.from(ime).inflate(R.layout.candidate_container_hard, null);
        hard.init(ime, new BalloonHint(ime, hard, 0));
        new ComposingPopup(new PopupWindow(ime)).show(composing, hard);
        assertEquals("hel", ((TextView) hard.findViewById(R.id.composing_text)).getText().toString());
    }

    // A held candidate gets a balloon with its text; lifting the finger dismisses it.
    @Test
    public void aHeldCandidateShowsItsBalloon() {
        start("en");
        type("hel");
        float y = strip.getHeight() / 2f;
        float x = xOf(strip, 1, y);
        touch(strip, MotionEvent.ACTION_DOWN, x, y);
        // Moving the clock 200 ms with the finger down is enough for the balloon to appear.
        settle(200);
        PopupWindow balloon = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(balloon instanceof BalloonHint);
        assertTrue(balloon.isShowing());
        // The balloon's text is that of the pressed candidate, index 1.
        assertEquals(strip.getCandidateInfoById(1).getText(), ((TextView) balloon.getContentView()).getText().toString());
        touch(strip, MotionEvent.ACTION_CANCEL, x, y);
        ShadowLooper.idleMainLooper();
        assertFalse(balloon.isShowing());
    }

    // A quick tap picks the candidate but shows no balloon afterwards.
    @Test
    public void aQuickTapLeavesNoBalloonBehind() {
        start("en");
        type("hel");
        float y = strip.getHeight() / 2f;
        float x = xOf(strip, 1, y);
        PopupWindow before = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        tap(strip, x, y);
        // Half a second after the tap, any balloon posted by the press would be showing, so the
        // latest popup must be the earlier one or closed.
        settle(500);
        PopupWindow after = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(after == before || !after.isShowing());
    }

    // Long candidates: the strip is as wide as what it draws, so the last candidate can be reached.
    @Test
    public void theLastCandidateCanBeReachedAtTheEndOfTheStrip() {
        start("en");
        type("he");
        int last = strip.getCandListSize() - 1;
        // The tap is in the strip's own coordinates, three pixels from its right end, and picks
        // the last candidate only if the strip is wide enough to hold all it draws.
        strip.setActiveCandidate(last);
        assertEquals(last, strip.getActiveCandidateIndex());
        tap(strip, strip.getWidth() - 3, strip.getHeight() / 2f);
        assertEquals(last, picked.get(0).getIndex());
    }

    // The grid keeps its candidates when the strip is emptied behind it.
    @Test
    public void theGridKeepsItsListWhenTheStripResets() {
        start("en");
        type("he");
        AssociationCandidateProvider provider = new AssociationCandidateProvider();
        // The provider gets the strip's list before the reset, as the grid holds its own.
        provider.setCandidates(strip.getCandList());
        int size = strip.getCandListSize();
        // Resetting the bar empties the strip and shows the raw_left view.
        bar.reset();
        assertEquals(0, strip.getCandListSize());
        assertEquals(View.VISIBLE, bar.findViewById(R.id.raw_left).getVisibility());
        provider.init();
        // Next and prev move the current index: with 10 candidates, from 7 next gives 8, and prev
        // then gives 7.
        provider.setCurrCandidateIndex(size - 3);
        assertEquals(size - 2, provider.getNextCandidateInfo().getIndex());
        assertEquals(size - 3, provider.getPrevCandidateInfo().getIndex());
    }
}
