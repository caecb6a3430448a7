/*
 * Stand-in for PickerView's OptionsPickerView (com.bigkoo.pickerview; no registry serves the
 * library): up to three independent columns of items; returnData hands the index each column shows
 * to the listener.
 */
package com.bigkoo.pickerview.view;

import android.view.View;
import android.widget.NumberPicker;

import com.bigkoo.pickerview.configure.PickerOptions;
import com.contrarywind.view.WheelView;

import java.util.List;

public class OptionsPickerView<T> extends BasePickerView {
    private final WheelView[] wheels = new WheelView[3];
    private final int[] selected = new int[3];
    private List<?>[] items = new List<?>[3];

    public OptionsPickerView(PickerOptions options) {
        super(options);
        selected[0] = options.option1;
        selected[1] = options.option2;
        selected[2] = options.option3;
        List<WheelView> taken = takeWheels(wheels.length);
        for (int i = 0; i < wheels.length && i < taken.size(); i++) {
            wheels[i] = taken.get(i);
            // Columns show once setNPicker gives them items.
            wheels[i].setVisibility(View.GONE);
            wheels[i].setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    readWheels();
                    if (mPickerOptions.optionsSelectChangeListener != null) {
                        mPickerOptions.optionsSelectChangeListener.onOptionsSelectChanged(selected[0], selected[1], selected[2]);
                    }
                }
            });
        }
        callCustomLayout();
    }

    /** A null list leaves its column out. */
    public void setNPicker(List<T> options1Items, List<T> options2Items, List<T> options3Items) {
        items = new List<?>[]{options1Items, options2Items, options3Items};
        for (int i = 0; i < wheels.length; i++) {
            if (wheels[i] == null) {
                continue;
            }
            if (items[i] == null) {
                wheels[i].setVisibility(View.GONE);
            } else {
                wheels[i].setItems(items[i], mPickerOptions.labels[i]);
                wheels[i].setWrapSelectorWheel(mPickerOptions.cyclic[i]);
                wheels[i].setVisibility(View.VISIBLE);
            }
        }
        applySelection();
    }

    public void setSelectOptions(int option1, int option2, int option3) {
        selected[0] = option1;
        selected[1] = option2;
        selected[2] = option3;
        applySelection();
    }

    @Override
    public void returnData() {
        readWheels();
        if (mPickerOptions.optionsSelectListener != null) {
            mPickerOptions.optionsSelectListener.onOptionsSelect(selected[0], selected[1], selected[2], clickView);
        }
    }

    private void applySelection() {
        for (int i = 0; i < wheels.length; i++) {
            if (wheels[i] != null && items[i] != null) {
                wheels[i].setValue(Math.max(0, Math.min(items[i].size() - 1, selected[i])));
            }
        }
    }

    private void readWheels() {
        for (int i = 0; i < wheels.length; i++) {
            if (wheels[i] != null && items[i] != null) {
                selected[i] = wheels[i].getValue();
            }
        }
    }
}
