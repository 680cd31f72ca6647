/*
 * Renders a soft keyboard and turns touches on it into calls on a KeyActionListener. Keys are
 * painted into an off-screen bitmap. Callers mark a dirty rectangle, either the whole view through
 * invalidateAll or one key through invalidateKeyIndex; drawKeysToBuffer repaints only that area,
 * and onDraw copies the bitmap to the screen. onTouchEvent maps pointers to keys with findKeyIndex
 * and updates shared state: touch, swipe and pending key indices, multitap counters, and latches
 * for modifiers, function keys and aborted presses. That state decides whether sendKeyAt,
 * trySwipeInput or releaseModifier produces output on release. Delayed handler messages time
 * previews, key repeat, long press and multitap, and a long press can open a popup mini keyboard
 * that receives forwarded touches until release.
 */
package com.oblaren.gbime.alph;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.oblaren.gbime.alph.alphabet.Alphabet26Keyboard;
import com.oblaren.gbime.alph.alphabet.Alphabet26Layout;
import com.oblaren.gbime.alph.alphabet.AlphabetHardKeyboard;
import com.oblaren.gbime.alph.alphabet.NineKeyLayout;
import com.oblaren.gbime.alph.alphabet.NumberAlphabet;
import com.oblaren.gbime.alph.fa.log.Logger;
import com.oblaren.gbime.alph.fa.settings.Settings;
import com.oblaren.gbime.alph.fa.settings.SettingsDefault;
import com.oblaren.gbime.alph.skin.SkinManager;
import com.oblaren.gbime.engine.CharClassifier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A View that owns one keyboard layout at a time. It also owns its preview popup, its mini
 * keyboard popup and the cached mini keyboard containers. setKeyboard and
 * setOnKeyboardActionListener must both be called before touch input arrives. Key lookup
 * dereferences the keyboard and the keys array, and sending a key calls the listener without a
 * null check.
 */
public class KeyboardView extends View {

    /*********************************************************************************************/
    /* Popup window for preview text */
    private PopupWindow previewPopup;
    /**
     * Pixel offset added to the preview's y position in showPreview, read from a dimension
     * resource in the constructor.
     */
    private int previewOffset;
    TextView previewText;
    private int previewX;
    private int previewY;
    /**
     * Index of the key currently drawn as pressed. updatePreviewKey compares the old and new
     * values to release one key and press the other.
     */
    private int previewKeyIndex = NOT_A_KEY;
    /**
     * Static, so every instance shares it, the mini keyboard views included. It is reloaded from
     * Settings in the constructor and in setKeyboard, and setPreviewEnabled writes it too.
     */
    private static boolean previewEnabled = true;

    private PopupWindow miniPopup;
    /**
     * Vertical offset of the mini keyboard's content from this view's origin. createMiniEvent
     * subtracts it to turn this view's coordinates into the mini keyboard's coordinates.
     */
    private int miniOffsetY;
    /**
     * Horizontal counterpart of miniOffsetY. It is computed from the clamped popupX in
     * openMiniKeyboard.
     */
    private int miniOffsetX;
    /**
     * Starting left position of the mini keyboard in view coordinates: the key's x plus padding,
     * later shifted to centre the popup on the key.
     */
    private int miniX;
    /**
     * Starting top of the mini keyboard: the key's y plus padding, minus the container's measured
     * height so the popup sits above the key.
     */
    private int miniY;

    /* Listener for virtual key presses */
    KeyActionListener keyListener;
    /*********************************************************************************************/

    /* The keyboard bitmap for faster updates */
    private Bitmap bufferBitmap;

    /**
     * Layout currently shown. Null until setKeyboard. While it is null, onMeasure reports only the
     * padding and drawKeysToBuffer draws nothing.
     */
    private Keyboard keyboard;
    /**
     * Array copy of keyboard.getKeys(), taken in setKeyboard. The indices returned by
     * getNearestKeys and stored in the touch, swipe, pending and preview fields all point into
     * this array.
     */
    private Key[] keys;

    /*
     * Cache key Drawables for improved performance
     */
    private Paint textPaint;
    /**
     * Default key background from the skin. The constructor reads its padding into keyPad, so
     * every label and icon inset follows this drawable's padding.
     */
    private Drawable keyBackground;
    /* The working canvas for the above working bitmap. */
    private Canvas bufferCanvas;
    /** The dirty region in the keyboard bitmap. */
    private Rect dirtyRect = new Rect();

    /* Popup window for mini keys */
    private View miniKeyboardContainer;
    /**
     * KeyboardView inside the current mini keyboard container. Touches arriving while
     * miniKeyboardShown is set are translated and passed to it.
     */
    private KeyboardView miniKeyboardView;

    /**
     * Squared pixel radius inside which a key still counts as touched when proximity correction is
     * on. It stays 0 until computeProximityThreshold runs, and a threshold of 0 admits no key by
     * distance alone.
     */
    private int proximityThresholdSq;

    /**
     * Display density. It converts the fixed dp amounts used for mini keyboard touch offsets,
     * label shrinking and move thresholds into pixels.
     */
    float density;

    /**
     * Screen width in pixels, read once at construction. It is used to stretch right-edge keys and
     * to snap the measured width to the full screen.
     */
    private int keyboardWidth = 0;

    /**
     * Delay in ms before MSG_LONGPRESS_KEY fires. It is public and static, and setKeyboard
     * overwrites it from Settings each time a layout is set.
     */
    public static int LONGPRESS_TIMEOUT = 250;

    /**
     * Length of the candidate arrays: nearestDistances here and the code array built in sendKeyAt.
     */
    private static int maxCandidates = 32;
    /** Distances of the nearest key codes */
    private int[] nearestDistances;

    /**
     * Window in ms in which a second tap on the same multi-code key advances multitap instead of
     * starting over. It is also the delay before MSG_TOUCHLOCK_KEY after each multitap tap.
     */
    public static int MULTITAP_INTERVAL = 800;

    /**
     * Time of the last sent key. resetMultitap sets it to -1, so the next tap falls outside any
     * multitap window.
     */
    private long lastKeyTime;
    /**
     * Event time of the latest ACTION_DOWN. trySwipeInput only accepts a swipe that ends within
     * 250 ms of this.
     */
    private long keyDownTime;
    /**
     * Time of the previous event counted toward longPressElapsed. It is set on down and never
     * advanced during moves, so each move adds the whole time since down.
     */
    private long lastEventTime;
    /**
     * True while the touched key has more than one code. Both sendKeyAt and getKeyLabel then work
     * on codes[multitapIndex] rather than codes[0].
     */
    private boolean multitapActive;
    /**
     * Key index of the previous tap. updateMultitap compares it with the new key to decide whether
     * multitap continues.
     */
    private int previousKeyIndex;
    /**
     * Position within the key's codes for multitap. It is -1 right after a new sequence starts,
     * and sendKeyAt turns that into 0 on the first send.
     */
    private int multitapIndex;
    /**
     * Code last sent by multitap, or 0 when none is pending. flushMultitap reports it to the
     * listener and clears it.
     */
    private int multitapCode = 0;
    /**
     * Static array shared by all instances and passed as keyCodes with code 65504. Slot 1 holds
     * the current multitap code and slot 2 the previous one; flushMultitap zeroes both.
     */
    private static final int[] multitapCodes = { 65504, 0, 0 };
    /**
     * Key under the primary pointer. Long press, modifier handling and sendKeyAt all act on this
     * index, not on the coordinates they are given.
     */
    private int touchKeyIndex = NOT_A_KEY;
    /**
     * Key where the gesture started, set only on ACTION_DOWN. trySwipeInput measures the vertical
     * travel from this key.
     */
    private int swipeKeyIndex = NOT_A_KEY;
    /**
     * Key being auto-repeated, or NOT_A_KEY. While it is set, release does not send the key again,
     * because repeatKeyPress already sent it on down.
     */
    private int pendingKeyIndex = NOT_A_KEY;
    /**
     * Time the pointer has stayed on touchKeyIndex. Moves accumulate it, and it is reset to 0
     * whenever the pointer changes key.
     */
    private long longPressElapsed;

    /* Layout of the mini keyboard popup */
    private int miniLayoutId;
    /**
     * View the preview popup is anchored to. A mini keyboard view gets its parent's view through
     * setPopupParent, and the preview is shown only while this view is on screen.
     */
    private View popupParent;

    /*
     * Cached mini keyboard views by popup keyboard id
     */
    private Map miniKeyboardCache;

    /* Miscellaneous constants */
    private static final int NOT_A_KEY = -1;

    /* Message codes */
    private static final int MSG_SHOW_PREVIEW = 1;
    /**
     * Delays used with these messages in this class: show preview 80 ms, flash preview 300 ms,
     * repeat key 333 ms, long press LONGPRESS_TIMEOUT and touch lock MULTITAP_INTERVAL.
     */
    private static final int MSG_FLASH_PREVIEW = 2;
    private static final int MSG_REPEAT_KEY = 3;
    private static final int MSG_LONGPRESS_KEY = 4;
    private static final int MSG_TOUCHLOCK_KEY = 5;

    /**
     * Rows in the open mini keyboard: the container's measured height divided by the first key's
     * rowHeight. onTouchEvent uses it to choose where the first forwarded touch lands.
     */
    private int miniRowCount;
    /**
     * Columns in the open mini keyboard: the measured width divided by the first key's width. A
     * value of 1 marks the language list, and 3 together with 3 rows marks the centred case.
     */
    private int miniColCount;
    /**
     * Set after the mini popup is shown and cleared on dismissal. While it is true, onTouchEvent
     * forwards every event and skips normal key handling.
     */
    private boolean miniKeyboardShown;
    /**
     * Makes onDraw repaint the buffer before copying it. invalidateAll and setBackgroundDimAmount
     * set it, and drawKeysToBuffer clears it.
     */
    private boolean needsRedraw;
    /**
     * Window position of this view plus popupOffsetX/Y, read lazily in showPreview. It is cached
     * until setPopupOffset sets it back to null.
     */
    private int[] windowLocation;

    private Paint hintPaint;
    /**
     * Twelve slots, reset to NOT_A_KEY on every release and cancel.
     */
    private int[] touchedKeys = new int[12];
    private int keyPaddingX;

    // Stuff for local gesture detection
    private GestureDetector gestureDetector;
    /**
     * Down time given to every synthetic event for the mini keyboard. openMiniKeyboard sets it
     * before sending the first event, so the forwarded events form one gesture.
     */
    private long downTime;

    /**
     * Amount scaleHeight changes per zoom step. It is static, so all instances share it.
     */
    private static int scaleStep = 1;
    /**
     * Row-height scale, stored through Settings and reloaded in setKeyboard. zoomIn and zoomOut
     * move it by scaleStep.
     */
    private static int scaleHeight = 0;

    // Drawable state of keys that have a popup keyboard
    private static final int[] longPressableState = { android.R.attr.state_long_pressable };

    /**
     * Rect reused by drawKeysToBuffer to read the canvas clip, so no Rect is allocated per draw.
     */
    private Rect clipBounds = new Rect(0, 0, 0, 0);
    /**
     * Padding of keyBackground. Labels, hints and icons are centred in the key minus this inset.
     */
    private Rect keyPad;
    /**
     * Label size for keys with one or two characters when the key gives no size of its own.
     * Preview text uses it too, scaled by 1.3 for one-character labels.
     */
    private int labelTextSize;
    private int functionTextSize;
    private int smallLabelTextSize;
    private int mediumLabelTextSize;
    private int textColor;
    private int shadowColor;
    private int previewShadowColor;
    private int functionTextColor;
    private int activeTextColor;
    private int smallTextColor;

    /**
     * Background drawn behind the mini keyboard.
     */
    private Drawable miniBackground;
    /**
     * Background for keys that are not DrawableKey instances. It is also used for DrawableKeys on
     * an empty keyboard.
     */
    private Drawable miniKeyBackground;

    /**
     * Shadow radius used for key labels and the preview text.
     */
    private float shadowRadius;
    /**
     * Pixel size for the small hint character drawn in a key's top-right corner.
     */
    private int hintTextSize;
    /**
     * Icons drawn as corner hints when the hint character is an icon code.
     */
    private Drawable netIcon, smileIcon, settingsIcon;

    /**
     * Position of the first move seen while the mini keyboard is open. A value of 0 means nothing
     * is recorded, and dismissMiniKeyboard resets both to 0.
     */
    int miniTouchX = 0, miniTouchY = 0;
    /**
     * Counts moves of at least 2.5 dp from miniTouchX/Y. Once it reaches 1, miniSwiped is set and
     * forwarded touches follow the finger.
     */
    int miniMoveCount = 0;
    /**
     * Once true, the forwarded touch follows the finger instead of a fixed start point inside the
     * mini keyboard.
     */
    boolean miniSwiped = false;

    Resources resources;

