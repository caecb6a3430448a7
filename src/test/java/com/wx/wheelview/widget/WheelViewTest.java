package com.wx.wheelview.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wx.wheelview.adapter.BaseWheelAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The wheel at work as the step goal picker uses it: a drag moves the selection and reports it. */
@RunWith(RobolectricTestRunner.class)
public class WheelViewTest {

    @Test
    public void draggingUpSelectsTheNextItem() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WheelView<String> wheel = new WheelView<>(activity);
        activity.setContentView(wheel);
        wheel.setWheelAdapter(new BaseWheelAdapter<String>() {
            @Override
            protected View bindView(int position, View convertView, ViewGroup parent) {
                View view = convertView != null ? convertView
                        : LayoutInflater.from(activity).inflate(android.R.layout.simple_list_item_1, null);
                ((TextView) view.findViewById(android.R.id.text1)).setText(mList.get(position));
                return view;
            }
        });
        wheel.setSkin(WheelView.Skin.Holo);
        wheel.setLoop(false);
        wheel.setWheelData(Arrays.asList("6000", "8000", "10000", "12000"));
        wheel.setSelection(1);
        final String[] selected = new String[1];
        wheel.setOnWheelItemSelectedListener((position, item) -> selected[0] = position + ":" + item);
        wheel.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        wheel.layout(0, 0, 300, wheel.getMeasuredHeight());
        int rowHeight = wheel.getChildAt(0).getHeight();

        long now = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 300, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100, 300 - rowHeight - 1, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 300 - rowHeight - 1, 0));

        assertEquals("2:10000", selected[0]);
        assertEquals("10000", wheel.getSelectionItem());
        assertEquals("10000", ((TextView) wheel.getChildAt(2).findViewById(android.R.id.text1)).getText().toString());
    }
}
