package com.zhy.adapter.abslistview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The list adapter at work as the app's ListView adapters use it (SportSpeedAdapter). */
@RunWith(RobolectricTestRunner.class)
public class CommonAdapterTest {

    @Test
    public void bindsEachItemAndReusesTheRow() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CommonAdapter<Long> adapter = new CommonAdapter<Long>(activity, android.R.layout.simple_list_item_1, Arrays.asList(300L, 420L)) {
            @Override
            protected void convert(ViewHolder holder, Long item, int position) {
                TextView text = holder.getView(android.R.id.text1);
                text.setText(position + ": " + item);
            }
        };
        ListView list = new ListView(activity);

        View row = adapter.getView(1, null, list);
        assertEquals("1: 420", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertSame(row, adapter.getView(0, row, list));
        assertEquals("0: 300", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
    }
}
