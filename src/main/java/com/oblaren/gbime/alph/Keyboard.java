/*
 * Builds a soft keyboard's key list from an XML layout resource, or from a string of characters
 * laid out in a grid, sizing keys against the width-scale percentage from Settings applied to the
 * screen width. loadKeyboard walks the parser once, turning each Row tag into a KeyboardLayout and
 * each Key tag into a Key, advancing x after every key and y after every row, and remembering
 * shift and alt keys as modifiers. Touch lookup goes through getNearestKeys, which lazily builds a
 * 10 by 5 grid of nearby key indices. scaleRowHeight and reloadKeyboard drop that grid so the next
 * lookup rebuilds it from the new geometry.
 */
package com.oblaren.gbime.alph;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.util.Xml;

import com.android.internal.R;
import com.oblaren.gbime.alph.fa.settings.Settings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class Keyboard {
    
    /**
     * Each edge value is a distinct bit, so several edges can be combined with OR in one int.
     */
    public static final int EDGE_BOTTOM = 0x08;
    public static final int EDGE_LEFT = 0x01;
    public static final int EDGE_RIGHT = 0x02;
    public static final int EDGE_TOP = 0x04;
    /**
     * Number of key widths from current touch point to search for nearest keys.
     */
    private static float SEARCH_DISTANCE = 1.8f;
    /**
     * Special key codes are negative so they never collide with the character codes stored in
     * Key.codes, which are non-negative char values.
     */
    public static final int KEYCODE_SHIFT = -1;
    public static final int KEYCODE_MODE_CHANGE = -2;
    public static final int KEYCODE_CANCEL = -3;
    public static final int KEYCODE_DONE = -4;
    public static final int KEYCODE_DELETE = -5;
    public static final int KEYCODE_ALT = -6;
    private Key shiftKey;
    private boolean shifted;
    /**
     * Stays -1 when the layout has no key whose first code is KEYCODE_SHIFT.
     */
    private int shiftKeyIndex = -1;
    /**
     * Rows whose own mode is non-zero and differs from this value are skipped during parsing.
     */
    private int mode;
    private int rowCount = 0;
    /**
     * Holds one entry per parsed row, each the row's verticalGap plus defaultHeight, with room for
     * 8 rows.
     */
    private int[] rowHeights;
    /**
     * Extra pixels added to every row by scaleRowHeight; getHeight multiplies it by rowCount.
     */
    private int rowHeightOffset = 0;
    protected boolean drawMiniCharacter = true;
    /**
     * keyboardWidth is the scaled screen width and keyboardHeight the full screen height;
     * fractions in the XML resolve against them.
     */
    int keyboardWidth, keyboardHeight;

    int horizontalGap;
    int keyWidth;
    int verticalGap;
    int rowHeight;
    /**
     * Holds Key objects in layout order; positions in this list are the indices stored in
     * nearestKeysGrid and in shiftKeyIndex.
     */
    private List keys;
    private List modifierKeys;
    /**
     * Right edge of the widest row, including the gap after its last key; used as the keyboard's
     * width.
     */
    private int maxRowWidth;
    private int baseHeight;
    private Context context;
    private int xmlResId;
    /**
     * Keeps the constructor's mode so reloadKeyboard can parse with it again.
     */
    private int savedMode;

    public Keyboard(Context context, int xmlLayoutResId) {
        this(context, xmlLayoutResId, 0);
    }
    /**
     * With a scale of 80 and a 1080 px wide screen, keyboardWidth is 80 * 1080 / 100 = 864, so
     * keyWidth and rowHeight both start at 86 until a Keyboard tag overrides them.
     */
    public Keyboard(Context context, int xmlLayoutResId, int modeId) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Multiplies before dividing, so the integer percentage is not lost to truncation.
        keyboardWidth =Settings.getKeyboardSacleWidth() * dm.widthPixels/100;
        keyboardHeight = dm.heightPixels;
        this.horizontalGap = 0;
        this.keyWidth = keyboardWidth/10;
        this.verticalGap = 0;
        this.rowHeight = keyWidth;
        this.keys = new ArrayList();
        this.modifierKeys = new ArrayList();
        this.mode = modeId;
        this.rowCount = 0;
        this.rowHeights  = new int[8];
        this.context = context;
        this.xmlResId = xmlLayoutResId;
        this.savedMode = mode;
        // Parsing runs last because it reads the size and mode fields set above.
        loadKeyboard(context, context.getResources().getXml(xmlLayoutResId));
    }
    
    /**
     * Lays out one key per character from left to right, wrapping to a new row when needed.
     */
    public Keyboard(Context context, int xmlLayoutResId, CharSequence characters,
    		int columns, int horizontalPadding) {
        // The XML is parsed first, so its keys stay in the list and the character keys are
        // appended after them; maxRowWidth and baseHeight are then recomputed from the character
        // keys only.
        this(context, xmlLayoutResId);
        int x = 0;
        int y = 0;
        int column = 0;
        maxRowWidth = 0;

        // One shared row object gives every character key the same default size and gaps.
        final KeyboardLayout row = new KeyboardLayout(this);
        row.defaultHeight = rowHeight;
        row.defaultWidth = keyWidth;
        row.defaultHorizontalGap = horizontalGap;
        row.verticalGap = verticalGap;
        // -1 means no column limit, so only the width check can wrap.
        if (columns == -1) {
        	columns = Integer.MAX_VALUE;
        }
        for (int i = 0; i < characters.length(); i++) {
            char c = characters.charAt(i);
            // Wraps when the column limit is reached or the next key plus padding would pass
            // keyboardWidth; with keyWidth 86, x 860 and a width of 864, 860 + 86 > 864 starts a
            // new row.
            if (column >= columns 
            		|| x + keyWidth + horizontalPadding > keyboardWidth) {
                x = 0;
                y += verticalGap + rowHeight;
                column = 0;
            }
            final Key key = new Key(row);
            key.x = x;
            key.y = y;
            // Records the unscaled height so later row scaling can start from it.
            key.baseHeight = key.height;
            key.label = String.valueOf(c);
            key.codes = new int[] { c };
            column++;
            x += key.width + key.gap;
            keys.add(key);
            if (x > this.maxRowWidth) {
                maxRowWidth = x;
            }
        }
        // Adds one rowHeight so the height covers the last row, not only its top edge.
        baseHeight = y + rowHeight;
    }
    
    /**
     * A dimension value is returned as a pixel offset, and a fraction is taken of base (0.1 of 864
     * gives 86.4, rounded to 86). A missing attribute or any other value type yields defValue.
     */
    static int getDimensionOrFraction(TypedArray a, int index, int base,
            int defValue) {
        TypedValue value = a.peekValue(index);
        if (value == null) return defValue;
        if (value.type == TypedValue.TYPE_DIMENSION) {
            return a.getDimensionPixelOffset(index, defValue);
        } else if (value.type == TypedValue.TYPE_FRACTION) {
            // Round it to avoid values like 47.9999 from getting truncated
            return Math.round(a.getFraction(index, base, base, defValue));
        }
        return defValue;
    }

    /**
     * Start tags open rows and keys; because end tags are matched by state flags rather than by
     * name, the first end tag after a Key closes that key and the next one closes the row. Any
     * exception stops parsing but keeps the keys already read.
     */
    private void loadKeyboard(Context context, XmlResourceParser parser) {
        boolean inKey = false;
        boolean inRow = false;
        int row = 0;
        int x = 0;
        int y = 0;
        KeyboardLayout currentKeyboardLayout = null;
        Key key = null;
        Resources res = context.getResources();

        try {
            int event;
            while ((event = parser.next()) != XmlResourceParser.END_DOCUMENT) {
                if (event == XmlResourceParser.START_TAG) {
                    String tag = parser.getName();
                    if ("Row".equals(tag)) {
                        currentKeyboardLayout = createRow(res, parser);
                        // Set before the mode check; a skipped row does not advance row, so the
                        // next kept row reuses this index.
                        currentKeyboardLayout.rowIndex = row;
                        if ((currentKeyboardLayout.mode != 0) 
                        		&& (currentKeyboardLayout.mode != mode)) {
                            // skipRow consumes everything up to the row's end tag, so its keys are
                            // never created and y does not advance.
                            skipRow(parser);
                            x = 0;
                            inRow = false;
                        } else {
                            x = 0;
                            inRow = true;
                        }
                    } else if ("Key".equals(tag)) {
                        // Keys take their defaults from the current row and are placed at the
                        // running x, y position.
                        key = createKey(res, currentKeyboardLayout, x, y, parser);
                        keys.add(key);
                        // Only the first code decides whether a key is a modifier.
                        if (key.codes[0] == KEYCODE_SHIFT) {
                            shiftKey = key;
                            // Index of the shift key in keys, for callers that redraw it by
                            // position.
                            shiftKeyIndex = keys.size() - 1;
                            modifierKeys.add(key);
                        } else if (key.codes[0] == KEYCODE_ALT) {
                            modifierKeys.add(key);
                        }
                        inKey = true;
                    } else if ("Keyboard".equals(tag)) {
                        parseKeyboardAttributes(res, parser);
                    }
                } else if (event == XmlResourceParser.END_TAG) {
                    // Checked before inRow so a key's end tag is never taken as the row's end.
                    if (inKey) {
                        inKey = false;
                        x += key.gap + key.width;
                        if (x > maxRowWidth) {
                            maxRowWidth = x;
                        }
                    } else if (inRow) {
                        y += currentKeyboardLayout.verticalGap;
                        y += currentKeyboardLayout.defaultHeight;
                        // Writes past index 7 throw, which ends parsing through the catch below.
                        rowHeights[row] = currentKeyboardLayout.verticalGap
                                + currentKeyboardLayout.defaultHeight;
                        row++;
                        rowCount = row;
                        inRow = false;
                    }
                }
            }
        } catch (Exception e) {
            // Logs and falls through, so the parser is still closed and baseHeight still computed
            // from the rows read so far.
            Log.e("Keyboard", "Parse error:" + e);
            e.printStackTrace();
        }
        parser.close();
        // Each row adds its gap, so the keyboard-level verticalGap is taken off once; four rows of
        // 86 with gap 4 give y 360 and baseHeight 356.
        baseHeight = y - verticalGap;
    }

    /**
     * Must be called just after a Row start tag; it reads events until an end tag named Row,
     * discarding nested keys.
     */
    private void skipRow(XmlResourceParser parser) throws XmlPullParserException,
            IOException {
        int event;
        while ((event = parser.next()) != XmlResourceParser.END_DOCUMENT) {
            if (event == XmlResourceParser.END_TAG
            		&& parser.getName().equals("Row")) {
                break;
            }
        }
    }

    /**
     * Reads keyWidth, keyHeight (into rowHeight), horizontalGap and
     * verticalGap. Horizontal fractions resolve against the width, vertical ones against the
     * screen height. The rowHeight default is 50 px.
     */
    private void parseKeyboardAttributes(Resources res, XmlResourceParser parser) {
        TypedArray a = res.obtainAttributes(Xml.asAttributeSet(parser),
                                            R.styleable.Keyboard);
        
        keyWidth = getDimensionOrFraction(a, 
                                          R.styleable.Keyboard_keyWidth,
                                          keyboardWidth, keyboardWidth/10);
        rowHeight = getDimensionOrFraction(a, 
                                           R.styleable.Keyboard_keyHeight,
                                           keyboardHeight,  50);
        horizontalGap = getDimensionOrFraction(a, 
                                               R.styleable.Keyboard_horizontalGap,
                                               keyboardWidth, 0);
        verticalGap = getDimensionOrFraction(a, 
                                             R.styleable.Keyboard_verticalGap,
                                             keyboardHeight, 0);
        
        // Truncated, then squared so distances can be compared without a square root; keyWidth 86
        // gives 154.8 → 154 → 23716. Without a Keyboard tag the threshold stays 0.
        proximityThresholdSquare = (int)(keyWidth * Keyboard.SEARCH_DISTANCE);
        proximityThresholdSquare = proximityThresholdSquare * proximityThresholdSquare;

        // Read with no namespace; defaults to true when absent.
        drawMiniCharacter = parser.getAttributeBooleanValue(null,
                "draw-mini-character", true);
        
        a.recycle();
    }

    /**
     * Overridable factory so subclasses can create their own Key type.
     */
    protected Key createKey(Resources res, KeyboardLayout currentKeyboardLayout,
            		int x, int y, XmlResourceParser parser) {
        return  new Key(res, currentKeyboardLayout, x, y, parser);
    }

    /**
     * Overridable factory for the per-row layout object.
     */
    protected KeyboardLayout createRow(Resources res, XmlResourceParser parser) {
        return new KeyboardLayout(res, this, parser);
    }

    /**
     * Splits the keyboard into a 10 by 5 grid and stores, per cell, the indices of keys whose
     * squared distance from any of the cell's four corners is below the threshold. A width of 860
     * gives 86 px cells; a height of 356 gives (356 + 4) / 5 = 72 px cells.
     */
    public void computeNearestNeighbors() {
        // Round-up so we don't have any pixels outside the grid
        gridCellWidth = (getMinWidth() + GRID_WIDTH - 1) / GRID_WIDTH;
        gridCellHeight = (getHeight() + GRID_HEIGHT - 1) / GRID_HEIGHT;
        nearestKeysGrid = new int[GRID_SIZE][];
        // Scratch buffer sized to the key count, enough because each key is tested once per cell.
        int[] indices = new int[keys.size()];
        final int gridWidthInPixels = gridCellWidth * GRID_WIDTH;
        final int gridHeightInPixels = gridCellHeight * GRID_HEIGHT;
        // The loops visit exactly GRID_WIDTH by GRID_HEIGHT cells; with a width of 0 the cell
        // width is 0, no cell is filled, and getNearestKeys then rejects every point before
        // dividing.
        for (int x = 0; x < gridWidthInPixels; x += gridCellWidth) {
            for (int y = 0; y < gridHeightInPixels; y += gridCellHeight) {
                int count = 0;
                for (int i = 0; i < keys.size(); i++) {
                    final Key key = (Key) keys.get(i);
                    if (key.squaredDistanceFrom(x, y) < proximityThresholdSquare
                    	|| key.squaredDistanceFrom(x + gridCellWidth - 1, y) < proximityThresholdSquare
                    	|| key.squaredDistanceFrom(x + gridCellWidth - 1, 
                    	y + gridCellHeight - 1) < proximityThresholdSquare
                    	|| key.squaredDistanceFrom(x, y + gridCellHeight - 1) < proximityThresholdSquare) {
                        indices[count++] = i;
                    }
                }
                // Trims the scratch buffer to the keys actually found.
                int [] cell = new int[count];
                System.arraycopy(indices, 0, cell, 0, count);
                // Cells are stored row by row: index = cell row * 10 + cell column.
                nearestKeysGrid[(y / gridCellHeight) * GRID_WIDTH + (x / gridCellWidth)] = cell;
            }
        }
    }

    public int getHeight() {
        // With baseHeight 356, offset 10 and 4 rows the result is 396.
        return baseHeight + rowHeightOffset * rowCount;
    }

    public List getKeys() {
        return keys;
    }

    public int getMinWidth() {
        return maxRowWidth;
    }

    public List getModifierKeys() {
        return modifierKeys;
    }

    /**
     * Builds the grid on first use. Points outside the keyboard get a new empty array; points
     * inside get the grid's own array, shared with every later caller.
     */
    public int[] getNearestKeys(int x, int y) {
        if (nearestKeysGrid == null) computeNearestNeighbors();
        if (x >= 0 && x < getMinWidth() && y >= 0 && y < getHeight()) {
            int cellIndex = (y / gridCellHeight) * GRID_WIDTH + (x / gridCellWidth);
            // Guards against a cell index beyond the 50 stored cells.
            if (cellIndex < GRID_SIZE) {
                return nearestKeysGrid[cellIndex];
            }
        }
        return new int[0];
    }

    public int getRowCount() {
        return rowCount;
    }

    public int getRowHeight(int rowIndex) {
        // Indexes the 8-entry array directly, so rowIndex must name a parsed row.
        return rowHeights[rowIndex] + rowHeightOffset;
    }

    public int getShiftKeyIndex() {
        return shiftKeyIndex;
    }

    public boolean isDrawMiniCharacter() {
        return drawMiniCharacter;
    }

    public boolean isShifted() {
        return shifted;
    }

    /**
     * Re-reads the scale setting and repeats the constructor's setup with the original mode.
     * maxRowWidth and nearestKeysGrid start afresh; shiftKey and rowHeightOffset are not reset here.
     */
    public void reloadKeyboard(){
    	DisplayMetrics dm = this.context.getResources().getDisplayMetrics();
    	keyboardWidth =Settings.getKeyboardSacleWidth() * dm.widthPixels/100;
        keyboardHeight = dm.heightPixels;
        this.horizontalGap = 0;
        this.keyWidth = keyboardWidth/10;
        this.verticalGap = 0;
        this.rowHeight = keyWidth;
        this.keys = new ArrayList();
        this.modifierKeys = new ArrayList();
        this.mode = savedMode;
        this.rowCount = 0;
        this.rowHeights  = new int[8];
        this.maxRowWidth = 0;
        this.nearestKeysGrid = null;
        loadKeyboard(context, context.getResources().getXml(xmlResId));
    }

    /**
     * Only DrawableKey instances are resized; other keys keep their geometry.
     */
    public void scaleRowHeight(int rowHeightOffset) {
        this.rowHeightOffset = rowHeightOffset;

        for (Iterator it = keys.iterator(); it.hasNext();) {
            Key key = (Key) it.next();
            if (key instanceof DrawableKey) {
            	DrawableKey dk = (DrawableKey)key;

            	dk.height = dk.baseHeight + rowHeightOffset;
            	// Each row moves down by the growth of every row above it: with offset 10, a key
            	// in row 2 moves 20 px down and grows 10 px.
            	dk.y = dk.baseY + dk.rowIndex * rowHeightOffset;
            }
        }

        // Key positions changed, so the grid is dropped and rebuilt on the next lookup.
        nearestKeysGrid = null;
    }

    public void setDrawMiniCharacter(boolean enabled) {
        this.drawMiniCharacter = enabled;
    }

    /**
     * The shift key's on flag is always updated; the return value is true only when the keyboard's
     * shifted state actually changed.
     */
    public boolean setShifted(boolean shiftState) {
        if (shiftKey != null) {
            shiftKey.on = shiftState;
        }

        if (shifted != shiftState) {
            shifted = shiftState;
            return true;
        }
        return false;
    }

    /**
     * Fixed 10 by 5 lookup grid, 50 cells in all.
     */
    private static final int GRID_WIDTH = 10;
    private static final int GRID_HEIGHT = 5;
    private static final int GRID_SIZE = GRID_WIDTH * GRID_HEIGHT;

    private int gridCellWidth;
    private int gridCellHeight;
    /**
     * Null means not built or stale; getNearestKeys rebuilds it on demand.
     */
    protected int[][] nearestKeysGrid;
    private int proximityThresholdSquare;
}
