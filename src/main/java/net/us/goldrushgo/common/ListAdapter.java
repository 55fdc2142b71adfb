/*
 * List adapter base that shows a one-row tip layout in place of an empty list and rebinds itself
 * to its ListView on each refresh.
 */
package net.us.goldrushgo.common;

import android.widget.ListView;

import com.rentenix.BaseListAdapter;
import com.rentenix.BaseViewHolder;
import com.rentenix.Str;

import net.us.goldrushgo.R;

public abstract class ListAdapter extends BaseListAdapter
{
    public boolean no_default_tip = false ;

    //主要做无网络和无数据有提示作用用
    public ListAdapter(ListView the_list, String empty_tip)
    {
        super(the_list) ;
        this.empty_list_tip = empty_tip;
    }

    public ListAdapter(ListView the_list)
    {
        super(the_list);
    }

    /**
     * Sets the tip layouts and the text view id that the base class uses for tip rows.
     */
    public void into_list()
    {
        view_text_tip_1 = R.layout.app_list_text_tip;
        view_text_tip_2 = R.layout.app_list_text_tip_head;
        view_text_view = R.id.tip;
    }

    @Override
    public abstract void update_view(BaseViewHolder msg);

    /**
     * loading true sets the tip to a loading message. With no items, an empty tip falls back to
     * the no-list string unless no_default_tip is set, and one tip row is added. The adapter is
     * set again and the saved scroll position restored.
     */
    public void refresh(boolean loading)
    {
        if(list != null){
            if(loading == true){
                empty_list_tip = MyApp.getResString(R.string.strive_loading);
            }
            if (items.size() <= 0) {
                if (Str.isEmpty(empty_list_tip) && !no_default_tip) {
                    empty_list_tip = MyApp.getResString(R.string.no_list);
                }
                this.add(new BaseViewHolder(view_text_tip_1));
            }
            list.setAdapter(this);
            this.scroll2(scroll_item_position, scroll_item_offset);
        }
    }
}
