/*
 * Shows the current user's show-prize posts by hosting a single ShowPrizeFragment in a MyViewPager
 * with paging turned off. The fragment gets is_show_back and is_me set to true, plus the logged-in
 * user's user_id, with 0 when that key is absent.
 */
package net.us.goldrushgo.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

import net.us.goldrushgo.R;
import net.us.goldrushgo.common.BaseFActivity;
import net.us.goldrushgo.common.MyApp;
import net.us.goldrushgo.widget.MyFragmentPagerAdapter;
import net.us.goldrushgo.widget.MyViewPager;

/**
 * 当前用户的晒单
 *
 */
public class UserShowPrize extends BaseFActivity {


    private MyViewPager viewPager = null;
    private List<Fragment> fragments = new ArrayList<Fragment>();
    private PagerAdapter pagerAdapter = null;


    ShowPrizeFragment fragment_1 = new ShowPrizeFragment();

    @Override
    public void create() {

        layout(R.layout.app_fragments);

        Bundle data = new Bundle();
        data.putBoolean("is_show_back", true);
        data.putBoolean("is_me", true);
        data.putInt("show_prize_user_id", MyApp.user.num("user_id", 0));

        fragment_1.setArguments(data);



        fragments.add(fragment_1);

        viewPager = (MyViewPager) findViewById(R.id.container);
        pagerAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);
        // With paging off and one page, the user cannot swipe away from the fragment.
        viewPager.setPagingEnabled(false);
        viewPager.setOnPageChangeListener(null);

    }

    /**
     * 切换到指定页
     *
     * @param index
     */
    public void select_fragment(int index) {
        // With only one page, 0 is the only index that selects a real page.
        viewPager.setCurrentItem(index);
    }
}
