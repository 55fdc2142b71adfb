/*
 * Rotates a list of prize-win notices, one line of colored text per notice, where each notice is a
 * Json holding nickname, time, prize_title and prize_id. setNotices copies a list in and resets
 * the delete tracking, and start turns each notice into a clickable TextView and flips between
 * them at the set interval. As flips go on, showNext reports notices to the delete listener by
 * prize_id and calls its onFinish after a pass through the list. A tap on a notice sends its
 * prize_id and view to the click listener, and the flip interval, flip time and font size come
 * from the MarqueeViewStyle attributes.
 */
package net.us.goldrushgo.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.rentenix.Json;

import java.util.ArrayList;
import java.util.List;

import net.us.goldrushgo.R;
import net.us.goldrushgo.common.MyApp;
import net.us.goldrushgo.util.DisplayUtil;

public class MarqueeView extends ViewFlipper {
    private Context mContext;
    public boolean isSetAnimDuration = false;
    /**
     * The number of milliseconds between flips, which the mvFlipInterval attribute overrides.
     */
    private int interval = 3000;
    /**
     * Used only when mvFlipTime is set; otherwise the animations keep the durations from their
     * resource files.
     */
    private int animDuration = 500;
    private int textSize = 12;
    private int textColor = 0;
    private List<Json> notices;
    private OnDeleteListener deleteListener;
    private OnItemClickListener onItemClickListener;

    private ForegroundColorSpan gray = new ForegroundColorSpan(getResources().getColor(R.color.text_a2));
    private ForegroundColorSpan blue = new ForegroundColorSpan(getResources().getColor(R.color.text_00));
    private ForegroundColorSpan dark = new ForegroundColorSpan(getResources().getColor(R.color.text_2));


