/*
 * Shows an emoji picker inside the keyboard: a vertical category strip and a list of emoji rows
 * built by EmojiRowAdapter. The categories come from the static categories table, where index 0 is
 * the recently used list held in recentEmojis. The chosen category index is saved in preferences
 * and restored in onFinishInflate, and picking another category calls loadCategory, which filters
 * the entries and splits them into rows of emojiColumns cells. Tapping an emoji commits it through
 * the SoftKeyboard passed to setKeyboard and moves it to the front of the recent list, which is
 * written back to preferences.
 */
package com.galreVan.galreVanKeyboard_dinki;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.guide.CandidateUtils;

public class EmojiView extends FrameLayout {

    /**
     * Shared by every instance; it is used only to ask whether the current font can draw an emoji,
     * so undrawable ones can be skipped.
     */
    private static final Paint glyphPaint = new Paint();
    /**
     * Filled once by the static initializer; its indexes are the category positions shown in the
     * strip and stored under pref_last_emoji_type.
     */
    private static EmojiCategory[] categories;

    private RecyclerView emojiList;
    private EmojiRowAdapter emojiAdapter;

    private RecyclerView typeList;
    private CategoryAdapter typeAdapter;

    private LatinKeyboardView keyboardView;
    private SoftKeyboard keyboard;

    /**
     * Index into categories of the category currently shown.
     */
    private int selectedType;
    private SharedPreferences prefs;

    /**
     * Cells per row: 6 in portrait and 10 in landscape. It must stay at most 11, the number of
     * cells bound from the row layout.
     */
    private int emojiColumns;

