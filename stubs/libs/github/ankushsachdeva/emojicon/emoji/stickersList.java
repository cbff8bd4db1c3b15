/*
 * STAND-IN for the emoji library (see EmojiconsPopup): one pack of stickers.
 */
package github.ankushsachdeva.emojicon.emoji;

public class stickersList {
    public String title;
    public int stiker_size;
    public int[] sticker_ids;
}
