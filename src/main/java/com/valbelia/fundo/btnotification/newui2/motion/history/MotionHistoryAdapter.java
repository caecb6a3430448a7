/*
 * Binds a two-level list of sport records: group rows are SportGroupItemEntity entries and child
 * rows are GpsPointDetailData records, registered as view types 0 and 1 in the constructor.
 * convert dispatches on the holder's view type to convertGroup or convertChild. convertGroup shows
 * a count and a distance total for a group's children and expands or collapses it on click.
 * convertChild fills the icon, name, date, steps or calories, and one headline value: distance,
 * climb or average heart rate, chosen by sport type and by what track data exists. Both paths read
 * the METRIC preference, may query GPSInterconn rows by device address and start time through the
 * shared DBHelper, and can write a summed distance back onto a record.
 */
package com.valbelia.fundo.btnotification.newui2.motion.history;

import android.content.res.TypedArray;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.maps.model.LatLng;
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.valbelia.fundo.btnotification.R;
import com.valbelia.fundo.btnotification.newui.home.SportGroupItemEntity;
import com.valbelia.fundo.btnotification.newui2.motion.MotionUtils;
import com.valbelia.fundo.btnotification.newui2.sport.SportUtils;
import com.valbelia.utils.DateUtils;
import com.pelrinor.weloopbtsmartdevice.data.greendao.GPSInterconn;
import com.pelrinor.weloopbtsmartdevice.data.greendao.GpsPointDetailData;
import com.pelrinor.weloopbtsmartdevice.data.greendao.dao.GPSInterconnDao;
import com.pelrinor.weloopbtsmartdevice.main.BTNotificationApplication;
import com.pelrinor.weloopbtsmartdevice.util.DBHelper;
import com.valbelia.bluetooth.utils.Log;
import com.pelrinor.weloopbtsmartdevice.util.SharedPreUtil;
import com.pelrinor.weloopbtsmartdevice.util.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MotionHistoryAdapter extends BaseMultiItemQuickAdapter<MultiItemEntity, BaseViewHolder> {
    /**
     * Log tag used by the group and child bind paths.
     */
    public static final String TAG = MotionHistoryAdapter.class.getSimpleName();
    /**
     * 运动记录类型
     */
    public static final int TYPE_SPORT_GROUP = 0;
    public static final int TYPE_SPORT_CHILD = 1;

    /**
     * 日期里的运动类型图标
     */
    public static final int[] SECTION_DRAWABLE_WATCH_ATTRS = new int[]{R.attr.style_sportshistory_jianzou_icon, R.attr.style_sportshistory_huwaipao_icon, R.attr.style_sportshistory_shineipao_icon, R.attr.style_sportshistory_dengshan_icon,
            R.attr.style_sportshistory_yueyepao_icon, R.attr.style_sportshistory_banma_icon, R.attr.style_sportshistory_quanma_icon, R.attr.style_sportshistory_tiaoshen_icon,
            R.attr.style_sportshistory_yumaoqiu_icon, R.attr.style_sportshistory_lanqiu_icon, R.attr.style_sportshistory_qixing_icon, R.attr.style_sportshistory_huabing_icon,
            R.attr.style_sportshistory_jiansheng_icon, R.attr.style_sportshistory_yujia_icon, R.attr.style_sportshistory_wangqiu_icon, R.attr.style_sportshistory_pingpang_icon,
            R.attr.style_sportshistory_zuqiu_icon, R.attr.style_sportshistory_youyong_icon, R.attr.style_sportshistory_xingai_icon, R.attr.style_sportshistory_cycling_indoor_icon,
            R.attr.style_sportshistory_walking_indoor_icon, R.attr.style_sportshistory_free_training_icon, R.attr.style_sportshistory_bangqiu_icon, R.attr.style_sportshistory_louti_icon,
            R.attr.style_sportshistory_paiqiu_icon, R.attr.style_sportshistory_tubu_icon, R.attr.style_sportshistory_banqiu_icon, R.attr.style_sportshistory_guangjie_icon,
            R.attr.style_sportshistory_hulaquan_icon, R.attr.style_sportshistory_tiaowu_icon, R.attr.style_sportshistory_youyangyundong_icon};

    /**
     * 日期里的运动类型名称
     */
    public static final int[] SECTION_STRINGS_WATCH = new int[]{R.string.sportshistory_jianzou, R.string.sportshistory_huwaipao, R.string.sportshistory_shineipao, R.string.sportshistory_dengshan,
            R.string.sportshistory_yueyepao, R.string.sportshistory_banma, R.string.sportshistory_quanma, R.string.sportshistory_tiaosheng,
            R.string.sportshistory_yumaoqiu, R.string.sportshistory_lanqiu, R.string.sportshistory_qixing, R.string.sportshistory_huabing,
            R.string.sportshistory_jianshen, R.string.sportshistory_yujia, R.string.sportshistory_wangqiu, R.string.sportshistory_pingpang,
            R.string.sportshistory_zuqiu, R.string.sportshistory_youyong, R.string.sportshistory_xingai, R.string.sportshistory_cycling_indoor,
            R.string.sportshistory_walking_indoor, R.string.sportshistory_free_training, R.string.sportshistory_bangqiu, R.string.sportshistory_louti,
            R.string.sportshistory_paiqiu, R.string.sportshistory_tubu, R.string.sportshistory_banqiu, R.string.sportshistory_guangjie,
            R.string.sportshistory_hulaquan, R.string.sportshistory_tiaowu, R.string.sportshistory_youyangyundong};

    /**
     * Shared database helper taken from the application in the constructor; both bind paths use it
     * to look up GPSInterconn track points.
     */
    DBHelper dbHelper;

    /**
     * Optional receiver for child taps and long presses; when it is null, convertChild's handlers
     * do nothing.
     */
    private OnChildClickListener childClickListener;

    public void setChildClickListener(OnChildClickListener childClickListener) {
        this.childClickListener = childClickListener;
    }

    /**
     * Each view type is mapped to its own layout here. Every item's getItemType must return 0 or 1
     * for convert to bind it.
     */
    public MotionHistoryAdapter(List<MultiItemEntity> data) {
        super(data);
        addItemType(TYPE_SPORT_GROUP, R.layout.ui3_motion_item_group_sport_history);
        addItemType(TYPE_SPORT_CHILD, R.layout.ui3_motion_item_child_sport_history);

        // Fetched once per adapter and reused on every bind instead of being looked up per row.
        dbHelper = DBHelper.getInstance(BTNotificationApplication.getInstance());
    }

    @Override
    protected void convert(BaseViewHolder helper, MultiItemEntity item) {
        // The casts below rely on type 0 items being SportGroupItemEntity and type 1 items being
        // GpsPointDetailData; any other class under those types throws ClassCastException. Items
        // of any other view type are left unbound.
        switch (helper.getItemViewType()) {
            case TYPE_SPORT_GROUP:
                convertGroup(helper, (SportGroupItemEntity)item);
                break;
            case TYPE_SPORT_CHILD:
                convertChild(helper, (GpsPointDetailData) item);
                break;
        }
    }

    /**
     * Only swaps the backing list reference and calls no notify method, so the caller must refresh
     * the adapter afterwards.
     */
    public void setDatas(List<MultiItemEntity> data) {
        this.mData = data;
    }

    /**
     * Builds a summary such as "3 <detailed_second> <sport_text>, 12.35<kilometer>" from the
     * group's children. Example: two shown distances of 5000 and 7350 sum to 12350, which is
     * divided by 1000 to give 12.35.
     */
    private void convertGroup(final BaseViewHolder helper, final SportGroupItemEntity item) {
        TextView tvSportDate = helper.getView(R.id.tv_sport_date);
        TextView tvDataCount = helper.getView(R.id.tv_data_count);
        View divider = helper.getView(R.id.divider);
        // The views are looked up first, but nothing is set when the item is null.
        if(item == null) return;
        tvSportDate.setText(item.sportMonth);
        List<GpsPointDetailData> datas = item.getSubItems();
        int count = 0;
        double distanceSum = 0;
        if(datas != null) {
            // The count is the full list size, so null entries that the loop skips are still
            // counted.
            count = datas.size();
            for (int i = 0; i < datas.size(); i++) {
                GpsPointDetailData data = datas.get(i);
                if (data == null) {
                    continue;
                }
                // Clamps the type into 1..31, the length of the name array, the same way
                // convertChild does, so that SportUtils receives the value used for display. For
                // example, "0" becomes 1 and "40" becomes 31.
                int sportType = Utils.toint(data.getSportType());
                if (sportType <= 0) {
                    sportType = 1;
                } else if (sportType > SECTION_STRINGS_WATCH.length) {
                    sportType = SECTION_STRINGS_WATCH.length;
                }
                boolean isShowDistance = SportUtils.isShowDistance(sportType);
                // For type 11, a distance is added to the total only if track data exists, either
                // in the record's own coordinate strings or as at least two stored GPSInterconn
                // points.
                if (sportType == 11) {//骑行
                    //判断是否有轨迹点，如果有轨迹点，计算里程；计算不出轨迹点，才显示运动平均心率
                    String latitudeStr = data.getArrLat().trim();
                    String longitudeStr = data.getArrLng().trim();
                    boolean isHasTrackPoint = false;
                    // An empty, "0" or "&" coordinate string counts as no inline track, so the
                    // separately stored points for this device and start time are used instead.
                    if (TextUtils.isEmpty(latitudeStr) || "0".equals(latitudeStr) || TextUtils.isEmpty(longitudeStr) || "0".equals(longitudeStr) || "&".equals(latitudeStr) || "&".equals(longitudeStr)) {
                        isHasTrackPoint = false;
                        Date date = data.getStartTime();
                        // Runs a database query on every bind of this group for each such record.
                        List<GPSInterconn> gpsList = dbHelper.getGpsInterconnDao().queryBuilder().where(GPSInterconnDao.Properties.Mac.eq(SharedPreUtil.getDeviceAddress(BTNotificationApplication.getInstance()))).where(GPSInterconnDao.Properties.SportStartTime.eq(date)).build().list();
                        double distance = 0;
                        if (null != gpsList && gpsList.size() > 1) {
                            // Sums the gaps between consecutive points. With points A, B and C
                            // this is d(A,B) + d(B,C). Pairs that contain a null are skipped.
                            for (int j = 0; j < gpsList.size() - 1; j++) {
                                GPSInterconn gpsData1 = gpsList.get(j);
                                GPSInterconn gpsData2 = gpsList.get(j + 1);
                                if (null != gpsData1 && null != gpsData2) {
                                    LatLng startPoint = new LatLng(gpsData1.getLatitude(), gpsData1.getLongitude());
                                    LatLng endPoint = new LatLng(gpsData2.getLatitude(), gpsData2.getLongitude());
                                    distance += MotionUtils.getDistance(startPoint, endPoint);
                                }
                            }
                            isHasTrackPoint = true;
                            // Overwrites the record's own distance, so the child row and later
                            // binds see the recomputed value.
                            data.setDistance(distance);
                        }
                    } else {
                        isHasTrackPoint = true;
                    }
                    // Type 11 shows a distance only when both the track test and
                    // SportUtils.isShowDistance agree.
                    if (isHasTrackPoint && isShowDistance) {
                        isShowDistance = true;
                    } else {
                        isShowDistance = false;
                    }
                }
                if (isShowDistance) {
                    distanceSum += data.getDistance();
                }
            }
        }
        StringBuilder builder = new StringBuilder();
        builder.append(count);
        // A space goes between the number and the words only when the language code does not
        // contain "zh".
        if(!Locale.getDefault().getLanguage().contains("zh")) {
            builder.append(" ");
        }
        builder.append(mContext.getResources().getString(R.string.detailed_second));
        if(!Locale.getDefault().getLanguage().contains("zh")) {
            builder.append(" ");
        }
        builder.append(mContext.getResources().getString(R.string.sport_text));
        builder.append(", ");
        // A missing METRIC preference defaults to "YES", which selects kilometres. Otherwise the
        // kilometre figure goes through Utils.getUnit_km and is labelled with unit_mi.
        if("YES".equals(SharedPreUtil.getParam(mContext, "USER", "METRIC", "YES"))){
            builder.append(Utils.setformat(2, Double.toString(distanceSum / 1000)));
            builder.append(mContext.getResources().getString(R.string.kilometer));
        }else {
            builder.append(Utils.setformat(2, Double.toString(Utils.getUnit_km(distanceSum / 1000))));
            builder.append(mContext.getResources().getString(R.string.unit_mi));
        }

        tvDataCount.setText(builder.toString());

        // The divider is hidden under an expanded group and under the row whose groupPosition
        // equals the last index of mData.
        if (item.isExpanded()) {
            divider.setVisibility(View.GONE);
        } else {
            divider.setVisibility(View.VISIBLE);
        }
        if (item.groupPosition == mData.size() - 1){
            divider.setVisibility(View.GONE);
        }

        // The position is read when the click happens, not when the row is bound, because
        // expanding or collapsing other groups shifts positions after binding.
        helper.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int pos = helper.getAdapterPosition();
                Log.d(TAG, "group pos=" + pos);
                if (item.isExpanded()) {
                    collapse(pos);
                } else {
                    expand(pos);
                }
            }
        });
    }

    /**
     * Fills one record row. The headline value follows this order: climb or distance for type 4,
     * distance or heart rate for type 11, then distance or heart rate according to
     * SportUtils.isShowDistance for every other type.
     */
    private void convertChild(final BaseViewHolder helper, final GpsPointDetailData gpsData) {
        LinearLayout llItem = helper.getView(R.id.ll_item);
        ImageView ivSportType = helper.getView(R.id.iv_sport_type);
        TextView tvSportType = helper.getView(R.id.tv_sport_type);
        TextView tvDate = helper.getView(R.id.tv_date);
        LinearLayout llDistanceContent = helper.getView(R.id.ll_distance_content);
        TextView tvDistance = helper.getView(R.id.tv_distance);
        TextView tvDistanceUnit = helper.getView(R.id.tv_distance_unit);
        TextView tvSportTime = helper.getView(R.id.tv_sport_time);
        TextView tvStep = helper.getView(R.id.tv_step);
        LinearLayout llIsWatchSport = helper.getView(R.id.ll_is_watch_sport);
        View divider = helper.getView(R.id.divider);
        // These two views are reset to visible on every bind because recycled holders may have had
        // them hidden by an earlier record.
        llDistanceContent.setVisibility(View.VISIBLE);
        divider.setVisibility(View.VISIBLE);

        Log.d(TAG, "child pos=" + helper.getAdapterPosition());

        // A record with no sport type keeps its listeners and text from any earlier binding of
        // this holder.
        if (gpsData == null || TextUtils.isEmpty(gpsData.getSportType())) {
            return;
        }
        final int watchtypeforkm = SharedPreUtil.getWatchType(BTNotificationApplication.getInstance());
        llItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (childClickListener != null) {
                    childClickListener.onItemClick(v, helper.getAdapterPosition(), gpsData);
                }
            }
        });

        // Returning true consumes the long press, so the plain click handler does not also fire.
        llItem.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (childClickListener != null) {
                    childClickListener.onItemLongClick(v, helper.getAdapterPosition(), gpsData);
                }
                return true;
            }
        });


        // The ll_is_watch_sport layout is hidden only when the device type is exactly "1".
        if ("1".equals(gpsData.getDeviceType())) {
            llIsWatchSport.setVisibility(View.GONE);
        } else {
            llIsWatchSport.setVisibility(View.VISIBLE);
        }
        int type = Utils.toint(gpsData.getSportType());
        if (type <= 0) {
            type = 1;
        } else if (type > SECTION_STRINGS_WATCH.length) {
            type = SECTION_STRINGS_WATCH.length;
        }
        Log.d(TAG, "sportType=" + gpsData.getSportType() + " -> " + type);
        // Icon and name arrays share one index. Type 5 gives index 4 in both arrays, and the clamp
        // above keeps the index in 0..30. The styled attributes are resolved from the current
        // theme and recycled right after use.
        TypedArray ta = mContext.obtainStyledAttributes(SECTION_DRAWABLE_WATCH_ATTRS);
        if (ta != null) {
            ivSportType.setImageResource(ta.getResourceId((type - 1) % SECTION_DRAWABLE_WATCH_ATTRS.length, 0));
            ta.recycle();
            ta = null;
        }

        tvSportType.setText(mContext.getString(SECTION_STRINGS_WATCH[(type - 1) % SECTION_STRINGS_WATCH.length]));

        // When Utils.isDe() is true the day comes before the month; otherwise the month comes
        // first. Both formats use "/" as the separator.
        if (Utils.isDe()) {
            tvDate.setText(DateUtils.formatDate_ddMMHHmmWithSymbol(gpsData.getDate(), "/"));
        } else {
            tvDate.setText(DateUtils.formatDate_MMddHHmmWithSymbol(gpsData.getDate(), "/"));
        }
        tvSportTime.setText(gpsData.getSportTime() + "");
        boolean isMetric = "YES".equals(SharedPreUtil.getParam(mContext, "USER", "METRIC", "YES"));
        int step = 0;
        // An empty or "0" step string gives 0 without parsing, and a parse failure also leaves 0.
        try {
            step = !TextUtils.isEmpty(gpsData.getStep()) && !"0".equals(gpsData.getStep()) ? Integer.parseInt(gpsData.getStep()) : 0;
        } catch (Exception e) {
            Log.d(TAG, "step: parseInt error: ", e);
        }
        double calorie = 0;
        try {
            calorie = !TextUtils.isEmpty(gpsData.getCalorie()) ? Double.parseDouble(gpsData.getCalorie()) : 0;
        } catch (Exception e) {
            Log.d(TAG, "calorie: parseDouble error: ", e);
        }
        // The step line is shown if the calories are positive, or if there are steps and the type
        // shows pace and step content. Steps take priority over calories in the text. For example,
        // step "4200" on such a type shows "4200 steps".
        if (calorie > 0.000001d || (step > 0 && SportUtils.isShowPaceStepContent(type))) {
            tvStep.setVisibility(View.VISIBLE);
        } else {
            tvStep.setVisibility(View.GONE);
        }

        if (step > 0 && SportUtils.isShowPaceStepContent(type)) {
            tvStep.setText(gpsData.getStep() + " steps");
        } else if (calorie > 0.000001d) {
            // Metric shows the stored calorie string with "KCal"; otherwise the parsed value goes
            // through Utils.getUnit_kal and is shown with "KJ".
            if (isMetric) {
                tvStep.setText(Utils.setformat(2, gpsData.getCalorie()) + " " + "KCal");
            } else {
                tvStep.setText(Utils.setformat(2, Utils.getUnit_kal(calorie)) + " " + "KJ");
            }
        } else {
            tvStep.setText("");
        }

        String latStr = gpsData.getArrLat().trim();
        String lngStr = gpsData.getArrLng().trim();

        // Type 4 runs the same track test and point summation as convertGroup, then decides
        // between showing the climb and falling back to distance or heart rate.
        if (type == 4) { // 登山

            boolean isHasTrackPoint = false;
            if (TextUtils.isEmpty(latStr) || "0".equals(latStr) || TextUtils.isEmpty(lngStr) || "0".equals(lngStr) || "&".equals(latStr) || "&".equals(lngStr)) {
                isHasTrackPoint = false;
                Date date = gpsData.getStartTime();
                List<GPSInterconn> gpsList = dbHelper.getGpsInterconnDao().queryBuilder().where(GPSInterconnDao.Properties.Mac.eq(SharedPreUtil.getDeviceAddress(BTNotificationApplication.getInstance()))).where(GPSInterconnDao.Properties.SportStartTime.eq(date)).build().list();
                double distance = 0;
                if (null != gpsList && gpsList.size() > 1) {
                    for (int j = 0; j < gpsList.size() - 1; j++) {
                        GPSInterconn gpsData1 = gpsList.get(j);
                        GPSInterconn gpsData2 = gpsList.get(j + 1);
                        if (null != gpsData1 && null != gpsData2) {
                            LatLng startPoint = new LatLng(gpsData1.getLatitude(), gpsData1.getLongitude());
                            LatLng endPoint = new LatLng(gpsData2.getLatitude(), gpsData2.getLongitude());
                            distance += MotionUtils.getDistance(startPoint, endPoint);
                        }
                    }
                    isHasTrackPoint = true;
                    gpsData.setDistance(distance);
                }
            } else {
                isHasTrackPoint = true;
            }

            String altitudeStr = gpsData.getArraltitude().trim();
            boolean isHasAltitude = false;
            // Altitude data must contain at least one "&" separator and must not be empty, "0" or
            // a lone "&".
            if (!TextUtils.isEmpty(altitudeStr) && !"0".equals(altitudeStr) && !"&".equals(altitudeStr) && altitudeStr.contains("&")) {
                isHasAltitude = true;
            } else {
                isHasAltitude = false;
            }

            //手表类型不为3时，还需要有轨迹点才显示爬升高度
            if (watchtypeforkm != 3){
                if (isHasTrackPoint && isHasAltitude) {
                    isHasAltitude = true;
                } else {
                    isHasAltitude = false;
                }
            }

            if (isHasAltitude) {
                List<Double> list = new ArrayList<>();
                String[] altitudes = altitudeStr.split("&");
                if (null != altitudes) {
                    for (String altitudeString :
                            altitudes) {
                        try {
                            // Parts that are not numbers are dropped, so the next difference spans
                            // across the gap.
                            list.add(Double.parseDouble(altitudeString));
                        } catch (Throwable e) {
                        }
                    }
                }

                double upMeters = 0;
                double downMeters = 0;
                // Only rises are shown; falls are summed into downMeters but not displayed. For
                // example, "100&103&101&106" gives differences +3, -2 and +5, so the climb is 8,
                // shown as "8" with the unit "m".
                for (int i = 1; i < list.size(); i++) {
                    double value = list.get(i) - list.get(i - 1);
                    if (value > 0) {
                        upMeters += value;
                    } else if (value < 0) {
                        downMeters += value;
                    }
                }
                downMeters = Math.abs(downMeters);
                if (upMeters > 0.000001) {
                    tvDistance.setText(Utils.setformat(0, upMeters + ""));
                    tvDistanceUnit.setText("m");
                } else {
                    // When there is no climb, the row falls back to distance. If there is no
                    // distance either, the content is hidden, though a km or Miles unit is still
                    // set.
                    if (gpsData.getDistance() > 0.000001) {
                        if ("YES".equals(SharedPreUtil.getParam(mContext, "USER", "METRIC", "YES"))) {
                            tvDistance.setText(Utils.setformat(2, gpsData.getDistance() / 1000 + ""));
                        } else {
                            tvDistance.setText(Utils.setformat(2, Utils.getUnit_km(gpsData.getDistance() / 1000) + ""));
                        }

                    } else {
                        tvDistance.setText(mContext.getResources().getString(R.string.no_value));
                        llDistanceContent.setVisibility(View.GONE);
                    }
                    tvDistanceUnit.setText(isMetric ? "km" : "Miles");
                }
            } else {
                if (gpsData.getDistance() > 0.000001) {
                    if ("YES".equals(SharedPreUtil.getParam(mContext, "USER", "METRIC", "YES"))) {
                        tvDistance.setText(Utils.setformat(2, gpsData.getDistance()  / 1000 + ""));
                    } else {
                        tvDistance.setText(Utils.setformat(2, Utils.getUnit_km(gpsData.getDistance()  / 1000) + ""));
                    }
                    tvDistanceUnit.setText(isMetric ? "km" : "Miles");
                }else {
                    // Without a distance, the average heart rate is shown in bpm, and the content
                    // is hidden when the heart rate is empty or "0".
                    if(!TextUtils.isEmpty(gpsData.getHeartRate()) && !"0".equals(gpsData.getHeartRate())){
                        tvDistance.setText(gpsData.getHeartRate());
                    }else{
                        tvDistance.setText(mContext.getResources().getString(R.string.no_value));
                        llDistanceContent.setVisibility(View.GONE);
                    }
                    tvDistanceUnit.setText("bpm");
                }

            }
        } else if (type == 11) {// 骑行
            boolean isHasTrackPoint = false;
            if (TextUtils.isEmpty(latStr) || "0".equals(latStr) || TextUtils.isEmpty(lngStr) || "0".equals(lngStr) || "&".equals(latStr) || "&".equals(lngStr)) {
                Date date = gpsData.getStartTime();
                // Unlike the type 4 path, this only checks that at least two points exist, capped
                // by limit(2), and displays whatever distance the record already holds.
                long count = dbHelper.getGpsInterconnDao().queryBuilder().where(GPSInterconnDao.Properties.Mac.eq(SharedPreUtil.getDeviceAddress(BTNotificationApplication.getInstance()))).where(GPSInterconnDao.Properties.SportStartTime.eq(date)).limit(2).count();
                if (count > 1) {
                    isHasTrackPoint = true;
                } else {
                    isHasTrackPoint = false;
                }
            } else {
                isHasTrackPoint = true;
            }

            if (isHasTrackPoint) {
                if ("YES".equals(SharedPreUtil.getParam(mContext, "USER", "METRIC", "YES"))) {
                    if (gpsData.getDistance() > 0.000001) {
                        tvDistance.setText(Utils.setformat(2, gpsData.getDistance() / 1000 + ""));
                    } else {
                        tvDistance.setText(mContext.getResources().getString(R.string.no_value));
                        llDistanceContent.setVisibility(View.GONE);
                    }
                    tvDistanceUnit.setText("km");
                } else {
                    if (gpsData.getDistance() > 0.000001) {
                        tvDistance.setText(Utils.setformat(2, Utils.getUnit_km(gpsData.getDistance() / 1000) + ""));
                    } else {
                        tvDistance.setText(mContext.getResources().getString(R.string.no_value));
                        llDistanceContent.setVisibility(View.GONE);
                    }

                    tvDistanceUnit.setText("Miles");
                }
            } else {
                // With no track, the row shows the average heart rate, or hides the content when
                // the heart rate is empty or "0".
                if (!TextUtils.isEmpty(gpsData.getHeartRate()) && !"0".equals(gpsData.getHeartRate())) {
                    tvDistance.setText(gpsData.getHeartRate());// 没有轨迹点时显示平均心率
                } else {
                    tvDistance.setText(mContext.getResources().getString(R.string.no_value));
                    llDistanceContent.setVisibility(View.GONE);
                }
                tvDistanceUnit.setText("bpm");
            }
        } else {
            // For all other types, SportUtils.isShowDistance decides between heart rate in bpm and
            // distance in km or Miles.
            if (!SportUtils.isShowDistance(type)) {
                if (!TextUtils.isEmpty(gpsData.getHeartRate()) && !"0".equals(gpsData.getHeartRate())) {
                    tvDistance.setText(gpsData.getHeartRate());// 不显示距离的运动显示平均心率
                } else {
                    tvDistance.setText(mContext.getResources().getString(R.string.no_value));
                    llDistanceContent.setVisibility(View.GONE);
                }
                tvDistanceUnit.setText("bpm");
            } else {
                // The METRIC preference is read again here; it is the same key and default as
                // isMetric above.
                if ("YES".equals(SharedPreUtil.getParam(mContext, "USER", "METRIC", "YES"))) {
                    if (gpsData.getDistance() > 0.000001) {
                        tvDistance.setText(Utils.setformat(2, gpsData.getDistance() / 1000 + ""));
                    } else {
                        tvDistance.setText(mContext.getResources().getString(R.string.no_value));
                        llDistanceContent.setVisibility(View.GONE);
                    }
                    tvDistanceUnit.setText("km");
                } else {
                    if (gpsData.getDistance() > 0.000001) {
                        tvDistance.setText(Utils.setformat(2, Utils.getUnit_km(gpsData.getDistance() / 1000) + ""));
                    } else {
                        tvDistance.setText(mContext.getResources().getString(R.string.no_value));
                        llDistanceContent.setVisibility(View.GONE);
                    }
                    tvDistanceUnit.setText("Miles");
                }
            }
        }
    }





    /**
     * interface of child item click events
     */
    public interface OnChildClickListener {
        /**
         * on child click event
         *
         * @param view  the click view
         * @param position the position of click
         */
        void onItemClick(View view, int position, GpsPointDetailData data);
        /**
         * Called on a long press of a child row, with the adapter position read when the press
         * happens; the adapter consumes the event whether or not a listener is set.
         */
        void onItemLongClick(View view, int position, GpsPointDetailData data);
    }
}
