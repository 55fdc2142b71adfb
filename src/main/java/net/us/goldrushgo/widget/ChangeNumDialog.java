/*
 * Shows a bottom-anchored dialog for picking a quantity that is bounded by a maximum and moves in
 * steps. Callers set the maximum, the starting quantity, the step and the confirm text before the
 * dialog is created. onCreate then clamps these values, binds the views and disables preset
 * buttons above the maximum. Preset and plus/minus clicks compute a clamped value in mCurrentNum
 * and pass it to onChangedBefore when it differs from the shown number. Typed input is corrected
 * in afterTextChanged, and confirm reports the edit text's number through onComplete.
 */
package net.us.goldrushgo.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import net.us.goldrushgo.R;

/**
 * 修改数量的dialog
 */
public class ChangeNumDialog extends Dialog implements View.OnClickListener, TextWatcher {

    private TextView mBtn5;
    private TextView mBtn20;
    private TextView mBtn50;
    private TextView mBtn100;
    private AddAndSubView mAddAndSubView;
    private TextView mTvPrice;
    private TextView mBtnConfirm;
    /**
     * Upper bound for the quantity; it is read in onCreate for clamping and button enabling, and
     * again on every text change.
     */
    private int mMaxNum;
    /**
     * Written only through checkOut, so it follows checkOut's clamping rules.
     */
    private int mCurrentNum;
    /**
     * Amount that plus and minus move by, and the multiple that typed values are rounded down to;
     * it starts at 0 and is corrected by checkStep in onCreate only.
     */
    private int mStep;
    public OnActionListener mOnActionListener;
    private String mConfirmText;

    public OnActionListener getOnActionListener() {
        return mOnActionListener;
    }

    public void setOnActionListener(OnActionListener listener) {
        this.mOnActionListener = listener;
    }

    public int getMaxNum() {
        return mMaxNum;
    }

    public void setMaxNum(int maxNum) {
        this.mMaxNum = maxNum;
    }

    public int getCurrentNum() {
        return mCurrentNum;
    }

    public void setCurrentNum(int defaultNum) {
        this.mCurrentNum = defaultNum;
    }

    public ChangeNumDialog(Context context) {
        super(context, R.style.ChangeNumDialog);
    }

    public void setConfirmText(String text) {
        this.mConfirmText = text;
    }

    public AddAndSubView getAddAndSubView() {
        return mAddAndSubView;
    }

    public boolean isConfirmDismiss() {
        return confirmDismiss;
    }

    public void setConfirmDismiss(boolean confirmDismiss) {
        this.confirmDismiss = confirmDismiss;
    }

    /**
     * When true, confirming hides the keyboard and dismisses the dialog before onComplete is
     * called.
     */
    private boolean confirmDismiss = true;

    @Override
    protected void onCreate(Bundle savedInstanceState_) {
        super.onCreate(savedInstanceState_);
        setContentView(R.layout.dialog_change_num);
        // Order matters: values are clamped before initView writes them into the views,
        // changeItemEnable needs the buttons that initView finds, and listeners are attached last
        // so the initial setText does not reach afterTextChanged.
        checkOut(mCurrentNum);
        checkStep(); // 防止非法Step值传入
        initView();
        changeItemEnable();
        initListener();

        // Anchors the dialog at the bottom of the screen across the full width, with its height
        // sized to its content.
        Window window = getWindow();
        android.view.WindowManager.LayoutParams wl = window.getAttributes();
        wl.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        wl.width = android.view.WindowManager.LayoutParams.FILL_PARENT;
        wl.height = android.view.WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(wl);
    }

    /**
     * Caps the step at the maximum, then lifts it to at least 1: max 3 with step 5 gives 3, and a
     * step of 0 gives 1, as does any step when the maximum is 0 or less.
     */
    private void checkStep() {
        if (mStep > mMaxNum) {
            mStep = mMaxNum;
        }

        if (mStep <= 0) {
            mStep = 1;
        }
    }

    private void initListener() {
        mBtn5.setOnClickListener(this);
        mBtn20.setOnClickListener(this);
        mBtn50.setOnClickListener(this);
        mBtn100.setOnClickListener(this);

        // The plus and minus buttons inside AddAndSubView are routed here as well, which is why
        // onClick handles btn_add and btn_sub.
        mAddAndSubView.addButton.setOnClickListener(this);
        mAddAndSubView.subButton.setOnClickListener(this);
        mBtnConfirm.setOnClickListener(this);
        mAddAndSubView.editText.addTextChangedListener(this);
    }

    private void initView() {
        // 初始化元件
        mBtn5 = (TextView) findViewById(R.id.btn_5);
        mBtn20 = (TextView) findViewById(R.id.btn_20);
        mBtn50 = (TextView) findViewById(R.id.btn_50);
        mBtn100 = (TextView) findViewById(R.id.btn_100);
        mAddAndSubView = (AddAndSubView) findViewById(R.id.aasv_submit);
        mTvPrice = (TextView) findViewById(R.id.tv_price);
        mBtnConfirm = (TextView) findViewById(R.id.btn_confim);

        // 初始化元件值
        String num = String.valueOf(mCurrentNum);
        mAddAndSubView.editText.setText(num);
        mAddAndSubView.editText.setSelection(mAddAndSubView.editText.getText().toString().length() - 1);
        mTvPrice.setText(num);
        mBtnConfirm.setText(mConfirmText);
    }

