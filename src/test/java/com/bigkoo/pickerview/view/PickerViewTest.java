package com.bigkoo.pickerview.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.contrarywind.view.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** The pickers at work as the menstrual and alarm screens build them: the chosen value reaches the listener. */
@RunWith(RobolectricTestRunner.class)
public class PickerViewTest {

    @Test
    public void optionsPickerReturnsTheChosenIndexes() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final int[] chosen = new int[3];
        OptionsPickerView<String> picker = new OptionsPickerBuilder(activity, (o1, o2, o3, v) -> {
            chosen[0] = o1;
            chosen[1] = o2;
            chosen[2] = o3;
        }).setLabels("", "h", "min").setDecorView(activity.findViewById(android.R.id.content)).build();
        picker.setNPicker(Arrays.asList("day before", "same day"), numbers(24), numbers(60));
        picker.setSelectOptions(0, 7, 0);
        picker.show();

        List<View> found = new ArrayList<>();
        collect(activity.findViewById(android.R.id.content), WheelView.class, found);
        ((WheelView) found.get(2)).setValue(30);
        List<View> buttons = new ArrayList<>();
        collect(activity.findViewById(android.R.id.content), Button.class, buttons);
        buttons.get(1).performClick();

        assertArrayEquals(new int[]{0, 7, 30}, chosen);
        assertFalse(picker.isShowing());
    }

    @Test
    public void timePickerReturnsTheChosenTime() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout pickerContent = new FrameLayout(activity);
        activity.setContentView(pickerContent);
        Calendar selected = Calendar.getInstance();
        selected.set(Calendar.HOUR_OF_DAY, 7);
        selected.set(Calendar.MINUTE, 5);
        final Calendar chosen = Calendar.getInstance();
        TimePickerView picker = new TimePickerBuilder(activity, (date, v) -> chosen.setTime(date))
                .setType(new boolean[]{false, false, false, true, true, false})
                .setDate(selected)
                .setDecorView(pickerContent)
                .build();
        picker.show(false);

        List<View> found = new ArrayList<>();
        collect(pickerContent, WheelView.class, found);
        assertEquals(7, ((WheelView) found.get(0)).getValue());
        ((WheelView) found.get(0)).setValue(21);
        picker.returnData();

        assertEquals(21, chosen.get(Calendar.HOUR_OF_DAY));
        assertEquals(5, chosen.get(Calendar.MINUTE));
    }

    private static List<String> numbers(int count) {
        List<String> numbers = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            numbers.add(String.valueOf(i));
        }
        return numbers;
    }

    private static void collect(View view, Class<?> type, List<View> found) {
        if (type.isInstance(view)) {
            found.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }
}
