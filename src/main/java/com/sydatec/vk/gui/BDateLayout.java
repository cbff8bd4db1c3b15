/*
 * Inflates a birthday panel, loads stored users with birthdates on a daemon thread, and posts the
 * rest of the work to the main screen's UI thread. There it splits the users into today's and
 * tomorrow's birthdays and adds an avatar row for each one. If both lists are empty, the whole
 * panel is hidden. Clicking the panel opens the birthday fragment with today's month index. If
 * ActivityMainScreen._instance is null when loading finishes, the panel is left unfilled.
 */
package com.sydatec.vk.gui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.androidquery.AQuery;
import com.sydatec.vk.api.Settings;
import com.sydatec.vk.lib.ThrederImage;
import com.sydatec.vk.lib.lib;
import com.sydatec.vk.lib.offline_worker;
import com.sydatec.vk.miro.ActivityMainScreen;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import mi.vslav.miro.R;

import vk.api.User;

public class BDateLayout extends LinearLayout
  {

	public BDateLayout(Context context, AttributeSet attrs, int defStyle) 
	  {
		super(context, attrs, defStyle);
		init();
	  }

	public BDateLayout(Context context, AttributeSet attrs) 
	  {
		super(context, attrs);
		init();		
	  }

	public BDateLayout(Context context) 
	  {
		super(context);
		init();
	  }

	
	@SuppressLint("InflateParams")
    private void init()
	  {
		// Because this layout is passed as the root, the inflated content is attached and the
		// returned vi is this panel itself.
		View vi = LayoutInflater.from(getContext()).inflate(R.layout.gui_bday_layout, this);
		final AQuery aq =  new AQuery(vi);
		
		// The stored list is read off the UI thread. View changes must run on the main thread,
		// which is why runOnUiThread is used.
		Thread TH = new Thread() {
		@Override	
		public void run() 
		  {
		    
		    ArrayList<User> ALL = offline_worker.getOfflineUserBDateList(getContext(), "USERS_BDATE");

        if (ActivityMainScreen._instance!=null)
          {
		    ActivityMainScreen._instance.runOnUiThread(new Runnable() {
		    @Override
		    public void run() 
		      {

              String today = lib.getData_DDMM();
              // The month index is computed once and captured by the click listener. It can be
              // null if today's string does not parse.
              final Integer m = getMounth(today);
              
              vi.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                  ActivityMainScreen.openFragmentBday(m);
                }
              });
              
              
              
              ArrayList<User> Today = new ArrayList<User>();
              
              ArrayList<User> Tomorow = new ArrayList<User>();
              
              
              // Adds 86,400,000 ms, one day, to the current time, and formats the result as
              // day.month with no leading zeros.
              long timecurrent =  System.currentTimeMillis()+24*60*60*1000;
              SimpleDateFormat df = new SimpleDateFormat("d.M");
              String tomorow = df.format(timecurrent);
              
              for (int i = 0; i <ALL.size(); i++)
                {
                  String BDATE = ALL.get(i).birthdate;
                  
                  // A birthdate matches if it equals the day string or starts with it followed by
                  // a dot. With "5.3", both "5.3" and "5.3.1990" match, but "5.30.1990" does not.
                  // Every user must have a non-null birthdate, or a NullPointerException is thrown
                  // here.
                  if (BDATE.startsWith(today + ".") || BDATE.equalsIgnoreCase(today))
                    Today.add(ALL.get(i));  
                  
                  if (BDATE.startsWith(tomorow + ".") || BDATE.equalsIgnoreCase(tomorow))
                    Tomorow.add(ALL.get(i));  
                }
              
              // With nothing to show, the whole panel is set to gone and no avatars are built.
              if (Today.size()==0 && Tomorow.size()==0)
                {
                  setVisibility(GONE);
                  return;
                }
              
              // An empty section hides its header, but both headers still get their text set.
              if (Today.size()==0) aq.id(R.id.today_bday).gone();
              if (Tomorow.size()==0) aq.id(R.id.tomorow_bday).gone();
              
              aq.id(R.id.today_bday).text("Дни рождения");
              aq.id(R.id.tomorow_bday).text("Завтра");
              
              for (int i =0 ; i < Today.size();i++)
                {
                  // Each avatar row is inflated unattached and then added to the today container.
                  final View viv =  LayoutInflater.from(getContext()).inflate(R.layout.bday_ava, null); 
                  final LinearLayout ll =  (LinearLayout)aq.id(R.id.today_lay).getView();
                  ll.addView(viv);
                  User u =  Today.get(i);
                  
                  // The circle-avatar setting is read for each user and passed to the image
                  // loader.
                  boolean corp = Settings.getrSet(getContext(), "CIRCLE_AVA", false); 
                  AQuery ava = new AQuery(viv);
                  ThrederImage.SetThreadmage(getContext(), ava.id(R.id.n_ava).getImageView(), lib.getPhotoFromUser(u), corp,false);
                  ava.id(R.id.n_name).text(lib.getNameFromUser(u));
                 
                
                }
              
              for (int i =0 ; i < Tomorow.size();i++)
                {
                  View viv =  LayoutInflater.from(getContext()).inflate(R.layout.bday_ava, null); 
                  LinearLayout ll =  (LinearLayout)aq.id(R.id.tomorow_lay).getView();
                  ll.addView(viv);
                  User u =  Tomorow.get(i);
                  AQuery ava = new AQuery(viv);
                  boolean corp = Settings.getrSet(getContext(), "CIRCLE_AVA", false); 
                  ThrederImage.SetThreadmage(getContext(), ava.id(R.id.n_ava).getImageView(), lib.getPhotoFromUser(u), corp,false);
                  ava.id(R.id.n_name).text(lib.getNameFromUser(u));
                  
                
                }
              
		      }
		    });
          }
		    super.run(); 
		  }
		};

		
		TH.setDaemon(true);
		TH.start();

	  }
	
	
	/**
	 * First parses "d.M.yyyy", then falls back to "d.M" without the year. Returns Date.getMonth,
	 * which counts from zero, so "5.3.2020" gives 2. Returns null if neither format parses.
	 */
	private  Integer getMounth(String DATE)
    {
	  SimpleDateFormat format = 
	            new SimpleDateFormat("d.M.yyyy");

	    Date date;
	    Integer integer= null;
        try 
          {
            date = format.parse(DATE);
            System.out.println(date);
            integer =  date.getMonth();
          } catch (Exception e) 
          {
            // fall back to a date without the year
            try 
            {
              SimpleDateFormat formata = 
                      new SimpleDateFormat("d.M");
              date = formata.parse(DATE);
              System.out.println(date);
              integer =  date.getMonth();
            } catch (Exception e1) 
              {
                e1.printStackTrace();
                e.printStackTrace();
                integer = null;
              }
          }
        
        return integer;
    
    }
	
  }