    /*
     *  为当前设定的值进行非法检测
     */
    public void checkOut(int num) {
        // Both tests check the incoming number rather than the stored one, so with a maximum of 0
        // an input of 5 leaves 0, while an input of 0 gives 1.
        this.mCurrentNum = num;

        if (num > mMaxNum) {
            mCurrentNum = mMaxNum; // 最大值修正
        }

        if (num < 1) {
            mCurrentNum = 1; // 最小值修正
        }
    }

    /**
     * Disables each preset whose amount exceeds mMaxNum, so a maximum of 30 leaves only 5 and 20
     * active; it never re-enables a button and needs the buttons bound in initView.
     */
    public void changeItemEnable() {

        if (mMaxNum < 100) {
            mBtn100.setEnabled(false);
            mBtn100.setClickable(false);
        }

        if (mMaxNum < 50) {
            mBtn50.setEnabled(false);
            mBtn50.setClickable(false);
        }

        if (mMaxNum < 20) {
            mBtn20.setEnabled(false);
            mBtn20.setClickable(false);
        }

        if (mMaxNum < 5) {
            mBtn5.setEnabled(false);
            mBtn5.setClickable(false);
        }

    }

    @Override
    public void onClick(View v) {
        // Confirm reports the edit text's number, not mCurrentNum; with no listener set, the click
        // continues into the code below, where the confirm id matches no case.
        if (v.getId() == R.id.btn_confim) {
            if(confirmDismiss) {
                hideKey(v);
                this.dismiss();
            }
            if (mOnActionListener != null) {
                mOnActionListener.onComplete(this, Integer.valueOf(mAddAndSubView.editText.getText().toString()));
                return;
            }
        }

        // Presets replace the typed number, plus/minus shift it by mStep, and any other id leaves
        // it unchanged.
        int num = Integer.valueOf(mAddAndSubView.editText.getText().toString());
        switch (v.getId()) {
            case R.id.btn_5:
                num = 5;
                break;
            case R.id.btn_20:
                num = 20;
                break;
            case R.id.btn_50:
                num = 50;
                break;
            case R.id.btn_100:
                num = 100;
                break;
        }

        switch (v.getId()) {
            case R.id.btn_add:
                num += mStep;
                break;
            case R.id.btn_sub:
                num -= mStep;
                break;
        }

        // 对当前值进行确认后，输出新的值
        checkOut(num);
        // By this point checkOut has stored the clamped result, so text 10 with step 5 and minus
        // gives 5. The dialog does not write this value into the edit text; onChangedBefore
        // receives the edit text and the new count, and the price label copies whatever the edit
        // text holds once the listener returns.
        int oNum = Integer.valueOf(mAddAndSubView.editText.getText().toString()); // 输入框中当前的数字
        if (oNum != mCurrentNum) {
            if (mOnActionListener != null) {
                mOnActionListener.onChangedBefore(mAddAndSubView.editText, mCurrentNum);
            }
            mTvPrice.setText(mAddAndSubView.editText.getText().toString());
        }
    }

    private void hideKey(View view) {
        // Closes the soft keyboard through the clicked view's window token.
        InputMethodManager imm = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void setStep(int step) {
        mStep = step;
    }

    public int getStep() {
        return mStep;
    }

    /*
    *  对输入数字进行非法判断
    *   oStr 原始的字符串
    *   num 最终的数字
    */
    private void invalidNum(String oStr, int num) {
        // Integer division rounds down to a multiple of the step, so 23 with step 5 becomes 20,
        // while 3 becomes 0, which afterTextChanged then replaces with the step.
        num = (mStep > 1 ? num / mStep * mStep : num);

        String numStr = String.valueOf(num);
        // Comparing strings also rewrites forms such as 007 to 7. Setting the text fires
        // afterTextChanged again, and that second pass finds the string unchanged and stops.
        if (!oStr.equals(numStr)) {
            mAddAndSubView.editText.setText(numStr);

            mAddAndSubView.editText.setSelection(mAddAndSubView.editText.getText().toString().length());
            mTvPrice.setText(numStr);
        }
    }

    /**
     * EditText TextWatcher
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Writing the step back triggers this method once more, and that call then takes the else
        // branch.
        if (s.toString().length() == 0 || "0".equals(s.toString())) { // 为空或0时，自定为Step
            mAddAndSubView.editText.setText("" + mStep);
            mAddAndSubView.editText.setSelection(mAddAndSubView.editText.getText().toString().length());
            mTvPrice.setText("" + mStep);
        } else {
            int curr = Integer.valueOf(mAddAndSubView.editText.getText().toString());
            // The clamp comes before rounding. With max 98 and step 5, typed 120 becomes 98 and
            // then 95. It never goes below the step, so an unset max (0) gives the step, not "0".
            if (curr > mMaxNum) {
                curr = Math.max(mMaxNum, mStep);
            }
            invalidNum(s.toString(), curr);
        }
    }

    /**
     * onClick calls onChangedBefore with a clamped new count and onComplete with the confirmed
     * number.
     */
    public interface OnActionListener {
        public void onChangedBefore(EditText view, int count);

        public void onChangedAfter(EditText view, int count);

        public void onComplete(Dialog view, int count);
    }
}
