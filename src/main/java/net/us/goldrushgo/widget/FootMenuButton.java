/*
 * Builds a five-tab footer bar from one inflated layout. Each tab has an icon and a label, held at
 * the same index in images and texts, plus two icons: the unselected one in icos_0 and the
 * selected one in icos_1. A tap on a tab calls select_item with its index, which redraws every tab
 * and then tells the listener set by set_click. select_item_ico on its own redraws the tabs
 * without telling the listener.
 */
package net.us.goldrushgo.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentenix.PclickListener;

import net.us.goldrushgo.R;
import net.us.goldrushgo.common.MyApp;

public class FootMenuButton extends LinearLayout
{
	public  ImageView[] images   = new ImageView[5];
	private TextView [] texts    = new TextView[5];

	private Drawable[] icos_0    = new Drawable[5];
	private Drawable[] icos_1    = new Drawable[5];
	/**
	 * This is the label color of the selected tab, and color_2 is used for all the others.
	 */
	private int        color_1   = MyApp.color(R.color.menu_text);
	private int        color_2   = MyApp.color(R.color.menu_text_2);

	private OnFootMenuButtonListener interface_listener;

	/**
	 * Inflated in a field initializer, so it exists before the constructor body looks up its
	 * children, and it is added as a child at the end of the constructor.
	 */
	private View       view      = MyApp.inflate(R.layout.foot_menu_button);

	public FootMenuButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		images[0] = (ImageView)view.findViewById(R.id.footmenu_img_1);
		images[1] = (ImageView)view.findViewById(R.id.footmenu_img_2);
		images[2] = (ImageView)view.findViewById(R.id.footmenu_img_3);
		images[3] = (ImageView)view.findViewById(R.id.footmenu_img_4);
		images[4] = (ImageView)view.findViewById(R.id.footmenu_img_5);

		texts[0]  = (TextView)view.findViewById(R.id.footmenu_txt_1);
		texts[1]  = (TextView)view.findViewById(R.id.footmenu_txt_2);
		texts[2]  = (TextView)view.findViewById(R.id.footmenu_txt_3);
		texts[3]  = (TextView)view.findViewById(R.id.footmenu_txt_4);
		texts[4]  = (TextView)view.findViewById(R.id.footmenu_txt_5);

		icos_0[0] = context.getResources().getDrawable(R.drawable.foot_menu_0_0);
		icos_0[1] = context.getResources().getDrawable(R.drawable.foot_menu_1_0);
		icos_0[2] = context.getResources().getDrawable(R.drawable.foot_menu_2_0);
		icos_0[3] = context.getResources().getDrawable(R.drawable.foot_menu_3_0);
		icos_0[4] = context.getResources().getDrawable(R.drawable.foot_menu_4_0);

		icos_1[0] = context.getResources().getDrawable(R.drawable.foot_menu_0_1);
		icos_1[1] = context.getResources().getDrawable(R.drawable.foot_menu_1_1);
		icos_1[2] = context.getResources().getDrawable(R.drawable.foot_menu_2_1);
		icos_1[3] = context.getResources().getDrawable(R.drawable.foot_menu_3_1);
		icos_1[4] = context.getResources().getDrawable(R.drawable.foot_menu_4_1);

		click_listener(R.id.footmenu_1, 0);
		click_listener(R.id.footmenu_2, 1);
		click_listener(R.id.footmenu_3, 2);
		click_listener(R.id.footmenu_4, 3);
		click_listener(R.id.footmenu_5, 4);
		addView(view);
	}

	private void click_listener(int resid, final int idx)
	{
		// The index given to PclickListener comes back in params[0] and is read there as an
		// Integer.
		view.findViewById(resid).setOnClickListener(new PclickListener(idx){

			@Override
			public void onclick()
			{
				select_item((Integer)params[0]);
			}});
	}

	public void set_click(OnFootMenuButtonListener listener)
	{
		this.interface_listener = listener;
	}

	public void select_item(int idx)
	{
		select_item_ico(idx);
		// The icons change first, so the listener already sees the new selection, and with no
		// listener only the icons change.
		if(interface_listener != null) interface_listener.foot_menu_click(idx);
	}

	public void select_item_ico(int idx)
	{
		// Exactly one tab is shown as selected when idx is 0 to 4; any other value leaves all five
		// unselected without an error.
		for(int i = 0; i < images.length; i++)
		{
			if(i == idx)
			{
				images[i].setBackgroundDrawable(icos_1[i]);
				texts[i].setTextColor(color_1);
			}
			else
			{
				images[i].setBackgroundDrawable(icos_0[i]);
				texts[i].setTextColor(color_2);
			}
		}
	}

	public interface OnFootMenuButtonListener
	{
		void foot_menu_click(int idx);
	}
}
