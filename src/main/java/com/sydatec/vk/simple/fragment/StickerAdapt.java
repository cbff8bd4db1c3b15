/*
 * Fills a grid with sticker images, one cell per sticker id. Each image is fetched with AQuery
 * from StickerUrl/<id>/128b.png, and a tap reports that id to the callback.
 */
package com.sydatec.vk.simple.fragment;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.sydatec.vk.api.Constants;
import com.sydatec.vk.interfaces.OnClickCallBack;

import mi.vslav.miro.R;

public class StickerAdapt extends BaseAdapter{
   FragmentActivity activity;
   /**
    * Returned as the item count; getView indexes smilesID by position, so this must not exceed
    * smilesID.length.
    */
   int smiles_count;
   int[] smilesID;
   OnClickCallBack mClicker;
       public StickerAdapt(FragmentActivity activity, int[] smilesID,int smiles_count ,OnClickCallBack mClicker){
           this.activity=activity;
           this.smilesID=smilesID;
           this.smiles_count=smiles_count;
           this.mClicker=mClicker;
       }

       @Override
       public int getCount() {return smiles_count;}
       @Override
       public Object getItem(int i) {return null;  }
       @Override
       public long getItemId(int i) {return 0;}
       @Override
       public View getView(final int i, View convertView, ViewGroup parent) {
           View vi=convertView;
    	   // Recycled cells are assumed to be the ImageViews created here.
    	   if(vi==null){vi = new ImageView(activity);}
           String url = Constants.StickerUrl+"/"+smilesID[i]+"/128b.png"; 
           AQuery aq = new AQuery(vi);
           // AQuery loads the image with the file cache on and the memory cache off, fading it in
           // with R.anim.fadein.
           aq.image(url, false, true, 0, 0, null,  R.anim.fadein);
           vi.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View view) {
            	   // Reports the sticker id at this position, not the position itself.
            	   mClicker.ClickedBack(smilesID[i]);
               }
           });
           return vi;
       }
   }
