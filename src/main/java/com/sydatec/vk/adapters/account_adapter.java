/*
 * Lists saved accounts for a picker. Position 0 is a fixed "add new account" row, followed by one
 * row for each stored account id. Ids are reread from ActivityLoginManager in the constructor and
 * on every notifyDataSetChanged, so a removal shows after the refresh. Taps go to the listener
 * passed in, and a long click on an account row asks for confirmation before removing that
 * account.
 */
package com.sydatec.vk.adapters;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.androidquery.AQuery;
import com.sydatec.vk.api.Account;
import com.sydatec.vk.api.ActivityLoginManager;
import com.sydatec.vk.api.Constants;
import com.sydatec.vk.api.Settings;
import com.sydatec.vk.lib.lib;

import java.util.ArrayList;

import mi.vslav.miro.R;

public class account_adapter extends BaseAdapter {
    LayoutInflater _Inflater;
    ArrayList<Long> my_accounts;
    View.OnClickListener AuthClick;
    Activity _Activity;

    public account_adapter(Activity a, View.OnClickListener AuthClick) {
        this.AuthClick = AuthClick;
        my_accounts = new ArrayList<Long>(ActivityLoginManager.GetAccountList(a));
        _Inflater = LayoutInflater.from(a);
        _Activity = a;
    }

    @Override
    public void notifyDataSetChanged() {
        my_accounts = new ArrayList<Long>(ActivityLoginManager.GetAccountList(_Activity));
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // One extra row for the add entry; for example, two accounts give three rows.
        return my_accounts.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        if (convertView == null)
            vi = _Inflater.inflate(R.layout.adapt_account_item, null);

        AQuery aq = new AQuery(vi);


        // The add row tints its icon. Account rows clear that filter because rows are recycled and
        // may come from the add row.
        if (position == 0) {
            aq.id(R.id.acc_name).text(_Activity.getString(R.string.add_new_account));

            aq.id(R.id.acc_image).image(R.drawable.ic_add);
            aq.id(R.id.acc_image).getImageView().setColorFilter(_Activity.getResources().getColor(R.color.text_color_black), PorterDuff.Mode.MULTIPLY);
            aq.id(R.id.top_select).invisible();
            aq.id(R.id.bottom_select).invisible();
            aq.id(R.id.left_select).invisible();
            aq.id(R.id.right_select).invisible();

        } else {
            aq.id(R.id.acc_image).getImageView().clearColorFilter();
            // Adapter position p maps to my_accounts index p-1.
            Drawable d = Account.loadDrawable(_Activity, String.valueOf(my_accounts.get(position - 1)));
            if (d != null)
                aq.id(R.id.acc_image).image(d);
            Account temp = new Account();
            temp.load(_Activity, String.valueOf(my_accounts.get(position - 1)));

            // The selection borders are shown only on the row of the current account.
            if (Constants._account.getID(_Activity).longValue() == temp.user_id) {
                aq.id(R.id.top_select).visible();
                aq.id(R.id.bottom_select).visible();
                aq.id(R.id.left_select).visible();
                aq.id(R.id.right_select).visible();

            } else {
                aq.id(R.id.top_select).invisible();
                aq.id(R.id.bottom_select).invisible();
                aq.id(R.id.left_select).invisible();
                aq.id(R.id.right_select).invisible();
            }


            String name = Settings.getStringFromPref(_Activity, "USERNAME" + temp.getID(_Activity));
            aq.id(R.id.acc_name).text(name);
        }

        // The position is stored in the content description so the long-click listener can read it
        // back. It is rewritten on every bind, so recycled rows stay correct.
        vi.setContentDescription("" + position);
        vi.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                final int pos = Integer.parseInt(v.getContentDescription().toString());
                // Returning false on the add row lets the long click fall through without a
                // dialog.
                if (pos == 0)
                    return false;
                lib.showSimpleDialogOKCancelDel(_Activity, _Activity.getResources().getString(R.string.dialog_remove_account), new Runnable() {
                    @Override
                    public void run() {
                        ActivityLoginManager.removeFromAccountList(_Activity, my_accounts.get(pos - 1));
                        Constants._account.delete(_Activity, String.valueOf(my_accounts.get(pos - 1)));
                        ActivityLoginManager.GetAccountList(_Activity);
                        // If the removed account was the last one, the current account is deleted
                        // as well.
                        if (ActivityLoginManager.GetAccountList(_Activity).size() == 0) {
                            Constants._account.delete(_Activity);
                        }
                        account_adapter.this.notifyDataSetChanged();
                    }
                });
                return true;
            }
        });
        vi.setOnClickListener(AuthClick);
        return vi;
    }

    /**
     * Indexes the stored ids directly, not adapter rows; for adapter row p, pass p-1.
     */
    public Long getAccount(int i) {
        return my_accounts.get(i);
    }
}
