/*
 * Parses a keyboard layout XML resource into keys grouped in KeyboardPanel strips laid end to end
 * horizontally. It then builds a coarse grid that maps touch positions to the indices of nearby
 * keys. The constructor reads display metrics and defaults, and parseKeyboard walks the Keyboard,
 * Panel and Row tags in document order and finishes with computeNeighbors. totalHeight holds the
 * summed horizontal extent and maxWidth the tallest panel height; getNearbyKeys uses them as the
 * grid's x and y bounds. applyScroll imitates horizontal scrolling by moving panels' extraCount
 * offsets and changing their scale in whole steps.
 */
package us.evveno.android.keyboard;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.util.Xml;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class KeyboardLayout {

    private static final String TAG = "Keyboard";

    /**
     * Multiplier on keyWidth for the neighbor radius: with keyWidth 108, (int)(108*1.8)=194 and
     * the squared threshold becomes 37636.
     */
    private static float proximityScale = 1.8f;

    /**
     * 50 cells (10 columns by 5 rows) in row-major order; each holds indices into keys.
     */
    private int[][] nearbyKeyIndices;
    int horizontalGap;
    private int totalHeight;
    private int maxWidth;
    int keyHeight;
    int keyWidth;
    private List<Key> keys;
    private List<Key> extraKeys;
    int verticalGap;
    int keyboardMode;
    private int edgeGap;
    /**
     * Shift key reported by the most recent panel that has one; setActive copies the active flag
     * into its checked state.
     */
    private Key currentKey;
    /**
     * Global index of that key in keys, not an index within its panel.
     */
    private int currentKeyIndex = -1;
    private int maxRowWidth;
    private DisplayMetrics metrics;
    int displayWidth;
    int displayHeight;
    int targetWidth;
    int targetHeight;
    boolean focusable;
    String style;
    boolean hasLeftPanel;
    boolean hasRightPanel;
    private boolean active;
    /**
     * Scroll distance not yet applied; applyScroll moves panels only in whole steps of one panel's
     * maxKeysPerRow and keeps the remainder here.
     */
    private float pendingScroll;
    private List<KeyboardPanel> panels = new ArrayList<KeyboardPanel>();
    private boolean firstRowPadded;
    /**
     * Smallest maxKeysPerRow among center panels, capped at 10. applyScroll ignores an accumulated
     * scroll smaller than this, and getNearbyKeys uses it as its tolerance at the screen edges.
     */
    private int minGap = 10;
    private int proximityThresholdSq;
    private float heightScale;
    private int cellWidth;
    private int cellHeight;

    public KeyboardLayout(Context context, int xmlLayoutResId, CharSequence msg, int orientationMode, int orientationFlags) {
        this(context.getResources(), xmlLayoutResId);
    }

    public KeyboardLayout(Resources res, int xmlLayoutResId) {
        this(res, xmlLayoutResId, 0, 0, 0);
    }

    /**
     * A positive widthFlags or heightFlags gives the target size in pixels; otherwise the display
     * size is used. Keys default to a tenth of the display width and are square until a Keyboard
     * tag overrides them.
     */
    public KeyboardLayout(Resources res, int xmlLayoutResId, int orientationMode, int widthFlags, int heightFlags) {
        metrics = res.getDisplayMetrics();
        displayWidth = metrics.widthPixels;
        displayHeight = metrics.heightPixels;
        targetWidth = widthFlags > 0 ? widthFlags : metrics.widthPixels;
        targetHeight = heightFlags > 0 ? heightFlags : metrics.heightPixels;
        horizontalGap = 0;
        keyWidth = displayWidth / 10;
        verticalGap = 0;
        keyHeight = keyWidth;
        keys = new ArrayList<Key>();
        extraKeys = new ArrayList<Key>();
        keyboardMode = orientationMode;
        // 4 dp converted to pixels, e.g. 6 on a 240 dpi display, where density is 1.5.
        edgeGap = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, metrics));
        XmlResourceParser parser = res.getXml(xmlLayoutResId);
        try {
            parseKeyboard(res, parser);
        } finally {
            // Closing in finally releases the parser even if parsing throws.
            parser.close();
        }
    }

    /**
     * Returns defValue when the attribute is absent or is neither a dimension nor a fraction.
     * Dimensions become rounded pixels, and fractions resolve against dimBase for % or tgtBase for
     * %p; e.g. 25%p with tgtBase 1080 gives 270.
     */
    static int readPixelAttr(TypedArray a, int index, float dimBase, float tgtBase, int defValue) {
        TypedValue tv = a.peekValue(index);
        if (tv == null) {
            return defValue;
        }
        int output = defValue;
        if (tv.type == TypedValue.TYPE_DIMENSION) {
            output = Math.round(a.getDimension(index, defValue));
        } else if (tv.type == TypedValue.TYPE_FRACTION) {
            output = Math.round(tv.getFraction(dimBase, tgtBase));
        }
        return output;
    }

    /**
     * Resolves values the same way as readPixelAttr but without rounding.
     */
    static float readFloatAttr(TypedArray a, int index, float dimBase, float tgtBase, int defValue) {
        TypedValue tv = a.peekValue(index);
        if (tv == null) {
            return (float) defValue;
        }
        float output;
        if (tv.type == TypedValue.TYPE_DIMENSION) {
            output = a.getDimension(index, (float) defValue);
        } else if (tv.type == TypedValue.TYPE_FRACTION) {
            output = tv.getFraction(dimBase, tgtBase);
        } else {
            output = (float) defValue;
        }
        return output;
    }

    /**
     * Each Panel or Row start tag becomes a KeyboardPanel placed at the running xPos, and its keys
     * are appended so that key indices are global across panels. An exception stops parsing, but
     * the keys read so far are kept and the grid is still built.
     */
    private void parseKeyboard(Resources res, XmlResourceParser parser) {
        boolean leadingSpace = false;
        int width = 0;
        int xPos = 0;
        maxRowWidth = 0;

        try {
            int event;
            while ((event = parser.next()) != XmlResourceParser.END_DOCUMENT) {
                if (event == XmlResourceParser.START_TAG) {
                    String tag = parser.getName();
                    if ("Panel".equals(tag)) {
                        KeyboardPanel panel = createPanel(res, parser);
                        // extraCount is the panel's screen x offset; panels sit end to end, so
                        // each one starts where the previous one ended.
                        panel.extraCount = xPos;
                        // A panel whose panelWidth differs from its width is reset to its width,
                        // and the flag set here triggers the right-aligned relayout below.
                        if (panel.panelWidth != panel.width) {
                            panel.panelWidth = panel.width;
                            leadingSpace = true;
                        }
                        // Here width tracks the tallest panel and later becomes maxWidth.
                        width = Math.max(width, panel.height);
                        xPos += panel.panelWidth;
                        if (panel.getShiftIndex() != -1) {
                            // The panel's shift index is local; adding keys.size() before addAll
                            // makes it global, e.g. shift index 3 after 20 keys gives 23.
                            currentKeyIndex = panel.getShiftIndex() + keys.size();
                        }
                        keys.addAll(panel.getKeys());
                        extraKeys.addAll(panel.getModifierKeys());
                        maxRowWidth = Math.max(maxRowWidth, panel.getRowCount());
                        if (panel.getShiftIndex() != -1) {
                            currentKey = keys.get(currentKeyIndex);
                        }
                        // The sign of position sorts panels into left (negative), right (positive)
                        // and center (zero); only center panels can lower minGap.
                        if (panel.position < 0) {
                            hasLeftPanel = true;
                        } else if (panel.position > 0) {
                            hasRightPanel = true;
                        } else {
                            minGap = Math.min(minGap, panel.maxKeysPerRow);
                        }
                        panels.add(panel);
                    } else if ("Row".equals(tag)) {
                        KeyboardPanel panel = createPanel(res, parser);
                        panel.extraCount = xPos;
                        width = Math.max(width, panel.height);
                        xPos += panel.width;
                        if (panel.getShiftIndex() != -1) {
                            currentKeyIndex = panel.getShiftIndex() + keys.size();
                        }
                        keys.addAll(panel.getKeys());
                        extraKeys.addAll(panel.getModifierKeys());
                        maxRowWidth = Math.max(maxRowWidth, panel.getRowCount());
                        if (panel.getShiftIndex() != -1) {
                            currentKey = keys.get(currentKeyIndex);
                        }
                    } else if ("Keyboard".equals(tag)) {
                        readKeyboardAttributes(res, parser);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Parse error:" + e, e);
        }

        if (xPos > totalHeight) {
            totalHeight = xPos;
        }
        if (width > maxWidth) {
            maxWidth = width;
        }

        // Right-aligns the panels to targetWidth by walking backward from the last one, so leading
        // panels can end up at negative, off-screen offsets; e.g. target 1080 with panels of 400
        // and 800 gives offsets -120 and 280. adjustEdges then snaps a panel that is only partly
        // visible.
        if (leadingSpace && totalHeight != targetWidth) {
            int xEdge = targetWidth;

            for (int i = panels.size() - 1; i >= 0; i--) {
                KeyboardPanel panel = panels.get(i);
                xEdge -= panel.panelWidth;
                panel.extraCount = xEdge;
            }
            totalHeight = targetWidth;
            adjustEdges();
        }
        computeNeighbors();
    }

    private void readKeyboardAttributes(Resources res, XmlResourceParser parser) {
        TypedArray a = res.obtainAttributes(Xml.asAttributeSet(parser), R.styleable.Keyboard);

        keyWidth = readPixelAttr(a, R.styleable.Keyboard_keyWidth, displayWidth, targetWidth, displayWidth / 10);
        // Key width resolves fractions against the display or target width, and key height against
        // the display or target height, with 50 px as the default.
        keyHeight = readPixelAttr(a, R.styleable.Keyboard_keyHeight, displayHeight, targetHeight, 50);

        heightScale = 1f;
        // A positive maxKeyHeight below keyHeight scales keys to fit it, e.g. 60 with a maximum of
        // 45 gives 0.75. Otherwise, normal-size screens at 240 or 320 dpi scale by display height
        // over a fixed reference height, e.g. portrait 240 dpi at 854 px gives 1.0675 and turns a
        // height of 50 into 53. All other screens keep 1.
        float maxKeyHeight = readPixelAttr(a, R.styleable.Keyboard_maxKeyHeight, displayHeight, targetHeight, 0);
        if (maxKeyHeight > 0 && maxKeyHeight < keyHeight) {
            heightScale = maxKeyHeight / keyHeight;
        } else {
            Configuration config = res.getConfiguration();
            if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
                    if (metrics.densityDpi == 240) {
                        heightScale = displayHeight / 800f;
                    } else if (metrics.densityDpi == 320) {
                        heightScale = displayHeight / 1184f;
                    }
                }
            } else {
                if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
                    if (metrics.densityDpi == 240) {
                        heightScale = displayHeight / 480f;
                    } else if (metrics.densityDpi == 320) {
                        heightScale = displayHeight / 768f;
                    }
                }
            }
        }
        keyHeight = Math.round(keyHeight * heightScale);
        horizontalGap = readPixelAttr(a, R.styleable.Keyboard_horizontalGap, displayWidth, targetWidth, 0);
        verticalGap = readPixelAttr(a, R.styleable.Keyboard_verticalGap, displayHeight, targetHeight, 0);
        proximityThresholdSq = (int) (keyWidth * proximityScale);
        proximityThresholdSq = proximityThresholdSq * proximityThresholdSq;
        style = a.getString(R.styleable.Keyboard_style);
        focusable = a.getBoolean(R.styleable.Keyboard_focus, false);
        a.recycle();
    }

    // Builds a 10x5 grid of cells, each holding the indices of keys near that cell
    private void computeNeighbors() {
        final int gridWidth = 10;
        final int gridHeight = 5;
        // Cell sizes round up so 10 columns cover totalHeight and 5 rows cover maxWidth; e.g. an
        // extent of 1075 gives 108 px cells.
        cellWidth = (totalHeight + gridWidth - 1) / gridWidth;
        cellHeight = (maxWidth + gridHeight - 1) / gridHeight;
        nearbyKeyIndices = new int[gridWidth * gridHeight][];
        int[] indices = new int[keys.size()];
        int maxwh = cellWidth * gridWidth;
        int maxwh2 = cellHeight * gridHeight;
        for (int startX = 0; startX < maxwh; startX += cellWidth) {
            for (int startY = 0; startY < maxwh2; startY += cellHeight) {
                int count = 0;
                for (int i = 0; i < keys.size(); i++) {
                    Key key = keys.get(i);
                    // A key is listed in a cell when its center lies within the proximity
                    // threshold of any of the cell's four corners; one scratch array is reused and
                    // then copied out at the exact count.
                    if (key.distanceSquared(startX, startY) < proximityThresholdSq
                            || key.distanceSquared(startX + cellWidth - 1, startY) < proximityThresholdSq
                            || key.distanceSquared(startX + cellWidth - 1, startY + cellHeight - 1) < proximityThresholdSq
                            || key.distanceSquared(startX, startY + cellHeight - 1) < proximityThresholdSq) {
                        indices[count++] = i;
                    }
                }
                int[] cell = new int[count];
                System.arraycopy(indices, 0, cell, 0, count);
                // The cell is stored row-major at column startX/cellWidth and row
                // startY/cellHeight.
                nearbyKeyIndices[(startY / cellHeight) * gridWidth + (startX / cellWidth)] = cell;
            }
        }
    }

    public List<Key> getKeys() {
        return keys;
    }

    protected KeyboardPanel createPanel(Resources res, XmlResourceParser parser) {
        return new KeyboardPanel(res, this, parser);
    }

    /**
     * Skips right-side panels and counts currentRow down over the rest, then scrolls the chosen
     * panel to the left edge, less edgeGap when firstRowPadded is set and it is not the first
     * panel. pendingScroll is zeroed so leftover scroll does not add in. The call repeats once if
     * the panel still sits right of the threshold, because each pass moves only in whole steps.
     */
    public void scrollToKeyRow(int currentRow) {
        for (KeyboardPanel panel : panels) {
            if (panel.position > 0) {
                continue;
            }
            if (currentRow > 0) {
                currentRow--;
                continue;
            }
            int threshold = panel != panels.get(0) && firstRowPadded ? edgeGap : 0;
            pendingScroll = 0f;
            applyScroll(panel.extraCount - threshold);

            if (panel.extraCount > threshold) {
                pendingScroll = 0f;
                applyScroll(panel.extraCount - threshold);
            }
            break;
        }
    }

    /**
     * Subtracts scrollDiff from pendingScroll and returns true when at least one step moved the
     * panels. An amount smaller than minGap in either direction stays pending for a later call.
     */
    public boolean applyScroll(float scrollDiff) {
        boolean changed = false;
        pendingScroll -= scrollDiff;

        // A positive pending amount shifts panels right and shrinks one panel per step. It stops
        // once the first panel's offset is no longer negative, when no panel qualifies, or when
        // the remainder is less than one step.
        if (pendingScroll > 0) {
            if (pendingScroll < minGap) {
                return changed;
            }
            while (pendingScroll > 0) {
                if (panels.get(0).extraCount >= 0) {
                    break;
                }
                KeyboardPanel bestPanel = null;
                Iterator<KeyboardPanel> it = panels.iterator();
                float bestScale = 0.9f;
                while (it.hasNext()) {
                    KeyboardPanel panel = it.next();
                    // Candidates have a positive offset and a scale of at least 1; the highest
                    // scale wins, and the 0.001*|position| term breaks ties toward center panels.
                    if (panel.extraCount > 0 && panel.scale >= 1f && (panel.scale - Math.abs(panel.position) * 0.001f) > bestScale) {
                        bestPanel = panel;
                        bestScale = (panel.scale - Math.abs(panel.position) * 0.001f);
                    }
                }
                if (bestPanel == null) {
                    break;
                }
                // Removes maxKeysPerRow pixels from the scaled width, e.g. scale 1, panelWidth 400
                // and 10 keys per row give 0.975. The panel is then below 1 and is not chosen
                // again in this direction.
                float newScale = ((bestPanel.scale * bestPanel.panelWidth) - bestPanel.maxKeysPerRow) / bestPanel.panelWidth;
                int gap = bestPanel.maxKeysPerRow;
                if (gap > pendingScroll) {
                    break;
                }
                it = panels.iterator();
                // Every panel up to and including the chosen one moves by the step, and panels
                // after it keep their offset.
                while (it.hasNext()) {
                    KeyboardPanel panel = it.next();
                    panel.extraCount += gap;
                    if (panel == bestPanel) {
                        break;
                    }
                }
                bestPanel.scale = newScale;
                pendingScroll -= gap;
                changed = true;
            }
        } else {
            if (-pendingScroll < minGap) {
                return changed;
            }
            // A negative pending amount shifts panels left and grows the lowest-scaled panel with
            // a positive offset. The panel search stops at the first center panel whose offset is
            // not positive.
            while (pendingScroll < 0) {
                KeyboardPanel bestPanel = null;
                Iterator<KeyboardPanel> it = panels.iterator();
                float bestScale = 10f;
                while (it.hasNext()) {
                    KeyboardPanel panel = it.next();
                    if (panel.extraCount > 0) {
                        float panelScale = panel.scale + Math.abs(panel.position) * 0.001f;
                        if (panelScale < bestScale) {
                            bestPanel = panel;
                            bestScale = panelScale;
                        }
                    } else if (panel.position == 0) {
                        break;
                    }
                }
                if (bestPanel == null) {
                    return changed;
                }
                float newScale = ((bestPanel.scale * bestPanel.panelWidth) + bestPanel.maxKeysPerRow) / bestPanel.panelWidth;
                int gap = bestPanel.maxKeysPerRow;
                if (gap > -pendingScroll) {
                    return changed;
                }
                it = panels.iterator();
                while (it.hasNext()) {
                    KeyboardPanel panel = it.next();
                    panel.extraCount -= gap;
                    if (panel == bestPanel) {
                        break;
                    }
                }
                bestPanel.scale = newScale;
                pendingScroll += gap;
                changed = true;
            }
        }
        return changed;
    }

    public boolean canScrollBy(float scrollDiff) {
        return false;
    }

    /**
     * Copies the flag into the shift key's checked state even when it has not changed, and returns
     * true only when the stored flag flips.
     */
    public boolean setActive(boolean active) {
        if (currentKey != null) {
            currentKey.checked = active;
        }
        boolean changed = false;
        if (this.active != active) {
            this.active = active;
            changed = true;
        }
        return changed;
    }

    /**
     * Converts a screen x to the unscaled layout x the grid was built in. Panels lying wholly left
     * of x add their panelWidth to startX, and the panel containing x maps x back through its
     * offset and scale. A hit on a panel reaching more than minGap past either screen edge returns
     * no keys; e.g. extraCount 200, scale 0.8, startX 400 and x 280 map to 80/0.8+400=500.
     */
    public int[] getNearbyKeys(int x, int y) {
        if (nearbyKeyIndices == null) {
            computeNeighbors();
        }
        // find current panel
        int startX = 0;
        Iterator<KeyboardPanel> it = panels.iterator();
        while (it.hasNext()) {
            KeyboardPanel panel = it.next();
            if (panel.extraCount > x) {
                break;
            } else if (Math.round(panel.extraCount + panel.panelWidth * panel.scale) < x) {
                startX += panel.panelWidth;
            } else if (panel.extraCount < -minGap || Math.round(panel.extraCount + panel.panelWidth * panel.scale) > targetWidth
                    + minGap) {
                return new int[0];
            } else {
                x = Math.round((x - panel.extraCount) / panel.scale + startX);
                break;
            }
        }

        // Points outside the grid give an empty array; a cell array from the grid is returned
        // directly, so callers share it.
        if (x >= 0 && x < totalHeight && y >= 0 && y < maxWidth) {
            int index = (y / cellHeight) * 10 + (x / cellWidth);
            if (index < 50) {
                return nearbyKeyIndices[index];
            }
        }
        return new int[0];
    }

    /**
     * The list must not be empty. If the last key is in row 0 the stored list itself is returned;
     * otherwise each key is inserted at its position within its row, counted from the front of the
     * new list. Rows therefore come out last row first, with the keys in each row kept in order;
     * e.g. rows [a,b],[c,d] give [c,d,a,b].
     */
    public List<Key> getKeysInRowOrder() {
        List<Key> keys;
        if (this.keys.get(this.keys.size() - 1).rowIndex == 0) {
            keys = this.keys;
        } else {
            keys = new ArrayList<Key>();
            int curRow = 0;
            int curIndex = 0;
            for (Key key : this.keys) {
                if (key.rowIndex != curRow) {
                    curRow = key.rowIndex;
                    curIndex = 0;
                }
                keys.add(curIndex++, key);
            }
        }
        return keys;
    }

    public void onModeChanged(int mode) {
    }

    public void onActiveChanged(boolean active) {
    }

    public List<Key> getExtraKeys() {
        return extraKeys;
    }

    public boolean canOvershoot(float scrollDiff) {
        return false;
    }

    public int getMaxWidth() {
        return maxWidth;
    }

    public int getTotalHeight() {
        return totalHeight;
    }

    public boolean getActive() {
        return active;
    }

    /**
     * Finds the first left or center panel that straddles the left screen edge. If more than half
     * of its scaled width is hidden it scrolls the panel fully off, and otherwise it scrolls it to
     * start at the edge, less edgeGap when applicable and one more pixel. pendingScroll is cleared
     * afterwards, so any remainder is dropped.
     */
    public void adjustEdges() {
        Iterator<KeyboardPanel> it = panels.iterator();

        while (it.hasNext()) {
            KeyboardPanel panel = it.next();
            if (panel.extraCount < 0 && panel.position <= 0 && Math.round(panel.panelWidth * panel.scale) + panel.extraCount > 0) {
                if (panel.extraCount + Math.round(panel.panelWidth * panel.scale) / 2 < 0) {
                    int threshold = firstRowPadded ? edgeGap : 0;
                    pendingScroll = 0f;
                    applyScroll(panel.extraCount + Math.round(panel.panelWidth * panel.scale) - threshold);
                } else {
                    int threshold = panel != panels.get(0) && firstRowPadded ? edgeGap : 0;
                    pendingScroll = 0f;
                    applyScroll(panel.extraCount - threshold - 1);
                }
                break;
            }
        }
        pendingScroll = 0;
    }

    /**
     * Counts the left-side panels from the start that sit more than edgeGap past the left edge,
     * stopping at the first one that does not or at the first panel that is not a left-side panel.
     */
    public int countLeadingPanels() {
        int count = 0;

        for (Iterator<KeyboardPanel> it = panels.iterator(); it.hasNext();) {
            KeyboardPanel panel = it.next();
            if (panel.position >= 0) {
                break;
            } else if (panel.extraCount < -edgeGap) {
                count++;
            } else {
                break;
            }
        }
        return count;
    }

    public int getScrollOffset() {
        return 0;
    }

    public boolean getLeftPanel() {
        return hasLeftPanel;
    }

    public boolean getRightPanel() {
        return hasRightPanel;
    }

    public int getMaxRowWidth() {
        return maxRowWidth;
    }
}
