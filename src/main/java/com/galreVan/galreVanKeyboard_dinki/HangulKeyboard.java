/*
 * Builds a Hangul keyboard on BaseKeyboard. While keys are created, createKey records the enter,
 * shift, mode and delete keys by their primary code and forces a common height; createRow forces
 * the same height on rows. After the base constructor, loadIcons copies each key's icon into two
 * arrays in getKeys order. setKeyIcons fills the alternate array, and setAltIconsEnabled switches
 * keys between the two sets. setActionKeyIcon restyles the enter key from IME options, and
 * getNearestKeyIndex prefers exact hit tests.
 */
package com.galreVan.galreVanKeyboard_dinki;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.view.inputmethod.EditorInfo;

import java.util.List;

import com.galreVan.galreVanKeyboard_dinki.view.BaseKeyboard;

import app.guide.ResourceManager;

public class HangulKeyboard extends BaseKeyboard {

    private final ResourceManager resourceLoader;
    /**
     * Both arrays hold one slot per key in getKeys order and start as copies of the layout icons;
     * indices given to setKeyIcons refer to this order.
     */
    private Drawable[] normalIcons;
    private Drawable[] altIcons;

    public Key2 modeKey;
    public Key2 shiftKey;
    public Key2 enterKey;
    public Key2 deleteKey;
    private int keyboardMode;
    /**
     * Shared by all instances and applied as keys and rows are created, so a change affects only
     * keyboards built afterwards.
     */
    static int defaultKeyHeight = 50;
    private int keyHeight;

    public HangulKeyboard(Context context, int layoutTemplateId, int keyboardMode) {
        super(context, layoutTemplateId);
        this.keyboardMode = keyboardMode; 
        this.resourceLoader = ((GaltarixApplication)context.getApplicationContext()).getResourceManager();

        loadIcons();
    }

    /**
     * Until setKeyIcons is called, the alternate set is identical to the normal one.
     */
    private void loadIcons(){
        List<Key2> keys = getKeys();
        normalIcons = new Drawable[keys.size()];
        altIcons = new Drawable[keys.size()];
        int i = 0;
        for( Key2 k : keys ){
            normalIcons[i] = k.icon;
            altIcons[i] = k.icon;
            i++;
        }
    }

    /**
     * Key roles come from codes[0]: 10 is enter, -1 shift, -2 mode and -3 delete. Every key's
     * height is then overwritten with defaultKeyHeight, whatever the layout gave it.
     */
    @Override
    protected Key2 createKey(
            Resources res, ResourceManager resourceLoader, BaseKeyboardRow parent, int x, int y, XmlResourceParser parser) {
        Key2 key = new HangulKey(res, resourceLoader, parent, x, y, parser);
        if (key.codes[0] == 10) {
            enterKey = key;
        }
        if (key.codes[0] == -1) {
            shiftKey = key;
        }
        if (key.codes[0] == -2) {
            modeKey = key;
            // The mode key prefers the change icon and drops its text label only when that icon
            // was found; its background is the change drawable with the _background suffix.
            modeKey.icon = resourceLoader.getDrawableOptional(R.drawable.change, true);
            if (modeKey.icon != null)
                modeKey.label = null;
            modeKey.background = resourceLoader.getDrawableWithSuffix(R.drawable.change, "_background");
        }
        if( key.codes[0] == -3 ) deleteKey = key;
        key.height = defaultKeyHeight;
        return key;
    }

    @Override
    protected BaseKeyboardRow createRow(Resources res, ResourceManager resourceLoader, XmlResourceParser parser) {
        BaseKeyboardRow row = new BaseKeyboardRow(res, resourceLoader, this, parser);
        // The keyboard's key height and each row's default height are both forced to
        // defaultKeyHeight.
        setKeyHeight(defaultKeyHeight);
        this.keyHeight = row.defaultHeight = defaultKeyHeight;
        return row;
    }

