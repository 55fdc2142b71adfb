package net.us.goldrushgo.widget.viewpager;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;

import net.us.goldrushgo.R;
import net.us.goldrushgo.common.Pfile;

/**
 * Banner images for a looping pager: many virtual pages, page i shows url i % size. A tap calls
 * EventClick; the host tracks which page is shown.
 */
public class ImagePagerAdapter extends PagerAdapter {
	public interface EventClick {
		void eventClick();
	}

	private final Context context;
	private final ArrayList<String> urls;
	private final EventClick event_click;

	public ImagePagerAdapter(Context context, ArrayList<String> urls, EventClick event_click) {
		this.context = context;
		this.urls = new ArrayList<String>(urls);
		this.event_click = event_click;
	}

	@Override
	public int getCount() {
		return urls.size() * 20000;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView iv = new ImageView(context);
		iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
		Pfile.showImage(context, R.drawable.loading_2, urls.get(position % urls.size()), iv);
		iv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (event_click != null)
					event_click.eventClick();
			}
		});
		container.addView(iv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return iv;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
