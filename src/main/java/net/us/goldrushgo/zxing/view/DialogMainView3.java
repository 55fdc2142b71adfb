/*
 * A LinearLayout that stores its context and calls an empty init() from the two-argument
 * constructor, which the one-argument constructor chains into, so it adds no children of its own.
 */
package net.us.goldrushgo.zxing.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class DialogMainView3 extends LinearLayout {

    Context mContext;

    View inflate;

    public DialogMainView3(Context context) {
        this(context,null);
    }

    public DialogMainView3(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        init();
    }

    private void init(){

    }
}
