/*
 * Turns a layout xml into a flat list of keys with pixel positions and sizes. Sizes cascade: the
 * Keyboard tag sets defaults, each Row copies them unless it sets its own, and each Key copies its
 * row's. loadKeyboard places keys left to right on each Key end tag and moves down on each Row end
 * tag. The view then reads the list to draw, and asks getNearestKeyIndex which key a touch hits.
 */
package com.galreVan.galreVanKeyboard_dinki.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.util.Xml;

import com.galreVan.galreVanKeyboard_dinki.GaltarixApplication;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.guide.ResourceManager;

/**
 * Keyboard model loaded from a &lt;Keyboard&gt;/&lt;Row&gt;/&lt;Key&gt; xml file, in the format of the
 * platform keyboards. Key icons are resolved through the skin ResourceManager.
 */
public class BaseKeyboard {

    /** Attributes read from the xml, sorted as obtainAttributes needs them. */
    private static final int[] ATTRS = sorted(android.R.attr.keyWidth, android.R.attr.keyHeight,
            android.R.attr.horizontalGap, android.R.attr.verticalGap, android.R.attr.codes,
            android.R.attr.keyLabel, android.R.attr.keyIcon, android.R.attr.iconPreview,
            android.R.attr.isRepeatable);

    /**
     * Sorts in place, so lookups must go through index rather than the listed order.
     */
    private static int[] sorted(int... attrs) {
        Arrays.sort(attrs);
        return attrs;
    }

    /**
     * Position in the sorted ATTRS, which is also the attribute's index in a TypedArray obtained
     * with ATTRS.
     */
    private static int index(int attr) {
        return Arrays.binarySearch(ATTRS, attr);
    }

    /**
     * A dimension is converted to pixels directly, and a fraction is taken of base, which callers
     * pass as the display width even for heights: keyWidth 10%p on 1080 pixels gives 108. An
     * absent value, or one of any other type, gives defValue.
     */
    private static int dimension(TypedArray a, int attr, int base, int defValue) {
        TypedValue value = a.peekValue(index(attr));
        if (value == null) return defValue;
        if (value.type == TypedValue.TYPE_DIMENSION) return a.getDimensionPixelOffset(index(attr), defValue);
        if (value.type == TypedValue.TYPE_FRACTION) return Math.round(a.getFraction(index(attr), base, base, defValue));
        return defValue;
    }

    private int defaultWidth;
    private int defaultHeight;
    private int defaultHorizontalGap;
    private int defaultVerticalGap;
    private final int displayWidth;
    private boolean shifted;
    private final List<Key2> keys = new ArrayList<>();

    /**
     * Each value falls back to the keyboard default as it stands when the Row start tag is read,
     * so only a Keyboard tag that comes first affects the rows.
     */
    public static class BaseKeyboardRow {
        public int defaultWidth;
        public int defaultHeight;
        public int defaultHorizontalGap;
        public int verticalGap;
        final BaseKeyboard parent;

        public BaseKeyboardRow(Resources res, ResourceManager resourceManager, BaseKeyboard parent, XmlResourceParser parser) {
            this.parent = parent;
            TypedArray a = res.obtainAttributes(Xml.asAttributeSet(parser), ATTRS);
            defaultWidth = dimension(a, android.R.attr.keyWidth, parent.displayWidth, parent.defaultWidth);
            defaultHeight = dimension(a, android.R.attr.keyHeight, parent.displayWidth, parent.defaultHeight);
            defaultHorizontalGap = dimension(a, android.R.attr.horizontalGap, parent.displayWidth, parent.defaultHorizontalGap);
            verticalGap = dimension(a, android.R.attr.verticalGap, parent.displayWidth, parent.defaultVerticalGap);
            a.recycle();
        }
    }

    public static class Key2 {
        /**
         * codes[0] is the code the view sends; never null once the constructor returns.
         */
        public int[] codes;
        public CharSequence label;
        public Drawable icon;
        public Drawable iconPreview;
        /** Drawn instead of the view's key background when set. */
        public Drawable background;
        public int x;
        public int y;
        public int width;
        public int height;
        public int gap;
        public boolean repeatable;
        /** Shift-lock mark. */
        public boolean on;
        /** The key is held down. */
        public boolean latched;

