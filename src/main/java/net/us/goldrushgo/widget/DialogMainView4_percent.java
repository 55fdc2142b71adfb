/*
 * Shows a result dialog body whose title and picture grow from nothing to full size over one
 * second, and whose button hands off to the subclass's dismissDialog. The constructor must inflate
 * the layout and look up the views before initAnimation runs, since that method uses them.
 */
package net.us.goldrushgo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import net.us.goldrushgo.R;

public abstract class DialogMainView4_percent extends PercentRelativeLayout {

    Context mContext;

    private View inflate;
    private TextView tv_title;
    private ImageView iv_winner;

    public DialogMainView4_percent(Context context) {
        this(context, null);
    }

    public DialogMainView4_percent(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
        initAnimation();
        initEvent();
    }

    private void initEvent() {
        inflate.findViewById(R.id.bu_dialog_4).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
            }
        });
    }

    private void init() {
        inflate = inflate(mContext, R.layout.app_main_dialog_4, this);
        initView(inflate);

    }

    private void initView(View view) {
        tv_title = (TextView) view.findViewById(R.id.tv_winner_titel);
        iv_winner = (ImageView) view.findViewById(R.id.iv_gay_picture);
    }

    private void initAnimation() {
        //设置缩放动画的属性
        ScaleAnimation animation = new ScaleAnimation(0.0f,1.0f,0.0f,1.0f, Animation.RELATIVE_TO_SELF,0.25f,Animation.RELATIVE_TO_SELF,0.5f);//中轴点的设置
        animation.setDuration(1000);//时间
        // One animation object is shared, so both views scale in step, and setAnimation leaves it
        // to play when the views are drawn rather than starting it here.
        tv_title.setAnimation(animation);
        iv_winner.setAnimation(animation);
    }


    public abstract void dismissDialog();
}
