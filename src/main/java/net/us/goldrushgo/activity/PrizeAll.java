/*
 * Shows PrizeListFragment as the single page of a pager with swiping turned off. It passes
 * is_show_back set to true in the fragment's arguments. onstart closes the screen once
 * MyApp.goto_index_fragment_idx holds a non-negative index.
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

public class PrizeAll extends BaseFActivity
{
	private MyViewPager viewPager = null;
	private List<Fragment> fragments = new ArrayList<Fragment>();
	private PagerAdapter pagerAdapter = null;
	
	PrizeListFragment fragment_1 = new PrizeListFragment();
	
	@Override
	public void create()
	{
		layout(R.layout.app_fragments);

		// Arguments are set before the fragment reaches the adapter, since Android accepts
		// setArguments only before a fragment is attached.
		Bundle data = new Bundle();
		data.putBoolean("is_show_back", true);
		fragment_1.setArguments(data);
		
		fragments.add(fragment_1);
		
		//根据id拿到MyViewPager
		viewPager = (MyViewPager) findViewById(R.id.container);
		pagerAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager(), fragments);
		//设置ViewPager的适配器为pagerAdapter
		viewPager.setAdapter(pagerAdapter);
		//设置当前的页面,此时为第0个页面
		viewPager.setCurrentItem(0);
		//设置是否可以进行滑动,此处禁止滑动
		viewPager.setPagingEnabled(false);
		//对viewpager设置监听器
		viewPager.setOnPageChangeListener(null);
		 
		//点击返回按钮调用onback
		onclick(R.id.back, this, "onback", 1);
	}
	  		
	public void select_fragment(int index)
	{
		viewPager.setCurrentItem(index);
	}
	
	public void onstart()
	{
		// A value of -1 or less leaves the screen open; 0 or more finishes it.
		if(MyApp.goto_index_fragment_idx > -1)
			finish();
	}
}
