/*
 * Builds the pages of an emoji and sticker picker for a ViewPager: one page per sticker pack, then
 * an optional "recent" page, then five fixed emoji category pages. Each page is a grid inflated
 * from a layout. Sticker pages get a StickerAdapt, the recent page gets the inner EmojiPopular,
 * and category pages get an Emoji adapter fed with paired string arrays from Constants. The recent
 * list is kept as one preference string under POPSMILE: addPopSmile moves a key to the front and
 * saves it, and a boolean under POPSMILE_BOOL turns the recent page on. That boolean is read only
 * in the constructor, so a change shows up only in a new adapter instance.
 */
package com.sydatec.vk.simple.fragment;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.androidquery.AQuery;
import com.sydatec.vk.api.Constants;
import com.sydatec.vk.api.Settings;
import com.sydatec.vk.interfaces.OnClickCallBack;
import com.sydatec.vk.lib.lib;
import com.sydatec.vk.lib.offline_worker;

import github.ankushsachdeva.emojicon.emoji.stickersList;

import java.util.ArrayList;
import java.util.Map;

import mi.vslav.miro.R;

public class SamplePagerAdapter extends PagerAdapter {
    public static final String POPSMILE = "POPSMILE_settings";
    public static final String POPSMILE_BOOL = "POPSMILE_YES";
    /**
     * Callback handed to every grid adapter this pager creates, so taps on any page reach the same
     * listener.
     */
    OnClickCallBack mClicker;
	FragmentActivity _Activity;
    /**
     * Shallow copy of the caller's packs, or null. Null means there are no sticker pages, and it
     * also makes the recent page hide sticker entries.
     */
    ArrayList<stickersList> stickerList;

    /**
     * Read once at construction. It decides whether five or six non-sticker pages follow the
     * sticker packs.
     */
    boolean hasPopularSmiles=true;
    
    public SamplePagerAdapter(FragmentActivity activity,  ArrayList<stickersList> stickers,  OnClickCallBack clicker){
    	this._Activity=activity;
        // Copying means later changes to the caller's list cannot change getCount() behind the
        // pager's back.
        if(stickers!=null)this.stickerList =new  ArrayList<stickersList>(stickers);else this.stickerList =null;
        this.mClicker=clicker;
        hasPopularSmiles = hasPopularSmiles(activity);
    }
    
    
    
    
    /**
     * The default is false, so the recent page stays hidden until addPopSmile has run at least
     * once.
     */
    private static boolean  hasPopularSmiles(Activity activity){return  Settings.getrSet(activity, POPSMILE_BOOL,false); }
    
    private static ArrayList<String>     getPopular(Context _Context){
        // Returns null when nothing has been saved yet; callers replace null with an empty list.
        String popular = Settings.getStringFromPref(_Context, POPSMILE, null);
        if(popular!=null)
            return offline_worker.getStringArray(popular);
        else
            return null;
    }

    private static void                 savePopular(final Context _Context, final ArrayList<String> strings){
        // ArrayList.toString() gives the "[a, b, c]" text that getPopular parses back. It is built
        // on the calling thread before the thread starts, so later edits to the list do not change
        // what is written.
        final String tosave = strings.toString();
        // The preference write runs on a background daemon thread, so the caller is not blocked
        // and the thread does not keep the process alive.
        Thread TH = new Thread(){
          @Override
          public void run() {
              Settings.setStringFromPref(_Context, POPSMILE, tosave);
              super.run();
          }
        };TH.setDaemon(true);TH.start();
    }

