/*
 * Gives a SwitchButton subclass this app's switch images: the one- and two-argument constructors
 * chain down to the three-argument one, defaulting to the platform checkbox style, and into() sets
 * the five inherited drawable fields.
 */
package net.us.goldrushgo.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.rentenix.widget.SwitchButton;

import net.us.goldrushgo.R;

public class PswitchButton extends SwitchButton{

    public PswitchButton(Context context) {
        this(context, null);
    }

    public PswitchButton(Context context, AttributeSet attrs) {
        // With no style given, the platform checkbox style attribute is passed on as the default.
        this(context, attrs, android.R.attr.checkboxStyle);
    }

    public PswitchButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Points the bottom, pressed, unpressed, frame and mask images at this app's drawables.
     */
    @Override
    public void into() {
        this.switch_button_bottom = R.drawable.switch_bottom;
        this.switch_button_pressed = R.drawable.switch_btn_pressed;
        this.switch_button_unpressed = R.drawable.switch_btn_unpressed;
        this.switch_button_frame = R.drawable.switch_frame;
        this.switch_button_mask = R.drawable.switch_mask;
    }
}
