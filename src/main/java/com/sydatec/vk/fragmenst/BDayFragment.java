/*
 * Shows birthdays from the offline user store, either for one month sorted by day or in an
 * all-months view, in a pull-to-refresh list with pulling disabled. onCreateView inflates the
 * layout, shows a progress view and starts a daemon thread. That thread parses each birthdate,
 * sorts users into buckets by 0-based month and picks out those born today and tomorrow. It then
 * posts an adapter to the UI thread, which sets it, scrolls to today's or tomorrow's entry or to
 * the current month, and hides the progress view.
 */
package com.sydatec.vk.fragmenst;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.androidquery.AQuery;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sydatec.vk.api.Settings;
import com.sydatec.vk.gui.ActiveTopBar;
import com.sydatec.vk.lib.ThrederImage;
import com.sydatec.vk.lib.lib;
import com.sydatec.vk.lib.offline_worker;
import com.sydatec.vk.miro.ActivityMainScreen;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import mi.vslav.miro.R;

import vk.api.User;

public class BDayFragment extends Fragment {

    /**
     * The month is kept in the field and in the arguments Bundle. Null means the
     * all-months view, otherwise it is a 0-based Calendar month constant (0 to 11).
     */
    public static BDayFragment newInstance(Integer mounth) {
        BDayFragment ef = new BDayFragment();
        ef.CurrentMounth = mounth;
        Bundle args = new Bundle();
        args.putSerializable("mounth", mounth);
        ef.setArguments(args);
        return ef;
    }