        /**
         * The gap sits left of the key and is folded into x: a key read at x = 100 with gap 6
         * starts at 106.
         */
        public Key2(Resources res, ResourceManager resourceManager, BaseKeyboardRow parent, int x, int y, XmlResourceParser parser) {
            TypedArray a = res.obtainAttributes(Xml.asAttributeSet(parser), ATTRS);
            width = dimension(a, android.R.attr.keyWidth, parent.parent.displayWidth, parent.defaultWidth);
            height = dimension(a, android.R.attr.keyHeight, parent.parent.displayWidth, parent.defaultHeight);
            gap = dimension(a, android.R.attr.horizontalGap, parent.parent.displayWidth, parent.defaultHorizontalGap);
            this.x = x + gap;
            this.y = y;
            TypedValue codesValue = a.peekValue(index(android.R.attr.codes));
            // A codes string such as "-5, 8" gives {-5, 8}; a part that is not an integer throws,
            // which loadKeyboard turns into IllegalArgumentException.
            if (codesValue != null && codesValue.type == TypedValue.TYPE_STRING) {
                String[] parts = codesValue.string.toString().split(",");
                codes = new int[parts.length];
                for (int i = 0; i < parts.length; i++) codes[i] = Integer.parseInt(parts[i].trim());
            } else if (codesValue != null) {
                codes = new int[] { codesValue.data };
            }
            label = a.getText(index(android.R.attr.keyLabel));
            int iconId = a.getResourceId(index(android.R.attr.keyIcon), 0);
            if (iconId != 0) {
                icon = resourceManager.getDrawable(iconId);
                // Per-key background looked up as the icon's entry name plus _background; null
                // when there is none.
                background = resourceManager.getDrawableWithSuffix(iconId, "_background");
            }
            int previewId = a.getResourceId(index(android.R.attr.iconPreview), 0);
            if (previewId != 0) iconPreview = resourceManager.getDrawable(previewId);
            repeatable = a.getBoolean(index(android.R.attr.isRepeatable), false);
            a.recycle();
            // Without codes the key sends its label's first character, so label "a" gives {97}, or
            // 0 when there is no label.
            if (codes == null) codes = new int[] { label != null && label.length() > 0 ? label.charAt(0) : 0 };
        }

        public void press() {
            latched = true;
        }

        /**
         * inside is unused; release always unlatches.
         */
        public void setReleased(boolean inside) {
            latched = false;
        }

        /**
         * Half-open bounds, so a point on a shared edge belongs to the key to its right or below.
         */
        public boolean isInside(int x, int y) {
            return x >= this.x && x < this.x + width && y >= this.y && y < this.y + height;
        }

        public boolean contains(int x, int y) {
            return isInside(x, y);
        }

        /**
         * Squared distance from the key's centre: a 108 by 108 key at 0,0 and the point 54,154
         * give 100 squared = 10000.
         */
        int squaredDistanceFrom(int x, int y) {
            int dx = this.x + width / 2 - x;
            int dy = this.y + height / 2 - y;
            return dx * dx + dy * dy;
        }
    }

    /**
     * Keys default to a square a tenth of the display width wide, 108 on 1080 pixels, until the
     * Keyboard tag overrides it. The application context must be a GaltarixApplication or the cast
     * throws.
     */
    public BaseKeyboard(Context context, int xmlLayoutResId) {
        displayWidth = context.getResources().getDisplayMetrics().widthPixels;
        defaultWidth = displayWidth / 10;
        defaultHeight = defaultWidth;
        ResourceManager resourceManager = ((GaltarixApplication) context.getApplicationContext()).getResourceManager();
        loadKeyboard(context.getResources(), resourceManager, context.getResources().getXml(xmlLayoutResId));
    }

