/*
 * Runs a three-page welcome guide in a ViewPager and then opens Main. Each page's btn_next moves
 * on to the next page, and on the last page it calls start_app. A drag that reaches idle on the
 * last page without settling also calls start_app, and so does the confirm button of the back-key
 * dialog. start_app stores the current version under welcome_activity and starts Main with
 * app_first_open set.
 */
package net.us.goldrushgo.activity;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.rentenix.Json;
import com.rentenix.PclickListener;
import com.rentenix.Pthread;
import com.rentenix.StringArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.us.goldrushgo.R;
import net.us.goldrushgo.common.BaseActivity;
import net.us.goldrushgo.common.MyApp;
import net.us.goldrushgo.common.OtherSDK;

/**
 * 欢迎引导界面
 */
public class Welcome extends BaseActivity {

    private ViewPager mViewPager;
    /**
     * Cleared when a drag begins and set again once the pager settles or goes idle.
     */
    public boolean misScrolled = true;

    @Override
    public void has_feature_no_title() {
        is_feature_no_title = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void create() {
        layout(R.layout.welcome_help);
        set_stat_name("帮助引导页");
        // The value from OtherSDK.TimeUtil.end is sent as the time entry, and it also goes into
        // calcDuration1, whose result names the event.
        long end = OtherSDK.TimeUtil.end();
        HashMap<String, Object> map = new HashMap<>();
        map.put("welcome", "in");
        OtherSDK.event(context, "SHOW_WELCOME", map);

        HashMap<String, Object> map1 = new HashMap<>();
        map1.put("time", end);
        OtherSDK.event(context, OtherSDK.calcDuration1(end, "START_TIME"), map1);

        mViewPager = (ViewPager) findViewById(R.id.whatsnew_viewpager);
        mViewPager.setOnPageChangeListener(new MyOnPageChangeListener());
        int[] page_view = new int[]{
                R.layout.welcome_help_gallery_new_1,
                R.layout.welcome_help_gallery_new_2,
                R.layout.welcome_help_gallery_new_3};
        ArrayList<View> list = new ArrayList<View>();
        // All pages are inflated up front and kept in the list; the adapter only attaches and
        // detaches them.
        for (int i = 0; i < page_view.length; i++) {
            View layout = View.inflate(context, page_view[i], null);
            View btn = layout.findViewById(R.id.btn_next);
            btn.setEnabled(true);
            // The page index travels through params so that each listener knows its own page.
            if (i < page_view.length - 1) {
                btn.setOnClickListener(new PclickListener(i) {
                    @Override
                    public void onclick() {
                        // Example: the button on index 0 gives page 1, so it shows the second page
                        // and logs WELCOME_CLICK_1.
                        int page = 1 + (Integer.parseInt(params[0] + ""));
                        mViewPager.setCurrentItem(page);
                        Map<String, String> map = new HashMap<>();
                        map.put("welcome", "in");
                        OtherSDK.event(context, "WELCOME_CLICK_" + page, map);
                    }
                });
            } else {
                btn.setOnClickListener(new PclickListener(i) {
                    @Override
                    public void onclick() {
                        // On the last page, index 2, this logs WELCOME_CLICK_3 before starting the
                        // app.
                        int page = 1 + (Integer.parseInt(params[0] + ""));
                        Map<String, String> map = new HashMap<>();
                        map.put("welcome", "in");
                        OtherSDK.event(context, "WELCOME_CLICK_" + page, map);
                        start_app();
                    }
                });
            }
            list.add(layout);
        }
        mViewPager.setAdapter(new MyPagerAdapter(list));
    }

    public void start_app() {
        // The version is saved before Main is started on a Pthread.
        MyApp.setStoredValue("welcome_activity", MyApp.VERSION + "");
        // 点击进入首页
        new Pthread() {
            @Override
            public void run() {
                start_activity(Main.class, true, Json.parse("app_first_open:true"));
            }
        };
    }

    @Override
    public boolean onback(int t) {
        // Back never closes the screen directly: it shows a dialog, returns true, and the answer
        // arrives in dialog_btn_onclick. The t == 0 test picks 2 or 1 for the dialog's fifth
        // argument.
        dialog_yes_no(0, MyApp.getResString(R.string.dialog_tip), MyApp.getResString(R.string.splash_dialog_tip), StringArray.from_str(
                MyApp.getResString(R.string.splash_dialog_btn)), t == 0 ? 2 : 1, new Json());
        return true;
    }

    @Override
    public void dialog_btn_onclick(int dg_id, int idx, Json json) {
        dialog_hide();
        // Only button index 1 continues to the app; any other button just closes the dialog and
        // leaves the guide open.
        if (idx == 1) {
            start_app();
        }
    }

    /**
     * Serves the prebuilt views. Each view is its own key object, so isViewFromObject compares
     * identity and instantiateItem returns the view it added.
     */
    public class MyPagerAdapter extends PagerAdapter {
        private ArrayList<View> views;

        public MyPagerAdapter(ArrayList<View> views) {
            this.views = views;
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(views.get(position));
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(views.get(position));
            return views.get(position);
        }
    }

    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageSelected(int arg0) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageScrollStateChanged(int scrollState) {
            // Dragging clears the flag and settling sets it. An idle state with the flag still
            // false means the drag ended without a settle, and on the last page that starts the
            // app.
            if (ViewPager.SCROLL_STATE_DRAGGING == scrollState) {
                misScrolled = false;
            } else if (ViewPager.SCROLL_STATE_SETTLING == scrollState) {
                misScrolled = true;
            } else if (ViewPager.SCROLL_STATE_IDLE == scrollState) {
                if (mViewPager.getCurrentItem() == mViewPager.getAdapter().getCount() - 1 && !misScrolled) {
                    start_app();
                }
                misScrolled = true;
            }
        }
    }
}
