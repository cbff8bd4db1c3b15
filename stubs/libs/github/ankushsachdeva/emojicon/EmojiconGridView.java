/*
 * STAND-IN for the emoji library (see EmojiconsPopup): what a click in the grid reports.
 */
package github.ankushsachdeva.emojicon;

import github.ankushsachdeva.emojicon.emoji.Emojicon;

public class EmojiconGridView {
    public interface OnEmojiconClickedListener {
        void onEmojiconClicked(Emojicon emojicon);

        void onStickerClicked(int stickerId);
    }
}
