/*
 * ToggleButton whose checked state is not flipped by the user's own click, because toggle calls
 * made from performClick are dropped after a look at the call stack; toggles from any other
 * caller, and setChecked, still change the state.
 */
package com.valbelia.fundo.btnotification.newui2.device;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

public class DeviceBindOrUnbindButton extends ToggleButton {
    public DeviceBindOrUnbindButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public DeviceBindOrUnbindButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public DeviceBindOrUnbindButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DeviceBindOrUnbindButton(Context context) {
        super(context);
    }

    @Override
    public void toggle() {
        // Ignore toggles that come directly from performClick
        boolean byPerformClick = false;
        // Finds the first frame of this class's toggle; the frame after it is the caller, and a
        // caller name ending in performClick marks a click-driven toggle.
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        for (int s = 0; s < stack.length; s++) {
            StackTraceElement e = stack[s];
            if (e.getMethodName().equals("toggle") && e.getClassName().equals(getClass().getName())) {
                if (stack[++s].getMethodName().endsWith("performClick")) {
                    byPerformClick = true;
                }
                break;
            }
        }
        if (!byPerformClick) {
            // Each accepted toggle prints the current stack to the error log before flipping the
            // state.
            new Exception().printStackTrace();
            super.toggle();
        }
    }
}
