/*
 * Backs a ListView with a list of BaseViewHolder rows, each carrying its own layout id and a
 * cached view; getView inflates on demand and hands each row to the subclass's update_view. Rows
 * whose layout matches one of the two tip layouts are placeholders: their text view shows
 * empty_list_tip, they ignore clicks, and they skip update_view unless has_tip_update_view is set.
 * refresh reattaches the adapter and restores the saved scroll position. An optional scroll
 * listener calls onscroll_bottom near the end of the list.
 */
package com.rentenix;

import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * ListView adapter over BaseViewHolder rows; each row keeps the view inflated from its layout.
 */
public abstract class BaseListAdapter extends BaseAdapter
{
	public ListView list;
	public List<BaseViewHolder> items = new ArrayList<BaseViewHolder>();
	public String empty_list_tip = "";
	public int view_text_tip_1, view_text_tip_2, view_text_view;
	/**
	 * Saved first visible row and its pixel offset from the top, reapplied by every refresh.
	 */
	public int scroll_item_position, scroll_item_offset;
	/** Enables onscroll_bottom when the last scroll_down_num rows come into view. */
	public boolean has_scroll_event = false;
	public int scroll_down_num = 3;
	/** Tip rows also go to update_view. */
	public boolean has_tip_update_view = false;
	/**
	 * scroll_listening makes sure the scroll listener is installed once; at_bottom and
	 * bottom_count stop onscroll_bottom from firing again for the same row count while the list
	 * stays near its end.
	 */
	private boolean scroll_listening = false;
	private boolean at_bottom = false;
	private int bottom_count = -1;

	public BaseListAdapter(ListView the_list)
	{
		list = the_list;
		// Runs inside this constructor, so an override runs before the subclass's own field
		// initializers.
		into_list();
		if (list != null)
		{
			list.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					Object o = parent.getItemAtPosition(position);
					// Tip rows never reach onclick.
					if (o instanceof BaseViewHolder && !is_tip((BaseViewHolder) o))
						onclick((BaseViewHolder) o);
				}
			});
		}
	}

	public void into_list()
	{
	}

	public abstract void update_view(BaseViewHolder holder);

	public void onclick(BaseViewHolder holder)
	{
	}

	public void onscroll_bottom()
	{
	}

	public void context_menu_click(MenuItem item)
	{
	}

	private boolean is_tip(BaseViewHolder holder)
	{
		// A layout of 0 never counts as a tip, so unset tip ids, which default to 0, don't turn
		// layout-0 rows into tips.
		return holder.layout != 0 && (holder.layout == view_text_tip_1 || holder.layout == view_text_tip_2);
	}

	public void add(BaseViewHolder holder)
	{
		items.add(holder);
	}

	public void remove(BaseViewHolder holder)
	{
		items.remove(holder);
	}

	public void clear()
	{
		items.clear();
	}

	public void refresh()
	{
		refresh(false);
	}

	public void refresh(boolean loading)
	{
		if (list != null)
		{
			// setAdapter rebuilds the row views and resets the scroll, which is why the saved
			// position is applied right after it.
			list.setAdapter(this);
			scroll2(scroll_item_position, scroll_item_offset);
		}
	}

	/** Refreshes and stays at the row shown now. */
	public void refresh_pos()
	{
		if (list != null)
		{
			// The first child's top is its offset, so a row scrolled partly out of view (for
			// example, a top of -40) is restored at the same spot.
			View first = list.getChildAt(0);
			scroll_item_position = list.getFirstVisiblePosition();
			scroll_item_offset = first == null ? 0 : first.getTop();
		}
		refresh(false);
	}

	public void refresh_pos(int position)
	{
		scroll_item_position = position;
		scroll_item_offset = 0;
		refresh(false);
	}

	public void scroll2(int position)
	{
		scroll2(position, 0);
	}

	public void scroll2(int position, int offset)
	{
		scroll_item_position = position;
		scroll_item_offset = offset;
		if (list != null)
			list.setSelectionFromTop(position, offset);
	}

	@Override
	public int getCount()
	{
		return items.size();
	}

	@Override
	public Object getItem(int position)
	{
		return items.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// Ids are positions, so they shift when rows are added or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Installs the scroll listener lazily on the first row request.
		listen_scroll();
		BaseViewHolder holder = items.get(position);
		// A cached row still attached to another parent cannot be returned for this one, so it is
		// dropped and inflated again.
		if (holder.row != null && holder.row.getParent() != null && holder.row.getParent() != parent)
			holder.row = null;
		if (holder.row == null)
		{
			holder.row = BaseApp.inflate(holder.layout, parent);
			if (holder.row == null)
				holder.row = BaseApp.inflate(holder.layout);
		}
		boolean tip = is_tip(holder);
		if (tip)
		{
			View v = holder.find(view_text_view);
			if (v instanceof TextView)
				((TextView) v).setText(empty_list_tip);
		}
		// The tip text is set before update_view, so an update_view that handles tips can still
		// overwrite it.
		if (!tip || has_tip_update_view)
			update_view(holder);
		return holder.row;
	}

	/**
	 * Set up on first use, since has_scroll_event is set after construction. Fires when the list,
	 * scrolled past its first row, comes near its end, or grows while there.
	 */
	private void listen_scroll()
	{
		if (!has_scroll_event || scroll_listening || list == null)
			return;
		scroll_listening = true;
		list.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			public void onScrollStateChanged(AbsListView view, int state)
			{
			}

			public void onScroll(AbsListView view, int first, int visible, int total)
			{
				// Example: with 20 rows, scroll_down_num 3 and 5 rows visible, this holds once
				// first reaches 12 (12 + 5 >= 17). The first > 0 test keeps a short list that is
				// never scrolled from triggering it.
				boolean bottom = has_scroll_event && total > 0 && first > 0 && first + visible >= total - scroll_down_num;
				// Fires on entering the bottom zone, and again while still there if the row count
				// has changed since the last call, for example after a page was appended.
				if (bottom && (!at_bottom || total != bottom_count))
				{
					bottom_count = total;
					at_bottom = true;
					onscroll_bottom();
				}
				else if (!bottom)
					at_bottom = false;
			}
		});
	}
}
