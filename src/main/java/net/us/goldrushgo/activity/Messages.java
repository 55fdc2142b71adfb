/*
 * Hosts two message tabs, MessageFragment_1 and MessageFragment_2, in a swipeable pager under two
 * title labels. Opening the screen stores a zero unread count for the current user. Tapping a
 * title and swiping to a page both end in select_tab, which keeps the title colors and header
 * background in step with the pager.
 */
package net.us.goldrushgo.activity;

import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.us.goldrushgo.R;
import net.us.goldrushgo.common.BaseFActivity;
import net.us.goldrushgo.common.MyApp;
import net.us.goldrushgo.widget.MyFragmentPagerAdapter;
import net.us.goldrushgo.widget.MyViewPager;

public class Messages extends BaseFActivity
{
	private TextView title_1, title_2;
	private MyViewPager viewPager = null;
	private List<Fragment> fragments = new ArrayList<Fragment>();
	private PagerAdapter pagerAdapter = null;
	
	MessageFragment_1 fragment_msg_1 = new MessageFragment_1();
	MessageFragment_2 fragment_msg_2 = new MessageFragment_2();

	int color_1 = MyApp.color(R.color.menu_text);
	int color_2 = MyApp.color(R.color.white);
	
	public void create()
	{
		layout(R.layout.messages);

		// The key includes the user id, so only the current user's stored count is reset.
		MyApp.setStoredValue("message_unread_count_"+MyApp.user.user_id(), "0");
		
		fragments.add(fragment_msg_1);
		fragments.add(fragment_msg_2);
		
		//根据id拿到MyViewPager
		viewPager = (MyViewPager) findViewById(R.id.container);
		pagerAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager(), fragments);
		//设置ViewPager的适配器为pagerAdapter
		viewPager.setAdapter(pagerAdapter);
		//设置当前的页面,此时为第0个页面
		viewPager.setCurrentItem(0);
		//设置是否可以进行滑动
		viewPager.setPagingEnabled(true);
		//对viewpager设置监听器
		viewPager.setOnPageChangeListener(onPageChange);
		 
		//点击返回按钮调用onback
		onclick(R.id.back, this, "onback", 1);
		
		title_1 = text_view(R.id.title_1);
		title_2 = text_view(R.id.title_2);
	
		// select_tab is named by a string here, so renaming it or changing its parameters must be
		// matched in these calls; true makes it also move the pager.
		onclick(title_1, context, "select_tab", 0, true);
		onclick(title_2, context, "select_tab", 1, true);
	}
	
	//定义一个ViewPager页面切换的监听事件
	ViewPager.OnPageChangeListener onPageChange = new ViewPager.OnPageChangeListener() {
		@Override
		//页面切换后调用,position是新的页面的位置
		public void onPageSelected(int position) {
			// The pager has already moved, so false only recolors the titles and header.
			select_tab(position, false);
		}
	
		@Override
		//页面正在滚动时调用
		public void onPageScrolled(int arg0, float arg1, int arg2) {}
	
		@Override
		//页面的滚动状态变化时执行
		public void onPageScrollStateChanged(int arg0) {}
	};
	
	public void select_tab(int index, boolean page_selected)
	{
		if(page_selected)
			viewPager.setCurrentItem(index);
		
		// Index 0 highlights the first title; any other index is treated as the second tab.
		if(index == 0)
		{
			title_1.setTextColor(color_1);
			title_2.setTextColor(color_2);
			set_background(R.id.title, R.drawable.ico_message_title_1);
		}
		else
		{
			title_1.setTextColor(color_2);
			title_2.setTextColor(color_1);
			set_background(R.id.title, R.drawable.ico_message_title_2);
		}
	}
	
	public void select_fragment(int index)
	{
		viewPager.setCurrentItem(index);
	}
}