    /**
     * Forwards taps on the custom0 to custom6 buttons to the keyboard; taps made before
     * setKeyboard are ignored.
     */
    private View.OnClickListener customClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (keyboard != null) {
                keyboard.onEmojiButtonClick(view);
            }
        }
    };
    private OnClickListener closeClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if(keyboard != null) {
                keyboard.onCloseEmojiButtonClick(view);
            }
        }
    };
    /**
     * Most recent item first, at most 30 items; addRecent stores each emoji's source string, so
     * loadCategory can parse recent items the same way as resource arrays.
     */
    private ArrayList<String> recentEmojis = new ArrayList();

    public EmojiView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EmojiView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The recent list persists as one "|"-separated string of URI-encoded items.
        recentEmojis = decodeRecent(prefs.getString("pref_last_use_emojies", ""));

    }

    // The extended emoji category set is disabled; the legacy categories are always used.
	@TargetApi(Build.VERSION_CODES.M)
    private static boolean isMarshmallowOrLater(){
        return false;
    }

    /**
     * Splits on "|" and URI-decodes each piece, dropping empty pieces, so an empty preference
     * gives an empty list rather than one blank item. Example: "a|%7C" yields ["a", "|"].
     */
    ArrayList<String> decodeRecent(String rawRecent) {
        String[] fullList = rawRecent.split("\\|");
        ArrayList<String> parsedList = new ArrayList();

        for (String emoji: fullList) {
            String validEmoji = Uri.decode(emoji);
            if (!TextUtils.isEmpty(validEmoji)) {
                parsedList.add(validEmoji);
            }
        }
        return parsedList;
    }

    /**
     * Until this is called, emoji, custom-button and close taps return early without doing
     * anything.
     */
    public void setKeyboard(LatinKeyboardView keyboardView, SoftKeyboard keyboard) {
        this.keyboardView = keyboardView;
        this.keyboard = keyboard;
    }

    /**
     * Does nothing until onFinishInflate has created the adapter; after that it recomputes the
     * column count from the current orientation and rebuilds the rows of the selected category.
     */
    public void updateEmojiColumns(){
        if (emojiAdapter != null) {
            emojiColumns = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE?10:6;
            emojiAdapter.loadCategory(categories[selectedType], emojiColumns);
        }
    }

    protected void onFinishInflate() {
        super.onFinishInflate();
        // The default of 1 is the first non-recent category, and a stored index past the end of
        // the table also falls back to 1.
        selectedType = prefs.getInt("pref_last_emoji_type", 1);
        if (selectedType >= categories.length) {
            selectedType = 1;
        }
        typeList = findViewById(R.id.emoji_type);
        typeList.setLayoutManager(new LinearLayoutManager(getContext()));
        typeAdapter = new CategoryAdapter();
        typeList.setAdapter(typeAdapter);
        emojiList = findViewById(R.id.emoji_list);
        emojiList.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter must exist before updateEmojiColumns runs, because that call fills it with
        // the selected category.
        emojiAdapter = new EmojiRowAdapter(getContext(), R.layout.emoji_row);
        updateEmojiColumns();
        emojiList.setAdapter(emojiAdapter);
        findViewById(R.id.custom0).setOnClickListener(customClickListener);
        findViewById(R.id.custom1).setOnClickListener(customClickListener);
        findViewById(R.id.custom2).setOnClickListener(customClickListener);
        findViewById(R.id.custom3).setOnClickListener(customClickListener);
        findViewById(R.id.custom4).setOnClickListener(customClickListener);
        findViewById(R.id.custom5).setOnClickListener(customClickListener);
        findViewById(R.id.custom6).setOnClickListener(customClickListener);
        findViewById(R.id.emoji_close).setOnClickListener(this.closeClickListener);
    }

    /**
     * Moves the emoji to the front: an equal existing item is removed first so it appears only
     * once, then the oldest is dropped past 30 items. Example: [A, B, C] plus B gives [B, A, C].
     * The whole list is then rewritten to preferences.
     */
    void addRecent(String emoji) {
        for (int i=0; i < recentEmojis.size(); i++) {
            if (recentEmojis.get(i).equals(emoji)) {
                recentEmojis.remove(i);
                break;
            }
        }

        recentEmojis.add(0, emoji);
        if (recentEmojis.size() > 30) {
            recentEmojis.remove(recentEmojis.size() -1);
        }

        StringBuilder sb = new StringBuilder();
        for (String keyEmoji: recentEmojis) {
            // Encoding turns any "|" inside an item into %7C, so decodeRecent cannot mistake it
            // for the separator.
            sb.append(Uri.encode(keyEmoji));
            sb.append("|");
        }

        // Drops the trailing separator; the list is never empty here because an item was just
        // added.
        prefs.edit().putString("pref_last_use_emojies", sb.substring(0, sb.length()-1)).apply();
    }

    /**
     * One displayable emoji: text is what the cell shows and commits, and source is the original
     * array string, kept so the item can be stored as recent.
     */
    public static class EmojiEntry {
        String text;
        int sdkVersion;
        String label;
        String source;
    }

    /**
     * One grid row; the slots after the last entry in a final partial row stay null.
     */
    public static class EmojiRow {
        EmojiEntry[] emojis;
    }

    /**
     * Holds the selected category's entries both flat in emojis and grouped in rows; rows stay
     * empty until loadCategory runs.
     */
    public class EmojiRowAdapter extends RecyclerView.Adapter<EmojiRowHolder> {

        private List<EmojiRow> rows = new ArrayList<>();
        private List<EmojiEntry> emojis = new ArrayList<>();
        private int columns;

        public EmojiRowAdapter(Context context, int layoutResId) {
            this.layoutRes = layoutResId;
            this.context = context;
        }

        int layoutRes;
        Context context;

        @Override
        public int getItemCount() {
            return rows.size();
        }

        /**
         * A category whose textArrayRes is 0 is the recent list; any other reads a string array
         * resource. Each nonempty string is parsed with CandidateUtils and kept only when the
         * running SDK is at least the value from getPriority and, if its text is nonempty,
         * glyphPaint reports a glyph for it.
         */
        public void loadCategory(EmojiCategory emojiType, int columns) {
            emojis.clear();
            rows.clear();
            this.columns = columns;
            String[] labels = {};
            if (emojiType.textArrayRes == 0) {
                labels = recentEmojis.toArray(new String[0]);
            } else {
                labels = getContext().getResources().getStringArray(emojiType.textArrayRes);
            }

            for (int i = 0; i < labels.length; i++) {
                if (!TextUtils.isEmpty(labels[i])) {
                    String text = CandidateUtils.parseCodePoints(labels[i]);
                    int sdkVersion = CandidateUtils.parseCodePoint(labels[i]);
                    String label = CandidateUtils.parseAlternateCodePoints(labels[i]);
                    int minimumSdkVersion = CandidateUtils.getPriority(labels[i]);
                    if (Build.VERSION.SDK_INT >= minimumSdkVersion) {
                        if (!TextUtils.isEmpty(text)) {
                            try {
                                if (!EmojiView.glyphPaint.hasGlyph(text)) {
                                    continue;
                                }
                            } catch (NoSuchMethodError ignored) { }
                        }
                        EmojiEntry entry = new EmojiEntry();
                        entry.text = text;
                        entry.sdkVersion = sdkVersion;
                        entry.label = label;
                        entry.source = labels[i];
                        emojis.add(entry);
                    }
                }
            }

            // Splits the entries into rows of columns cells. Example with 6 columns and 14
            // entries: rows of 6, 6 and 2, the last with four null slots, which is added after the
            // loop.
            int column = 0;
            EmojiRow row = null;
            for (EmojiEntry entry : emojis) {
                if (column == 0) {
                    row = new EmojiRow();
                    row.emojis = new EmojiEntry[this.columns];
                }
                row.emojis[column] = entry;
                column++;
                if (column >= this.columns) {
                    column = 0;
                    rows.add(row);
                    row = null;
                }
            }
            if (row != null) {
                rows.add(row);
            }
            // Refreshes the whole list because both the row count and the row contents may change.
            notifyDataSetChanged();

        }

        @Override
        public void onBindViewHolder(EmojiRowHolder holder, int position) {

            EmojiRow row = rows.get(position);
            // The row layout has 11 cells. Cells below columns show an entry, or are INVISIBLE for
            // null slots to keep the grid aligned, and cells at or above columns are GONE.
            final TextView[] views = new TextView[11];
            View cont = holder.itemView;
            views[0] = cont.findViewById(R.id.emoji1);
            views[1] = cont.findViewById(R.id.emoji2);
            views[2] = cont.findViewById(R.id.emoji3);
            views[3] = cont.findViewById(R.id.emoji4);
            views[4] = cont.findViewById(R.id.emoji5);
            views[5] = cont.findViewById(R.id.emoji6);
            views[6] = cont.findViewById(R.id.emoji7);
            views[7] = cont.findViewById(R.id.emoji8);
            views[8] = cont.findViewById(R.id.emoji9);
            views[9] = cont.findViewById(R.id.emoji10);
            views[10] = cont.findViewById(R.id.emoji11);

            for (int i = 0; i < views.length; i++) {
                if (i < columns) {
                    final EmojiEntry entry = row.emojis[i];
                    if (entry != null) {
                        views[i].setVisibility(View.VISIBLE);
                        views[i].setText(entry.text);
                        // A new listener is set on every bind because a recycled cell may have
                        // shown a different entry.
                        views[i].setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (keyboard == null) {
                                    return;
                                }
                                TextView child = (TextView)view;
                                keyboard.commitString(child.getText().toString());
                                keyboard.vibrate();
                                keyboard.playKeySound(0);
                                if (keyboard.isEmojiImmediateClose()) {
                                    keyboardView.hideEmojiWindow();
                                }
                                // The source string, not the displayed text, goes into the recent
                                // list; the recent category on screen shows it only after its next
                                // load.
                                addRecent(entry.source);
                            }
                        });
                    } else {
                        views[i].setVisibility(View.INVISIBLE);
                    }
                } else {
                    views[i].setVisibility(View.GONE);
                }
            }
        }


        @Override
        public EmojiRowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.emoji_row, parent, false);
            return new EmojiRowHolder(root);
        }
    }

    /**
     * iconRes is the strip icon; textArrayRes is a string array resource, or 0 for the recent
     * list.
     */
    private static class EmojiCategory {
        int iconRes;
        int textArrayRes;

        EmojiCategory(int iconRes, int textArrayRes) {
            this.iconRes = iconRes;
            this.textArrayRes = textArrayRes;
        }
    }

    static {
        // Chosen once at class load; because isMarshmallowOrLater returns false, the second table,
        // with six categories, is the one used.
        if (isMarshmallowOrLater()) {
            categories = new EmojiCategory[]{
                    new EmojiCategory(R.drawable.ic_emoji_recents, 0),
                    new EmojiCategory(R.drawable.ic_emoji_people, R.array.emoji_faces),
                    new EmojiCategory(R.drawable.ic_emoji_nature, R.array.emoji_eight_animals_nature),
                    new EmojiCategory(R.drawable.ic_emoji_food, R.array.emoji_eight_food_drink),
                    new EmojiCategory(R.drawable.ic_emoji_places, R.array.emoji_eight_travel_places),
                    new EmojiCategory(R.drawable.ic_emoji_activity, R.array.emoji_eight_activity),
                    new EmojiCategory(R.drawable.ic_emoji_objects, R.array.emoji_eight_objects),
                    new EmojiCategory(R.drawable.ic_emoji_symbols, R.array.emoji_eight_symbols),
                    new EmojiCategory(R.drawable.ic_emoji_flag, R.array.emoji_eight_flags)
            };
        } else {
            categories = new EmojiCategory[]{
                    new EmojiCategory(R.drawable.ic_emoji_recents, 0),
                    new EmojiCategory(R.drawable.ic_emoji_people, R.array.emoji_faces),
                    new EmojiCategory(R.drawable.ic_emoji_nature, R.array.emoji_nature),
                    new EmojiCategory(R.drawable.ic_emoji_objects, R.array.emoji_objects),
                    new EmojiCategory(R.drawable.ic_emoji_places, R.array.emoji_places),
                    new EmojiCategory(R.drawable.ic_emoji_symbols, R.array.emoji_symbols)
            };
        }
    }

    public static class EmojiRowHolder extends RecyclerView.ViewHolder {
        public EmojiRowHolder(View itemView) {
            super(itemView);
        }
    }

    public static class CategoryHolder extends RecyclerView.ViewHolder {
        /**
         * Category index this holder shows, set on each bind.
         */
        int type;

        public void setType(int type) {
            this.type = type;
        }

        public CategoryHolder(View itemView) {
            super(itemView);
        }

        /**
         * Marks the icon as selected only when its type equals the given category index.
         */
        public void updateSelection(int selectedType) {
            this.itemView.setSelected(this.type == selectedType);
        }
    }

    public class CategoryAdapter extends RecyclerView.Adapter<CategoryHolder> {
        /**
         * Holders that are bound and not yet recycled, so a selection change can repaint each of
         * them; onViewRecycled removes holders from the set.
         */
        Set<CategoryHolder> holders = new HashSet<>();

        public CategoryAdapter() {
        }

        @Override
        public int getItemCount() {
            return categories.length;
        }

        @Override
        public void onBindViewHolder(CategoryHolder holder, int position) {
            ImageView root = (ImageView) holder.itemView;
            root.setImageResource(categories[position].iconRes);

            root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the category that is already selected does nothing.
                    if (position == selectedType) {
                        return;
                    }
                    // The new index is read from the tapped view's holder; it is then saved, every
                    // tracked icon is repainted, and the emoji grid is reloaded with the current
                    // column count.
                    CategoryHolder holder = (CategoryHolder)typeList.getChildViewHolder(view);
                    selectedType = holder.type;
                    prefs.edit().putInt("pref_last_emoji_type", selectedType).apply();
                    for (CategoryHolder h: holders) {
                        h.updateSelection(selectedType);
                    }
                    emojiAdapter.loadCategory(categories[selectedType], emojiColumns);
                }
            });

            holder.setType(position);
            holder.updateSelection(selectedType);
            holders.add(holder);
        }

        @Override
        public CategoryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.emoji_type_view, parent, false);
            return new CategoryHolder(root);
        }

        @Override
        public void onViewRecycled(CategoryHolder holder) {
            holders.remove(holder);
        }
    }
}