    /**
     * Constructor used when the view is inflated from XML. It delegates with style 0.
     */
    public KeyboardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Loads all skin drawables, colours and dimension resources, creates the preview and mini
     * popups, the paints and the gesture detector, and reads the screen width and orientation.
     * keyBackground must be loaded before its padding is copied into keyPad. resetMultitap runs
     * before any listener is set; multitapCode starts at 0, so flushMultitap makes no listener
     * call.
     */
    public KeyboardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater inflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        resources = context.getResources();

        keyBackground = SkinManager.getDrawable("keyboard_key_bg");

        miniKeyBackground = SkinManager.getDrawable("keyboard_key_mini_bg");
        miniBackground = SkinManager.getDrawable("keyboard_mini_background");

        // Resource ids here are compiled constants and are used as they stand.
        keyPaddingX = resources.getDimensionPixelSize(2131361795);

        previewOffset = resources.getDimensionPixelOffset(2131361793);

        labelTextSize = context.getResources().getDimensionPixelSize(2131361807);
        textColor = SkinManager.getColor("keyboard_text_color");

        functionTextColor = SkinManager.getColor("key_textColor_function");
        activeTextColor = SkinManager.getColor("key_textColor_active");
        smallTextColor = SkinManager.getColor("key_textColor_num_small");
        smallLabelTextSize = resources.getDimensionPixelSize(2131361808);
        mediumLabelTextSize = resources.getDimensionPixelSize(2131361809);
        functionTextSize = resources.getDimensionPixelSize(2131361810);
        hintTextSize = resources.getDimensionPixelSize(2131361811);
        // A non-zero layout id allows handleLongPress to open mini keyboards. openMiniKeyboard
        // inflates this layout for each new popup id.
        miniLayoutId = 2130903058;

        shadowColor = SkinManager.getColor("keyboard_shadow_color");
        previewShadowColor = SkinManager.getColor("keyboard_key_preview_shadow_color");
        shadowRadius = resources.getDimension(2131361792);

        setBackgroundDrawable(SkinManager.getDrawable("keyboard_background"));

        // A dim amount of 0 means drawKeysToBuffer draws no dimming overlay.
        dimAmount = 0.0f;

        // Set up the popups
        previewPopup = new PopupWindow(context);
        previewText = (TextView) inflate.inflate(2130903057, null);
        previewText.setTextColor(SkinManager.getColor("keyboard_key_preview_text_color"));
        previewText.setBackgroundDrawable(SkinManager.getDrawable("keyboard_key_feedback_background"));
        previewPopup.setContentView(previewText);
        previewPopup.setBackgroundDrawable(null);
        // Settings value, reloaded again in setKeyboard.
        previewEnabled = Settings.isShowKeyPreview();
        // The preview popup does not take touches, so events keep reaching this view while it is
        // shown.
        previewPopup.setTouchable(false);

        miniPopup = new PopupWindow(context);
        miniPopup.setBackgroundDrawable(null);

        // Anchored to this view by default. A mini keyboard's parent replaces it through
        // setPopupParent.
        popupParent = this;

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        // Size 0 is a placeholder. drawKeysToBuffer sets the text size for every key before
        // drawing its label.
        textPaint.setTextSize(0);
        textPaint.setTextAlign(Paint.Align.CENTER);

        hintPaint = new Paint();
        hintPaint.setAntiAlias(true);
        hintPaint.setTextSize(hintTextSize);
        // Left aligned because hint x positions are computed as the key's right edge minus the
        // measured text width.
        hintPaint.setTextAlign(Paint.Align.LEFT);

        keyPad = new Rect(0, 0, 0, 0);

        // Holds candidate distances in ascending order, filled by findKeyIndex when it collects
        // codes.
        nearestDistances = new int[maxCandidates];

        miniKeyboardCache = new HashMap();

        // Copies the background padding into keyPad. Every later label and icon position is
        // measured from this inset.
        keyBackground.getPadding(keyPad);
        // Sets the multitap fields to their idle values: no previous key, index 0 and lastKeyTime
        // -1.
        resetMultitap();

        initGestureDetector();

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Width used by right-edge key stretching and by the width snapping in onMeasure.
        keyboardWidth = metrics.widthPixels;

        int orientation = getResources().getConfiguration().orientation;
        // Largest number of mini keyboard columns before openMiniKeyboard wraps to more rows: 10
        // in portrait, 12 otherwise.
        miniMaxKeysPerRow = orientation == Configuration.ORIENTATION_PORTRAIT ? 10 : 12; // default max keys per row

        smileIcon = SkinManager.getDrawable("key_sym_smile");
        netIcon = SkinManager.getDrawable("key_sym_net");
        // Settings hint icon, taken from app resources rather than the skin.
        settingsIcon = resources.getDrawable(2130837564);

