/*
 * Inflates the send popup layout and looks up its circular progress button and text field. The
 * button runs in indeterminate mode, and each click moves its progress along a fixed cycle.
 * Progress goes from 0 to 50 while spinning, then to 100, then back to 0.
 */
package com.sydatec.vk.interfaces;

import CircleButton.CircularProgressButton;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.androidquery.AQuery;

import mi.vslav.miro.R;

public class PopupActionFragment extends Fragment {
    AQuery aQuery;
	CircularProgressButton button;
	EditText editText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {

		View vi = inflater.inflate(R.layout.popup_frag_send_from, null);

		aQuery = new AQuery(vi);

		button = (CircularProgressButton) aQuery.id(R.id.btn_send).getView();
		editText = aQuery.id(R.id.edit_to_send).getEditText();


        button.setIndeterminateProgressMode(true); // turn on indeterminate progress

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any value other than 0 or 100, such as the 50 state, advances to 100.
                if(button.getProgress() == 0) {
                	button.setProgress(50);
                } else if(button.getProgress() == 100) {
                	button.setProgress(0);
                } else {
                	button.setProgress(100); 
                }
            }
        });


		return vi;
	}
}
