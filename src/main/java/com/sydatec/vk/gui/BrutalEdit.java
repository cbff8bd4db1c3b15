package com.sydatec.vk.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
* Use that EditText's extension class in android xmls when you need
* lock |unlock keyboard manually
*/
public class BrutalEdit extends EditText {

    private boolean enableKeyboard=true;

    public BrutalEdit(Context c) {
        super(c);
    }

    public BrutalEdit(Context c, AttributeSet as) {
        super(c, as);
    }

    public BrutalEdit(Context c, AttributeSet as, int i) {
        super(c, as, i);
    }

    /**
     * While locked, returns false, so the system does not treat this view as a text editor and
     * does not show the soft keyboard for it.
     */
    @Override
    public boolean onCheckIsTextEditor() {
        return enableKeyboard;
    }

    /**
     * Get Keyboard Ready
     * @return true if enabled
     */
    public boolean getEnableKey(){
        return enableKeyboard;
    }

    /**
     * get Keyboard locked
     */
    public void LockKeyboard(){
        enableKeyboard = false;
        
    }

    /**
     * get Keyboard unlocked
     */
    public void UnLockKeyboard(){
        enableKeyboard = true;
    }

	
}
