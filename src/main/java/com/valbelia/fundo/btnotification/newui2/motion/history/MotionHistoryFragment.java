/*
 * Shows one year's sport records as a list grouped by the first seven characters of each record's
 * date, and lets a long press delete a record. The records come from the host activity's per-year
 * map. onCreateViewLazy creates the database helper, the shared entity list and the adapter.
 * lazyLoadData then fetches, groups and displays the records, and it needs the adapter that
 * initView made. A delete marks the record in the database, removes it from the same list object
 * the activity's map holds, rebuilds the groups and posts an update event.
 */
package com.valbelia.fundo.btnotification.newui2.motion.history;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.valbelia.fundo.btnotification.R;
import com.valbelia.fundo.btnotification.newui.base.MyLazyFragment;
import com.valbelia.fundo.btnotification.newui.home.SportGroupItemEntity;
import com.valbelia.fundo.btnotification.newui2.sport.SportDetailListActivity;
import com.valbelia.utils.DateUtils;
import com.pelrinor.map.dialog.AlertDialog;
import com.pelrinor.weloopbtsmartdevice.data.greendao.GpsPointDetailData;
import com.pelrinor.weloopbtsmartdevice.main.BTNotificationApplication;
import com.pelrinor.weloopbtsmartdevice.util.DBHelper;
import com.valbelia.bluetooth.utils.Log;
import com.pelrinor.weloopbtsmartdevice.util.MessageEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class MotionHistoryFragment extends MyLazyFragment {
    private static final String TAG = MotionHistoryFragment.class.getSimpleName();

    /**
     * Set only when the host is a MotionHistoryActivity; otherwise getOriginDatas falls back to an
     * empty list.
     */
    private MotionHistoryActivity mActivity;

    private RecyclerView rvHistory;

    private MotionHistoryAdapter mAdapter;
    /**
     * Flattened group entities shown by the adapter; the adapter is built with this same list, so
     * convertDatas clears and refills it in place.
     */
    private List<MultiItemEntity> mDatas;

    private DBHelper dbHelper;

    /**
     * The year's records in display order; it is the list object stored in the activity's map, so
     * removals here also change that map's entry.
     */
    private List<GpsPointDetailData> mGpsPointDetailDataList;
    /**
     * Key into the activity's year map, read from the "KEY_YEAR" argument; when it is null the
     * record list stays empty.
     */
    private String mYear;

    public static MotionHistoryFragment newInstance() {
        return new MotionHistoryFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MotionHistoryActivity) {
            mActivity = (MotionHistoryActivity) context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            mYear = bundle.getString("KEY_YEAR");
        }
    }

    @Override
    protected void onCreateViewLazy(@Nullable Bundle savedInstanceState) {
        super.onCreateViewLazy(savedInstanceState);
        setContentView(R.layout.ui3_fragment_motion_history);
        // Order matters: initView hands mDatas to the adapter, so initData must run first, and
        // initEvent registers on the adapter that initView creates.
        init();
        initData();
        initView();
        initEvent();
    }

    @Override
    protected void lazyLoadData() {
        super.lazyLoadData();
        // Reloads from the activity's map each time and regroups from scratch; refreshUI relies on
        // mAdapter already existing.
        getOriginDatas();
        convertDatas();
        refreshUI();
    }

    private void init() {
        if (dbHelper == null) {
            dbHelper = DBHelper.getInstance(BTNotificationApplication.getInstance());
        }
    }

    private void initData() {
        if (mDatas == null) {
            mDatas = new ArrayList<>();
        }
    }

    private void initView() {
        rvHistory = (RecyclerView) findViewById(R.id.rv_sport_history);
        rvHistory.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAdapter = new MotionHistoryAdapter(mDatas);
        rvHistory.setAdapter(mAdapter);
    }

    private void initEvent() {
        mAdapter.setChildClickListener(new MotionHistoryAdapter.OnChildClickListener() {
            @Override
            public void onItemClick(View view, int position, GpsPointDetailData gpsPointDetailData) {
                Intent intent = new Intent();
                intent.putExtra("Vo", gpsPointDetailData);
                intent.setClass(getActivity(), SportDetailListActivity.class);
                startActivity(intent);
            }

            @Override
            public void onItemLongClick(View view, int position, GpsPointDetailData gpsPointDetailData) {
                Log.e(TAG, "onItemLongClick: gpsPointDetailData=" + gpsPointDetailData);
                new AlertDialog(getActivity()).builder()
                        .setTitle(getString(R.string.prompt))
                        .setMsg(getString(R.string.delete_history_data))
                        .setPositiveButton(getString(R.string.ok), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The adapter position counts group headers, so the record is
                                // looked up again by id in the flat list; -1 means it is no longer
                                // there, and nothing is deleted.
                                int realPosition = getRealPosition(gpsPointDetailData);
                                if (realPosition == -1) return;

                                long hisId = gpsPointDetailData.getId();
                                // The record is only marked deleted in the database, then dropped
                                // from memory, regrouped and redrawn; the event tells other
                                // subscribers that sport data changed.
                                dbHelper.markDeleteGpsPointDetailData(hisId);
                                mGpsPointDetailDataList.remove(realPosition);
                                convertDatas();
                                refreshUI();
                                EventBus.getDefault().post(new MessageEvent.SportsDataUpdated());
                            }
                        }).setNegativeButton(getString(R.string.cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                }).show();
            }
        });
    }

    /**
     * Returns the index in mGpsPointDetailDataList of the first non-null record whose id matches,
     * or -1 when either argument or list is null or no id matches.
     */
    private int getRealPosition(GpsPointDetailData gpsPointDetailData) {
        if (mGpsPointDetailDataList == null || gpsPointDetailData == null) return -1;

        for (int i = 0; i < mGpsPointDetailDataList.size(); i++) {
            GpsPointDetailData data = mGpsPointDetailDataList.get(i);

            if (data == null) continue;

            if (data.getId() == gpsPointDetailData.getId()) {
                return i;
            }
        }

        return -1;
    }

    private void getOriginDatas() {
        if (mActivity != null) {
            Map<String, List<GpsPointDetailData>> yearDatasMap = mActivity.getYearDatasMap();
            if (yearDatasMap != null && mYear != null) {
                mGpsPointDetailDataList = yearDatasMap.get(mYear);
            }
        }

        if (mGpsPointDetailDataList == null) {
            mGpsPointDetailDataList = new ArrayList<>();
        }
    }

    /**
     * Builds one group per run of consecutive records sharing a seven-character date prefix;
     * records are not sorted here, so a prefix that reappears later opens a new group. With
     * prefixes A, A, B the result is two groups, position 0 holding two records and position 1
     * holding one.
     */
    private void convertDatas() {
        mDatas.clear();

        if (mGpsPointDetailDataList != null && mGpsPointDetailDataList.size() > 0) {
            SportGroupItemEntity groupItemEntity = null;
            int groupPosition = 0;
            String yearMonth;
            // Starting from an empty string makes the first non-null record always open a group,
            // so groupItemEntity is set before the else branch uses it.
            String preYearMonth = "";
            for (int i = 0; i < mGpsPointDetailDataList.size(); i++) {
                GpsPointDetailData detailData = mGpsPointDetailDataList.get(i);
                if (detailData == null) continue;

                // Expects a non-null date of at least seven characters; the prefix is also passed
                // to DateUtils to produce the group's display texts.
                yearMonth = detailData.getDate().substring(0, 7);
                if (!preYearMonth.equals(yearMonth)) {
                    groupItemEntity = new SportGroupItemEntity();
                    groupItemEntity.groupPosition = groupPosition++;
                    groupItemEntity.sportDate = DateUtils.formateDate_YearMonth(yearMonth);
                    groupItemEntity.sportMonth = DateUtils.formateDate_Month(yearMonth);
                    groupItemEntity.addSubItem(detailData);

                    mDatas.add(groupItemEntity);
                    preYearMonth = yearMonth;
                } else {
                    groupItemEntity.addSubItem(detailData);
                }
            }
        }
    }

    /**
     * expandAll opens every group so the record rows appear under their headers, not only the
     * headers themselves.
     */
    private void refreshUI() {
        mAdapter.setDatas(mDatas);
        mAdapter.expandAll();
        mAdapter.notifyDataSetChanged();
    }
}