    /**
     * Null selects the all-months view; otherwise it is a 0-based month index, used as a key into
     * the month buckets and in getMounthString.
     */
    private Integer CurrentMounth = null;
    PullToRefreshListView BdayList;
    AQuery bDayQuery;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        View inflatedView = inflater.inflate(R.layout.fragment_note, null);
        // Reads the month back from the arguments, so a fragment the system re-creates without
        // newInstance still gets its month; a missing key yields null, which is the all-months
        // view.
        if (getArguments() != null) CurrentMounth = (Integer) getArguments().getSerializable("mounth");
        bDayQuery = new AQuery(inflatedView);
        bDayQuery.id(R.id.note_title).text(getActivity().getString(R.string.bday_in)+getMounthString());
        bDayQuery.id(R.id.note_create).gone();
        BdayList = (PullToRefreshListView) bDayQuery.id(R.id.noteList).getView();
        ActiveTopBar ATBar = (ActiveTopBar) bDayQuery.id(R.id.activeTopBar).getView();
        lib.setOnScroll(BdayList, ATBar);
        BdayList.setMode(PullToRefreshBase.Mode.DISABLED);
        // This header row is why list positions below are one more than the adapter indexes.
        BdayList.getRefreshableView().addHeaderView(inflater.inflate(R.layout.empty_header, null));
            Thread TH = new Thread() {
                @Override
                public void run() {

                    ArrayList<User> ALL = offline_worker.getOfflineUserBDateList(getActivity(), "USERS_BDATE");
                    final String today = lib.getData_DDMM();
                    final Integer MyMouth = getMounth(today);
                    final ArrayList<User> Today = new ArrayList<User>();
                    final ArrayList<User> Tomorow = new ArrayList<User>();
                    // Tomorrow is taken as exactly 24 hours from now, formatted as day.month
                    // without leading zeros, for example 5.3 for the fifth of March.
                    long timecurrent = System.currentTimeMillis()+86400000;
                    SimpleDateFormat df = new SimpleDateFormat("d.M");
                    String tomorow = df.format(timecurrent);
                    // All twelve months get an empty list up front, so MapMounth.get(birthMonth)
                    // never returns null for a parsed month.
                    final SparseArray<ArrayList<User>> MapMounth = new SparseArray<ArrayList<User>>();
                    for(int i = 0; i<12;i++){
                        MapMounth.put(i, new ArrayList<User>());
                    }
                    for(int i = 0; i<ALL.size();i++){
                                String BDATE = ALL.get(i).birthdate;
                                Integer birthMonth = getMounth(BDATE);
                                // A birthdate that parses neither as d.M.yyyy nor as d.M gives a
                                // null month and goes into no bucket, but it still goes through
                                // the today and tomorrow checks.
                                if(birthMonth!=null) {
                                    MapMounth.get(birthMonth).add(ALL.get(i));
                                }
                        // A match is an exact equal or a prefix followed by a dot: with a day
                        // string of 5.3, both 5.3 and 5.3.1990 match, while 5.30 does not.
                        if(BDATE.startsWith(today + ".") || BDATE.equalsIgnoreCase(today)){
                            Today.add(ALL.get(i));
                        }
                        if(BDATE.startsWith(tomorow + ".") || BDATE.equalsIgnoreCase(tomorow)){
                            Tomorow.add(ALL.get(i));
                        }
                    }

                    final ArrayList<User> sortUsers = new ArrayList<User>();
                    final BdayAdapter BD;
                    // For a single month, users are ordered by scanning days 0 to 31 and
                    // collecting the users born on each day; within a day they keep their stored
                    // order, and users whose day fails to parse are dropped.
                    if(CurrentMounth!=null) {
                        for (int i = 0; i <= 31; i++) {
                            for (int u = 0; u < MapMounth.get(CurrentMounth).size(); u++) {
                                Integer day = getDay(MapMounth.get(CurrentMounth).get(u).birthdate);
                                if (day != null && i == day) {
                                    sortUsers.add(MapMounth.get(CurrentMounth).get(u));
                                }
                            }
                        }
                        // The adapter copies sortUsers, so indexes in sortUsers match adapter
                        // positions in the scroll step below.
                        BD = new BdayAdapter(getActivity(), sortUsers);
                    }else{
                        BD = new BdayAdapter(getActivity(), MapMounth);
                    }
                    // getActivity is read once and checked because the fragment may have been
                    // detached while the thread ran; in that case nothing is posted.
                    final Activity activity = getActivity();
                    if(activity!=null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                BdayList.setAdapter(BD);

                                // Today's selection is applied after tomorrow's, so it wins when
                                // both exist. The +1 skips the header, and a user not found in
                                // sortUsers gives index -1 and selects row 0.
                                if (CurrentMounth != null) {
                                    if(Tomorow.size()!=0){
                                        BdayList.getRefreshableView().setSelection(sortUsers.indexOf(Tomorow.get(0))+1);
                                    }
                                    if(Today.size()!=0){
                                        BdayList.getRefreshableView().setSelection(sortUsers.indexOf(Today.get(0))+1);
                                    }
                                } else {
                                    // In the all-months view the current month's row sits one
                                    // below its 0-based index, after the header.
                                    BdayList.getRefreshableView().setSelection(MyMouth + 1);
                                }
                                bDayQuery.id(R.id.progress).gone();
                                BdayList.setEmptyView(lib.getEmptyTextView(activity, activity.getString(R.string.no_bday)));
                            }
                        });
                    }

                    super.run();
                }
            };
            // As a daemon, the loader thread does not keep the process from exiting.
            TH.setDaemon(true);
            TH.start();



        bDayQuery.id(R.id.progress).visible();
        return inflatedView;
    }

    /**
     * Returns the month name in the prepositional case, to follow the bday_in title text. Gives an
     * empty string when no month is set and null for a value outside 0 to 11.
     */
    private String getMounthString(){
        String s = null;
        if(CurrentMounth==null) return "";
        switch (CurrentMounth){
            case Calendar.JANUARY:
                s = "январе";
                break;
            case Calendar.FEBRUARY:
                s = "феврале";
                break;
            case Calendar.MARCH:
                s = "марте";
                break;
            case Calendar.APRIL:
                s = "апреле";
                break;
            case Calendar.MAY:
                s = "мае";
                break;
            case Calendar.JUNE:
                s = "июне";
                break;
            case Calendar.JULY:
                s = "июле";
                break;
            case Calendar.AUGUST:
                s = "августе";
                break;
            case Calendar.SEPTEMBER:
                s = "сентябре";
                break;
            case Calendar.OCTOBER:
                s = "октябре";
                break;
            case Calendar.NOVEMBER:
                s = "ноябре";
                break;
            case Calendar.DECEMBER:
                s = "декабре";
                break;
        }
        return s;
    }

    /**
     * Tries d.M.yyyy first and falls back to d.M, returning Date.getDate, or null when neither
     * pattern parses; both failures are printed. For example, 5.3.1990 and 5.3 both give 5.
     * Parsing is lenient, so 32.1 rolls over to the first of February and gives 1.
     */
    private Integer getDay(String DATE){
        Integer s = null;
        SimpleDateFormat format = new SimpleDateFormat("d.M.yyyy");
        try {
            Date date = format.parse(DATE);
            System.out.println(date);
            Integer day = date.getDate();
            s = day;
        } catch (Exception e) {
            try{
                SimpleDateFormat format2 = new SimpleDateFormat("d.M");
                Date date2 = format2.parse(DATE);
                System.out.println(date2);
                Integer day2 = date2.getDate();
                s = day2;
            }catch (Exception e2){
                e2.printStackTrace();
                e.printStackTrace();
            }
        }
        return s;
    }
    /**
     * Uses the same two-pattern parse as getDay but returns Date.getMonth, which is 0-based:
     * 5.3.1990 gives 2, matching the Calendar constants and the MapMounth keys.
     */
    private Integer getMounth(String DATE){

        Integer s = null;
        SimpleDateFormat format = new SimpleDateFormat("d.M.yyyy");
        try {
            Date date = format.parse(DATE);
            System.out.println(date);
            Integer mounth = date.getMonth();
            s = mounth;
        } catch (Exception e) {
            try{
                SimpleDateFormat format2 = new SimpleDateFormat("d.M");
                Date date2 = format2.parse(DATE);
                System.out.println(date2);
                Integer mounth2 = date2.getMonth();
                s = mounth2;
            }catch (Exception e2){
                e2.printStackTrace();
                e.printStackTrace();
            }
        }
        return s;
    }

    /**
     * Holds either a flat user list or month buckets. getCount and getView branch on whether
     * UserArray is set, and getView fills a row only in the list form.
     */
    public class BdayAdapter extends BaseAdapter  {
        Long M_or_U;
        Activity _Activity;
        ArrayList<User> UserArray = null;
        SparseArray<ArrayList<User>> mapMounth = null;

        public BdayAdapter(FragmentActivity fragmentActivity, SparseArray<ArrayList<User>> mapMounth1) {
            _Activity = fragmentActivity;
            mapMounth = new SparseArray<ArrayList<User>>();
            for (int i = 0; i < 12; i++) {
                mapMounth1.put(i, new ArrayList<User>(mapMounth1.get(i)));
            }

        }

        public BdayAdapter(FragmentActivity fragmentActivity, ArrayList<User> arrayList) {
            _Activity = fragmentActivity;
            // The list is copied, so later changes to the caller's list do not reach the adapter.
            UserArray = new ArrayList<User>(arrayList);
        }

        @Override
        public int getCount() {
            return UserArray != null ? UserArray.size() : mapMounth.size();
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
        public View getView(int id, View view, ViewGroup parent) {
            if (UserArray != null) {
                if (view == null)
                    view = LayoutInflater.from(_Activity).inflate(R.layout.adapter_group_list, null);
                AQuery aq = new AQuery(view);

                // CIRCLE_AVA is passed to ThrederImage as its crop flag.
                boolean corp = Settings.getrSet(_Activity, "CIRCLE_AVA", false);
                final User u = UserArray.get(id);
                // With PROGRESSIVE_LOAD on, avatars load through ThrederImage. Otherwise a cached
                // bitmap is set directly, and only a cache miss starts an AQuery load with the
                // fadein animation.
                if (Settings.getrSet(_Activity, "PROGRESSIVE_LOAD", false))
                    ThrederImage.SetThreadmage(_Activity,
                            aq.id(R.id.ava_image).getImageView(),
                            lib.getPhotoFromUser(u),
                            corp, true);
                else {
                    Bitmap b = aq.getCachedImage(lib.getPhotoFromUser(u));
                    if (b != null) {
                        aq.id(R.id.ava_image).image(b);
                    } else {
                        aq.id(R.id.ava_image)
                                .image(lib.getPhotoFromUser(u), true, true, 0, 0, null, R.anim.fadein);
                    }
                }
                aq.id(R.id.ava_name).text(lib.getNameFromUser(u));
                aq.id(R.id.group_type).text(u.birthdate);
                aq.id(R.id.group_member_count).text(_Activity.getString(R.string.add_event_calendar));
                aq.id(R.id.group_additional_lay).clicked(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Opens the calendar's event editor for an all-day event that repeats
                        // yearly, titled with the bday string and the user's name.
                        Intent intent = new Intent(Intent.ACTION_EDIT);
                        intent.setType("vnd.android.cursor.item/event");

                        Date d = getData(u.birthdate);

                        long timecurrent = System.currentTimeMillis();
                        Date td = new Date(timecurrent);
                        // Moves the birthdate into the current year. setYear and getYear both
                        // count from 1900, so 5.3.1990 becomes the fifth of March this year, and a
                        // d.M date, which parses into 1970, is moved the same way.
                        d.setYear(td.getYear());

                        Calendar calendar = Calendar.getInstance();
                            calendar.setTime(d);
                        // Begin and end are the same instant, midnight of the birthday, which with
                        // allDay gives a one-day event.
                        intent.putExtra("beginTime", calendar.getTimeInMillis());
                        intent.putExtra("endTime", calendar.getTimeInMillis());

                        intent.putExtra("allDay", true);
                        intent.putExtra("rrule", "FREQ=YEARLY");
                        intent.putExtra("title", _Activity.getString(R.string.bday) + lib.getNameFromUser(u));

                        startActivity(intent);
                    }
                });

                aq.id(R.id.ava_image).clicked(new View.OnClickListener(){
                    @Override
                    public void onClick(View view) {
                       ActivityMainScreen.OpenFragmentProfile(u, u.uid);
                    }
                });
            }
            return view;
        }

        /**
         * Uses the same d.M.yyyy then d.M parse as getDay but returns the Date itself, or null
         * when both patterns fail.
         */
        private Date getData(String DATE){

            SimpleDateFormat format = new SimpleDateFormat("d.M.yyyy");
            Date date = null;
            try {
                date = format.parse(DATE);
            } catch (Exception e) {
                try{
                    SimpleDateFormat format2 = new SimpleDateFormat("d.M");
                     date = format2.parse(DATE);
                }catch (Exception e2){
                    e2.printStackTrace();
                    e.printStackTrace();
                }
            }
            return date;
        }
        /**
         * Stores the value only when it is non-null, so a call with null keeps the previous value.
         */
        public void setSelect(Long M_or_U){
            if(M_or_U!=null){
                this.M_or_U=M_or_U;
            }
        }

    }
}
