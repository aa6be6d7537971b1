package net.evrivio.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The tag button inflated from the __base_tag_* layouts.
 */
public class Button extends android.widget.Button {

    public Button(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
