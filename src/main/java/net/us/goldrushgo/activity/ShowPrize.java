/*
 * Hosts a single ShowPrizeFragment for the goods_id taken from the intent, with a back button
 * flag, inside a pager whose swiping is turned off. The screen closes when it restarts after a tab
 * index on the main screen has been requested.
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
 * 商品详情页的显示
 */
public class ShowPrize extends BaseFActivity {
	private MyViewPager viewPager = null;
	private List<Fragment> fragments = new ArrayList<Fragment>();
	private PagerAdapter pagerAdapter = null;

	ShowPrizeFragment fragment_1 = new ShowPrizeFragment();

	@Override
	public void create() {
		layout(R.layout.app_fragments);

		Bundle data = new Bundle();
		data.putBoolean("is_show_back", true);
		// A missing goods_id is passed on as 0.
		data.putInt("goods_id", intent.num("goods_id", 0));
		fragment_1.setArguments(data);

		fragments.add(fragment_1);

		viewPager = (MyViewPager) findViewById(R.id.container);
		pagerAdapter = new MyFragmentPagerAdapter(
				getSupportFragmentManager(), fragments);
		viewPager.setAdapter(pagerAdapter);

		viewPager.setCurrentItem(0);
		// With one page and paging off, select_fragment can only move to index 0.
		viewPager.setPagingEnabled(false);
		viewPager.setOnPageChangeListener(null);
	}

	@Override
	public void onstart() {
		super.onstart();
		if (MyApp.goto_index_fragment_idx > -1) {
			finish();
		}
	}

	public void select_fragment(int index) {
		viewPager.setCurrentItem(index);
	}

}
