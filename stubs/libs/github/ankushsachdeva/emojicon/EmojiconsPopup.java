/*
 * STAND-IN for the emoji library, which is not served here: a small working replacement. The
 * popup opens over the keyboard area with a row of tabs (the emoji, then one per sticker pack), a
 * backspace key and a grid; a click on an emoji or a sticker reaches the listeners.
 */
package github.ankushsachdeva.emojicon;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

import github.ankushsachdeva.emojicon.emoji.Emojicon;
import github.ankushsachdeva.emojicon.emoji.stickersList;

public class EmojiconsPopup extends PopupWindow {
    public interface OnEmojiconBackspaceClickedListener {
        void onEmojiconBackspaceClicked(View v);
    }

    public interface OnSoftKeyboardOpenCloseListener {
        void onKeyboardOpen(int keyBoardHeight);

        void onKeyboardClose();
    }

    private static final String[] EMOJI = {"\uD83D\uDE00", "\uD83D\uDE02", "\uD83D\uDE09", "\uD83D\uDE0A", "\uD83D\uDE0D",
            "\uD83D\uDE18", "\uD83D\uDE1C", "\uD83D\uDE0E", "\uD83D\uDE22", "\uD83D\uDE21", "\uD83D\uDC4D", "\uD83D\uDC4E",
            "\u2764", "\uD83D\uDD25", "\uD83C\uDF39", "\uD83C\uDF89"};

    private final View rootView;
    private final Context context;
    private final LinearLayout tabs;
    private final GridView grid;
    private final TextView backspace;
    private EmojiconGridView.OnEmojiconClickedListener clickedListener;
    private OnEmojiconBackspaceClickedListener backspaceListener;
    private ArrayList<stickersList> packs = new ArrayList<stickersList>();
    private boolean loadStickers;
    private int textColor = Color.BLACK;
    private int page;

    public EmojiconsPopup(View rootView, Context context) {
        super(context);
        this.rootView = rootView;
        this.context = context;
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        LinearLayout top = new LinearLayout(context);
        tabs = new LinearLayout(context);
        top.addView(tabs, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        backspace = new TextView(context);
        backspace.setText("\u232B");
        backspace.setTextSize(22);
        backspace.setPadding(24, 8, 24, 8);
        backspace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (backspaceListener != null)
                    backspaceListener.onEmojiconBackspaceClicked(v);
            }
        });
        top.addView(backspace);
        content.addView(top);
        grid = new GridView(context);
        grid.setNumColumns(6);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (clickedListener == null)
                    return;
                if (page == 0)
                    clickedListener.onEmojiconClicked(new Emojicon(EMOJI[position]));
                else
                    clickedListener.onStickerClicked(packs.get(page - 1).sticker_ids[position]);
            }
        });
        content.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(content);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setFocusable(false);
        showPage(0);
    }

    /** The popup takes the usual height of a soft keyboard. */
    public void setSizeForSoftKeyboard() {
        // A fixed 260 dp height in this stub, unlike the emojicon library, which measures the soft
        // keyboard's height from the root view's visible frame and sizes the popup to it.
        setHeight((int) (260 * context.getResources().getDisplayMetrics().density));
    }

    public void setColors(int background, int textColor, int backgroundWeak) {
        getContentView().setBackgroundColor(background);
        tabs.setBackgroundColor(backgroundWeak);
        this.textColor = textColor;
        backspace.setTextColor(textColor);
        showPage(page);
    }

    public void setOnEmojiconClickedListener(EmojiconGridView.OnEmojiconClickedListener listener) {
        clickedListener = listener;
    }

    public void setOnEmojiconBackspaceClickedListener(OnEmojiconBackspaceClickedListener listener) {
        backspaceListener = listener;
    }

    /**
     * The listener is dropped here, so onKeyboardOpen and onKeyboardClose are never called in this
     * stub; the emojicon library calls them from a layout listener on the root view as the
     * keyboard opens and closes.
     */
    public void setOnSoftKeyboardOpenCloseListener(OnSoftKeyboardOpenCloseListener listener) {
    }

    /** Whether sticker packs are shown as tabs. */
    public void setLoadScick(boolean loadStickers) {
        this.loadStickers = loadStickers;
        showPage(loadStickers ? page : 0);
    }

    public void setStickerList(ArrayList<stickersList> packs) {
        this.packs = packs == null ? new ArrayList<stickersList>() : packs;
        showPage(0);
    }

    public void showAtBottom() {
        showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
    }

    private void showPage(int index) {
        page = index;
        tabs.removeAllViews();
        int count = loadStickers ? packs.size() + 1 : 1;
        for (int i = 0; i < count; i++) {
            final int tab = i;
            TextView t = new TextView(context);
            t.setText(i == 0 ? EMOJI[0] : packs.get(i - 1).title);
            t.setTextColor(textColor);
            // the text colour given is the head bar's: a dark chip keeps it readable on either theme
            t.setBackgroundColor(0x99000000);
            t.setPadding(24, 8, 24, 8);
            t.setAlpha(i == page ? 1f : 0.5f);
            t.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPage(tab);
                }
            });
            tabs.addView(t);
        }
        ArrayList<String> items = new ArrayList<String>();
        if (page == 0)
            for (String e : EMOJI)
                items.add(e);
        else
            for (int i = 0; i < packs.get(page - 1).stiker_size; i++)
                items.add("#" + packs.get(page - 1).sticker_ids[i]);
        grid.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, items));
    }
}
