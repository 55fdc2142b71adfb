/*
 * Shows a countdown dialog body in which eight radio buttons light one at a time in a ring while a
 * clock counts down three seconds. Two java.util.Timer tasks drive it, but each one only posts its
 * work to the handler, so the views and both counters are touched on the thread that built this
 * view. When the count passes zero, both timers are cancelled, and two seconds later the
 * subclass's changeDialog is called.
 */
package net.us.goldrushgo.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import net.us.goldrushgo.R;
import net.us.goldrushgo.common.MyApp;

/**
 * 游戏倒计时提示
 */
public abstract class DialogMainView3_per extends PercentRelativeLayout {


	private RadioButton rb1;
	private RadioButton rb2;
	private RadioButton rb3;
	private RadioButton rb4;
	private RadioButton rb5;
	private RadioButton rb6;
	private RadioButton rb7;
	private RadioButton rb8;
	private TextView cdTime;

	private Handler handler;
	/**
	 * Counts steps of the ring, and its remainder by 8 is the index of the lit button.
	 */
	private int mRotateTimes = 0; 	//旋转的次数
	/**
	 * Holds the remaining milliseconds, and each countdown tick takes 10 off.
	 */
	private int mCountDownTime = 3000; //倒计时时间
	View mInflate;
	String times;

	private RadioButton[] buttons;
	private Timer rotateTimer;
	private Timer countDownTimer;

	public DialogMainView3_per(Context context) {
		this(context,null);
	}

	Context mContext;
	public DialogMainView3_per(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	private void init() {
		mInflate = inflate(mContext, R.layout.app_main_dialog3, this);
		initView(mInflate);
		handler = new Handler();
		buttons = new RadioButton[]{
				rb1,rb2,rb3,rb4,rb5,rb6,rb7,rb8
		};
		// The buttons are disabled so that only the rotation changes which one is checked.
		for (int i = 0; i < buttons.length; i++) {
			buttons[i].setEnabled(false);
		}
		rotate();
		countDown();
	}

	private void countDown() {
		countDownTimer = new Timer();
		// Starts after 100 ms and ticks every 10 ms, and each tick is one hundredth of a second on
		// the shown clock.
		countDownTimer.schedule(new CountDownTask(),100,10);
	}

	private void rotate() {
		rotateTimer = new Timer();
		// Moves the lit button every 150 ms, starting after 200 ms.
		rotateTimer.schedule(new MyTask(), 200, 150);
	}

	private void finishTask(){
		countDownTimer.cancel();
		rotateTimer.cancel();
		// The delay keeps the final text on screen for two seconds before changeDialog runs.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				changeDialog();
			}
		},2000);
	}

	private void initView(View inflate) {
		rb1 = (RadioButton) inflate.findViewById(R.id.rb_dialog3_1);
		rb2 = (RadioButton) inflate.findViewById(R.id.rb_dialog3_2);
		rb3 = (RadioButton) inflate.findViewById(R.id.rb_dialog3_3);
		rb4 = (RadioButton) inflate.findViewById(R.id.rb_dialog3_4);
		rb5 = (RadioButton) inflate.findViewById(R.id.rb_dialog3_5);
		rb6 = (RadioButton) inflate.findViewById(R.id.rb_dialog3_6);
		rb7 = (RadioButton) inflate.findViewById(R.id.rb_dialog3_7);
		rb8 = (RadioButton) inflate.findViewById(R.id.rb_dialog3_8);
		cdTime = (TextView) inflate.findViewById(R.id.tv_dialog3_time);
	}

	class MyTask extends TimerTask{

		@Override
		public void run() {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (int i = 0; i < buttons.length; i++) {
						// For example, on the tenth step mRotateTimes is 9, and 9 % 8 = 1, so rb2
						// is checked and the others are cleared.
						if(mRotateTimes%buttons.length == i){
							buttons[i].setChecked(true);
						}else{
							buttons[i].setChecked(false);
						}
					}
					mRotateTimes++;
				}
			});
		}
	}

	class CountDownTask extends TimerTask{
		@Override
		public void run() {
			handler.post(new Runnable() {
				@Override
				public void run() {
					mCountDownTime = mCountDownTime -10;
					if(mCountDownTime>0){
						int second = mCountDownTime/1000;
						// mi is the hundredths part: at 1050 ms, second is 1 and mi is (1050 -
						// 1000) / 10 = 5, shown as "00：01：05". Since the count starts at 3000,
						// second is at most 2, so the fixed "0" before it always gives two digits.
						int mi = (mCountDownTime-second*1000)/10;
						if(mi<10){
							times = "0"+mi;
						}else{
							times = mi+"";
						}
						cdTime.setText("00：0"+second+"："+times);
					}else{
						// At exactly 0 the in-progress text is shown. The next tick goes negative
						// and ends the countdown; ticks still queued after the cancel do nothing.
						if(mCountDownTime==0){
							cdTime.setText(MyApp.getResString(R.string.in_progressing_1));
						}else if(mCountDownTime==-10){
							finishTask();
						}
					}
				}
			});
		}
	}

	/**
	 *  转换dialog.2000毫秒之后
	 */
	public abstract void changeDialog();
}