    public MarqueeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        mContext = context;
        if (notices == null) {
            notices = new ArrayList<>();
        }
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.MarqueeViewStyle, defStyleAttr, 0);
        interval = typedArray.getInteger(R.styleable.MarqueeViewStyle_mvFlipInterval, interval);
        // Recorded before the value is read, since getInteger returns the default whether or not
        // the attribute exists.
        isSetAnimDuration = typedArray.hasValue(R.styleable.MarqueeViewStyle_mvFlipTime);
        animDuration = typedArray.getInteger(R.styleable.MarqueeViewStyle_mvFlipTime, animDuration);
        if (typedArray.hasValue(R.styleable.MarqueeViewStyle_mvFontSize)) {
            // The dimension comes back in pixels and is converted so that setTextSize, which takes
            // sp, gets a matching size.
            textSize = (int) typedArray.getDimension(R.styleable.MarqueeViewStyle_mvFontSize, textSize);
            textSize = DisplayUtil.px2sp(mContext, textSize);
        }
        textColor = typedArray.getColor(R.styleable.MarqueeViewStyle_mvTextColor, textColor);
        typedArray.recycle();

        setFlipInterval(interval);
        Animation animIn = AnimationUtils.loadAnimation(mContext, R.anim.anim_marquee_in);
        if (isSetAnimDuration) animIn.setDuration(animDuration);
        setInAnimation(animIn);
        Animation animOut = AnimationUtils.loadAnimation(mContext, R.anim.anim_marquee_out);
        if (isSetAnimDuration) animOut.setDuration(animDuration);
        setOutAnimation(animOut);

    }

    public void startWithText(String notice) {
        if (TextUtils.isEmpty(notice)) {
            return;
        }
        // Waits for the next layout pass, then removes itself so the start runs only once, at the
        // width the view has at that point.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                getViewTreeObserver().removeGlobalOnLayoutListener(this);
                startWithFixedWidth(notice, getWidth());
            }
        });
    }

    public void startWithList(List<Json> notices) {
        setNotices(notices);
        start();
    }

    private void startWithFixedWidth(String notice, int width) {
        start();
    }

    public void start() {
        // A null or empty list leaves any existing child views in place.
        if (notices == null || notices.size() == 0) {
            return;
        }

        // Old children are dropped so that calling start again doesn't duplicate notices.
        removeAllViews();

        for (int i = 0; i < notices.size(); i++) {
            final Json js = notices.get(i);
            // A null entry ends the loop at once: the views added before it stay, and flipping is
            // not started.
            if (js == null || "".equals(js)) {
                return;
            }
            final TextView textView = createTextView(getSpan(js));
            // Read once here so the click handler reports this notice's id even after the list
            // changes.
            final int id = js.num("prize_id");
            textView.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickListener != null) onItemClickListener.onItemClick(id, textView);
                }
            });
            addView(textView);
        }
        // A single notice is shown without moving, since flipping needs at least two.
        if (notices.size() > 1) startFlipping();

    }

    private TextView createTextView(SpannableStringBuilder text) {
        TextView tv = new TextView(mContext);
        tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        tv.setText(text);
        // Allows two lines, cut with an ellipsis at the end when the notice is longer.
        tv.setLines(2);
        tv.setLineSpacing(3f, 1f);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        tv.setTextSize(textSize);
        return tv;
    }

    /**
     * Stays true until the first showNext after setNotices, which reports notice 0.
     */
    private boolean isFirst = true;

    /**
     * The index of the next notice the positional branch reports, which wraps to 0 at the end of
     * the list.
     */
    private int position = 0;

    /**
     * 切换到下一条，并通知删除监听
     */
    @Override
    public void showNext() {
        super.showNext();
        if (isFirst) {
            isFirst = false;
            if (notices == null || notices.size() == 0) {
                return;
            }
            Json js = notices.get(0);
            if (js == null || "".equals(js)) {
                return;
            }
            int id = js.num("prize_id");
            if (deleteListener != null) deleteListener.onDelete(id);
        }
        // With exactly two notices, or with position past the end, nothing more is reported.
        if (notices.size() - 1 == 1 || position > notices.size() - 1) {

        } else {
            Json js = notices.get(position);
            if (js == null || "".equals(js)) {
                return;
            }
            int id = js.num("prize_id");
            if (deleteListener != null) deleteListener.onDelete(id);
            position++;
            // For example, with three notices the report at position 2 makes position 3, which
            // equals the size, so position wraps to 0 and onFinish fires.
            if (position == notices.size()) {
                position = 0;
                if (deleteListener != null) deleteListener.onFinish();
            }
        }
    }

    private SpannableStringBuilder getSpan(Json js) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        // Any failure while reading the Json keys is caught, and the builder is returned as far as
        // it got, possibly with no colors.
        try {
            String cg = MyApp.getResString(R.string.congratulation) + " ";
            String name = js.getString("nickname") + " ";

            String time = js.getInt("time") + " ";
            String tp = MyApp.getResString(R.string.time_prize) + " ";
            String prize = js.getString("prize_title");
            builder.append(cg);
            builder.append(name);
            builder.append(time);
            builder.append(tp);
            builder.append(prize);
            // 同一个 span 对象只能占一个区间，所以每段灰色都用新的 span
            builder.setSpan(new ForegroundColorSpan(gray.getForegroundColor()), 0, cg.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);//gray
            // Colors run by cumulative offsets: if cg is 2 characters and name is 4, blue covers 2
            // to 6 and the next gray starts at 6.
            builder.setSpan(blue, cg.length(), name.length() + cg.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);//blue
            builder.setSpan(new ForegroundColorSpan(gray.getForegroundColor()), name.length() + cg.length(), time.length() + name.length() + cg.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);//gray
            builder.setSpan(gray, time.length() + name.length() + cg.length(), tp.length() + time.length() + name.length() + cg.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);//gray
            builder.setSpan(dark, tp.length() + time.length() + name.length() + cg.length(), tp.length() + time.length() + name.length() + cg.length() + prize.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);//dark
        } catch (Exception e) {
            e.printStackTrace();
        }
        return builder;
    }

    /**
     * 设置删除监听
     */
    public void setOnDeleteListener(OnDeleteListener listener) {
        // A null listener is ignored, so once a listener is set it cannot be cleared this way.
        if (listener != null) deleteListener = listener;
    }

    /**
     * 设置监听
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        if (listener != null) onItemClickListener = listener;
    }

    /**
     * 删除监听
     */
    public interface OnDeleteListener {
        void onDelete(int id);

        void onFinish();
    }

    /**
     * 监听
     */
    public interface OnItemClickListener {
        void onItemClick(int id, TextView textView);
    }

    public List<Json> getNotices() {
        // Returns the internal list itself, so changes made by the caller change what start builds
        // next.
        return notices;
    }

    public void setNotices(List<Json> notices) {
        // The counters reset even when notices is null, in which case the old list stays.
        isFirst = true;
        position = 0;
        if (notices != null) {
            // Entries are copied into the view's own list, so later changes to the argument don't
            // reach it.
            this.notices.clear();
            this.notices.addAll(notices);
        }
    }
}
