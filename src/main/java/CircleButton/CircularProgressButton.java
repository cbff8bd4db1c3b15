package CircleButton;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The served circular progress button, under this package's name.
 */
public class CircularProgressButton extends com.dd.CircularProgressButton {

    public CircularProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