    /**
     * One pass over the parser. A Key outside any Row has a null row and fails; every failure
     * surfaces as IllegalArgumentException, and the parser is closed either way.
     */
    private void loadKeyboard(Resources res, ResourceManager resourceManager, XmlResourceParser parser) {
        int x = 0;
        int y = 0;
        BaseKeyboardRow row = null;
        Key2 key = null;
        try {
            int event;
            while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
                String tag = parser.getName();
                if (event == XmlPullParser.START_TAG) {
                    if ("Keyboard".equals(tag)) {
                        TypedArray a = res.obtainAttributes(Xml.asAttributeSet(parser), ATTRS);
                        defaultWidth = dimension(a, android.R.attr.keyWidth, displayWidth, defaultWidth);
                        defaultHeight = dimension(a, android.R.attr.keyHeight, displayWidth, defaultHeight);
                        defaultHorizontalGap = dimension(a, android.R.attr.horizontalGap, displayWidth, 0);
                        defaultVerticalGap = dimension(a, android.R.attr.verticalGap, displayWidth, 0);
                        a.recycle();
                    } else if ("Row".equals(tag)) {
                        x = 0;
                        row = createRow(res, resourceManager, parser);
                    } else if ("Key".equals(tag)) {
                        key = createKey(res, resourceManager, row, x, y, parser);
                        keys.add(key);
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if ("Key".equals(tag)) {
                        // The next key's gap starts at this key's right edge.
                        x += key.gap + key.width;
                    } else if ("Row".equals(tag)) {
                        // The next row starts below this row's default height plus its gap,
                        // whatever heights its keys declared.
                        y += row.verticalGap + row.defaultHeight;
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Bad keyboard xml", e);
        } finally {
            parser.close();
        }
    }

    /**
     * Hooks a subclass can override to build its own row or key types.
     */
    protected BaseKeyboardRow createRow(Resources res, ResourceManager resourceManager, XmlResourceParser parser) {
        return new BaseKeyboardRow(res, resourceManager, this, parser);
    }

    protected Key2 createKey(Resources res, ResourceManager resourceManager, BaseKeyboardRow parent, int x, int y, XmlResourceParser parser) {
        return new Key2(res, resourceManager, parent, x, y, parser);
    }

    /**
     * Keys already loaded keep their heights and positions.
     */
    protected void setKeyHeight(int height) {
        defaultHeight = height;
    }

    public List<Key2> getKeys() {
        return keys;
    }

    /** Width and height of the keys' bounding box, as the keys are placed now. */
    public int getMinWidth() {
        int width = 0;
        for (Key2 key : keys) width = Math.max(width, key.x + key.width);
        return width;
    }

    public int getHeight() {
        int height = 0;
        for (Key2 key : keys) height = Math.max(height, key.y + key.height);
        return height;
    }

    /**
     * Shift keys, those with first code -1, are marked on every call, but true comes back only
     * when the flag changed; BaseKeyboardView redraws only then.
     */
    public boolean setShifted(boolean shiftState) {
        for (Key2 key : keys) {
            if (key.codes[0] == -1) key.on = shiftState;
        }
        if (shifted == shiftState) return false;
        shifted = shiftState;
        return true;
    }

    public boolean isShifted() {
        return shifted;
    }

    /**
     * Index of the key nearest to the point, within one and a half key widths of its centre, or
     * none.
     */
    public int[] getNearestKeyIndex(int x, int y) {
        // A key containing the point wins at once; otherwise the nearest centre strictly within
        // the limit wins, ties going to the earlier key.
        int best = -1;
        // Squared limit: defaultWidth 108 gives 162 squared = 26244, so a touch farther than 162
        // pixels from every centre hits nothing.
        int bestDistance = (defaultWidth * 3 / 2) * (defaultWidth * 3 / 2);
        for (int i = 0; i < keys.size(); i++) {
            int distance = keys.get(i).squaredDistanceFrom(x, y);
            if (keys.get(i).isInside(x, y)) return new int[] { i };
            if (distance < bestDistance) {
                best = i;
                bestDistance = distance;
            }
        }
        return best < 0 ? new int[0] : new int[] { best };
    }
}