        this.density = resources.getDisplayMetrics().density;
    }

    /**
     * Euclidean distance. onTouchEvent uses it to measure finger travel while the mini keyboard is
     * open.
     */
    private float distance(float x1, float y1, float x2, float y2) {
        float xDist = x1 - x2;
        float yDist = y1 - y2;
        return (float) Math.sqrt(xDist * xDist + yDist * yDist);
    }

    /**
     * Looks up the keys near (x, y) and returns the last one whose bounds contain the point. When
     * none does, it returns the nearest key within the proximity threshold, and otherwise
     * NOT_A_KEY. Only keys whose first code is above 32 are candidates by distance. When
     * closestKeyCodes is non-null it is filled with those keys' codes, ordered by distance. The
     * point must already be in keyboard coordinates, meaning padding is subtracted.
     */
    private int findKeyIndex(int x, int y, int[] closestKeyCodes) {
        final Key[] keys = this.keys;
        // key containing the point
        int primaryIndex = NOT_A_KEY;
        int closestKeyIndex = NOT_A_KEY;
        // Starting one above the threshold lets any key inside the threshold win. With proximity
        // correction off, distance stays 0, so the first key that contains the point sets
        // closestKeyIndex.
        int minDistance = proximityThresholdSq + 1;

        // Cleared on every call so the sorted insertion below starts with empty slots.
        Arrays.fill(nearestDistances, Integer.MAX_VALUE);
        int[] nearestKeyIndices = keyboard.getNearestKeys(x, y);

        final int max = nearestKeyIndices.length;

        for (int i = 0; i < max; i++) {
            final Key key = keys[nearestKeyIndices[i]];
            final int codeDepth = key.codes.length;

            int distance = 0;

            boolean isInside = key.isInside(x, y);

            if (proximityCorrection) {
                distance = key.squaredDistanceFrom(x, y);
            }

            // A key qualifies when it is inside the threshold with correction on, or when it
            // contains the point. The codes[0] > 32 test keeps space and control codes out of the
            // candidate list.
            if (((proximityCorrection && distance < proximityThresholdSq) || isInside) && key.codes[0] > 32) {

                if (distance < minDistance) {
                    minDistance = distance;
                    closestKeyIndex = nearestKeyIndices[i];
                }

                if (closestKeyCodes == null) {
                    continue;
                }

                // Insertion sort: finds the first slot farther than this key, shifts the tail
                // right by codeDepth and writes all of the key's codes there with the same
                // distance. Example: distances [5, 9, ∞, …] and a key with two codes at distance 7
                // give [5, 7, 7, 9, …].
                for (int j = 0; j < nearestDistances.length; j++) {

                    if (nearestDistances[j] > distance) {

                        final int bound = nearestDistances.length - j - codeDepth;

                        System.arraycopy(nearestDistances, j, nearestDistances, j + codeDepth, bound);
                        System.arraycopy(closestKeyCodes, j, closestKeyCodes, j + codeDepth,
                                closestKeyCodes.length - j - codeDepth);

                        for (int k = 0; k < codeDepth; k++) {
                            closestKeyCodes[j + k] = key.codes[k];
                            nearestDistances[j + k] = distance;
                        }

                        break;
                    }
                }
            }

            // Containment wins over distance. With several containing keys, the last one in
            // getNearestKeys order is kept.
            if (isInside) {
                primaryIndex = nearestKeyIndices[i];
            }
        }

        return primaryIndex == NOT_A_KEY ? closestKeyIndex : primaryIndex;
    }

    /**
     * Upper-cases the code only when the keyboard is shifted and the code is a lower-case letter.
     * Digits, symbols and upper-case codes pass through, and the key argument is not read.
     */
    private int adjustCase(Key key, int primaryCode) {
        if (keyboard.isShifted() && Character.isLowerCase(primaryCode)) {
            primaryCode = Character.toUpperCase(primaryCode);
        }

        return primaryCode;
    }

    /**
     * Turns a point in this view into an event for the mini keyboard by subtracting miniOffsetX/Y.
     * Points up to 50 dp outside the left or top edge snap to 10 dp inside it, and points up to 50
     * dp past the right or bottom edge snap to 10 dp inside that edge. Example with density 2:
     * adjust is 20 and gap is 100, so adjustX -40 becomes 20. With a width of 300, adjustX 350
     * becomes 280.
     */
    private MotionEvent createMiniEvent(int action, int x, int y, long when) {
        int adjustX = x - miniOffsetX;
        int adjustY = y - miniOffsetY;

        int adjust = (int) (10 * density);
        int gap = (int) (50 * density);

        if (adjustX >= -gap && adjustX <= 0) {
            adjustX = adjust;
        } else {
            final int mWidth = miniKeyboardContainer.getMeasuredWidth();
            if (adjustX >= mWidth && adjustX <= mWidth + gap) {
                adjustX = mWidth - adjust;
            }
        }

        if (adjustY < -gap || adjustY > 0) {
            final int mHeight = miniKeyboardContainer.getMeasuredHeight();
            if (adjustY >= mHeight && adjustY <= mHeight + gap) {
                adjustY = mHeight - adjust;
            }
        } else {
            adjustY = adjust;
        }

        return MotionEvent.obtain(downTime, when, action, adjustX, adjustY, 0);
    }

    /**
     * Upper-cases the whole label only when the keyboard is shifted, the key has no text, and the
     * label's first and last characters are both lower case. Example: "ab" becomes "AB", while
     * "a1" and "aB" stay as they are. A null label is returned unchanged.
     */
    private CharSequence adjustLabel(Key key, CharSequence label) {
        if (keyboard.isShifted()) {
            if (key.text == null) {
                if (label != null && label.length() > 0
                        && Character.isLowerCase(label.charAt(0))) {

                    if (Character.isLowerCase((label.charAt(label.length() - 1)))) {
                        label = label.toString().toUpperCase();
                    }
                }
            }
        }
        return label;
    }

    /**
     * Moves the pressed highlight and preview to index. NOT_A_KEY releases the current key.
     */
    private void setPressedKey(int index) {
        updatePreviewKey(index, null);
    }

    /**
     * Sends the key at touchKeyIndex; x and y are only used for the candidate lookup. Text keys go
     * to onText and are committed with -1. Multi-code keys take the multitap path. With a function
     * latch set, the last popup character is sent instead of the primary code. Every path records
     * the key and time, which updateMultitap reads on the next tap.
     */
    private void sendKeyAt(int x, int y, long when) {
        int keyIndex = touchKeyIndex;
        if (keyIndex == NOT_A_KEY || keyIndex >= keys.length) {
            return;
        }
        final Key key = keys[keyIndex];

        // A key with text sends the whole string and is committed with -1 instead of a code. While
        // a function latch is active, this also marks the latch as consumed.
        if (key.text != null) {
            keyListener.onText(key.text);
            keyListener.onKeyCommitted(-1);
            if (functionLatched) {
                keyConsumed = true;
            }
        }
        else {
            int primaryCode = key.codes[0];
            int[] codes = new int[maxCandidates];
            Arrays.fill(codes, NOT_A_KEY);
            findKeyIndex(x, y, codes);
            int[] keyCodes = key.codes;

            // multitapIndex is -1 only on the first tap of a sequence; that tap picks codes[0]
            // without sending 65504. Later taps first send 65504 with the previous and current
            // codes in multitapCodes, then the current code. The touch-lock message is rescheduled
            // so it fires MULTITAP_INTERVAL after the latest tap.
            if (multitapActive) {
                if (multitapIndex != -1) {
                    multitapCodes[2] = multitapCodes[1];
                    multitapCodes[1] = key.codes[multitapIndex];
                    dispatchKey(65504, multitapCodes, key.label, multitapActive);
                }
                else {
                    multitapIndex = 0;
                    multitapCodes[1] = key.codes[multitapIndex];
                }
                multitapCode = key.codes[multitapIndex];
                dispatchKey(multitapCode, keyCodes, key.label, multitapActive);

                keyListener.onKeyCommitted(multitapCode);
                handler.removeMessages(MSG_TOUCHLOCK_KEY);
                handler.sendMessageDelayed(handler.obtainMessage(MSG_TOUCHLOCK_KEY), MULTITAP_INTERVAL);
            }
            else {

                // With a function latch, the key's last popup character replaces its primary code.
                // The character is previewed, the preview is flashed away after 300 ms, and the
                // latch is marked consumed so releaseModifier reports the release.
                if (functionLatched) {
                    CharSequence seq = key.popupCharacters;
                    if (seq != null && seq.length() >= 1) {
                        final char c = seq.charAt(seq.length() - 1);
                        String t = String.valueOf(c);
                        showPreview(touchKeyIndex, t);

                        handler.sendMessageDelayed(handler.obtainMessage(MSG_FLASH_PREVIEW), 300);
                        dispatchKey(c, null, t, false);

                        keyListener.onKeyCommitted(c);
                    }
                    else {
                        dispatchKey(primaryCode, keyCodes, key.label, multitapActive);
                        keyListener.onKeyCommitted(primaryCode);
                    }

                    keyConsumed = true;
                }
                else {
                    dispatchKey(primaryCode, keyCodes, key.label, multitapActive);
                    keyListener.onKeyCommitted(primaryCode);
                }

            }
        }
        // Both values are read by updateMultitap on the next down to decide whether this was a
        // repeated tap.
        previousKeyIndex = keyIndex;
        lastKeyTime = when;

    }

    /**
     * Releases the previously pressed key, presses keyIndex and redraws both. It then schedules
     * the preview. If the preview is already visible, it moves at once. Otherwise it appears after
     * 80 ms. Moving to no key while the preview shows schedules a flash in 300 ms. Nothing changes
     * when the index is unchanged. t overrides the preview text.
     */
    private void updatePreviewKey(int keyIndex, String t) {
        int oldKeyIndex = previewKeyIndex;
        PopupWindow previewPopup = this.previewPopup;

        previewKeyIndex = keyIndex;

        final Key[] keys = this.keys;
        // Release the old key and press the new key
        if (oldKeyIndex != previewKeyIndex) {
            // The bound check guards against indices left over from a previous, larger layout.
            if (oldKeyIndex != NOT_A_KEY && keys.length > oldKeyIndex) {
                keys[oldKeyIndex].onReleased(previewKeyIndex == NOT_A_KEY);
                invalidateKeyIndex(oldKeyIndex);
            }
            if (previewKeyIndex != NOT_A_KEY && keys.length > previewKeyIndex) {
                keys[previewKeyIndex].onPressed();
                invalidateKeyIndex(previewKeyIndex);
            }
        }

        // Preview scheduling is skipped on an empty keyboard, when previews are off, or when the
        // key did not change.
        if (oldKeyIndex != previewKeyIndex && previewEnabled && !isKeyboardEmpty()) {

            handler.removeMessages(MSG_SHOW_PREVIEW);

            if (previewPopup.isShowing()) {
                if (keyIndex == NOT_A_KEY) {
                    handler.sendMessageDelayed(handler.obtainMessage(MSG_FLASH_PREVIEW), 300);
                }
            }
            if (keyIndex != NOT_A_KEY) {
                if (previewPopup.isShowing() && previewText.getVisibility() == VISIBLE) {

                    // Show right away if the preview is already visible, otherwise delay
                    showPreview(keyIndex, t);
                }
                else {
                    handler.sendMessageDelayed(handler.obtainMessage(MSG_SHOW_PREVIEW, keyIndex, 0), 80);
                }
            }
        }
    }

    /**
     * Single path to the listener's onKey. Every code send in this class goes through it.
     */
    void dispatchKey(int primaryCode, int[] keyCodes, CharSequence text, boolean multitap) {
        keyListener.onKey(primaryCode, keyCodes, text, multitap);
    }

    /**
     * Decides on each down whether multitap continues. For a key with several codes, tapping the
     * same key within MULTITAP_INTERVAL of lastKeyTime advances the index modulo the code count.
     * Otherwise the index becomes -1 and any pending multitap is flushed. Example with 3 codes:
     * index 0 → 1 → 2 → 0. A single-code key resets multitap once the window passes or the key
     * changes.
     */
    private void updateMultitap(long when, int keyIndex) {
        boolean validKey = keyIndex != NOT_A_KEY;

        if (validKey) {
            final Key key = keys[keyIndex];
            int num = key.codes.length;
            if (num > 1) {
                multitapActive = true;
                if (when < lastKeyTime + MULTITAP_INTERVAL && keyIndex == previousKeyIndex) {
                    multitapIndex = (multitapIndex + 1) % num;
                }
                else {
                    multitapIndex = -1;
                    flushMultitap();
                }
            }
            else if (when > lastKeyTime + MULTITAP_INTERVAL || keyIndex != previousKeyIndex) {
                resetMultitap();
            }
        }
    }

    /**
     * Sets the threshold to 1.4 times the average of min(width, height) + gap over all keys, then
     * squares it. Example: 30 keys averaging 100 give 140, so proximityThresholdSq is 19600. It
     * reads this.keys, which must be assigned first. A negative sum from overflow, or no keys,
     * leaves the old value.
     */
    private void computeProximityThreshold(Keyboard k) {
        if (k == null) {
            return;
        }
        final Key[] keys = this.keys;
        if (keys == null) {
            return;
        }
        int length = keys.length;
        int dimensionSum = 0;
        for (int i = 0; i < length; i++) {
            Key key = keys[i];
            dimensionSum += Math.min(key.width, key.height) + key.gap;
        }
        if (dimensionSum < 0 || length == 0) {
            return;
        }
        proximityThresholdSq = (int) (dimensionSum * 1.4f / length);
        // Square it for distance comparisons
        proximityThresholdSq = proximityThresholdSq * proximityThresholdSq;
    }

    /**
     * Handles a long press on touchKeyIndex. A modifier latch takes priority and returns false.
     * Otherwise it tries to open a mini keyboard. If that succeeds, abortKey is set so the release
     * sends no key, and the pressed highlight is cleared.
     */
    boolean handleLongPress(MotionEvent me) {
        if (touchKeyIndex < 0 || touchKeyIndex >= keys.length) {
            return false;
        }

        if (handleModifierKey(true)) {
            return false;
        }

        if (miniLayoutId == 0) {
            return false;
        }

        final Key key = keys[touchKeyIndex];
        boolean result = openMiniKeyboard(key);
        if (result) {
            abortKey = true;
            setPressedKey(NOT_A_KEY);
        }
        return result;

    }

    /**
     * Latches modifiers for the touched key. A long press on code 65507 reports the press and sets
     * abortKey, modifierLatched and keyConsumed. Codes 65523 and 65508 report the press and set
     * functionLatched and modifierLatched on any call. It returns true only when a latch was set.
     * Any other modifier key just loses its pressed highlight, and a non-modifier key is left
     * alone.
     */
    private boolean handleModifierKey(boolean isLongPress) {
        boolean handled = false;
        if (touchKeyIndex >= 0 && touchKeyIndex < keys.length) {
            final Key key = keys[touchKeyIndex];
            if (key.modifier) {
                int primaryCode = key.codes[0];
                if (isLongPress && primaryCode == 65507) {
                    keyListener.onModifierPress(key.codes[0]);
                    abortKey = true;

                    modifierLatched = true;

                    keyConsumed = true;
                    return true;
                }
                setPressedKey(NOT_A_KEY);
                if (key.codes[0] == 65523 || key.codes[0] == 65508) {
                    keyListener.onModifierPress(key.codes[0]);

                    functionLatched = true;
                    modifierLatched = true;
                    return true;
                }
                else {
                    return handled;
                }
            }
        }
        return handled;
    }

    /**
     * Shows the preview for keyIndex with its own label.
     */
    void showPreviewForKey(int keyIndex) {
        showPreview(keyIndex, null);
    }

    /**
     * Fills the preview with the key's preview icon, its DrawableKey icon, or its text, sizes the
     * popup and places it. Text previews are bold; single characters are 1.3 times labelTextSize.
     * The popup sits above the key, raised by its own height and lowered by previewOffset, and is
     * at least as wide as the key. The popup is moved if already showing. Otherwise it is shown
     * only while popupParent is on screen.
     */
    private void showPreview(int keyIndex, String text) {
        PopupWindow previewPopup = this.previewPopup;
        final Key key = keys[keyIndex];

        if (isKeyboardEmpty() || !previewEnabled) {
            return;
        }

        if (key.icon != null) {
            Drawable icon = key.iconPreview != null ? key.iconPreview : key.icon;
            icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
            previewText.setCompoundDrawables(null, icon, null, null);
            previewText.setText(null);

            // Icon previews set a near-zero text size so empty text adds almost no height next to
            // the icon.
            previewText.setTextSize(0.1f);

        }
        else if (key instanceof DrawableKey && ((DrawableKey) key).getKeyIcon() != null) {
            int[] current = key.getCurrentDrawableState();
            Drawable icon = ((DrawableKey) key).getKeyIcon();
            icon.setState(current);

            icon = key.iconPreview != null ? key.iconPreview : icon;
            previewText.setCompoundDrawables(null, icon, null, null);
            previewText.setText(null);

            previewText.setTextSize(0.1f);

        }
        else {
            previewText.setCompoundDrawables(null, null, null, null);
            previewText.setText(text == null ? getKeyLabel(key) : text);
            previewText.setShadowLayer(shadowRadius, 0, 0, previewShadowColor);
            if (key.label.length() > 1) {
                previewText.setTextSize(labelTextSize * 1f);
                previewText.setTypeface(Typeface.DEFAULT_BOLD);

            }
            else {
                previewText.setTextSize(labelTextSize * 1.3f);
                previewText.setTypeface(Typeface.DEFAULT_BOLD);

            }
        }

        // With an icon on top, the view is made three times the icon height and padded so the icon
        // sits vertically centred. Example: a 40 px icon gives height 120 and top padding 60 - 20
        // = 40.
        if (previewText.getCompoundDrawables()[1] != null) {
            int height = previewText.getCompoundDrawables()[1].getBounds().height();
            previewText.setHeight(height * 3);
            previewText.measure(MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, MeasureSpec.UNSPECIFIED));
            previewText.setPadding(0, previewText.getMeasuredHeight() / 2 - height / 2, 0, 0);
        }
        else {
            previewText.setPadding(0, 0, 0, 0);
            previewText.measure(MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, MeasureSpec.UNSPECIFIED));

        }
        previewPopup.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // At least as wide as the key plus the preview's horizontal padding, so short labels do
        // not give a popup narrower than the key.
        final int popupWidth = Math.max(previewText.getMeasuredWidth(), key.width + previewText.getPaddingLeft()
                + previewText.getPaddingRight());
        final int popupHeight = previewText.getMeasuredHeight();

        ViewGroup.LayoutParams lp = previewText.getLayoutParams();
        if (lp != null) {
            lp.width = popupWidth;
            lp.height = popupHeight;
        }
        // Default placement centres the preview over the key. Centred mode uses a fixed x of 160
        // minus half the preview width and puts the preview just above the view.
        if (!previewCentered) {

            previewX = key.x - previewText.getPaddingLeft() + getPaddingLeft()
                    + (key.width - previewText.getMeasuredWidth()) / 2;
            previewY = key.y - popupHeight + previewOffset;
        }
        else {
            previewX = 160 - previewText.getMeasuredWidth() / 2;
            previewY = -previewText.getMeasuredHeight();
        }
        // Drops a pending flash so the preview about to be shown is not hidden straight away.
        handler.removeMessages(MSG_FLASH_PREVIEW);
        // The window position is read once and kept until setPopupOffset, which a parent calls
        // for a mini keyboard, gives new popupOffsetX and popupOffsetY.
        if (windowLocation == null) {
            windowLocation = new int[2];
            getLocationInWindow(windowLocation);

            windowLocation[0] += popupOffsetX;
            windowLocation[1] += popupOffsetY;
        }

        // A key with a popup keyboard gives the preview background the long-pressable state. Other
        // keys get the empty state.
        previewText.getBackground().setState((key.popupResId != 0) ? longPressableState : EMPTY_STATE_SET);

        // A visible popup is moved and resized in place. A hidden one is shown at the window
        // position and then updated to the same bounds.
        if (previewPopup.isShowing()) {
            previewPopup.update(previewX + windowLocation[0], previewY + windowLocation[1], popupWidth, popupHeight);
        }
        else {
            previewPopup.setWidth(popupWidth);
            previewPopup.setHeight(popupHeight);
            if (popupParent.isShown()) {
                previewPopup.showAtLocation(popupParent, Gravity.NO_GRAVITY, previewX + windowLocation[0], previewY
                        + windowLocation[1]);
                previewPopup.update(previewX + windowLocation[0], previewY + windowLocation[1], popupWidth, popupHeight);
            }

        }
        previewText.setVisibility(VISIBLE);
    }

    /**
     * Treats a vertical move of more than a quarter of the start key's height, ending within 250
     * ms of down, as a swipe. The swipe sends the key's last popup character; example: a 120 px
     * key needs 31 px or more. It sets abortKey so the release sends nothing else, and returns
     * true only when a character was produced. The lastKeyTime parameter is the release time and
     * shadows the field.
     */
    private boolean trySwipeInput(int x, int y, long lastKeyTime) {
        if (swipeKeyIndex != NOT_A_KEY && swipeKeyIndex < keys.length) {
            final Key key = keys[swipeKeyIndex];
            if (Math.abs(downY - y) > key.height / 4 && lastKeyTime - keyDownTime < 250) {
                CharSequence seq = key.popupCharacters;
                final int len = seq == null ? 0 : seq.length();
                if (len >= 1) {
                    abortKey = true;
                    final char c = seq.charAt(len - 1);
                    int primaryCode = c;
                    // A last character that has code text and at least three popup characters
                    // falls back to the second-to-last one. Other characters are case-adjusted for
                    // shift instead.
                    if (CharClassifier.hasCodeText(primaryCode) && len >= 3) {
                        primaryCode = seq.charAt(len - 2);
                    }
                    else {
                        primaryCode = adjustCase(key, primaryCode);
                    }

                    // Smile and net codes send their code text as a string, without a preview or
                    // commit. All other characters are previewed, sent and committed as one code.
                    if (CharClassifier.isSmileCode(primaryCode) || CharClassifier.isNetCode(primaryCode)) {
                        keyListener.onText(CharClassifier.getCodeText(primaryCode));
                    }
                    else {
                        String t = String.valueOf((char) primaryCode);
                        if (CharClassifier.hasCodeText(primaryCode)) {
                            t = CharClassifier.getCodeText(primaryCode);
                        }
                        showPreview(swipeKeyIndex, t);
                        dispatchKey(primaryCode, null, t, false);
                        keyListener.onKeyCommitted(primaryCode);
                    }

                    // The preview shown for the swipe is flashed away after 300 ms.
                    handler.sendMessageDelayed(handler.obtainMessage(MSG_FLASH_PREVIEW), 300);
                    // Records a usage event by kind of character: digit, smile or other
                    // non-letter. Letters record nothing.
                    if (Character.isDigit(primaryCode)) {
                        UsageTracker.recordEvent("swipe_input_num");
                    }
                    else if (CharClassifier.isSmileCode(primaryCode)) {
                        UsageTracker.recordEvent("long_press_input_smile");
                    }
                    else if (!Character.isLetter(primaryCode)) {
                        UsageTracker.recordEvent("swipe_input_sym");
                    }
                    return true;
                }
            }

        }
        return false;

    }

    /**
     * Reused by getKeyLabel so multitap labels do not allocate a new builder per call.
     */
    private StringBuilder labelBuilder = new StringBuilder(1);

    /**
     * Builds the label shown for a key. During multitap, index 0 or -1 shows the key's own label,
     * and a later index shows the current code's character. A code with code text shows that text
     * at any index. The result is case-adjusted by adjustLabel. The builder is reused, so a
     * returned label changes on the next multitap call.
     */
    private CharSequence getKeyLabel(Key key) {
        CharSequence label = null;
        if (multitapActive) {
            labelBuilder.setLength(0);
            char c;
            c = (char) key.codes[multitapIndex >= 0 ? multitapIndex : 0];

            if (CharClassifier.hasCodeText(c)) {
                labelBuilder.append(CharClassifier.getCodeText(c));
            }
            else {
                if (multitapIndex <= 0) {
                    labelBuilder.append(key.label);
                }
                else {
                    labelBuilder.append(c);

                }
            }
            label = adjustLabel(key, labelBuilder);
        }
        else {
            label = adjustLabel(key, key.label);
        }
        return label;
    }

    /**
     * Redraws one key. invalidKey is set before drawKeysToBuffer so the buffer pass can paint just
     * that key. The key's rectangle is added to dirtyRect, which limits the clip, and the same
     * area on screen is invalidated. Out-of-range indices, NOT_A_KEY included, do nothing.
     */
    private void invalidateKeyIndex(int keyIndex) {

        if (keyIndex < 0 || keyIndex >= keys.length) {
            return;
        }

        Key key = keys[keyIndex];
        invalidKey = key;
        dirtyRect.union(key.x + getPaddingLeft(), key.y + getPaddingTop(),
                key.x + key.width + getPaddingLeft(), key.y + key.height + getPaddingTop());

        drawKeysToBuffer();

        invalidate(key.x + getPaddingLeft(), key.y + getPaddingTop(), key.x + key.width + getPaddingLeft(),
                key.y + key.height + getPaddingTop());
    }

    /**
     * On release of a modifier key, reports the release for codes 65507, 65523 and 65508 once the
     * latch was consumed. For 65508, an unconsumed latch with longPressPending set is marked
     * consumed instead. It also clears pressed, touched and pending state. Returning true tells
     * the caller to skip normal key sending. A non-modifier key or an invalid index returns false
     * with no changes.
     */
    private boolean releaseModifier(int keyIndex) {
        if (keyIndex == NOT_A_KEY || keyIndex >= keys.length) {
            return false;
        }
        final Key key = keys[keyIndex];
        if (!key.modifier) {
            return false;
        }

        int layer = key.codes[0];
        if (layer == 65507) {
            if (keyConsumed) {
                keyListener.onModifierRelease(key.codes[0]);
            }
        }
        else if (layer == 65523 || layer == 65508) {
            if (keyConsumed) {
                keyListener.onModifierRelease(key.codes[0]);
            }
            else {
                if (layer == 65508 && this.longPressPending) {
                    keyConsumed = true;
                }
            }
        }

        setPressedKey(NOT_A_KEY);
        Arrays.fill(touchedKeys, NOT_A_KEY);
        invalidateKeyIndex(keyIndex);
        pendingKeyIndex = NOT_A_KEY;
        if (keyConsumed) {
            return true;
        }
        return false;
    }

    /**
     * Long press is turned off in the detector because this view times long presses itself with
     * MSG_LONGPRESS_KEY.
     */
    private void initGestureDetector() {
        gestureDetector = new GestureDetector(getContext(), new KeyboardGestureListener(this));
        gestureDetector.setIsLongpressEnabled(false);
    }

    /**
     * Drops the bitmap and canvas. The next drawKeysToBuffer allocates them again at the current
     * measured size.
     */
    private void clearBuffer() {
        bufferBitmap = null;

        bufferCanvas = null;
    }

    /**
     * Redraws the dirty area of the off-screen bitmap. The bitmap is created lazily at the
     * measured size and is dropped when the size changes; before the view has a size there is
     * nothing to draw.
     */
    private void drawKeysToBuffer() {
        // Logs each buffer redraw.
        Logger.logObject(this, "onBufferDraw");

        // Before measurement there is no size for the bitmap, so the dirty state is kept for a
        // later call.
        if (getMeasuredWidth() <= 0 || getMeasuredHeight() <= 0) {
            return;
        }
        if (bufferBitmap == null) {
            bufferBitmap = Bitmap.createBitmap(getMeasuredWidth(), getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            bufferCanvas = new Canvas(bufferBitmap);
            // A new bitmap is blank, so the whole view is marked dirty and every key is painted in
            // this pass.
            invalidateAll();
        }

        final Canvas canvas = this.bufferCanvas;

        // Clipping to dirtyRect confines the clear and the key drawing below to the area that
        // needs repainting.
        canvas.clipRect(dirtyRect, Region.Op.REPLACE);

        if (keyboard == null) {
            return;
        }

        final Paint paint = this.textPaint;
        final Rect clipBounds = this.clipBounds;
        final int kbdPaddingLeft = getPaddingLeft();
        final int kbdPaddingTop = getPaddingTop();
        final Key[] keys = this.keys;
        final Key invalidKey = this.invalidKey;

        paint.setAlpha(255);

        // Only one key is painted when the clip lies within invalidKey's bounds, allowing 1 px
        // slack on each side. A wider clip repaints every key that falls inside it.
        boolean drawSingleKey = null != invalidKey && canvas.getClipBounds(clipBounds) &&

                invalidKey.x + kbdPaddingLeft - 1 <= clipBounds.left &&
                invalidKey.y + kbdPaddingTop - 1 <= clipBounds.top &&
                invalidKey.x + invalidKey.width + kbdPaddingLeft + 1 >= clipBounds.right &&
                invalidKey.y + invalidKey.height + kbdPaddingTop + 1 >= clipBounds.bottom;

        // Clears the clipped area to transparent so old pixels do not show through keys with
        // translucent backgrounds.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        final int keyCount = keys.length;

        // 98% of the screen width. A right-edge key ending past this point counts as near the
        // edge.
        int max = this.keyboardWidth * 98 / 100;

        boolean needAutoScale = KeyboardSwitcher.getCurrentLang().isAutoScale();

        for (int i = 0; i < keyCount; i++) {
            final Key key = keys[i];
            if (drawSingleKey && invalidKey != key) {
                continue;
            }

            // Stretches a right-edge key to the screen's right edge minus padding when it ends
            // past 98% of the width. This closes the gap left by rounding. Example: width 1080,
            // padding 0, and a key at x 980 of width 90 ends at 1070 > 1058, so its width becomes
            // 100. The key object itself is changed, so the new width also holds for hit testing.
            if ((key.edgeFlags & Keyboard.EDGE_RIGHT) != 0) {
                int keyRight = key.x + key.width;
                if (keyRight >= keyboardWidth - getPaddingRight() || (keyRight > max && keyRight < keyboardWidth)) {
                    int newWidth = keyboardWidth - getPaddingRight() - key.x;
                    if (newWidth > 0) {
                        key.width = newWidth;
                    }

                }
            }

            if (key instanceof DrawableKey) {
                Drawable d = this.keyBackground;

                final DrawableKey dKey = (DrawableKey) key;
                int primaryCode = dKey.codes[0];

                // Text colour priority: the key's own colour, then the function colour for
                // function keys, then the default text colour.
                paint.setColor(dKey.getTextColor() != 0 ? dKey.getTextColor()
                        : AbstractGBKeyboard.isFunctionKey(key) ? functionTextColor : textColor);

                final Alphabet alp = KeyboardSwitcher.getCurrentInputMethodInstance();

                // On a hard keyboard layout, keys 65521, 65522 and 65523 get the active colour
                // when the current input method is of the matching kind. For 65523 that means a
                // class name containing "Symbol".
                if (alp != null) {
                    if (keyboard instanceof AlphabetHardKeyboard) {
                        if (primaryCode == 65521
                                && (alp instanceof NineKeyLayout || alp instanceof Alphabet26Layout)) {
                            paint.setColor(activeTextColor);
                        }
                        else if (primaryCode == 65522 && alp instanceof NumberAlphabet) {
                            paint.setColor(activeTextColor);
                        }
                        else if (primaryCode == 65523 && alp.getClass().getName().contains("Symbol")) {
                            paint.setColor(activeTextColor);
                        }
                    }
                }

                int[] current = dKey.getCurrentDrawableState();

                // Normal keys use their own background, or the default background, or the mini
                // background when the keyboard has no rows. Other keys use their special
                // background if set, and otherwise fall back the same way. A special background's
                // drawable state is not changed.
                if (dKey.isNormalKey()) {
                    // it's a normal key
                    d = dKey.getKeyBackground();
                    if (d == null) {
                        if (!isKeyboardEmpty()) {
                            d = this.keyBackground;
                        }
                        else {
                            d = miniKeyBackground;
                        }

                    }
                    d.setState(current);

                }
                else {
                    d = dKey.getSpecialBackground();
                    if (d == null) {
                        Drawable back = dKey.getKeyBackground();
                        d = back != null ? back : this.keyBackground;
                        d.setState(current);
                    }
                }

                Rect r = d.getBounds();

                // Bounds are reset only when the key size changed, so the drawable is not
                // recomputed on every draw.
                if (dKey.width != r.right || dKey.height != r.bottom) {
                    d.setBounds(0, 0, dKey.width, dKey.height);
                }

                // Drawing below uses key-local coordinates. The matching reverse translate comes
                // at the end of this key's branch.
                canvas.translate(dKey.x + kbdPaddingLeft, dKey.y + kbdPaddingTop);

                d.draw(canvas);

                String label = dKey.label == null ? null : adjustLabel(dKey, dKey.label).toString();

                final int codes[] = dKey.codes;
                final int lastCode = codes[codes.length - 1];

                CharSequence sub = adjustLabel(dKey, dKey.popupCharacters);
                int subLen = sub == null ? 0 : sub.length();
                // Hint character: the last popup character when either mini-number or mini-symbol
                // setting is on, and the first popup character otherwise. With no popup characters
                // it is 0.
                char subC = sub == null ? 0 : sub.charAt(SettingsDefault.enableMiniNumber
                        || SettingsDefault.enableMiniSymbol ? subLen - 1 : 0);

                int newLineIndex = label == null ? -1 : label.indexOf('\n');
                boolean isNewLine = newLineIndex >= 0;
                // The hint is a candidate when the last code is a digit or there are popup
                // characters. The key must also have no text and be taller than 4 or wider than 5
                // hint text sizes. Example: with a hint size of 20, a key needs height above 80 or
                // width above 100.
                boolean drawNumFlag = (codes.length >= 1 && (lastCode >= '0' && lastCode <= '9') || subLen >= 1)
                        && (dKey.height > hintPaint.getTextSize() * 4 || dKey.width > hintPaint.getTextSize() * 5)
                        && dKey.text == null;

                if (drawNumFlag) {

                    // A digit as the last code always shows a hint. Otherwise the key's showHint
                    // flag decides.
                    drawNumFlag = (lastCode >= '0' && lastCode <= '9');
                    if (!drawNumFlag) {
                        drawNumFlag = dKey.showHint;
                    }
                }

                float yOffset = 0;
                float xOffset = 0;

                if (drawNumFlag) {

                    // A digit last code replaces the popup character as the hint text. Icon choice
                    // below still follows the popup character.
                    char drawHint = subC;

                    if (lastCode >= '0' && lastCode <= '9') {
                        drawHint = (char) lastCode;
                    }

                    String hintLabel = "";
                    if (this.keyboard instanceof AbstractGBKeyboard) {
                        hintLabel = ((AbstractGBKeyboard) this.keyboard).keyToOutputText(drawHint);
                    }
                    else {
                        hintLabel = adjustLabel(dKey, String.valueOf(drawHint)).toString();
                    }

                    hintPaint.setColor(smallTextColor);
                    // Icon hints are capped at 33% of the key's inner height, keeping their aspect
                    // ratio. Example: inner height 90 caps at 29, so a 40×40 icon draws at 29×29
                    // in the top-right corner inside the padding.
                    if (CharClassifier.isIconCode(subC)) {
                        Drawable drawable;
                        if (subC == '\uffff') {
                            drawable = this.settingsIcon;
                        }
                        else if (CharClassifier.isSmileCode(subC)) {
                            drawable = this.smileIcon;
                        }
                        else {
                            drawable = this.netIcon;
                        }

                        drawable.setState(current);
                        int dHeight = drawable.getIntrinsicHeight();
                        final int maxHeight = dKey.height - keyPad.top - keyPad.bottom;
                        int dWidth = drawable.getIntrinsicWidth();
                        final int maxWidth = dKey.width - keyPad.left - keyPad.right;

                        if (dHeight > 33 * maxHeight / 100) {
                            dWidth = 33 * maxHeight / 100 * dWidth / dHeight;
                            dHeight = 33 * maxHeight / 100;

                        }

                        drawable.setBounds(0, 0, dWidth, dHeight);

                        int x = dKey.width - dWidth - keyPad.left;
                        int y = keyPad.top;
                        canvas.translate(x, y);
                        drawable.draw(canvas);
                        canvas.translate(-x, -y);
                    }
                    else {
                        // Key 65505 draws no text hint.
                        if (primaryCode != 65505) {
                            canvas.drawText(hintLabel, dKey.width - hintPaint.measureText(hintLabel) - keyPad.left, hintTextSize
                                    + keyPad.top, hintPaint);
                        }
                    }

                    // With a hint present, the label moves down 1 px, and 2 px left when it has
                    // two lines.
                    yOffset = 1;
                    xOffset = isNewLine ? -2 : 0;

                }
                // Draw key label
                if (label != null) {
                    int labelLength = label.length();

                    // Function-key labels use the function size, 15% larger when they are a single
                    // character.
                    if (AbstractGBKeyboard.isFunctionKey(dKey)
                            || dKey.getTextColor() == functionTextColor) { // 功能键处字的大小，加粗。

                        paint.setTextSize(labelLength > 1 ? functionTextSize : functionTextSize * 1.15f);
                        paint.setTypeface(Typeface.DEFAULT_BOLD);
                    }
                    else { // 普通字母哪的字体大小，不加粗
                        int primarySize;

                        // Labels over two characters use the key's small size. Failing that, the
                        // medium size is used for two-line labels and the small size otherwise.
                        if (labelLength > 2) {
                            primarySize = dKey.getSmallLabelTextSize();
                            if (primarySize == 0) {
                                primarySize = isNewLine ? mediumLabelTextSize : smallLabelTextSize;
                            }

                        }
                        else {
                            primarySize = dKey.getLabelTextSize();

                            if (primarySize == 0) {
                                primarySize = labelTextSize;
                            }
                        }

                        // Shifted labels on keys without text shrink by 7% when the current
                        // language asks for auto-scaling.
                        if (isShifted() && dKey.text == null && needAutoScale) {
                            primarySize *= 0.93f;
                        }

                        paint.setTextSize(primarySize);
                        paint.setTypeface(Typeface.DEFAULT);
                    }

                    // Labels over two characters that are wider than the key lose characters from
                    // the end until they fit, and then get "..". The suffix itself is not
                    // measured, so the size loop below may shrink the text further.
                    if (labelLength > 2) {
                        String shortLabel = label;

                        while (paint.measureText(shortLabel) > dKey.width) {
                            shortLabel = shortLabel.substring(0, shortLabel.length() - 1);
                        }

                        if (!label.equals(shortLabel)) {
                            label = shortLabel + "..";
                        }
                    }

                    float oldSize = paint.getTextSize();

                    // Shrinks the text in 0.2 px steps until it fits the inner width minus 2 dp.
                    while (paint.measureText(label) > dKey.width - keyPad.left - keyPad.right - 2 * density) {
                        paint.setTextSize(paint.getTextSize() - 0.2f);
                    }

                    float newSize = paint.getTextSize();
                    // If shrinking took off more than 4.5 dp, the label switches to bold and gains
                    // 2 dp back. Example at density 2: 40 px shrunk to 30 px is a 10 px drop, more
                    // than 9, so the label is drawn bold at 34 px.
                    if ((oldSize - newSize) > 4.5 * density) {
                        paint.setTypeface(Typeface.DEFAULT_BOLD);
                        paint.setTextSize(newSize + 2 * density);
                    }

                    // Draw a drop shadow for the text

                    paint.setShadowLayer(shadowRadius, 0.5f, 0.5f, shadowColor);

                    // Two-line labels centre the first line half a line height above the key's
                    // vertical centre and the second half a line height below, where line height
                    // is ascent to descent.
                    if (isNewLine && label.substring(newLineIndex + 1).length() != 0) {

                        float msHeight = -(paint.getFontMetrics().ascent - paint.getFontMetrics().descent);

                        canvas.drawText(
                                label.substring(0, newLineIndex),
                                (dKey.width - keyPad.left - keyPad.right) / 2 + keyPad.left + xOffset,
                                (dKey.height - keyPad.top - keyPad.bottom) / 2 + (paint.getTextSize() - paint.descent())
                                        / 2 + keyPad.top - msHeight / 2 + yOffset, paint);

                        canvas.drawText(
                                label.substring(newLineIndex + 1),
                                (dKey.width - keyPad.left - keyPad.right) / 2 + keyPad.left
                                        + xOffset,
                                (dKey.height - keyPad.top - keyPad.bottom) / 2 + (paint.getTextSize() - paint.descent())
                                        / 2 + keyPad.top + msHeight / 2 + yOffset, paint);
                    }
                    else {
                        // A newline with nothing after it is the label's last character. It is
                        // removed and the rest is drawn as one line.
                        if (isNewLine) {
                            label = label.substring(0, label.length() - 1);
                        }

                        canvas.drawText(label, (dKey.width - keyPad.left - keyPad.right) / 2 + keyPad.left + xOffset,
                                (dKey.height - keyPad.top - keyPad.bottom) / 2 + (paint.getTextSize() - paint.descent())
                                        / 2 + keyPad.top + yOffset, paint);
                    }

                    // Clearing the shadow keeps it off the icons and backgrounds drawn next.
                    paint.setShadowLayer(0, 0, 0, 0);

                }
                else if (dKey.icon != null || dKey.getKeyIcon() != null) {
                    Drawable icon = dKey.icon != null ? dKey.icon : dKey.getKeyIcon();
                    icon.setState(current);

                    final int intrinsicHeight = icon.getIntrinsicHeight();
                    final int maxHeight = dKey.height - keyPad.top - keyPad.bottom;
                    final int intrinsicWidth = icon.getIntrinsicWidth();
                    final int maxWidth = dKey.width - keyPad.left - keyPad.right;

                    int dWidth;
                    int dHeight;
                    // Icons are scaled to fit within 95% of the inner height and then within 95%
                    // of the inner width, keeping their aspect ratio. Example: inner 100×80 and a
                    // 120×120 icon become 76×76.
                    if (intrinsicHeight > maxHeight * 95 / 100) {
                        dHeight = maxHeight * 95 / 100;
                        dWidth = intrinsicWidth * dHeight / intrinsicHeight;
                    }
                    else {
                        dWidth = intrinsicWidth;
                        dHeight = intrinsicHeight;
                    }
                    if (dWidth > maxWidth * 95 / 100) {
                        dWidth = maxWidth * 95 / 100;
                        dHeight = intrinsicHeight * dWidth / intrinsicWidth;
                    }
                    icon.setBounds(0, 0, dWidth, dHeight);

                    // On the 26-letter keyboard, key 65505's icon is lowered by 2/11 of the key
                    // height to leave room for the language name drawn above it.
                    int adjustY = (primaryCode == 65505 && getKeyboard() instanceof Alphabet26Keyboard) ? (dKey.height * 2 / 11)
                            : 0;

                    int x = (dKey.width - keyPad.left - keyPad.right - dWidth) / 2 + keyPad.left;
                    int y = adjustY + (dKey.height - keyPad.top - keyPad.bottom - dHeight) / 2 + keyPad.top;

                    canvas.translate(x, y);
                    icon.draw(canvas);
                    canvas.translate(-x, -y);
                }

                // Writes the current language name on key 65505 at a quarter of the row height,
                // raised by a fifth of the key height. A leading parenthesised part is dropped, or
                // else the last " (" part or last word is dropped. Example: "English (US)" becomes
                // "English". If the text is still wider than the key, the short name is drawn.
                if (primaryCode == 65505 && getKeyboard() instanceof Alphabet26Keyboard) {
                    // current language name on the key
                    final int offsetX = 0;
                    final int offsetY = -dKey.height * 2 / 10;
                    final String bottomText = KeyboardSwitcher.getCurrentLang().getName();

                    paint.setColor(textColor);
                    paint.setTextSize(dKey.rowHeight * 1f * 0.25f);

                    String drawText = bottomText;

                    if (bottomText.startsWith("(")) {
                        int index = bottomText.indexOf(")");
                        if (index > 0) {
                            drawText = bottomText.substring(index + 1);
                        }
                    }
                    else {
                        int index = bottomText.lastIndexOf(" (");
                        if (index == -1) {
                            index = bottomText.lastIndexOf(" ");
                        }
                        if (index > 0) {
                            drawText = bottomText.substring(0, index);
                        }
                    }

                    float textWidth = paint.measureText(drawText);

                    if (dKey.width < textWidth) {
                        drawText = KeyboardSwitcher.getCurrentLang().getShortName();
                    }

                    canvas.drawText(drawText, (dKey.width - keyPad.left - keyPad.right) / 2 + keyPad.left + offsetX,
                            (dKey.height - keyPad.top - keyPad.bottom) / 2 + (paint.getTextSize() - paint.descent())
                                    / 2 + keyPad.top + offsetY, paint);
                }

                canvas.translate(-dKey.x - kbdPaddingLeft, -dKey.y - kbdPaddingTop);
            }
            else {
                // Keys that are not DrawableKeys are drawn plainly: mini background, default
                // colour, no hints, and the label shrunk in 0.1 px steps until it fits 80% of the
                // key width.
                Drawable d = this.miniKeyBackground;
                paint.setColor(textColor);
                int[] current = key.getCurrentDrawableState();

                d.setState(current);
                String label = key.label == null ? null : adjustLabel(key, key.label).toString();

                Rect r = d.getBounds();

                if (key.width != r.right || key.height != r.bottom) {
                    d.setBounds(0, 0, key.width, key.height);
                }

                canvas.translate(key.x + kbdPaddingLeft, key.y + kbdPaddingTop);

                d.draw(canvas);

                if (label != null) {
                    if (label.length() > 2) {
                        paint.setTextSize(smallLabelTextSize);
                        paint.setTypeface(Typeface.DEFAULT);
                    }
                    else {
                        paint.setTextSize(labelTextSize);
                        paint.setTypeface(Typeface.DEFAULT);
                    }

                    while (paint.measureText(label) > key.width * 0.8) {
                        paint.setTextSize(paint.getTextSize() - 0.1f);
                    }

                    // Draw a drop shadow for the text
                    paint.setShadowLayer(shadowRadius, 0, 0, shadowColor);

                    canvas.drawText(label, (key.width - keyPad.left - keyPad.right) / 2 + keyPad.left,
                            (key.height - keyPad.top - keyPad.bottom) / 2 + (paint.getTextSize() - paint.descent()) / 2
                                    + keyPad.top, paint);

                    paint.setShadowLayer(0, 0, 0, 0);
                }
                else if (key.icon != null) {
                    int x = (key.width - keyPad.left - keyPad.right - key.icon.getIntrinsicWidth()) / 2 + keyPad.left;
                    int y = (key.height - keyPad.top - keyPad.bottom - key.icon.getIntrinsicHeight()) / 2 + keyPad.top;

                    canvas.translate(x, y);
                    key.icon.setBounds(0, 0, key.icon.getIntrinsicWidth(), key.icon.getIntrinsicHeight());
                    key.icon.draw(canvas);
                    canvas.translate(-x, -y);
                }

                canvas.translate(-key.x - kbdPaddingLeft, -key.y - kbdPaddingTop);
            }
        }
        // Cleared so the next buffer pass repaints every dirty key unless a new single key is set.
        this.invalidKey = null;

        // Overlay a dark rectangle to dim the keyboard
        if (dimAmount != 0.0) {
            // Draws black at alpha dimAmount × 255 over the whole view. Example: 0.5 gives alpha
            // 127, about half dimming. The dimming is drawn into the buffer, so it stays until the
            // next repaint of that area.
            paint.setColor(((int) (dimAmount * 255.0f) << 24));
            canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        }

        // The buffer now matches the keyboard state, and the dirty area is emptied for the next
        // round.
        needsRedraw = false;
        dirtyRect.setEmpty();
    }

    /**
     * True only for a keyboard with zero rows. A null keyboard is not empty. Empty keyboards show
     * no previews and use the mini key background.
     */
    private boolean isKeyboardEmpty() {
        return (getKeyboard() != null && getKeyboard().getRowCount() == 0);
    }

    /**
     * Sends the pending key again; used for key repeat.
     */
    final boolean repeatKeyPress() {
        final Key key = keys[pendingKeyIndex];
        sendKeyAt(key.x, key.y, lastKeyTime);
        return true;
    }

    /**
     * Hides the mini popup, releases the pressed key, resets mini touch tracking and repaints.
     * miniKeyboardShown is cleared even when the popup was not showing.
     */
    final void dismissMiniKeyboard() {
        if (miniPopup.isShowing()) {
            miniPopup.dismiss();

            setPressedKey(NOT_A_KEY);

            miniTouchX = 0;
            miniTouchY = 0;
            this.miniSwiped = false;
            this.miniMoveCount = 0;

            invalidateAll();
        }
        miniKeyboardShown = false;
    }

    /**
     * Forgets the previous tap and ends multitap, reporting any pending multitap code.
     */
    private void resetMultitap() {
        previousKeyIndex = NOT_A_KEY;
        multitapIndex = 0;
        lastKeyTime = -1;
        multitapActive = false;
        flushMultitap();
    }

    /**
     * Reports the pending multitap code once and clears it and the shared multitapCodes slots.
     * When no code is pending it does nothing.
     */
    final void flushMultitap() {
        if (multitapCode != 0) {
            keyListener.onMultitapFinished(multitapCode);
            multitapCode = 0;
            multitapCodes[2] = multitapCodes[1] = 0;
        }
    }

    /**
     * Changes the interval for every instance, since the field is static.
     */
    public static void setMultitapInterval(int newMultitapInterval) {
        MULTITAP_INTERVAL = newMultitapInterval;
    }

    protected KeyActionListener getKeyListener() {
        return this.keyListener;
    }

    /**
     * Opens the long-press content for a key. A single popup character is committed at once with a
     * preview and counts as opened. With a popup keyboard id, a mini keyboard is built from the
     * key's popup characters, placed above the key, shown, and given a synthetic down event.
     * Without either, it returns false.
     */
    protected boolean openMiniKeyboard(Key key) {
        boolean opened = true;
        int popupKeyboardId = key.popupResId;

        CharSequence sequence = key.popupCharacters;
        // A single popup character needs no popup. It is case-adjusted, mapped to output text by
        // AbstractGBKeyboard layouts, previewed, sent and committed directly.
        if (sequence != null && sequence.length() == 1) {
            int primaryCode = adjustCase(key, sequence.charAt(0));
            String t = String.valueOf((char) primaryCode);
            if (this.keyboard instanceof AbstractGBKeyboard) {
                t = ((AbstractGBKeyboard) this.keyboard).keyToOutputText(primaryCode);
            }

            showPreview(touchKeyIndex, t);

            dispatchKey(primaryCode, null, t, false);

            keyListener.onKeyCommitted(primaryCode);

            if (Character.isDigit(primaryCode)) {
                UsageTracker.recordEvent("long_press_input_num");
            }
            else if (!Character.isLetter(primaryCode)) {
                UsageTracker.recordEvent("long_press_input_sym");
            }

        }
        else if (popupKeyboardId != 0) { // Show popup keyboard for special keys
            // Containers are cached per popup keyboard id. Only a new id inflates the layout and
            // attaches a MiniKeyActionListener, and closing and setKeyboard clear the cache.
            miniKeyboardContainer = (View) miniKeyboardCache.get(popupKeyboardId);
            if (miniKeyboardContainer == null) {

                LayoutInflater inflater = (LayoutInflater) getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                miniKeyboardContainer = inflater.inflate(miniLayoutId, null);

                miniKeyboardView = (GBKeyboardView) miniKeyboardContainer.findViewById(android.R.id.keyboardView);
                miniKeyboardView.setOnKeyboardActionListener(new MiniKeyActionListener(this));
                miniKeyboardView.setBackgroundDrawable(SkinManager.getDrawable("keyboard_mini_background"));
                miniKeyboardCache.put(popupKeyboardId, miniKeyboardContainer);
            }
            else {
                miniKeyboardView = (KeyboardView) miniKeyboardContainer.findViewById(android.R.id.keyboardView);
            }

            AbstractGBKeyboard abstractGBKeyboard;
            if (key.popupCharacters != null) {
                int maxColumn = -1;
                int numCount = key.popupCharacters.length();
                final int maxPerRow = miniMaxKeysPerRow; // 每行最大数量.

                // Row counts for 0 to 16 popup characters. Columns are then ceil(count / rows).
                // Example: 9 characters give 3 rows of 3, 12 give 2 rows of 6, and 5 give 1 row of
                // 5.
                final int[] rowCounts = { 0, 1, 1, 1, 1, 1, 1, 1, 1, 3, 2, 2, 2, 2, 2, 2, 2 };

                if (numCount < rowCounts.length) {
                    int rows = rowCounts[numCount];
                    maxColumn = (numCount % rows == 0) ? (numCount / rows) : (numCount / rows + 1);
                }
                else if (numCount > maxPerRow) {
                    int row = numCount % maxPerRow == 0 ? numCount / maxPerRow : numCount / maxPerRow + 1;
                    maxColumn = (numCount % row == 0) ? numCount / row : (numCount / row + 1);
                }

                ArrayList enabledLangs = null;
                // A language code in the first slot turns the popup into one column of enabled
                // language names. Names are assigned to keys in order by position.
                if (CharClassifier.isLanguageCode(key.popupCharacters.charAt(0))) {
                    enabledLangs = Settings.getEnabledLanguageNames();
                    maxColumn = 1;
                }

                abstractGBKeyboard = new AbstractGBKeyboard(getContext(), popupKeyboardId, key.popupCharacters,
                        maxColumn, getPaddingLeft() + getPaddingRight());

                List<Key> keys = abstractGBKeyboard.getKeys();
                int i = 0;
                for (Key miniKey : keys) {
                    int primaryCode = miniKey.codes[0];
                    if (CharClassifier.isLanguageCode(primaryCode)) {
                        miniKey.label = (CharSequence) enabledLangs.get(i);
                    }
                    else if (primaryCode == 65455) {
                        miniKey.label = getContext().getResources().getString(2131165372);
                    }
                    else if (CharClassifier.hasCodeText(primaryCode)) {

                        miniKey.label = CharClassifier.getCodeText(primaryCode);
                        // Code-text keys are labelled with their text. Command codes keep text
                        // null, so the mini keyboard sends them as codes rather than through
                        // onText.
                        miniKey.text = (CharClassifier.isCommandCode(primaryCode) ? null
                                : miniKey.label);
                    }
                    i++;
                }
            }
            else {
                abstractGBKeyboard = new AbstractGBKeyboard(getContext(), popupKeyboardId);
            }

            // The popup is measured and placed only after its keyboard is set, because the size
            // comes from that layout.
            miniKeyboardView.setKeyboard(abstractGBKeyboard);

            miniKeyboardView.setPopupParent(this);

            miniKeyboardContainer.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.UNSPECIFIED));

            // The window position is read once and reused for later popups.
            if (popupWindowLocation == null) {
                popupWindowLocation = new int[2];

                getLocationInWindow(popupWindowLocation);
            }

            // Row and column counts come from dividing the measured container size by the first
            // key's row height and width.
            miniRowCount = miniKeyboardContainer.getMeasuredHeight()
                    / ((Key) abstractGBKeyboard.getKeys().get(0)).rowHeight;
            miniColCount = miniKeyboardContainer.getMeasuredWidth()
                    / ((Key) abstractGBKeyboard.getKeys().get(0)).width;

            miniX = key.x + getPaddingLeft();
            miniY = key.y + getPaddingTop();

            // Centres the popup on the key and shifts it 12 dp left.
            final int minWidth = abstractGBKeyboard.getMinWidth();
            int leftShift = (int) (12 * density);
            if (miniRowCount > 1) {
                miniX = miniX + key.width / 2 - minWidth / 2 - leftShift;
            }
            else {
                miniX = miniX + key.width / 2 - minWidth / 2 - leftShift;
            }

            miniY -= miniKeyboardContainer.getMeasuredHeight();

            int popupX = miniX + miniKeyboardContainer.getPaddingRight();
            int popupY = miniY + miniKeyboardContainer.getPaddingBottom();
            final int x = popupX + popupWindowLocation[0];
            final int y = popupY + popupWindowLocation[1];

            // popupX clamps the left edge to 0 and, when the popup would pass the right edge, to
            // the last fitting position. It feeds only miniOffsetX, so touch mapping follows the
            // clamped position, while the window is shown at x and y.
            if (x < 0) {
                popupX = 0;
            }
            else {
                // keep the popup inside the view when it would run past the right edge
                popupX = getMeasuredWidth() - miniKeyboardContainer.getMeasuredWidth();
                if (x <= popupX || popupX <= 0) {
                    popupX = x;
                }
            }

            miniOffsetX = popupX + miniKeyboardContainer.getPaddingLeft() - popupWindowLocation[0];
            miniOffsetY = y + miniKeyboardContainer.getPaddingTop() - popupWindowLocation[1];
            // The mini view places its own previews from these offsets. setPopupOffset also drops
            // that view's cached window position.
            miniKeyboardView.setPopupOffset(x < 0 ? 0 : x, y);
            miniKeyboardView.setShifted(isShifted());

            // The popup's width is the keyboard's minimum width plus the mini view's padding, and
            // its height is the measured container height.
            miniPopup.setContentView(miniKeyboardContainer);
            miniPopup.setWidth(abstractGBKeyboard.getMinWidth() + miniKeyboardView.getPaddingLeft()
                    + miniKeyboardView.getPaddingRight());
            miniPopup.setHeight(miniKeyboardContainer.getMeasuredHeight());

            miniPopup.showAtLocation(this, Gravity.NO_GRAVITY, x, y);
            miniKeyboardShown = true;

            // downTime is set before the synthetic down. That down goes through onTouchEvent,
            // which now sees miniKeyboardShown and forwards it to the mini keyboard so a key
            // starts out selected.
            final long when = SystemClock.uptimeMillis();
            downTime = when;
            MotionEvent downEvent = MotionEvent.obtain(when, when, MotionEvent.ACTION_DOWN,
                    key.x + miniKeyboardContainer.getMeasuredWidth() / 2, key.y + key.height / 2, 0);
            onTouchEvent(downEvent);
            downEvent.recycle();

            miniKeyboardView.invalidateAll();

            invalidateAll();
        }
        else {
            opened = false;
        }
        return opened;
    }

    /**
     * Makes a zoom visible by hiding the input method window and showing it again.
     */
    public void applyZoom() {

        GBIme service = GBIme.getInstance();
        service.hideWindow();
        service.showWindow(true);
    }

    /**
     * Raises the row scale by one step while the keyboard is shorter than 55% of the screen height
     * in portrait or 65% otherwise. The new scale is saved and the window is shown again. Example:
     * a 2000 px portrait screen allows growth while the height is under 1100 px.
     */
    protected void zoomIn() {
        int orientation = resources.getConfiguration().orientation;
        int percent = orientation == Configuration.ORIENTATION_PORTRAIT ? 55 : 65;

        int screenHeight = resources.getDisplayMetrics().heightPixels;
        int limit = screenHeight * percent / 100;

        final int height = keyboard.getHeight();

        if (height < limit) {
            scaleHeight += scaleStep;
            Settings.setKeyboardSacleHeight(scaleHeight);
            updateKeyboard();
            applyZoom();
        }
    }

    /**
     * Same as invalidateKeyIndex but takes the key object, so a key outside the keys array can be
     * redrawn. Its rectangle is still added to the dirty area.
     */
    protected void invalidateKeyArea(Key k) {
        invalidKey = k;
        dirtyRect.union(k.x + getPaddingLeft(), k.y + getPaddingTop(), k.x + k.width + getPaddingLeft(),
                k.y + k.height + getPaddingTop());

        drawKeysToBuffer();

        invalidate(k.x + getPaddingLeft(), k.y + getPaddingTop(), k.x + k.width + getPaddingLeft(), k.y
                + k.height + getPaddingTop());
    }

    /**
     * Lowers the row scale by one step while the keyboard is taller than 25% of the screen height
     * in portrait or 35% otherwise. The new scale is saved and the window is shown again.
     */
    protected void zoomOut() {
        int percent = resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 25 : 35;

        int screenHeight = resources.getDisplayMetrics().heightPixels;
        int limit = screenHeight * percent / 100;

        final int height = keyboard.getHeight();

        if (height > limit) {
            scaleHeight -= scaleStep;
            Settings.setKeyboardSacleHeight(scaleHeight);
            updateKeyboard();
            applyZoom();
        }
    }

    /**
     * Tears down transient UI: hides the preview, cancels repeat, long-press and show-preview
     * messages, dismisses the mini keyboard, drops the bitmap and empties the mini keyboard cache.
     */
    public void closing() {
        if (previewPopup.isShowing()) {
            previewPopup.dismiss();
        }

        handler.removeMessages(MSG_REPEAT_KEY);
        handler.removeMessages(MSG_LONGPRESS_KEY);
        handler.removeMessages(MSG_SHOW_PREVIEW);
        dismissMiniKeyboard();
        clearBuffer();

        miniKeyboardCache.clear();
    }

    /**
     * Forwards to the listener's first action.
     */
    protected void notifyFirstAction() {

        keyListener.onFirstAction();
    }

    protected void notifySecondAction() {

        this.keyListener.onSecondAction();
    }

    protected void notifyThirdAction() {

        this.keyListener.onThirdAction();
    }

    public Keyboard getKeyboard() {
        return keyboard;
    }

    /**
     * Returns true when back closed an open mini keyboard, so the caller can stop handling the
     * back key.
     */
    public boolean handleBack() {
        boolean handled = false;
        if (miniPopup.isShowing()) {
            dismissMiniKeyboard();
            handled = true;
        }
        return handled;
    }

    /**
     * Marks the whole view dirty and sets needsRedraw, so the next onDraw repaints the entire
     * buffer before copying it.
     */
    public void invalidateAll() {
        dirtyRect.union(0, 0, getMeasuredWidth(), getMeasuredHeight());
        needsRedraw = true;
        invalidate();
    }

    public boolean isMiniKeyboardShown() {
        return miniPopup != null && miniPopup.isShowing();
    }

    public boolean isPreviewEnabled() {
        return previewEnabled;
    }

    public boolean isProximityCorrectionEnabled() {
        return proximityCorrection;
    }

    /**
     * Null-safe: without a keyboard the view reports unshifted.
     */
    public boolean isShifted() {
        return keyboard != null ? keyboard.isShifted() : false;
    }

    /**
     * Detaching runs closing, so popups and pending messages do not outlive the window.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        closing();
    }

    /**
     * The buffer is repainted only when something marked it dirty or it does not exist yet.
     * Otherwise the cached bitmap is copied as it is.
     */
    @Override
    public void onDraw(Canvas canvas) {
        Logger.logObject(this, "onDraw");
        super.onDraw(canvas);
        if (needsRedraw || bufferBitmap == null) {
            drawKeysToBuffer();
        }
        if (bufferBitmap != null) {
            canvas.drawBitmap(bufferBitmap, 0, 0, null);
        }
    }

    /**
     * Measures the keyboard's minimum width and height plus padding, or only padding with no
     * keyboard. Widths within 2% of the screen width snap to the exact screen width. Example: a
     * screen of 1080 accepts 1059 to 1101, so 1070 becomes 1080.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        Logger.logWarning("KeyboardView", "keyboard: onMeasure : " + this);

        if (keyboard == null) {
            setMeasuredDimension(getPaddingLeft() + getPaddingRight(), getPaddingTop() + getPaddingBottom());
        }
        else {
            int width = keyboard.getMinWidth() + getPaddingLeft() + getPaddingRight();
            if (width > keyboardWidth * 98 / 100 && width < keyboardWidth * 102 / 100) {
                width = keyboardWidth;
            }

            setMeasuredDimension(width, keyboard.getHeight() + getPaddingTop() + getPaddingBottom());
        }
    }

    /**
     * The bitmap has the old size, so it is dropped and recreated on the next draw.
     */
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        clearBuffer();
    }

    /**
     * While the mini keyboard is open, every event is mapped to a point inside it and forwarded,
     * and the method returns. Otherwise the gesture detector sees the event first, and a consumed
     * gesture or a thrown exception ends the event. The rest maps the acting pointer to a key and
     * runs the down, move, up, cancel and pointer handling below. It always returns true.
     */
    @Override
    public boolean onTouchEvent(MotionEvent me) {

        boolean stillOnKey = false;
        int action = me.getAction();
        eventTime = me.getEventTime();
        int keyIndex = NOT_A_KEY;
        if (this.miniKeyboardShown) {
            int x = (int) me.getX();
            int y = (int) me.getY();
            int tx, ty;
            // For a single-row mini keyboard, the forwarded point starts 10 dp inside the right
            // end and 10 dp below the top. After the first counted move the x follows the finger,
            // while y stays on the row.
            if (miniRowCount == 1) {
                tx = x;
                ty = miniOffsetY + (int) (10 * density);

                if (this.miniMoveCount >= 1) {
                    miniSwiped = true;
                }

                if (!miniSwiped) {
                    tx = miniOffsetX + miniKeyboardView.getMeasuredWidth() - (int) (10 * density);
                }
            }
            else {

                // For several rows, the forwarded point follows the finger raised by 80% of a row
                // height. Before the finger moves, a language list starts on the current
                // language's row, a 3×3 grid on its centre column, and anything else near the
                // right edge.
                int rowHeight = ((Key) miniKeyboardView.getKeyboard().getKeys().get(0)).rowHeight;
                tx = x;
                ty = y - rowHeight * 80 / 100;

                if (this.miniMoveCount >= 1) {
                    miniSwiped = true;
                }

                if (!miniSwiped) {
                    if (miniColCount == 1) {
                        ArrayList enabledLangs = Settings.getEnabledLanguageNames();
                        int index = enabledLangs.indexOf(KeyboardSwitcher.getCurrentLang().getName());
                        tx = x;
                        ty = miniOffsetY + rowHeight * index + (int) (10 * density);
                    }
                    else if (miniColCount == 3 && miniRowCount == 3) {
                        tx = miniOffsetX + miniKeyboardView.getMeasuredWidth() / 2;
                    }
                    else {
                        tx = miniOffsetX + miniKeyboardView.getMeasuredWidth() - (int) (10 * density);
                    }
                }

            }

            // Only single-pointer events are forwarded. Extra fingers are ignored while the mini
            // keyboard is open.
            int pointerCount = me.getPointerCount();
            if (pointerCount <= 1) {

                MotionEvent event = createMiniEvent(action, tx, ty, eventTime);
                miniKeyboardView.onTouchEvent(event);
                event.recycle();
                if (action == MotionEvent.ACTION_DOWN) {
                    miniMoveCount = 0;

                }
                else if (action == MotionEvent.ACTION_MOVE) {
                    // The first move sets the reference point. Each later move at least 2.5 dp
                    // from it counts, and one counted move marks the touch as swiped.
                    if (miniTouchX == 0) {
                        miniTouchX = x;
                        miniTouchY = y;
                    }
                    if (miniTouchX != 0 && distance(x, y, miniTouchX, miniTouchY) >= 2.5 * density) {
                        miniMoveCount++;
                    }
                }
                else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    // Releasing or cancelling closes the mini keyboard. The mini view already
                    // received the matching up event above.
                    dismissMiniKeyboard();

                }

            }

            return true;

        }

        try {
            if (gestureDetector.onTouchEvent(me)) {
                // A gesture consumed by the detector clears the pressed key and cancels repeat and
                // long press, so the gesture sends no key.
                setPressedKey(NOT_A_KEY);
                handler.removeMessages(MSG_REPEAT_KEY);
                handler.removeMessages(MSG_LONGPRESS_KEY);
                return true;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            Logger.logDebug("KeyboardView", e.toString());
            return true;
        }

        int touchX;
        int touchY;
        // For secondary pointer events the coordinates come from the acting pointer, and in all
        // cases padding is subtracted before key lookup.
        if (me.getPointerCount() > 0 && me.getActionIndex() > 0 && !isKeyboardEmpty()) {
            Logger.logWarning("KeyboardView", "me.getActionIndex(): " + me.getActionIndex());
            int index = me.getActionIndex();
            touchX = (int) me.getX(index) - getPaddingLeft();
            touchY = (int) me.getY(index) - getPaddingTop();
        }
        else {
            touchX = (int) me.getX() - getPaddingLeft();
            touchY = (int) me.getY() - getPaddingTop();
        }
        keyIndex = findKeyIndex(touchX, touchY, null);
        switch (me.getAction() & MotionEvent.ACTION_MASK) {
        // A new gesture clears all latches and abort state, records where and when it began,
        // updates multitap, and reports the press. A repeatable key is sent at once and repeats
        // after 333 ms. Any key schedules a long press. handleModifierKey(false) can latch codes
        // 65523 and 65508 right at touch down.
        case MotionEvent.ACTION_DOWN:
            Logger.logInfo("KeyboardView", "KEYBOARD: ACTION_DOWN");
            downX = touchX;
            downY = touchY;

            this.pointerCount = me.getPointerCount();

            modifierLatched = false;
            keyConsumed = false;
            longPressPending = false;
            functionLatched = false;
            abortKey = false;
            longPressElapsed = 0;

            touchKeyIndex = keyIndex;

            swipeKeyIndex = keyIndex;
            keyDownTime = eventTime;
            lastEventTime = keyDownTime;

            updateMultitap(eventTime, keyIndex);

            keyListener.onPress(keyIndex != NOT_A_KEY ? keys[keyIndex].codes[0] : 0);

            // The repeatable key is sent now, and pendingKeyIndex stops the release from sending
            // it again.
            if (touchKeyIndex >= 0 && keys[touchKeyIndex].repeatable) {
                pendingKeyIndex = touchKeyIndex;
                repeatKeyPress();

                Message msg = handler.obtainMessage(MSG_REPEAT_KEY);
                handler.sendMessageDelayed(msg, 333);
            }

            if (touchKeyIndex != NOT_A_KEY) {
                // The long-press message carries the down event.
                Message msg = handler.obtainMessage(MSG_LONGPRESS_KEY, me);
                handler.sendMessageDelayed(msg, LONGPRESS_TIMEOUT);
            }

            handleModifierKey(false);

            setPressedKey(longPressPending ? findKeyIndex(touchX, touchY, null) : keyIndex);

            break;
        // With one pointer, tracks which key is under the finger. Sliding onto a key from no key
        // counts time since down. Staying on a key adds time. Moving to another key resets
        // multitap and the elapsed time. Leaving the repeating key stops repeat, and any key
        // change restarts the long-press timer.
        case MotionEvent.ACTION_MOVE:
            if (this.pointerCount == 1) {
                if (keyIndex != NOT_A_KEY) {

                    if (touchKeyIndex == NOT_A_KEY) {
                        if (keyIndex != touchKeyIndex)
                            setPressedKey(keyIndex);
                        touchKeyIndex = keyIndex;
                        longPressElapsed = eventTime - keyDownTime;
                    }
                    else if (keyIndex == touchKeyIndex) {
                        longPressElapsed += eventTime - lastEventTime;
                        stillOnKey = true;
                    }
                    else {
                        resetMultitap();
                        touchKeyIndex = keyIndex;
                        longPressElapsed = 0;
                        setPressedKey(keyIndex);
                    }

                    if (keyIndex != pendingKeyIndex) {
                        handler.removeMessages(MSG_REPEAT_KEY);
                        pendingKeyIndex = NOT_A_KEY;
                    }
                }
                else {
                    touchKeyIndex = keyIndex;
                    setPressedKey(NOT_A_KEY);
                }

                // The long-press timer is restarted on every move that is not on the same key, so
                // a long press needs LONGPRESS_TIMEOUT on one key.
                if (!stillOnKey) {
                    handler.removeMessages(MSG_LONGPRESS_KEY);
                    if (keyIndex != NOT_A_KEY) {
                        Message msg = handler.obtainMessage(MSG_LONGPRESS_KEY, me);
                        handler.sendMessageDelayed(msg, LONGPRESS_TIMEOUT);
                    }
                }
            }
            else {
                // When several pointers are down, moves only follow the key under the acting
                // pointer and cancel multitap, long press and repeat.
                resetMultitap();
                touchKeyIndex = keyIndex;
                longPressElapsed = 0;

                handler.removeMessages(MSG_LONGPRESS_KEY);
                handler.removeMessages(MSG_REPEAT_KEY);
                pendingKeyIndex = NOT_A_KEY;
            }
            break;
        // Release cancels all timers. A consumed modifier ends handling here. Otherwise, with one
        // pointer, the swipe is tried first; it sets abortKey when it sends, and sendKeyAt runs
        // only if nothing repeated, aborted or opened a mini keyboard. With several pointers
        // nothing is sent, because pointer down already sent those keys.
        case MotionEvent.ACTION_UP:
            Logger.logWarning("KeyboardView", "KEYBOARD: ACTION_UP");
            handler.removeMessages(MSG_SHOW_PREVIEW);
            handler.removeMessages(MSG_REPEAT_KEY);
            handler.removeMessages(MSG_LONGPRESS_KEY);
            if (releaseModifier(keyIndex)) {
                break;
            }
            if (this.pointerCount == 1) {
                // Releasing on another key than the tracked one resets multitap and makes the
                // release key the touched key, so sendKeyAt sends the key under the finger.
                if (keyIndex == touchKeyIndex) {
                    longPressElapsed += eventTime - lastEventTime;
                }
                else {
                    resetMultitap();
                    touchKeyIndex = keyIndex;
                    longPressElapsed = 0;
                }

                setPressedKey(NOT_A_KEY);
                Arrays.fill(touchedKeys, NOT_A_KEY);
                if (swipeKeyIndex != NOT_A_KEY && !miniKeyboardShown) {
                    if (abortKey) {

                    }
                    else {
                        trySwipeInput(touchX, touchY, eventTime);
                    }
                }
                // Repeat, an open mini keyboard and an abort each block the normal send on
                // release.
                if (pendingKeyIndex == NOT_A_KEY && !miniKeyboardShown && !abortKey) {
                    sendKeyAt(touchX, touchY, eventTime);
                }
                invalidateKeyIndex(keyIndex);
            }
            else {
                setPressedKey(NOT_A_KEY);
                Arrays.fill(touchedKeys, NOT_A_KEY);
                invalidateKeyIndex(keyIndex);
            }

            pendingKeyIndex = NOT_A_KEY;
            break;
        case MotionEvent.ACTION_CANCEL:
            Logger.logWarning("KeyboardView", "KEYBOARD: ACTION_CANCEL");
            setPressedKey(NOT_A_KEY);
            Arrays.fill(touchedKeys, NOT_A_KEY);
            invalidateKeyIndex(keyIndex);
            break;
        // A second finger first finishes the first finger's key, unless a modifier is latched.
        // That key is sent as a long-press-style modifier check and then as a normal key, and
        // modifierLatched is set so it is not sent again. The new finger's key is then pressed and
        // sent at once, and multitap and press reporting start over for it.
        case MotionEvent.ACTION_POINTER_DOWN:
            Logger.logWarning("KeyboardView", "KEYBOARD: ACTION_POINTER_DOWN");

            handler.removeMessages(MSG_SHOW_PREVIEW);
            handler.removeMessages(MSG_REPEAT_KEY);
            handler.removeMessages(MSG_LONGPRESS_KEY);

            pointerCount = me.getPointerCount();

            if (!modifierLatched) {
                // finish the key of the first pointer before handling the new one
                int prevX = (int) me.getX(0) - getPaddingLeft();
                int prevY = (int) me.getY(0) - getPaddingTop();
                int prevKeyIndex = findKeyIndex(prevX, prevY, null);

                resetMultitap();
                touchKeyIndex = prevKeyIndex;
                longPressElapsed = 0;

                setPressedKey(NOT_A_KEY);
                Arrays.fill(touchedKeys, NOT_A_KEY);

                // touchKeyIndex now points at the first finger's key, so a modifier there latches
                // instead of being sent as a key.
                if (!handleModifierKey(true)) {
                    if (pendingKeyIndex == NOT_A_KEY && !miniKeyboardShown && !abortKey) {
                        sendKeyAt(prevX, prevY, eventTime);
                    }
                }
                invalidateKeyIndex(prevKeyIndex);
                pendingKeyIndex = NOT_A_KEY;
                modifierLatched = true;
            }

            abortKey = false;
            keyIndex = findKeyIndex(touchX, touchY, null);

            resetMultitap();
            touchKeyIndex = keyIndex;
            longPressElapsed = 0;
            setPressedKey(NOT_A_KEY);
            Arrays.fill(touchedKeys, NOT_A_KEY);

            pendingKeyIndex = NOT_A_KEY;

            setPressedKey(keyIndex);

            Logger.logWarning("KeyboardView", "KEYBOARD: ACTION_POINTER_DOWN mMiniKeyboardOnScreen: "
                    + this.miniKeyboardShown + " mAbortKey: " + abortKey);
            // pendingKeyIndex was just cleared, so only an open mini keyboard blocks this send.
            // abortKey was reset above.
            if (pendingKeyIndex == NOT_A_KEY && !miniKeyboardShown && !abortKey) {
                Logger.logWarning("KeyboardView", "KEYBOARD: ACTION_POINTER_DOWN sendkey: " + keyIndex);
                sendKeyAt(touchX, touchY, eventTime);
            }
            invalidateKeyIndex(keyIndex);
            pendingKeyIndex = NOT_A_KEY;

            downX = touchX;
            downY = touchY;

            abortKey = false;

            longPressElapsed = 0;

            touchKeyIndex = keyIndex;

            // Elapsed time for the new finger is counted from the first finger's down time.
            lastEventTime = keyDownTime;

            updateMultitap(eventTime, keyIndex);

            keyListener
                    .onPress(keyIndex != NOT_A_KEY ? keys[keyIndex].codes[0] : 0);

            break;
        case MotionEvent.ACTION_POINTER_UP:
            Logger.logWarning("KeyboardView", "KEYBOARD: ACTION_POINTER_UP");

            // A secondary finger's release only ends a modifier or clears the highlight. Its key
            // was already sent when that finger went down.
            if (releaseModifier(keyIndex)) {
                break;
            }
            setPressedKey(NOT_A_KEY);
            Arrays.fill(touchedKeys, NOT_A_KEY);
            invalidateKeyIndex(keyIndex);
            break;
        default:
            break;
        }

        return true;
    }

    /**
     * Stores the dim level and marks the whole view dirty. It does not call invalidate, so the
     * change shows on the next draw.
     */
    public void setBackgroundDimAmount(float amount) {
        dimAmount = amount;
        dirtyRect.union(0, 0, getMeasuredWidth(), getMeasuredHeight());
        needsRedraw = true;
    }

    /**
     * Reloads preview, long-press time and scale, which are static and shared by all instances.
     * A null keyboard leaves the view without keys.
     */
    public void setKeyboard(Keyboard keyboard) {
        previewEnabled = Settings.isShowKeyPreview();
        LONGPRESS_TIMEOUT = Settings.getKeyLongPressTime();
        scaleHeight = Settings.getKeyboardSacleHeight();

        this.keyboard = keyboard;
        if (keyboard == null) {
            this.keys = new Key[0];
            requestLayout();
            return;
        }

        // Row heights are scaled before the keys are copied and the threshold computed, so both
        // use the scaled sizes.
        updateKeyboard();

        if (this.keyboard != null) {
            setPressedKey(NOT_A_KEY);
        }

        final List<Key> keys = this.keyboard.getKeys();
        // Later key indices refer to this array copy, taken after scaling.
        this.keys = keys.toArray(new Key[keys.size()]);

        requestLayout();

        // The new layout may have a different size, so the old bitmap is dropped.
        clearBuffer();

        invalidateAll();
        // Must come after this.keys is assigned, because the threshold is averaged over that
        // array.
        computeProximityThreshold(keyboard);
        // Cached mini keyboards are keyed only by popup id and belong to the old layout, so they
        // are cleared.
        miniKeyboardCache.clear();

        this.longPressPending = true;
        if (longPressPending && pointerCount == 1) {

        }

    }

    public void setOnKeyboardActionListener(KeyActionListener listener) {
        this.keyListener = listener;
    }

    /**
     * Stores the window offset of the popup holding this view. Clearing windowLocation makes
     * showPreview read the position again, and a visible preview placed with the old offset is
     * hidden.
     */
    public void setPopupOffset(int x, int y) {
        popupOffsetX = x;
        popupOffsetY = y;
        windowLocation = null;
        if (previewPopup.isShowing()) {
            previewPopup.dismiss();
        }
    }

    /**
     * Sets the view that preview popups are anchored to.
     */
    public void setPopupParent(View v) {
        this.popupParent = v;
    }

    /**
     * Writes the shared static flag, so it changes previews for every instance.
     */
    public void setPreviewEnabled(boolean previewEnabled) {
        KeyboardView.previewEnabled = previewEnabled;
    }

    public void setProximityCorrectionEnabled(boolean enabled) {
        this.proximityCorrection = enabled;
    }

    /**
     * Returns true and repaints everything only when the keyboard reports that its shift state
     * changed.
     */
    public boolean setShifted(boolean shifted) {
        boolean shiftChanged = false;
        if (keyboard != null && keyboard.setShifted(shifted)) {
            shiftChanged = true;
            invalidateAll();
        }
        return shiftChanged;
    }

    public void setVerticalCorrection(int verticalOffset) {

    }

    /**
     * Applies the saved scale to row heights, times 4 for five-row keyboards and times 5
     * otherwise. Example: a scale of 3 gives 12 on a five-row layout and 15 on others. It needs a
     * non-null keyboard.
     */
    public void updateKeyboard() {
        int keyboardSacleHeight = Settings.getKeyboardSacleHeight();
        keyboard.scaleRowHeight(keyboard.getRowCount() == 5 ? keyboardSacleHeight * 4 : keyboardSacleHeight * 5);
    }

    /**
     * Touch-down x in keyboard coordinates, set on down and on each pointer down.
     */
    int downX;

    /**
     * Touch-down y. trySwipeInput compares the release y with it to detect a vertical swipe.
     */
    int downY;
    /**
     * Pointer count at the last down or pointer down. Move and up use the single-pointer path only
     * when it is 1.
     */
    int pointerCount;
    /**
     * Set when a long press, swipe or modifier latch has already produced the output. It blocks
     * the normal send on release, and each new down clears it.
     */
    private boolean abortKey;

    /**
     * Window position of this view, read once for placing mini keyboards.
     */
    private int popupWindowLocation[];

    /**
     * Chooses between previews over the key (false) and previews at a fixed position above the
     * view (true).
     */
    private boolean previewCentered = false;
    /**
     * Offset of the enclosing popup window, added to this view's window position when previews are
     * placed.
     */
    private int popupOffsetX;
    private int popupOffsetY;
    /**
     * Lets findKeyIndex accept keys near the touch as well as keys containing it.
     */
    private boolean proximityCorrection;
    /**
     * Set when a modifier latches or when a second finger has finished the first finger's key. In
     * the latter case, later pointer downs do not send the first finger's key again.
     */
    boolean modifierLatched = false;
    private boolean addKeyCombMark = false;
    /**
     * Marks a latched modifier as used. releaseModifier reports a release only when it is set, and
     * its return value stops the key from being sent as normal input.
     */
    boolean keyConsumed = false;
    /**
     * Set by the function codes 65523 and 65508. While set, sendKeyAt sends a key's last popup
     * character instead of its primary code.
     */
    boolean functionLatched = false;
    /**
     * Cleared on each down and set by setKeyboard. With code 65508, releaseModifier treats it as
     * using up the latch.
     */
    boolean longPressPending = false;
    /**
     * Filled in by the constructor from orientation. Until then -1.
     */
    private int miniMaxKeysPerRow = -1;
    /*
     * Other variables
     */
    long eventTime;

    private int unusedX = 0;
    private int unusedY = 0;

    /**
     * 0 means no dimming. Otherwise it is the alpha fraction of the black overlay.
     */
    private float dimAmount;

    /**
     * Key to repaint alone in the next buffer pass. drawKeysToBuffer clears it afterwards.
     */
    private Key invalidKey;

    /**
     * Handler built with this view, which receives the delayed preview, repeat, long-press and
     * touch-lock messages posted here.
     */
    Handler handler = new KeyboardHandler(this);

}
