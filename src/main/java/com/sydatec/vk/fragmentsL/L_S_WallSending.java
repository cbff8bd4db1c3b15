/*
 * A screen for writing a new post on a user or group wall. The factory stores the target id and
 * the group and admin flags in fields and arguments, and onCreateView restores them from the
 * arguments. SendInThread posts through createWallPost. OnSendOk marks the owning wall and closes
 * the screen. The list-loading callbacks are empty, because this screen has no list (Setparams
 * gets -1 as its list id).
 */
package com.sydatec.vk.fragmentsL;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sydatec.vk.api.ManagerAPI;
import com.sydatec.vk.interfaces.SendingFragment;
import com.sydatec.vk.lib.attachment_button;
import com.sydatec.vk.miro.ActivityMainScreen;

import java.io.IOException;

import mi.vslav.miro.R;

import org.json.JSONException;

import vk.api.KException;

public class L_S_WallSending extends SendingFragment {
    /**
     * Wall owner id as passed to the factory. SendInThread makes it negative for groups.
     */
    private long userid = 0;
    private boolean isGroup = false;
    private boolean isAdmin = false;
    
    /**
     * The target and flags are kept in the arguments too, so a recreated screen posts to the same
     * wall; the owning wall is a live object and stays in a field.
     */
    public static Fragment newInstance(long userid, boolean group, boolean isAdmin, LWallFragment lWallFragment) {
        L_S_WallSending addfoto = new L_S_WallSending();
        addfoto.userid = userid;
        addfoto.isGroup = group;
        addfoto.isAdmin = isAdmin;
        addfoto.papa = lWallFragment;
        Bundle args = new Bundle();
        args.putLong("userid", userid);
        args.putBoolean("isGroup", group);
        args.putBoolean("isAdmin", isAdmin);
        addfoto.setArguments(args);
        return addfoto;
    }

    /**
     * Not kept in the arguments, so it is null after the fragment is recreated; OnSendOk then
     * skips marking the wall.
     */
    LWallFragment papa = null;
    
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Argument values win; the current field values act only as defaults.
        userid = getArguments().getLong("userid", userid);
        isGroup = getArguments().getBoolean("isGroup", isGroup);
        isAdmin = getArguments().getBoolean("isAdmin", isAdmin);
        // attachment button flags; group admins get a different set
        int FLAG = 17;
        // Group admins get the 0x10000 | 0x1011 set instead of 17.
        if (isGroup && isAdmin)
            FLAG = 0x10000 | 0x1011;
        Setparams(inflater, R.layout.xml_new_post, -1, FLAG);
        return vi;
    }
    
    
    @Override
    public void SendInThread(String text_to_send, attachment_button attachmentButton, boolean from_group, boolean sign, long timeToPost) throws KException, IOException, JSONException {
        Long uid = userid;
        // group walls are addressed by a negative owner id
        if (isGroup)
            if (uid > 0)
                uid = -userid;   
        // When detached, nothing is posted and no exception is raised.
        if (getActivity() != null)
        {
           ManagerAPI.api(getActivity()).createWallPost(uid, text_to_send, attachmentButton.getAttachmentArray(), timeToPost, "", false,
                    from_group, sign, "", "", "", "");
        }
    }
    
    /**
     * Marks the owning wall with UpdateAfterStart before closing this screen through the main
     * activity's back handling, then runs the base handling.
     */
    @Override
    public void OnSendOk() {
        if (papa != null)
            papa.UpdateAfterStart = true;
        ActivityMainScreen._instance.onBackPressed();
        super.OnSendOk();
    }
    
    
    
    
    @Override
    public void Presend(String text_to_send, attachment_button attachmentButton) {
        
    }

    @Override
    public void LoadingItemsInThread() throws KException, IOException, JSONException {
        
    }

    @Override
    public void ApplyLoading() {
        
    }

    @Override
    public void LoadingError() {
        
    }

    @Override
    public void MoreLoadingItemsInThread() throws KException, IOException, JSONException {
        
    }

    @Override
    public void ApplyMoreLoading() {
        
    }

    @Override
    public void SendStickerInThread(int smileID) throws KException, IOException, JSONException {
        
    }
}
