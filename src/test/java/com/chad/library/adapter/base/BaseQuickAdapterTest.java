package com.chad.library.adapter.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.pelrinor.weloopbtsmartdevice.data.greendao.GpsPointDetailData;
import com.valbelia.fundo.btnotification.newui.home.SportGroupItemEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The list adapter base at work as the app's adapters use it (PermissionAdapter, MotionHistoryAdapter). */
@RunWith(RobolectricTestRunner.class)
public class BaseQuickAdapterTest {

    public static class NameAdapter extends BaseQuickAdapter<String, NameAdapter.NameViewHolder> {
        NameAdapter(List<String> data) {
            super(android.R.layout.simple_list_item_1, data);
        }

        @Override
        protected void convert(NameViewHolder helper, String item) {
            helper.setText(android.R.id.text1, item);
        }

        public static class NameViewHolder extends BaseViewHolder {
            public NameViewHolder(View view) {
                super(view);
            }
        }
    }

    @Test
    public void bindsTheRowsUnderTheHeaderAndReportsTheClickedItem() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NameAdapter adapter = new NameAdapter(new ArrayList<>(Arrays.asList("Heart", "Sleep")));
        adapter.addHeaderView(new TextView(activity));
        final int[] clicked = {-1};
        adapter.setOnItemClickListener((a, view, position) -> clicked[0] = position);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        View row = list.getChildAt(2);
        assertEquals("Sleep", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        row.performClick();
        assertEquals(1, clicked[0]);
    }

    @Test
    public void expandAllPutsEachGroupsRecordsUnderIt() {
        SportGroupItemEntity group = new SportGroupItemEntity();
        GpsPointDetailData first = new GpsPointDetailData();
        group.addSubItem(first);
        group.addSubItem(new GpsPointDetailData());
        List<MultiItemEntity> data = new ArrayList<>();
        data.add(group);
        BaseMultiItemQuickAdapter<MultiItemEntity, BaseViewHolder> adapter =
                new BaseMultiItemQuickAdapter<MultiItemEntity, BaseViewHolder>(data) {
                    @Override
                    protected void convert(BaseViewHolder helper, MultiItemEntity item) {
                    }
                };

        adapter.expandAll();
        assertEquals(3, adapter.getItemCount());
        assertSame(first, data.get(1));
        adapter.collapse(0);
        assertEquals(1, adapter.getItemCount());
    }
}
