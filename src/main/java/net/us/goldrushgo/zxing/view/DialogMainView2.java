/*
 * Plays a staged progress dialog: a timer thread fills the bar from 0 to 60, pausing at 30 while
 * scale animations reveal the first item, then reveals the third item. When that reveal ends, the
 * middle item and the button appear. The timer thread and main-thread runnables coordinate through
 * the volatile pass and delay flags. Pressing the button fills the bar to 100 and updates the
 * texts, and a press on a full bar hands control to the listener.
 */
package net.us.goldrushgo.zxing.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import net.us.goldrushgo.R;
import net.us.goldrushgo.common.MyApp;
import net.us.goldrushgo.widget.PercentRelativeLayout;

public class DialogMainView2 extends LinearLayout {

    Context mContext;
    View view;

    private ProgressBar progressBar;
    private TextView tvProgress;
    private TextView tvBuy2;
    Button button ;
    /**
     * Parallel containers whose children at the same index pair an icon with its description:
     * child 0 is revealed at the start, child 2 at 30 and child 1 after child 2's animation ends.
     */
    private PercentRelativeLayout icon, des;

    /**
     * Java's Timer runs its tasks one after another on one thread, so a fill started by the button
     * waits until the opening fill has finished.
     */
    Timer mTimer;
    /**
     * pass gates each step of the opening fill; delay stays true until the first reveal ends,
     * which makes the loop stop once at 30. Both are volatile because the timer thread reads them
     * while main-thread runnables write them.
     */
    volatile boolean pass, delay;

    public DialogMainView2(Context context) {
        this(context, null);
    }