    static class HangulKey extends Key2 {
        public HangulKey(Resources res, ResourceManager resourceLoader, BaseKeyboardRow parent, int x, int y, XmlResourceParser parser) {
            super(res, resourceLoader, parent, x, y, parser);
        }
        @Override
        public boolean isInside(int x, int y) {
            // The delete key tests the point as if it were 10 units higher, so its touch area sits
            // 10 units below its bounds: a touch at y = 110 is checked as y = 100.
            if (codes[0] == -3) return super.isInside(x, y - 10);
            return super.isInside(x, y);
        }
    }

    @Override
    public int[] getNearestKeyIndex(int x, int y) {
        // Returns a one-element array holding the index of the first key, in getKeys order, whose
        // hit test contains the point; the base search runs only when no key contains it.
        int i = 0;
        int[] ret = new int[1];


        for( Key2 key : getKeys() ){
            if( key.isInside(x,y) ) {
                ret[0]=i;
                return ret;
            }
            i++;
        }

        return super.getNearestKeyIndex(x,y);
    }

    /**
     * Compares only the primary code; the first match in layout order wins, and null means no key
     * has that code.
     */
    public Key2 getKeyByCode(int code){
        for( Key2 key : getKeys() ){
            if( key.codes[0] == code )
                return key;
        }
        return null;
    }

    /**
     * keyIndice and iconIds are parallel: keyIndice[j] is a position in getKeys order and
     * iconIds[j] its icon, so {3} with {id} loads altIcons[3] from id. Only the alternate set
     * changes, and the change shows after setAltIconsEnabled(true); a repeated position takes its
     * later icon.
     */
    public void setKeyIcons(int[] keyIndice, int[] iconIds){
        int i = 0;
        for( Key2 key : getKeys() ){
            for( int j = 0; j < keyIndice.length; j++ ){
                if( i == keyIndice[j] ) {
                    altIcons[i] = resourceLoader.getDrawable(iconIds[j]);
                }
            }
            i++;
        }
    }

    public void setAltIconsEnabled( Boolean enabled ){
        int i = 0;
        for( Key2 key : getKeys()){
            // the space key and key 970 keep their current icons
            if( key.codes[0] != 32 && key.codes[0] != 970 ) {
                // i advances for skipped keys too, which keeps it aligned with both arrays.
                key.icon = (enabled)?altIcons[i]:normalIcons[i];
            }
            i++;
        }
    }

    void setActionKeyIcon(ResourceManager resourceLoader, int imeOptions) {
        if (enterKey == null) return;
        // If IME_FLAG_NO_ENTER_ACTION is set, the masked value keeps that flag and matches no
        // action case, so the return icon is used; IME_ACTION_SEARCH alone selects the search
        // icon.
        int actionId = imeOptions & (EditorInfo.IME_FLAG_NO_ENTER_ACTION | EditorInfo.IME_MASK_ACTION);
        switch (actionId) {
            case EditorInfo.IME_ACTION_GO:
                enterKey.iconPreview = null;
                enterKey.icon = resourceLoader.getDrawableOptional(R.drawable.sym_keyboard_go, true);
                enterKey.label = resourceLoader.getString(R.string.label_go_key);
                break;
            case EditorInfo.IME_ACTION_NEXT:
                enterKey.iconPreview = null;
                enterKey.icon = resourceLoader.getDrawableOptional(R.drawable.sym_keyboard_next, true);
                enterKey.label = resourceLoader.getString(R.string.label_next_key);
                break;
            case EditorInfo.IME_ACTION_SEARCH:
                enterKey.icon = resourceLoader.getDrawable(R.drawable.sym_keyboard_search);
                enterKey.label = null;
                break;
            case EditorInfo.IME_ACTION_SEND:
                enterKey.iconPreview = null;
                enterKey.icon = resourceLoader.getDrawableOptional(R.drawable.sym_keyboard_send, true);
                enterKey.label = resourceLoader.getString(R.string.label_send_key);
                break;
            default:
                enterKey.icon = resourceLoader.getDrawable(R.drawable.sym_keyboard_return);
                enterKey.label = null;
                break;
        }
        // For go, next and send, the text label survives only when the optional icon was not
        // found; every branch then gets the same background.
        if (enterKey.icon != null)
            enterKey.label = null;
        enterKey.background = resourceLoader.getDrawableByName("sym_keyboard_background");
    }
}
