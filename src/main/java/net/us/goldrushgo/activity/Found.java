/*
 * Hosts a single FoundFragment in a MyViewPager and passes is_show_back as true in the fragment's
 * arguments. Code changes the page through select_fragment; with one fragment, index 0 is the only
 * page.
 */
package net.us.goldrushgo.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

import net.us.goldrushgo.R;
import net.us.goldrushgo.common.BaseFActivity;
import net.us.goldrushgo.widget.MyFragmentPagerAdapter;
import net.us.goldrushgo.widget.MyViewPager;

public class Found extends BaseFActivity {
	private MyViewPager viewPager = null;
	private List<Fragment> fragments = new ArrayList<Fragment>();
	private PagerAdapter pagerAdapter = null;

	// 发现fragment所需数据加载
	FoundFragment fragment_1 = new FoundFragment();

	@Override
	public void create() {
		layout(R.layout.app_fragments);
		// 是否显示返回按钮 true is show
		Bundle data = new Bundle();
		data.putBoolean("is_show_back", true);
		fragment_1.setArguments(data);

		fragments.add(fragment_1);

		viewPager = (MyViewPager) findViewById(R.id.container);
		pagerAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager(),
				fragments);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setCurrentItem(0);
		viewPager.setPagingEnabled(false);
		// Passing null clears any page-change listener.
		viewPager.setOnPageChangeListener(null);

	}

	public void select_fragment(int idx) {
		// ViewPager clamps the index to the adapter's range, so with one fragment every idx ends
		// up on page 0.
		viewPager.setCurrentItem(idx);
	}
}