    public DialogMainView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        init();
    }

    private void init() {
        // With a non-null root, View.inflate attaches the layout to this and returns this, so view
        // refers to this same view.
        view = View.inflate(mContext, R.layout.app_main_dialog_2, this);

        progressBar = (ProgressBar) view.findViewById(R.id.dialog_step_progress);

        des = (PercentRelativeLayout) view.findViewById(R.id.layout_des);

        tvProgress = (TextView) view.findViewById(R.id.tv_progress);
        // The count text starts at 0 and moves to 30, 60 and 100 as the bar reaches each stage.
        tvProgress.setText(MyApp.getResString(R.string.join_count, "0"));

        TextView tvbuy1 = (TextView) view.findViewById(R.id.tv_buy_1);
        tvbuy1.setText(MyApp.getResString(R.string.recharge_qiangbi, "30"));
        tvBuy2 = (TextView) view.findViewById(R.id.tv_buy_2);
        // Stays as a placeholder until the button-driven fill sets it to 40.
        tvBuy2.setText("...");
        TextView tvbuy3 = (TextView) view.findViewById(R.id.tv_buy_3);
        tvbuy3.setText(MyApp.getResString(R.string.recharge_qiangbi, "30"));

        /**
         * icon动画layout
         */
        icon = (PercentRelativeLayout) view.findViewById(R.id.layout_icon);

        button = (Button) view.findViewById(R.id.bu_look_for_winner);

        pass = false;
        delay = true;

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Below 100 the press only finishes the fill; the listener is reached only by a
                // later press once the bar is full.
                if (progressBar.getProgress() < 100) {
                    mTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // Steps from the current value to 100 at 10 ms each; from 60 that is
                            // 40 steps, about 400 ms.
                            int barProgress = progressBar.getProgress();
                            while (barProgress < 100) {
                                progressBar.setProgress(++barProgress);

                                try {
                                    Thread.sleep(10);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }

                            // The final texts are set through the UI handler because views must be
                            // changed on the main thread.
                            MyApp.ui_handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    tvProgress.setText(MyApp.getResString(R.string.join_count, "100"));
                                    tvBuy2.setText(MyApp.getResString(R.string.recharge_qiangbi, "40"));
                                }
                            });
                        }
                    }, 0);
                } else {
                    // The bar is full, so the timer has nothing left to run. With no listener set,
                    // a press on a full bar does nothing.
                    mTimer.cancel();
                    if (null != listener) {
                        listener.onclickChange();
                    }
                }

            }
        });


        /**
         * 开始动画
         * */

        mTimer = new Timer();
        new Task();
        // Starts the opening fill 500 ms after construction, in steps of 10 ms up to 60, with one
        // stop at 30.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                int barProgress = progressBar.getProgress();
                pass = true;

                while (barProgress < 60) {
                    // Runs once, since the step below moves the bar past 0 in the same pass; the
                    // first item's reveal starts 100 ms later.
                    if (barProgress == 0) {
                        MyApp.ui_handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                tvProgress.setText(MyApp.getResString(R.string.join_count, "30"));
                                View icon1 = icon.getChildAt(0);
                                View des1 = des.getChildAt(0);
                                itemScale(icon1, des1, false);
                            }
                        }, 100);
                    }
                    // On the first arrival at 30, delay is still true, so pass turns false and the
                    // bar stops here until the first reveal sets pass back to true and delay to
                    // false.
                    if (barProgress == 30) {
                        if (delay) {
                            pass = false;
                        }
                        // Reached with pass true only after the first reveal has ended; the third
                        // item's reveal is posted once, because the step below moves the bar past
                        // 30 in the same pass.
                        if (pass && barProgress == 30) {
                            MyApp.ui_handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    tvProgress.setText(MyApp.getResString(R.string.join_count, "60"));
                                    View icon3 = icon.getChildAt(2);
                                    View des3 = des.getChildAt(2);
                                    itemScale(icon3, des3, true);
                                }
                            }, 100);
                        }

                    }
                    // While pass is false, barProgress does not change, so the loop keeps polling
                    // every 10 ms until a reveal releases it.
                    if (pass) {
                        progressBar.setProgress(++barProgress);
                    }
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, 500);
    }

    static class Task extends TimerTask {

        @Override
        public void run() {
        }
    }

    // icon Scale
    private void itemScale(final View itemIcon, final View itemDes, final boolean tag) {

        // Both views are made visible first. On the main thread the icon then scales in over 300
        // ms, the description follows, and the end of the description's animation releases the
        // progress thread.
        itemDes.setVisibility(View.VISIBLE);
        itemIcon.setVisibility(View.VISIBLE);

        MyApp.ui_handler.post(new Runnable() {
            @Override
            public void run() {

                // Scales both axes from 0 to 1 around the view's centre; fill-after keeps the full
                // size once the animation ends.
                ScaleAnimation sItem = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                sItem.setDuration(300);
                sItem.setFillAfter(true);
                sItem.setInterpolator(new AccelerateDecelerateInterpolator());

                sItem.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                });

                itemIcon.startAnimation(sItem);

                // Posted 500 ms after the icon starts, so the description begins 200 ms after the
                // icon's 300 ms scale ends.
                MyApp.ui_handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        ScaleAnimation dItem = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        dItem.setDuration(500);
                        dItem.setInterpolator(new AccelerateDecelerateInterpolator());
                        dItem.setFillAfter(true);

                        dItem.setAnimationListener(new Animation.AnimationListener() {

                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {

                                MyApp.ui_handler.postAtTime(new Runnable() {
                                    @Override
                                    public void run() {

                                        // Lets the loop step again; with delay false the loop no
                                        // longer stops at 30.
                                        pass = true;
                                        delay = false;

                                        // Only the third item's reveal passes true, so the middle
                                        // item and the button appear after the second reveal.
                                        if (tag) {
                                            MyApp.ui_handler.postAtTime(new Runnable() {
                                                @Override
                                                public void run() {
                                                    icon.getChildAt(1).setVisibility(View.VISIBLE);
                                                    des.getChildAt(1).setVisibility(View.VISIBLE);
                                                    button.setVisibility(View.VISIBLE);
                                                }
                                            }, 300);
                                        }
                                    }
                                }, 500);

                            }
                        });

                        itemDes.startAnimation(dItem);

                    }
                }, 500);
            }
        });

    }


    /**
     * Receives the press made on a full bar; if it stays null that press does nothing.
     */
    IchangeDialog listener;

    public void setIchangeDialogListener(IchangeDialog ichangeDialog) {
        this.listener = ichangeDialog;
    }

    /**
     * One callback, fired when the button is pressed after the bar has reached 100.
     */
    public interface IchangeDialog {
        void onclickChange();
    }

}