    /***
	 *  Добавляет смайл или стикер в начало списка последних и включает показ вкладки последних
	 * @param activity
	 * @param key
	 */
    public static void              addPopSmile(Activity activity, String key){
    	ArrayList<String> strings  = getPopular(activity);
        if(strings==null)strings = new ArrayList<String>();
        // Each key is kept once and the newest goes first: with [a, b, c], adding b gives [b, a,
        // c], and adding d gives [d, b, a, c].
        if(strings.contains(key)){
            strings.remove(key);
            strings.add(0, key);
        }else
            strings.add(0, key);
        savePopular(activity, strings);
        // The flag is written only when it is not already set.
        if(!hasPopularSmiles(activity))
        	Settings.setAudioPlayerSet(activity, POPSMILE_BOOL, true);
    }
	
   
    @Override
    public int getCount() {
    	// Example: with Recent enabled and 3 sticker packs, the count is 6 + 3 = 9.
    	int notSticker = (hasPopularSmiles?5+1:5);
    	// A null sticker list counts as zero packs.
    	int count = (stickerList!=null)? notSticker+stickerList.size(): notSticker;
    	
        return count;
    }
    
    @Override
    public boolean isViewFromObject(View view, Object o) {
        // instantiateItem returns the page view itself as its key, so an identity check is enough.
        return o == view;
    }
    
