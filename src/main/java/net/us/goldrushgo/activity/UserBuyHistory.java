/*
 * Shows the signed-in user's purchase records in three swipeable tabs. Each tab is a
 * UserBuyFragment that gets the same user id and activity_type 1 but a different "status" (0, 1,
 * 2). Tab clicks go through select_fragment to the pager, and page changes come back through
 * selectTab, which keeps the tab text and underline colours in step. The static mAct and bar let
 * other code toggle the header progress bar once create has run.
 */
package net.us.goldrushgo.activity;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rentenix.Json;
import com.rentenix.PclickListener;

import net.us.goldrushgo.R;
import net.us.goldrushgo.common.BaseFActivity;
import net.us.goldrushgo.common.MyApp;
import net.us.goldrushgo.common.Shopcart;
import net.us.goldrushgo.widget.MyFragmentPagerAdapter;
import net.us.goldrushgo.widget.MyViewPager;

public class UserBuyHistory extends BaseFActivity {
	/**
	 * Static pointer to the most recently created instance; show_bar and hide_bar go through it,
	 * so they fail before any create.
	 */
	public static UserBuyHistory mAct;

	private ImageView shopCart;
	private MyViewPager viewPager = null;
	private PagerAdapter pagerAdapter = null;
	UserBuyFragment fragment_buy_0 = new UserBuyFragment();
	UserBuyFragment fragment_buy_1 = new UserBuyFragment();
	UserBuyFragment fragment_buy_2 = new UserBuyFragment();
	int uid = 0;

	/**
	 * Static so the static helpers can reach it; each create replaces it with the new layout's
	 * bar.
	 */
	private static ProgressBar bar = null;

	/**
	 * tv_tabs and tab_bottoms are parallel arrays indexed by page position 0..2.
	 */
	private TextView[] tv_tabs = new TextView[3];
	private View[] tab_bottoms = new View[3];
	private int color_select = MyApp.color(R.color.menu_text);
	private int color_unselect = MyApp.color(R.color.text);
	private int color_transparent = MyApp.color(R.color.transparent);

	@Override
	public void create() {
		layout(R.layout.user_buy_record);

		mAct = this;

		bar = (ProgressBar) find(R.id.pro_header);
		bar.setIndeterminate(true);

		onclick(R.id.back,"onback");
		
		set_text(R.id.title, MyApp.getResString(R.string.duobao_list));
		show(R.id.action); hide(R.id.action_title);show(R.id.action_image);
		shopCart = image_view(R.id.action_image);
		show_shopcart_ico_num();
		
		((ImageView) findViewById(R.id.action_image)).setImageResource(R.drawable.shape_nav_shapcar);
		// The cart action stores main-page index 3 in MyApp and closes this screen instead of
		// opening a cart here.
		onclick(R.id.action, new PclickListener() {
			@Override
			public void onclick() {
				MyApp.goto_index_fragment_idx = 3;
				finish();
			}
		});
			
		//显示tab设置
		uid = MyApp.user.num("user_id");
		tv_tabs[0] = text_view(R.id.tab_buy_0);
		tv_tabs[1] = text_view(R.id.tab_buy_1);
		tv_tabs[2] = text_view(R.id.tab_buy_2);
		onclick(R.id.tab_buy_0,"select_fragment",0);
		onclick(R.id.tab_buy_1,"select_fragment",1);
		onclick(R.id.tab_buy_2,"select_fragment",2);
		
		tab_bottoms[0] = find(R.id.tab_bottom_0);
		tab_bottoms[1] = find(R.id.tab_bottom_1);
		tab_bottoms[2] = find(R.id.tab_bottom_2);

		// Tab order and status match: tab 0 shows status 0, tab 1 status 1, tab 2 status 2.
		Bundle bundle_0 = new Bundle();
		bundle_0.putInt("user_id", uid);
		bundle_0.putInt("activity_type", 1);
		bundle_0.putInt("status", 0);
		Bundle bundle_1 = new Bundle();
		bundle_1.putInt("user_id", uid);
		bundle_1.putInt("activity_type", 1);
		bundle_1.putInt("status", 1);
		Bundle bundle_2 = new Bundle();
		bundle_2.putInt("user_id", uid);
		bundle_2.putInt("activity_type", 1);
		bundle_2.putInt("status", 2);
		fragment_buy_0.setArguments(bundle_0);
		fragment_buy_1.setArguments(bundle_1);
		fragment_buy_2.setArguments(bundle_2);

		fragments.add(fragment_buy_0);
		fragments.add(fragment_buy_1);
		fragments.add(fragment_buy_2);

		// Starting page comes from the "index" extra and defaults to 0.
		int index = intent.num("index", 0);
		
		// Tabs are coloured directly here because the page-change listener is attached only after
		// setCurrentItem.
		selectTab(index);

		viewPager = (MyViewPager) findViewById(R.id.container);
		// With three pages, a limit of 2 keeps every fragment alive from any page, so switching
		// tabs does not rebuild them.
		viewPager.setOffscreenPageLimit(2);
		pagerAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager(), fragments);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setCurrentItem(index);
		viewPager.setPagingEnabled(true);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int pos) {
				selectTab(pos);
			}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) { }
			@Override
			public void onPageScrollStateChanged(int arg0) { }
		});
		MyApp.clear_goto();
		// Cache key is per user, e.g. uid 42 gives "user_42".
		load_cache_data("user_"+uid);
	}
	/**
	 * Selected tab gets the highlight colour on text and underline; the others get the plain text
	 * colour and a transparent underline. A pos outside 0..2 leaves all three unselected.
	 */
	private void selectTab(int pos){
		for (int i = 0; i < tv_tabs.length; i++) {
			if(i==pos){
				tv_tabs[i].setTextColor(color_select);
				tab_bottoms[i].setBackgroundColor(color_select);
			}else{
				tv_tabs[i].setTextColor(color_unselect);
				tab_bottoms[i].setBackgroundColor(color_transparent);
			}
		}
	}
	/**
	 * The tab click handlers refer to this method by the string "select_fragment" with an int
	 * argument, so its name and signature must stay as they are.
	 */
	public void select_fragment(int index){
		viewPager.setCurrentItem(index);
	}

	@Override
	public void onstart() {
		// A non-negative goto index, as set by the cart action, closes this screen on start.
		// Otherwise the red-money flag is cleared before the dialog opens, so it shows only once.
		if(MyApp.goto_index_fragment_idx > -1){
			finish();
		}else if(MyApp.is_show_red_money_mask){
			MyApp.is_show_red_money_mask = false;
			dialog_mask_red_money();
		}
	}

	public static void show_bar(){
		mAct.show(bar);
	}
	public static void hide_bar(){
		mAct.hide(bar);
	}

	private void show_shopcart_ico_num(){
		// The badge is made visible and given the count only when the cart holds at least one
		// prize.
		if(MyApp.shopping_cart_prizes.size()>0){
			show(R.id.action_tip);
			set_text(R.id.action_tip_num, ""+MyApp.shopping_cart_prizes.size());
		}
	}
	public void setAnim(View click_view, Json json) {
		// The badge is refreshed only when Shopcart reports that the add animation ran.
		if(Shopcart.setAnimShopping(this,shopCart,click_view,json,"list")){
			show_shopcart_ico_num();
		}
	}

	@Override
	public void dialog_btn_onclick(int t,int item,Json json) {
		dialog_hide();
	}

}
