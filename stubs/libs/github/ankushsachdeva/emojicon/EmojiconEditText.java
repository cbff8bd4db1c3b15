/*
 * STAND-IN for the emoji library (see EmojiconsPopup): the text field that takes the emoji.
 */
package github.ankushsachdeva.emojicon;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class EmojiconEditText extends EditText {
    public EmojiconEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