    @Override
    public CharSequence getPageTitle(int position) {
    	// Pages are ordered with sticker packs first, indexed by position, and the fixed tabs
    	// after them.
    	if(stickerList!=null){
    		if(position<stickerList.size()) 	return  stickerList.get(position).title;
    		else{ 
				// This equals getCount() only when hasPopularSmiles is true, because 6 + n = n
				// + 6.
				if(stickerList.size()+6==getCount()){//с популяром
		    		// The offset past the packs picks the tab. With 3 packs and recent enabled,
		    		// position 3 is "Последние" and position 4 is "Смайлики".
		    		switch (position-stickerList.size()) {
		    		case 0: return "Последние";
		    		case 1: return "Смайлики";
		    		case 2: return "Природа";
		    		case 3: return "Предметы";
		    		case 4: return "Транспорт";
		    		case 5: return "Разное";
		    		}
	    		}else{ //сдвиг без лейбла последних
	    			// Without the recent page, every category moves down one slot.
	    			switch (position-stickerList.size()) {
		    		case 0: return "Смайлики";
		    		case 1: return "Природа";
		    		case 2: return "Предметы";
		    		case 3: return "Транспорт";
		    		case 4: return "Разное";
	    			}
	    		}
	    		
	    	}
    	}else{
    		// With no sticker list, six pages means the recent page is on.
    		if(6 == getCount()){//без стикеров и с популяром
	    		switch (position) {
	    		case 0: return "Последние";
	    		case 1: return "Смайлики";
	    		case 2: return "Природа";
	    		case 3: return "Предметы";
	    		case 4: return "Транспорт";
	    		case 5: return "Разное";
	    		}
    		}else{//без стикеров и без популяра
    			switch (position) {
	    		case 0: return "Смайлики";
	    		case 1: return "Природа";
	    		case 2: return "Предметы";
	    		case 3: return "Транспорт";
	    		case 4: return "Разное";
    			}
    		}
    	}
    	
    	// Reached only for positions beyond every known tab.
    	return "Item " + (position + 1);
    }
    
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The view is inflated detached and then added by hand, so the same view can be returned
        // as the page key that isViewFromObject matches.
        View view = _Activity.getLayoutInflater().inflate(R.layout.emoji_pager_item, container, false);
        container.addView(view);
        GridView grid = (GridView) view.findViewById(R.id.e_grid);
        // Four columns apply to sticker pages only; every other branch switches to eight before
        // returning.
        grid.setNumColumns(4);
        String[] sightMapStr = null; //карта ключей
        String[] sightMapKey = null;
        int size = 0;//размер карты
        
        
        if(stickerList!=null){
	        if(position<stickerList.size()){ 
	        	// stiker_size becomes StickerAdapt's item count, so it must not exceed the length
	        	// of sticker_ids.
	        	size = stickerList.get(position).stiker_size;
	        	int[] items = stickerList.get(position).sticker_ids;
	            grid.setAdapter(new StickerAdapt(_Activity,items,size,mClicker));
	            return view;
	        }else{
	        	if(hasPopularSmiles) {
	        		switch (position-stickerList.size()) {
	        		// stickerList is non-null here, so the recent page keeps sticker entries as
	        		// well as emoji.
	        		case 0: grid.setAdapter(new EmojiPopular(_Activity, mClicker, stickerList));grid.setNumColumns(8);return view;
		        	case 1: 
		        		// Each category passes its cell count together with its pair of string
		        		// arrays; the Emoji adapter is built after the switch.
		        		size = 188;
		        		sightMapStr = Constants.mainSmileStrings;
		        		sightMapKey = Constants.mainSmileKeyStrings;
		        	break;
		        	case 2: 
		        		size = 116;
		        		sightMapStr = Constants.animalStrings;
		        		sightMapKey = Constants.animalKeyStrings;
		        	break;
		        	case 3: 
		        		size = 229;
		        		sightMapStr = Constants.dzenStrings;
		        		sightMapKey = Constants.dzenKeyStrings;
		        	break;
		        	case 4: 
		        		size = 101;
		        		sightMapStr = Constants.cityStrings;
		        		sightMapKey = Constants.cityKeyStrings;
		        	break;
		        	case 5: 
		        		size = 204;
		        		sightMapStr = Constants.simbStrings;
		        		sightMapKey = Constants.simbKeyStrings;
		        	break;
	        		}
	        	}else{//без популяра
	        		switch (position-stickerList.size()) {
	        		case 0: 
		        		size = 188;
		        		sightMapStr = Constants.mainSmileStrings;
		        		sightMapKey = Constants.mainSmileKeyStrings;
		        	break;
		        	case 1: 
		        		size = 116;
		        		sightMapStr = Constants.animalStrings;
		        		sightMapKey = Constants.animalKeyStrings;
		        	break;
		        	case 2: 
		        		size = 229;
		        		sightMapStr = Constants.dzenStrings;
		        		sightMapKey = Constants.dzenKeyStrings;
		        	break;
		        	case 3: 
		        		size = 101;
		        		sightMapStr = Constants.cityStrings;
		        		sightMapKey = Constants.cityKeyStrings;
		        	break;
		        	case 4: 
		        		size = 204;
		        		sightMapStr = Constants.simbStrings;
		        		sightMapKey = Constants.simbKeyStrings;
		        	break;
	        		}
	        	}
	        }
        
        }else{//без стикеров
        	if(hasPopularSmiles){
        		switch (position) {
        		// stickerList is null in this branch, so EmojiPopular drops any saved sticker
        		// keys.
        		case 0: grid.setAdapter(new EmojiPopular(_Activity, mClicker, stickerList));grid.setNumColumns(8); return view;
	        	case 1: 
	        		size = 188;
	        		sightMapStr = Constants.mainSmileStrings;
	        		sightMapKey = Constants.mainSmileKeyStrings;
	        	break;
	        	case 2: 
	        		size = 116;
	        		sightMapStr = Constants.animalStrings;
	        		sightMapKey = Constants.animalKeyStrings;
	        	break;
	        	case 3: 
	        		size = 229;
	        		sightMapStr = Constants.dzenStrings;
	        		sightMapKey = Constants.dzenKeyStrings;
	        	break;
	        	case 4: 
	        		size = 101;
	        		sightMapStr = Constants.cityStrings;
	        		sightMapKey = Constants.cityKeyStrings;
	        	break;
	        	case 5: 
	        		size = 204;
	        		sightMapStr = Constants.simbStrings;
	        		sightMapKey = Constants.simbKeyStrings;
	        	break;
        		}
        		
        	}else{//нет popular
        		switch (position) {
	        	case 0: 
	        		size = 188;
	        		sightMapStr = Constants.mainSmileStrings;
	        		sightMapKey = Constants.mainSmileKeyStrings;
	        	break;
	        	case 1: 
	        		size = 116;
	        		sightMapStr = Constants.animalStrings;
	        		sightMapKey = Constants.animalKeyStrings;
	        	break;
	        	case 2: 
	        		size = 229;
	        		sightMapStr = Constants.dzenStrings;
	        		sightMapKey = Constants.dzenKeyStrings;
	        	break;
	        	case 3: 
	        		size = 101;
	        		sightMapStr = Constants.cityStrings;
	        		sightMapKey = Constants.cityKeyStrings;
	        	break;
	        	case 4: 
	        		size = 204;
	        		sightMapStr = Constants.simbStrings;
	        		sightMapKey = Constants.simbKeyStrings;
	        	break;
        		}
        	}
        	
        }
        // For an unknown position, sightMapStr stays null and the grid is left with no adapter,
        // which gives an empty page.
        if(sightMapStr != null)
        	grid.setAdapter(new Emoji(_Activity,sightMapStr,sightMapKey,size,mClicker));
        grid.setNumColumns(8);
        return view;
    }
    
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // object is the view that instantiateItem added, so removing it undoes that add.
        container.removeView((View) object);
    }
    
    
    ////////////////////
    //ADAPTER AND LOGIC
    ///////////////////
    private class EmojiPopular extends BaseAdapter{
        /**
         * Builds the grid of recent items, re-reading the saved list each time the page is
         * created. Each cell shows either an emoji image from assets or a sticker image from the
         * sticker URL.
         */
        Activity activity;
        ArrayList<String> data;
        OnClickCallBack mClicker;
        LayoutInflater _Inflater;
        /**
         * Looked up in reverse: a tapped text is matched against the values, and the matching
         * entry's key is reported with it.
         */
        Map<String, String> mapa;

        public EmojiPopular(Activity activity,  OnClickCallBack mClicker,  ArrayList<stickersList> stickerList){
            this.activity=activity;
            this.mClicker=mClicker;
            ArrayList<String > temp = SamplePagerAdapter.getPopular(activity);
            if(temp==null)temp = new ArrayList<String>();
            data = new ArrayList<String>();
            // Without sticker packs, empty keys and keys starting with "s" are dropped. For
            // example, ["s42", "", "x"] becomes ["x"].
            if(stickerList==null){
            	for (int i = 0; i < temp.size(); i++) {
				if (temp.get(i).length()>0 && temp.get(i).indexOf("s")!=0) 	data.add(temp.get(i));
				}
            }else data = new ArrayList<String>(temp);
            mapa = Constants.getMapFace();
            _Inflater=LayoutInflater.from(activity);
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int i) {
            return null;  
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
    		View vi=convertView;
            
            // A recycled cell is reused as it is; only its image and click listener are set again
            // below.
            if(convertView==null){vi = _Inflater.inflate(R.layout.adapter_pop_emoj, null);}
            AQuery aq = new AQuery(vi);
            final String text = data.get(i);
            
            // Same test as the constructor: a non-empty key that does not start with "s" is
            // treated as an emoji asset name.
            if(text.length()>0 && text.indexOf("s")!=0){
            	aq.id(R.id.stick).image(lib.getFromAssets(activity, text));
	            vi.setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View view) {
	                    // Linear scan; the first entry whose value equals the text wins. If no
	                    // value matches, the tap does nothing.
	                    if(mapa.containsValue(text)){
	                        for (Map.Entry<String,String> entry : mapa.entrySet()) {
	                            if (entry.getValue().equals(text)) {
	                                mClicker.ClickedBack(text,entry.getKey());
	                                break;
	                            }
	                        }
	                    }
	                }
	            });
            }else{
            	try{
            	// "s42" parses to 42. Text such as "s" or "sx" throws, and the catch leaves that
            	// cell without a new image or listener.
            	final Integer stickId = Integer.parseInt(text.substring(1));//ключ стикера: "s" + id
            	// For id 42 this gives StickerUrl + "/42/128b.png", the same form StickerAdapt
            	// uses.
            	final String url = Constants.StickerUrl+"/"+stickId+"/128b.png"; 
            	aq.id(R.id.stick).image(url);
            	vi.setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View view) {
	                	mClicker.ClickedBack(stickId.intValue());
	                }
	            });
            	}catch (Exception e) {
				}
            }
            return vi;
        }
    }

}
