/*
 * Shows one recorded workout taken from the GpsPointDetailData in the intent: summary figures, a
 * per-distance pace list, a heart-rate curve with a five-zone breakdown, and the route drawn on
 * either an AMap or a Google map. onCreate calls initData, which parses the record's "&"-joined
 * strings into track points, heart samples and paces and stores them in fields. It then calls
 * initView, whose refreshUI fills the views from those fields and builds the chart and adapters.
 * Only after that, and only when track points exist, is the map stub inflated and the chosen map
 * set up. The stored mapType decides how points are converted, which coordinate and marker
 * collections are used, and which map view gets lifecycle calls. When a map is created without a
 * path, it follows the device's live location instead and centres on the first fix.
 */
package com.valbelia.fundo.btnotification.newui2.sport;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.MyLocationStyle;
import com.obvelio.fundo.activity.BaseActivity;
import com.obvelio.utils.AMapPathSmoothTool;
import com.obvelio.utils.GMapPathSmoothTool;
import com.valbelia.bluetooth.utils.Log;
import com.obvelio.utils.NumberUtils;
import com.obvelio.utils.PaceUtils;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IFillFormatter;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.valbelia.fundo.btnotification.R;
import com.valbelia.fundo.btnotification.newui.sport.HeartDistributeBean;
import com.valbelia.fundo.btnotification.newui.sport.SportHeartDistributeAdapter;
import com.valbelia.fundo.btnotification.newui.sport.SportSpeedAdapter;
import com.valbelia.fundo.view.HeartRateDistributeView;
import com.valbelia.fundo.view.NoScrollGridView;
import com.valbelia.fundo.view.NoScrollListView;
import com.pelrinor.GPSCorrect;
import com.obvelio.fundo.BluetoothLeDeviceUuid;
import com.pelrinor.map.bean.GetPoint;
import com.pelrinor.map.utils.PositionUtil;
import com.pelrinor.map.utils.Util;
import com.pelrinor.weloopbtsmartdevice.data.greendao.GPSInterconn;
import com.pelrinor.weloopbtsmartdevice.data.greendao.GpsPointDetailData;
import com.pelrinor.weloopbtsmartdevice.data.greendao.dao.GPSInterconnDao;
import com.pelrinor.weloopbtsmartdevice.main.BTNotificationApplication;
import com.pelrinor.weloopbtsmartdevice.util.DBHelper;
import com.pelrinor.weloopbtsmartdevice.util.SharedPreUtil;
import com.pelrinor.weloopbtsmartdevice.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class SportDetailModifyActivity extends BaseActivity {

    private static final String TAG = SportDetailModifyActivity.class.getSimpleName();
    /**
     * Key of the nested bundle that initMap reads from the saved state to restore the Google
     * MapView.
     */
    private static final String MAPVIEW_BUNDLE_KEY = "MapViewBundleKey";
    /**
     * Sport-type labels that refreshUI indexes with the sport type minus one; the index is clamped
     * into this array's bounds before use.
     */
    private static final int[] SECTION_STRINGS = SportExpandableHistoryAdapterUI2.SECTION_STRINGS_WATCH;

    private MapView mGoogleMapView;//google地图
    /**
     * AMap view, used when mapType is 0. initMap looks up only one of the two map views and the
     * other stays null, so every lifecycle method null-checks before forwarding.
     */
    private TextureMapView mGDMapView;

    @BindView(R.id.tv_peisu_unit)
    TextView tvPeisuUnit;//配速的单位
    @BindView(R.id.tv_sport_type)
    TextView tvSportType;//运动类型
    @BindView(R.id.tv_sport_distance_num)
    TextView tvSportDistanceNum;//距离数值
    @BindView(R.id.tv_sport_distance_unit)
    TextView tvSportDistanceUnit;//距离单位
    @BindView(R.id.tv_sport_time)
    TextView tvSportTime;//运动时间
    @BindView(R.id.tv_sport_time_name)
    TextView tvSportTimeName;
    @BindView(R.id.tv_sport_time_unit)
    TextView tvSportTimeUnit;//运动时间单位
    @BindView(R.id.tv_sport_calorie)
    TextView tvSportCalorie;//能量消耗
    @BindView(R.id.tv_sport_calorie_name)
    TextView tvSportCalorieName;
    @BindView(R.id.tv_sport_calorie_unit)
    TextView tvSportCalorieUnit;//能量消耗单位
    @BindView(R.id.tv_step)
    TextView tvStep;//步数
    @BindView(R.id.tv_pace_fast)
    TextView tvPaceFast;//最快配速
    @BindView(R.id.tv_pace_fast_unit)
    TextView tvPaceFastUnit;
    @BindView(R.id.tv_pace_avg)
    TextView tvPaceAvg;//平均配速
    @BindView(R.id.tv_pace_avg_unit)
    TextView tvPaceAvgUnit;
    @BindView(R.id.tv_pace_slow)
    TextView tvPaceSlow;//最慢配速
    @BindView(R.id.tv_pace_slow_unit)
    TextView tvPaceSlowUnit;
    @BindView(R.id.tv_sport_step_name)
    TextView tv_sport_step_name; //运动步数名称
    @BindView(R.id.tv_sport_step_unit)
    TextView tv_sport_step_unit; //运动步数单位
    @BindView(R.id.tv_title)
    TextView tvTitle;//标题状态栏

    @BindView(R.id.ll_left)
    LinearLayout llLeft;//标题状态栏按钮

    @BindView(R.id.ll_middle)
    LinearLayout llMiddle;//标题状态栏按钮

    @BindView(R.id.ll_right)
    LinearLayout llRight;//标题状态栏按钮
    @BindView(R.id.tv_left)
    TextView tvLeft;//标题状态栏按钮
    @BindView(R.id.ll_step_content)
    LinearLayout ll_step_content;//步数
    @BindView(R.id.ll_time_content)
    LinearLayout ll_time_content;//运动时间
    @BindView(R.id.ll_calorie_content)
    LinearLayout ll_calorie_content;//能量消耗
    @BindView(R.id.iv_left)
    ImageView ivLeft;
    @BindView(R.id.tv_right)
    TextView tvRight;
    @BindView(R.id.iv_right)
    ImageView ivRight;
    @BindView(R.id.ll_temp_heart_rate_min)
    LinearLayout ll_temp_heart_rate_min;
    @BindView(R.id.ll_temp_heart_rate_max)
    LinearLayout ll_temp_heart_rate_max;
    @BindView(R.id.ll_temp_heart_rate_avg)
    LinearLayout ll_temp_heart_rate_avg;
    @BindView(R.id.title_divider)
    View titleDivider;//标题分割
    /**
     * Stub that holds the map layout. Once it has been inflated its parent becomes null, which
     * onCreate checks so that it is never inflated twice.
     */
    @BindView(R.id.vs_map_container)
    ViewStub vs_map_container;


    private double GPS_PI = Math.PI;
    /**
     * Kilometre numbers taken from the text after "KM" in latitude items. Filled only when the
     * record carries inline coordinates.
     */
    private List<Integer> mKmList = new ArrayList<>();
    /**
     * Raw track latitudes in record order, paired by index with gpsLon. getLatLng builds the
     * map-specific LatLng lists from these two lists.
     */
    private List<Double> gpsLat = new ArrayList<Double>();
    private List<Double> gpsLon = new ArrayList<Double>();
    private int mapType = 0;//0:高德 1:google
    private int mapMode = 0;//0:普通地图 1:卫星地图
    /**
     * Shared by the Google and AMap live-location listeners, so the camera is moved only on the
     * first usable fix.
     */
    private Boolean isFirst = true;
    Context mContext;
    private com.google.android.gms.maps.model.Circle mGoogleCircle;//Google地图覆盖物
    private Marker mGoogleMarker;//Google地图标记点
    private com.google.android.gms.maps.model.Polyline mGooglePolyline;//google线条
    private Marker mGoogleOriginStartMarker;
    private Marker mGoogleOriginEndMarker;
    private DBHelper dbHelper;
    /**
     * Latitudes of kilometre points: the "KM" items of an inline record, or every database row
     * when the points come from the database. Paired by index with gpsKmLon.
     */
    private List<Double> gpsKmLat = new ArrayList<Double>();
    private List<Double> gpsKmLon = new ArrayList<Double>();
    /**
     * Kilometre label to marker position for the Google map. getKmLatLngFix fills it, and its
     * insertion order keeps the markers in route order.
     */
    Map<String, LatLng> kmGoogleMap = new LinkedHashMap<String, LatLng>();
    /**
     * Route as drawn on the Google map. It may be replaced by the smoothed list in getLatLng.
     */
    List<LatLng> mGoogleLatLngList = new ArrayList<LatLng>();
    /**
     * Kilometre marker positions for the Google map, used when the record's device type is not
     * "2".
     */
    List<LatLng> mGoogleLatLngKmList = new ArrayList<LatLng>();
    private List<Marker> mGoogleMarkerList = new ArrayList<Marker>();
    private GoogleMap mGoogleMap;
    private com.amap.api.maps.model.Circle mGDcircle;//高德地图覆盖物
    /**
     * AMap counterpart of kmGoogleMap, filled by getKmLatLngFix when mapType is not 1.
     */
    Map<String, com.amap.api.maps.model.LatLng> kmGDMap = new LinkedHashMap<String, com.amap.api.maps.model.LatLng>();
    /**
     * Route as drawn on the AMap. It may be replaced by the smoothed list in getLatLng;
     * addGDMarkerPolyline returns early when it is empty.
     */
    List<com.amap.api.maps.model.LatLng> mGDLatLngList = new ArrayList<>();
    List<com.amap.api.maps.model.LatLng> mGDLatLngKmList = new ArrayList<>();
    com.amap.api.maps.model.Marker mGDMarker = null;//高德地图标记点
    private com.amap.api.maps.model.Polyline mGDpolyline;//高德线条
    private List<com.amap.api.maps.model.Marker> mGDMarkerList = new ArrayList<>();
    private AMap mGDMap = null;
    /**
     * Pace per split in seconds, converted per mile when not metric. initPaceData always replaces
     * it with a fresh list, so refreshUI never sees null.
     */
    List<Long> paceList;//每公里配速
    /**
     * Sport duration in seconds, parsed from the record. It spaces synthesized heart timestamps,
     * fixes negative zone totals and sets the chart's x range.
     */
    long mSportDuration;
    GpsPointDetailData gpsPointDetailData;
    private LocationSource.OnLocationChangedListener mGDListener;
    private AMapLocationClient mGDLocationClient;
    private AMapLocationClientOption mGDLocationOption;
    private MyGoogleLocationListener myGooleLocationListener;
    boolean isMetric;
    /**
     * These three stay -1 until initPaceData finds pace data. minPace and maxPace are passed to
     * SportSpeedAdapter as the list's bounds.
     */
    long minPace = -1;
    long maxPace = -1;
    long avgPace = -1;
    /**
     * 心率数据，未平均的原始数据<br>
     */
    private List<HeartRateInfo> heartListOrigin = new ArrayList<>();
    /**
     * 心率数据，用于显示曲线的数据
     */
    private List<HeartRateInfo> heartListToShow = new ArrayList<>();
    /**
     * Chart points for samples with a positive heart rate, with x in seconds since the sport
     * start, plus a leading copy placed at x=0.
     */
    List<Entry> showNormalHeartData;
    /**
     * Five zone entries, lowest zone first, refilled in place by getHeartDistributeData and shown
     * by heartDistributeAdapter.
     */
    List<HeartDistributeBean> distributeBeans;
    /**
     * -1 means the record had no value. initHeartRateData may fill these from the samples, and
     * refreshUI treats any value at or below zero as missing.
     */
    private int maxHeart = -1;
    private int minHeart = -1;
    private int avgHeart = -1;
    /**
     * Data sets backing chartHeart's LineData. They are reused when the chart already holds data,
     * so a second setHeartChartData call updates them instead of stacking new sets.
     */
    List<ILineDataSet> heartDataSets;

    SportSpeedAdapter sportPaceAdapter;
    SportHeartDistributeAdapter heartDistributeAdapter;
    /**
     * X-axis maximum in seconds: the sport duration rounded up to a multiple of 30, or the last
     * sample's x when that is larger.
     */
    private int heartRateXAxisMaxToShow;
    /**
     * Sport start as Unix seconds, taken from the record's start time.
     */
    long mSportTimestamp;
    @BindView(R.id.chart_heart)
    LineChart chartHeart;
    @BindView(R.id.heart_rate_distribute_view)
    HeartRateDistributeView heartRateDistributeView;
    @BindView(R.id.lv_pace)
    NoScrollListView lvPace;
    @BindView(R.id.gv_distribute)
    NoScrollGridView gvHeartDistribute;
    @BindView(R.id.tv_avg_heart_rate)
    TextView tvAvgHeartRate;
    @BindView(R.id.tv_max_heart_rate)
    TextView tvMaxHeartRate;
    @BindView(R.id.tv_temp_avg_heart_rate)
    TextView tv_temp_avg_heart_rate;
    @BindView(R.id.tv_temp_max_heart_rate)
    TextView tv_temp_max_heart_rate;
    @BindView(R.id.tv_temp_min_heart_rate)
    TextView tv_temp_min_heart_rate;
    @BindView(R.id.fl_pace_content)
    FrameLayout fl_pace_content;
    @BindView(R.id.ll_pace)
    LinearLayout ll_pace;
    @BindView(R.id.ll_pace_avg)
    LinearLayout ll_pace_avg;
    @BindView(R.id.ll_pace_fast)
    LinearLayout ll_pace_fast;
    @BindView(R.id.ll_pace_slow)
    LinearLayout ll_pace_slow;
    @BindView(R.id.fl_heart_rate_content)
    FrameLayout fl_heart_rate_content;
    @BindView(R.id.tv_no_heart_data)
    TextView tvNoHeartData;
    @BindView(R.id.ll_heart_rate)
    LinearLayout llHeartRate;
    @BindView(R.id.ll_heart_rate_chart_title)
    LinearLayout ll_heart_rate_chart_title;
    @BindView(R.id.tv_no_pace_data)
    TextView tvNoPaceData;
    @BindView(R.id.tv_pace_title)
    TextView tv_pace_title;
    @BindView(R.id.divider_heart_rate_distribution)
    View divider_heart_rate_distribution;
    @BindView(R.id.divider_pace)
    View divider_pace;
    @BindView(R.id.tv_heart_rate_distribution_title)
    TextView tv_heart_rate_distribution_title;
    @BindView(R.id.ll_temp_heart_rate)
    LinearLayout ll_temp_heart_rate;

    private GoogleApiClient mGoogleApiClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mContext = this;
        setContentView(R.layout.ui2_activity_sport_detail_modify);
        ButterKnife.bind(this);

        // initData has to run before initView, because refreshUI reads the parsed lists and the
        // heart and pace fields and builds its adapters from them.
        initData();
        initView();
        initEvent();


        // With no track points the stub is never inflated. Both map views then stay null and the
        // lifecycle overrides skip them.
        if (gpsLat != null && gpsLon != null && !gpsLat.isEmpty() && !gpsLon.isEmpty() && vs_map_container != null && vs_map_container.getParent() != null) {
            View mapLayout = vs_map_container.inflate();
            initMap(mapLayout, savedInstanceState);
        }
    }


    private void initEvent() {

    }

    /**
     * Reads the record and the user settings, then fills every derived field that refreshUI and
     * initMap use.
     */
    private void initData() {
        dbHelper = DBHelper.getInstance(mContext);
        if (getIntent() != null) {
            // Null when the intent carries no "Vo" extra. The parsers below then return early or
            // skip their work, leaving the lists empty and the heart and pace figures at -1.
            gpsPointDetailData = (GpsPointDetailData) getIntent().getSerializableExtra("Vo");
        }
        // Metric units are the default when no preference has been stored.
        isMetric = "YES".equals(SharedPreUtil.getParam(mContext, "USER", "METRIC", "YES"));

        mapMode = Utils.toint(SharedPreUtil.readPre(mContext, "USER", "TV_MOTIONSETTING_MAPSETTING"));
        // mapType has to be known before getLatLng, which converts points differently for each map
        // and fills only that map's lists.
        mapType = Utils.toint(SharedPreUtil.readPre(mContext, "USER", "TV_MOTIONSETTING_MAPTOWSETTING"));

        getLatLng();//初始化数据
        if (distributeBeans == null) {
            distributeBeans = new ArrayList<>();
        }
        if (heartDataSets == null) {
            heartDataSets = new ArrayList<>();
        }
        if (showNormalHeartData == null) {
            showNormalHeartData = new ArrayList<>();
        }
        if (gpsPointDetailData != null) {
            // The start time is kept in seconds so it can be combined with the sport duration and
            // with the heart timestamps in initHeartRateData.
            mSportTimestamp = gpsPointDetailData.getStartTime().getTime() / 1000;
            mSportDuration = NumberUtils.parseLong(gpsPointDetailData.getDuration());
        }
        // Heart parsing needs mSportTimestamp and mSportDuration set above to synthesize sample
        // times. Pace parsing reads only the record and isMetric.
        initHeartRateData();
        initPaceData();
    }

    private void initView() {
        llMiddle.setVisibility(View.VISIBLE);
        ivLeft.setVisibility(View.VISIBLE);
        tvTitle.setText(getResources().getString(R.string.sports_history));
        titleDivider.setVisibility(View.VISIBLE);
        // refreshUI fills all the summary views and also builds the heart chart and both adapters.
        refreshUI();
    }


    /**
     * Only the title bar's left button is bound, and it closes the screen.
     */
    @OnClick({R.id.ll_left})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_left://返回
                finish();
                break;
        }
    }

    /**
     * 读取运动轨迹的经纬度点，记录中没有时从数据库中读取
     */
    private void getLatLng() {
        // Without a record every coordinate list stays empty, so onCreate never inflates the map.
        if (gpsPointDetailData == null) {
            return;
        }
        String tempGpsLat = gpsPointDetailData.getArrLat().trim();
        String tempGpsLng = gpsPointDetailData.getArrLng().trim();

        // When either inline string is empty or "0", points come from GPSInterconn rows that match
        // the current device address and this record's start time. Each non-null row is added both
        // as a track point and as a kilometre point.
        if (TextUtils.isEmpty(tempGpsLat) || "0".equals(tempGpsLat) || TextUtils.isEmpty(tempGpsLng) || "0".equals(tempGpsLng)) {
            Date mDate = gpsPointDetailData.getStartTime();
            List<GPSInterconn> gpsInterconnList = dbHelper.getGpsInterconnDao().queryBuilder().where(GPSInterconnDao.Properties.Mac.eq(SharedPreUtil.getDeviceAddress(BTNotificationApplication.getInstance()))).where(GPSInterconnDao.Properties.SportStartTime.eq(mDate)).build().list();
            gpsLat.clear();
            gpsLon.clear();
            mKmList.clear();
            gpsKmLat.clear();
            gpsKmLon.clear();

            if (gpsInterconnList != null) {
                for (int indexDb = 0; indexDb < gpsInterconnList.size(); indexDb++) {
                    GPSInterconn gpsInterconn = gpsInterconnList.get(indexDb);
                    if (gpsInterconn == null) {
                        continue;
                    }
                    gpsLat.add(gpsInterconn.getLatitude());
                    gpsLon.add(gpsInterconn.getLongitude());
                    //运动结束后千米点
                    gpsKmLat.add(gpsInterconn.getLatitude());
                    gpsKmLon.add(gpsInterconn.getLongitude());
                }
            }

        } else {
            tempGpsLat = tempGpsLat.trim();
            // Inline format: items joined by "&". A plain item is a coordinate, and an item like
            // "40.0KM1" is a coordinate that also marks kilometre 1. For example
            // "39.9&40.0KM1&40.1" gives gpsLat [39.9, 40.0, 40.1], gpsKmLat [40.0] and mKmList
            // [1].
            String[] latItems = tempGpsLat.split("&");
            gpsLat.clear();
            int mLength = latItems.length;

            mKmList.clear();
            if (tempGpsLat != null && !TextUtils.isEmpty(tempGpsLat) && !"0".equals(tempGpsLat)) {
                //每公里纬度
                for (int index = 0; index < mLength; index++) {
                    if (!latItems[index].contains("KM")) {
                        gpsLat.add(Double.valueOf(latItems[index]));
                    } else {
                        // An item such as "KM2" records kilometre 2 but adds no coordinate,
                        // because the text before "KM" is empty.
                        String[] split = latItems[index].split("KM");
                        mKmList.add(Integer.valueOf(split[1]));
                        if (split[0].equals("")) {
                        } else {
                            gpsKmLat.add(Utils.toDouble(split[0]));
                            gpsLat.add(Utils.toDouble(split[0]));
                        }
                    }
                }
            }

            tempGpsLng = tempGpsLng.trim();
            // Longitudes use the same format. They do not add kilometre numbers, since those were
            // already taken from the latitude string.
            String[] lngItems = tempGpsLng.split("&");
            gpsLon.clear();
            mLength = lngItems.length;
            if (tempGpsLng != null && !TextUtils.isEmpty(tempGpsLng) && !"0".equals(tempGpsLng)) {
                //每公里经度
                for (int index = 0; index < mLength; index++) {
                    if (!lngItems[index].contains("KM")) {

                        gpsLon.add(Utils.toDouble(lngItems[index]));
                    } else {
                        String[] split1 = lngItems[index].split("KM");

                        if (split1[0].equals("")) {
                        } else {
                            gpsKmLon.add(Utils.toDouble(split1[0]));
                            gpsLon.add(Utils.toDouble(split1[0]));
                        }

                    }

                }
            }

        }

        // Conversion pairs gpsLat and gpsLon by index, so both inputs need the same number of
        // points for every latitude to find its longitude.
        if (gpsLat.size() > 0 && gpsLon.size() > 0) {
            mGoogleLatLngList.clear();
            mGDLatLngList.clear();

            for (int indexLat = 0; indexLat < gpsLat.size(); indexLat++) {//增加经纬度点
                if (mapType == 1) {
                    Double latitude = gpsLat.get(indexLat);
                    Double longitude = gpsLon.get(indexLat);
                    // The WG fields of the returned point are set back to the raw inputs right
                    // before the LatLng is built from them, so the Google list carries the
                    // coordinates as recorded.
                    GetPoint point = PositionUtil.gps84_To_Gcj02(latitude, longitude);
                    if (point == null) {
                        point = new GetPoint(latitude, longitude);
                    }
                    point.setWgLat(latitude);
                    point.setWgLon(longitude);

                    com.google.android.gms.maps.model.LatLng latLngTemp = new com.google.android.gms.maps.model.LatLng(
                            point.getWgLat(), point.getWgLon());
                    mGoogleLatLngList.add(latLngTemp);

                } else {


                    // For watch types 2 and 3, records from device type "2" are shifted with
                    // GPSCorrect.wgs2gcj unless the saved UUID equals that service UUID. Every
                    // other case adds the raw coordinates.
                    int watchtype = SharedPreUtil.getWatchType(mContext);
                    if (watchtype == 2 || watchtype == 3) {
                        if ("2".equals(gpsPointDetailData.getDeviceType())
                                && !SharedPreUtil.getParam(mContext, "USER", "UUID", "").equals(BluetoothLeDeviceUuid.RX_SERVICE_872_UUID.toString())) {
                            com.amap.api.maps.model.LatLng latLngTemp = new com.amap.api.maps.model.LatLng(
                                    gpsLat.get(indexLat), gpsLon.get(indexLat));
                            latLngTemp = GPSCorrect.wgs2gcj(latLngTemp);
                            mGDLatLngList.add(latLngTemp);
                        } else {
                            mGDLatLngList.add(new com.amap.api.maps.model.LatLng(
                                    gpsLat.get(indexLat), gpsLon.get(indexLat)));
                        }
                    } else {
                        mGDLatLngList.add(new com.amap.api.maps.model.LatLng(
                                gpsLat.get(indexLat), gpsLon.get(indexLat)));
                    }
                }
            }


            // Sport type "11" keeps its raw path. Other types are smoothed with intensity 2 and
            // threshold 0.2, and the result replaces the list only when it is non-empty, so a
            // smoothing that yields nothing leaves the unsmoothed path.
            if (!"11".equals(gpsPointDetailData.getSportType())) {
                if (mapType == 1) {
                    GMapPathSmoothTool tool = new GMapPathSmoothTool();
                    tool.setIntensity(2);
                    tool.setThreshold(0.2f);
                    List<LatLng> latLngs = tool.pathOptimize(mGoogleLatLngList);
                    if (latLngs != null && !latLngs.isEmpty())
                        mGoogleLatLngList = latLngs;
                } else {
                    AMapPathSmoothTool tool = new AMapPathSmoothTool();
                    tool.setIntensity(2);
                    tool.setThreshold(0.2f);
                    List<com.amap.api.maps.model.LatLng> latLngs = tool.pathOptimize(mGDLatLngList);
                    if (latLngs != null && !latLngs.isEmpty())
                        mGDLatLngList = latLngs;
                }
            }


            // Device type "2" derives kilometre markers by measuring the path just built, which
            // may be smoothed. Other devices use the kilometre points collected while parsing,
            // converted to the chosen map's LatLng type.
            if ("2".equals(gpsPointDetailData.getDeviceType())) {
                getKmLatLngFix();
            } else {
                for (int i = 0; i < gpsKmLat.size(); i++) {
                    if (mapType == 1) {
                        mGoogleLatLngKmList.add(new LatLng(gpsKmLat.get(i),
                                gpsKmLon.get(i)));
                    } else {
                        mGDLatLngKmList.add(new com.amap.api.maps.model.LatLng(gpsKmLat.get(i),
                                gpsKmLon.get(i)));
                    }
                }
            }
        }
    }

    /**
     * Fills the summary block from the record, then builds the heart chart, the zone grid and the
     * pace list from the fields computed in initData, and finally sets section visibility.
     */
    private void refreshUI() {
        if (gpsPointDetailData != null) {
            // Distance is in metres: it is shown as distance/1000 km, or passed through
            // Utils.getUnit_km for miles. A zero distance hides both the number and its unit.
            double distance = gpsPointDetailData.getDistance();
            Long.parseLong(gpsPointDetailData.getDuration());
            double calorie = Double.parseDouble(gpsPointDetailData.getCalorie());
            // An empty or "0" step count hides the step block. Sport type 18 may overwrite this
            // slot further down.
            if (TextUtils.isEmpty(gpsPointDetailData.getStep()) || "0".equals(gpsPointDetailData.getStep())) {
                tvStep.setText(mContext.getResources().getString(R.string.no_value));
                ll_step_content.setVisibility(View.GONE);
            } else {
                tvStep.setText(gpsPointDetailData.getStep());
            }
            String min = gpsPointDetailData.getMinPace();
            String max = gpsPointDetailData.getMaxPace();
            String avg = gpsPointDetailData.getAvgPace();
            if (isMetric) {
                if (distance == 0) {
                    tvSportDistanceNum.setText(mContext.getResources().getString(R.string.no_value));
                    tvSportDistanceNum.setVisibility(View.GONE);
                    tvSportDistanceUnit.setVisibility(View.GONE);
                } else {
                    tvSportDistanceNum.setText(Utils.setformat(2, distance / 1000));
                }
                tvSportDistanceUnit.setText(getResources().getString(R.string.kilometer));
                tvPaceFastUnit.setText("/Km");
                tvPaceAvgUnit.setText("/Km");
                tvPaceSlowUnit.setText("/Km");

                // A pace of "", "0" or "00'00''" counts as missing. Its value becomes the no-value
                // text, its unit is cleared, and ll_pace is hidden, so a single missing pace hides
                // the whole pace row.
                if (TextUtils.isEmpty(min) || "0".equals(min) || "00'00''".equals(min)) {
                    tvPaceFast.setText(getResources().getString(R.string.no_value));
                    tvPaceFastUnit.setText("");
                    ll_pace.setVisibility(View.GONE);
                } else {
                    tvPaceFast.setText(gpsPointDetailData.getMinPace());
                }
                if (TextUtils.isEmpty(max) || "0".equals(max) || "00'00''".equals(max)) {
                    tvPaceSlow.setText(getResources().getString(R.string.no_value));
                    tvPaceSlowUnit.setText("");
                    ll_pace.setVisibility(View.GONE);
                } else {
                    tvPaceSlow.setText(gpsPointDetailData.getMaxPace());
                }
                if (TextUtils.isEmpty(avg) || "0".equals(avg) || "00'00''".equals(avg)) {
                    tvPaceAvg.setText(getResources().getString(R.string.no_value));
                    tvPaceAvgUnit.setText("");
                    ll_pace.setVisibility(View.GONE);
                } else {
                    tvPaceAvg.setText(gpsPointDetailData.getAvgPace());
                }
            } else {
                if (distance == 0) {
                    tvSportDistanceNum.setText(mContext.getResources().getString(R.string.no_value));
                    tvSportDistanceNum.setVisibility(View.GONE);
                    tvSportDistanceUnit.setVisibility(View.GONE);
                } else {
                    tvSportDistanceNum.setText(Utils.setformat(2, Utils.getUnit_km(distance / 1000)));
                }
                tvSportDistanceUnit.setText(getString(R.string.unit_mi));
                tvPaceFastUnit.setText("/Mile");
                tvPaceAvgUnit.setText("/Mile");
                tvPaceSlowUnit.setText("/Mile");
                if (TextUtils.isEmpty(min) || "0".equals(min) || "00'00''".equals(min)) {
                    tvPaceFast.setText(getResources().getString(R.string.no_value));
                    tvPaceFastUnit.setText("");
                    ll_pace.setVisibility(View.GONE);
                } else {
                    // Imperial paces are parsed from the stored text to seconds, converted with
                    // Utils.getUnit_pace, and formatted back to minutes and seconds.
                    long temp_min_inch = Utils.getUnit_pace(PaceUtils.string2Seconds(gpsPointDetailData.getMinPace()));//英制换算
                    tvPaceFast.setText(PaceUtils.seconds2mmss(temp_min_inch));
                }
                if (TextUtils.isEmpty(max) || "0".equals(max) || "00'00''".equals(max)) {
                    tvPaceSlow.setText(getResources().getString(R.string.no_value));
                    tvPaceSlowUnit.setText("");
                    ll_pace.setVisibility(View.GONE);
                } else {
                    long temp_max_inch = Utils.getUnit_pace(PaceUtils.string2Seconds(gpsPointDetailData.getMaxPace()));//英制换算
                    tvPaceSlow.setText(PaceUtils.seconds2mmss(temp_max_inch));
                }
                if (TextUtils.isEmpty(avg) || "0".equals(avg) || "00'00''".equals(avg)) {
                    tvPaceAvg.setText(getResources().getString(R.string.no_value));
                    tvPaceAvgUnit.setText("");
                    ll_pace.setVisibility(View.GONE);
                } else {
                    long temp_avg_inch = Utils.getUnit_pace(PaceUtils.string2Seconds(gpsPointDetailData.getAvgPace()));//英制换算
                    tvPaceAvg.setText(PaceUtils.seconds2mmss(temp_avg_inch));
                }
            }
            // Sport type "4" with GPS data reuses the time and calorie slots for lowest and
            // highest altitude. GPS presence is judged first from the inline strings, then by
            // counting matching database rows with a limit of one.
            if ("4".equals(gpsPointDetailData.getSportType())) {
                boolean hasGpsData = true;
                String tempGpsLat = gpsPointDetailData.getArrLat().trim();
                String tempGpsLng = gpsPointDetailData.getArrLng().trim();
                if (TextUtils.isEmpty(tempGpsLat) || "0".equals(tempGpsLat) || TextUtils.isEmpty(tempGpsLng) || "0".equals(tempGpsLng)) {
                    Date mDate = gpsPointDetailData.getStartTime();
                    long gpsAmount = dbHelper.getGpsInterconnDao().queryBuilder().where(GPSInterconnDao.Properties.Mac.eq(SharedPreUtil.getDeviceAddress(BTNotificationApplication.getInstance()))).where(GPSInterconnDao.Properties.SportStartTime.eq(mDate)).limit(1).count();
                    hasGpsData = gpsAmount > 0;
                }
                if (hasGpsData) {

                    List<Double> altitudeList = new ArrayList<>();
                    String tempAltitudeArr = gpsPointDetailData.getArraltitude().trim();
                    if (!tempAltitudeArr.equals("")) {
                        // Items that fail to parse are skipped. For example "12&x&30" yields a
                        // lowest altitude of 12 and a highest of 30.
                        String[] arraltitude = tempAltitudeArr.split("&");
                        if (arraltitude != null) {
                            for (String a : arraltitude) {
                                try {
                                    altitudeList.add(Double.parseDouble(a));
                                } catch (Throwable th) {
                                    // 忽略无法解析的海拔值
                                }
                            }
                        }
                    }

                    tvSportTimeName.setText(mContext.getResources().getString(R.string.lowest_altitude));
                    tvSportCalorieName.setText(mContext.getResources().getString(R.string.highest_altitude));
                    // Collections.min and max throw on an empty list, hence the isEmpty guards,
                    // which fall back to 0 and then to the no-value text.
                    double mAltitudeMin = altitudeList.isEmpty() ? 0 : Collections.min(altitudeList);
                    double mAltitudeMax = altitudeList.isEmpty() ? 0 : Collections.max(altitudeList);
                    tvSportTimeUnit.setText("m");
                    tvSportCalorieUnit.setText("m");
                    if (altitudeList.isEmpty()) {
                        tvSportTime.setText(getResources().getString(R.string.no_value));
                        tvSportCalorie.setText(getResources().getString(R.string.no_value));
                        ll_time_content.setVisibility(View.GONE);
                        ll_calorie_content.setVisibility(View.GONE);
                    } else {
                        tvSportTime.setText(Utils.setformat(0, mAltitudeMin));
                        tvSportCalorie.setText(Utils.setformat(0, mAltitudeMax));
                    }


                } else {

                    // Without GPS data, type "4" falls back to the usual calorie and time display.
                    if (isMetric) {
                        if (calorie == 0) {
                            tvSportCalorie.setText(mContext.getResources().getString(R.string.no_value));
                            ll_calorie_content.setVisibility(View.GONE);
                        } else {
                            tvSportCalorie.setText(Utils.setformat(2, calorie));
                        }
                        tvSportCalorieUnit.setText("Kcal");
                    } else {
                        if (calorie == 0) {
                            tvSportCalorie.setText(mContext.getResources().getString(R.string.no_value));
                            ll_calorie_content.setVisibility(View.GONE);
                        } else {
                            // Imperial mode converts calories with Utils.getUnit_kal and labels
                            // them "KJ"; metric shows the stored value as "Kcal".
                            tvSportCalorie.setText(Utils.setformat(2, Utils.getUnit_kal(calorie)));
                        }
                        tvSportCalorieUnit.setText("KJ");
                    }
                    tvSportTime.setText(gpsPointDetailData.getSportTime());
                }

            } else {
                // Sport type 18 puts a stroke count in the step slot, read from getmCurrentSpeed
                // on watch type 3 and from getStep otherwise, and relabels the slot's name and
                // unit.
                if ("18".equals(gpsPointDetailData.getSportType())) {
                    if (SharedPreUtil.getWatchType(mContext) == 3) {
                        if (TextUtils.isEmpty(gpsPointDetailData.getmCurrentSpeed()) || "0".equals(gpsPointDetailData.getmCurrentSpeed())) {
                            tvStep.setText(mContext.getResources().getString(R.string.no_value));
                            ll_step_content.setVisibility(View.GONE);
                        } else {
                            tvStep.setText(gpsPointDetailData.getmCurrentSpeed());
                        }
                    } else {
                        if (TextUtils.isEmpty(gpsPointDetailData.getStep()) || "0".equals(gpsPointDetailData.getStep())) {
                            tvStep.setText(mContext.getResources().getString(R.string.no_value));
                            ll_step_content.setVisibility(View.GONE);
                        } else {
                            tvStep.setText(gpsPointDetailData.getStep());
                        }
                    }

                    tv_sport_step_name.setText(mContext.getResources().getString(R.string.youyong_zonghss));
                    tv_sport_step_unit.setText(mContext.getResources().getString(R.string.youyong_ci));
                }
                if (isMetric) {
                    if (calorie == 0) {
                        tvSportCalorie.setText(mContext.getResources().getString(R.string.no_value));
                        ll_calorie_content.setVisibility(View.GONE);
                    } else {
                        tvSportCalorie.setText(Utils.setformat(2, calorie));
                    }
                    tvSportCalorieUnit.setText("Kcal");
                } else {
                    if (calorie == 0) {
                        tvSportCalorie.setText(mContext.getResources().getString(R.string.no_value));
                        ll_calorie_content.setVisibility(View.GONE);
                    } else {
                        tvSportCalorie.setText(Utils.setformat(2, Utils.getUnit_kal(calorie)));
                    }
                    tvSportCalorieUnit.setText("KJ");
                }
                tvSportTime.setText(gpsPointDetailData.getSportTime());
            }

            // Sport type N selects label N-1. A result below zero falls back to the first label
            // and one past the end falls back to the last, so type "3" shows SECTION_STRINGS[2].
            int sportTypePosition = Utils.toint(gpsPointDetailData.getSportType()) - 1;
            if (sportTypePosition < 0) {
                sportTypePosition = 0;
            } else {
                if (SharedPreUtil.getWatchType(mContext) == 3) {
                    if (sportTypePosition >= SECTION_STRINGS.length) {
                        sportTypePosition = SECTION_STRINGS.length - 1;
                    }
                } else {
                    if (sportTypePosition >= SECTION_STRINGS.length) {
                        sportTypePosition = SECTION_STRINGS.length - 1;
                    }
                }
            }
            // After clamping the index is already in range, so the modulo leaves it unchanged.
            tvSportType.setText(SECTION_STRINGS[sportTypePosition % SECTION_STRINGS.length]);
        }


        /**
         * 心率分布数据显示
         */
        heartDistributeAdapter = new SportHeartDistributeAdapter(mContext, distributeBeans);
        // The adapter gets the list that initData created. getHeartDistributeData fills it a few
        // lines below and notifies the adapter.
        gvHeartDistribute.setAdapter(heartDistributeAdapter);

        /**
         * 配速
         */
        sportPaceAdapter = new SportSpeedAdapter(mContext, paceList, maxPace, minPace);
        // The adapter receives maxPace before minPace, both from initPaceData, and -1 when no pace
        // was found.
        lvPace.setAdapter(sportPaceAdapter);
        if (isMetric) {
            tvPeisuUnit.setText(getResources().getString(R.string.kilometer));
        } else {
            tvPeisuUnit.setText(getResources().getString(R.string.unit_mi));
        }

        // Values at or below zero mean missing: both texts show the no-value string and the
        // matching badge above the chart is hidden.
        if (avgHeart > 0) {
            //心率数字和图的上面的最大最小平均
            tvAvgHeartRate.setText(Utils.setformat(0, avgHeart));
            tv_temp_avg_heart_rate.setText(Utils.setformat(0, avgHeart));
        } else {
            tvAvgHeartRate.setText(getResources().getString(R.string.no_value));
            tv_temp_avg_heart_rate.setText(getResources().getString(R.string.no_value));
            ll_temp_heart_rate_avg.setVisibility(View.GONE);
        }

        if (maxHeart > 0) {
            tvMaxHeartRate.setText(Utils.setformat(0, maxHeart));
            tv_temp_max_heart_rate.setText(Utils.setformat(0, maxHeart));
        } else {
            tvMaxHeartRate.setText(getResources().getString(R.string.no_value));
            tv_temp_max_heart_rate.setText(getResources().getString(R.string.no_value));
            ll_temp_heart_rate_max.setVisibility(View.GONE);
        }

        if (minHeart > 0) {
            tv_temp_min_heart_rate.setText(Utils.setformat(0, minHeart));
        } else {
            tv_temp_min_heart_rate.setText(getResources().getString(R.string.no_value));
            ll_temp_heart_rate_min.setVisibility(View.GONE);
        }

        // The order matters. The chart reads heartRateXAxisMaxToShow and maxHeart, the
        // distribution refills the adapter created above, and the visibility refreshes run last so
        // they see the final data.
        showHeartChartView();
        getHeartDistributeData();
        refreshHeartRateUI();
        refreshHeartRateDistributionUI();
        refreshPaceUI();
        // Any missing heart figure hides the whole badge row, overriding refreshHeartRateUI, which
        // may have just shown it.
        if (avgHeart <= 0 || maxHeart <= 0 || minHeart <= 0) {
            ll_temp_heart_rate.setVisibility(View.GONE);
        }
    }

    /**
     * Runs when the Google map has loaded, then sets it up the same way initMap sets up the AMap.
     */
    public class GoogleOnMapReadyCallback implements OnMapReadyCallback {

        @Override
        public void onMapReady(GoogleMap googleMap) {
            mGoogleMap = googleMap;
            isShowMap();
            // mapMode 0 selects the normal map and any other value the satellite map; the field is
            // then flipped to the mode that was not chosen.
            if (mapMode == 0) {//底图模式选择
                mapMode = 1;
                mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            } else {
                mapMode = 0;
                mGoogleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            }
            mGoogleMap.getUiSettings().setZoomGesturesEnabled(true);//手势
            mGoogleMap.getUiSettings().setZoomControlsEnabled(true);//地图缩放控件
            mGoogleMap.getUiSettings().setMyLocationButtonEnabled(false);//定位
            // This second call overrides the true set two lines earlier, so the zoom controls end
            // up hidden while zoom gestures stay on.
            mGoogleMap.getUiSettings().setZoomControlsEnabled(false);
            // With no route, the my-location layer follows the device and the listener centres the
            // camera. Otherwise the route and markers are drawn.
            if (mGoogleLatLngList == null || mGoogleLatLngList.isEmpty()) {
                mGoogleMap.setMyLocationEnabled(true);
                myGooleLocationListener = new MyGoogleLocationListener();
                mGoogleMap.setOnMyLocationChangeListener(myGooleLocationListener);

            } else {
                addGoogleMarkerPolyline();
            }
        }
    }

    /**
     * Handles Google my-location updates for a map that has no route to show.
     */
    public class MyGoogleLocationListener implements GoogleMap.OnMyLocationChangeListener {

        @Override
        public void onMyLocationChange(Location location) {
            if (location != null) {
                Double latitude = location.getLatitude();
                Double longitude = location.getLongitude();
                // When the conversion returns a point, its coordinates position the camera; when
                // it returns null, the raw fix is used.
                GetPoint point = PositionUtil.gps84_To_Gcj02(latitude, longitude);
                if (point == null) {
                    point = new GetPoint(latitude, longitude);
                } else {
                    location.setLatitude(point.getWgLat() * 1000000);
                    location.setLongitude(point.getWgLon());
                }

                LatLng mGoogleLLPosition = new LatLng(point.getWgLat(), point.getWgLon());
                // Only the first fix moves the camera, to zoom 17 facing north with no tilt. Later
                // fixes leave the view where the user put it.
                if (isFirst) {
                    CameraPosition camPos = new CameraPosition.Builder()
                            .target(mGoogleLLPosition)
                            .zoom(17)
                            .bearing(0)
                            .tilt(0)
                            .build();
                    mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(camPos));
                    isFirst = false;
                }

            } else {
                // A null location shows a short toast instead of moving the camera.
                Toast.makeText(mContext, "定位失败,请检查网络！", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Needs a non-empty mGoogleLatLngList because it reads the first and last points. onMapReady
     * calls it only after checking that.
     */
    void addGoogleMarkerPolyline() {
        mGooglePolyline = mGoogleMap.addPolyline(new PolylineOptions().color(0xFF2DDE92).width(20) // 线的宽度
                .addAll(mGoogleLatLngList));

        // 在地图上添加Marker，并显示 起始点
        mGoogleOriginStartMarker = mGoogleMap.addMarker(new MarkerOptions()
                .position(mGoogleLatLngList.get(0))
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.start_location_icon))
                .anchor(0.5F, 0.5F));

        // 结束点
        mGoogleOriginEndMarker = mGoogleMap.addMarker(new MarkerOptions()
                .position(mGoogleLatLngList.get(mGoogleLatLngList.size() - 1))
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.end_location_icon))
                .anchor(0.5F, 0.5F));


        // The camera jumps to the start at zoom 17 and then animates zoom 17 over 2000 ms. A
        // failure here is printed and the markers are still added.
        try {
            // 移动到起始点
            mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mGoogleLatLngList.get(0), 17));
            mGoogleMap.animateCamera(CameraUpdateFactory.zoomTo(17), 2000, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Device type "2" labels each marker with its kmGoogleMap key, the running kilometre
        // count. Other devices number the kilometre points 1, 2, 3 in list order.
        if ("2".equals(gpsPointDetailData.getDeviceType())) {
            Set<String> set = kmGoogleMap.keySet();
            Iterator<String> iter = set.iterator();
            while (iter.hasNext()) {
                String key = iter.next();
                LatLng kmLatLng = kmGoogleMap.get(key);
                // Each label is inflated from pop_main_marker and rendered to a bitmap, since
                // markers take bitmap icons rather than views.
                View view = LayoutInflater.from(mContext).inflate(R.layout.pop_main_marker, null);
                TextView tvNumPrice = view.findViewById(R.id.tv_num_price);
                tvNumPrice.setText(key);
                Bitmap distributeMarkerBitmap = Util.convertViewToBitmap(view);
                mGoogleMarker = mGoogleMap.addMarker(new MarkerOptions()
                        .position(kmLatLng)
                        .anchor(0.5F, 0.5F)
                        .icon(BitmapDescriptorFactory.fromBitmap(distributeMarkerBitmap))
                        .draggable(true));
                mGoogleMarkerList.add(mGoogleMarker);
            }
        } else {
            if (mGoogleLatLngKmList.size() > 0) {
                for (int i = 0; i < mGoogleLatLngKmList.size(); i++) {
                    LatLng kmLatLng = mGoogleLatLngKmList.get(i);
                    View view = LayoutInflater.from(mContext).inflate(R.layout.pop_main_marker, null);
                    TextView tvNumPrice = view.findViewById(R.id.tv_num_price);
                    tvNumPrice.setText("" + (i + 1));
                    Bitmap distributeMarkerBitmap = Util.convertViewToBitmap(view);
                    mGoogleMarker = mGoogleMap.addMarker(new MarkerOptions()
                            .position(kmLatLng)
                            .anchor(0.5F, 0.5F)
                            .icon(BitmapDescriptorFactory.fromBitmap(distributeMarkerBitmap))
                            .draggable(true));

                    mGoogleMarkerList.add(mGoogleMarker);
                }
            }
        }


    }

    /**
     * Draws the AMap route with start and end markers and the kilometre markers, mirroring
     * addGoogleMarkerPolyline.
     */
    void addGDMarkerPolyline() {
        List arrayList = new ArrayList();
        arrayList.add(Integer.valueOf(-270308));
        arrayList.add(Integer.valueOf(-1972712));
        arrayList.add(Integer.valueOf(-8519936));
        arrayList.add(Integer.valueOf(-7547315));
        // An empty path draws nothing. The markers below read the first and last points, so they
        // need at least one.
        if (mGDLatLngList.size() < 1) {
            return;
        }
        // The route uses one fixed colour, 20 px wide, with gradient drawing enabled.
        this.mGDpolyline = this.mGDMap.addPolyline(new com.amap.api.maps.model.PolylineOptions().color(0xFF2DDE92).width(20)
                .useGradient(true)
                .addAll(this.mGDLatLngList));
        // 在地图上添加Marker，并显示 起始点
        mGDMap.addMarker(new com.amap.api.maps.model.MarkerOptions()
                .position(mGDLatLngList.get(0))
                .icon(com.amap.api.maps.model.BitmapDescriptorFactory.fromResource(R.drawable.start_location_icon))
                .anchor(0.5F, 0.5F));


        // 结束点
        com.amap.api.maps.model.Marker endMarker = mGDMap.addMarker(new com.amap.api.maps.model.MarkerOptions()
                .position(mGDLatLngList.get(mGDLatLngList.size() - 1))
                .icon(com.amap.api.maps.model.BitmapDescriptorFactory.fromResource(R.drawable.end_location_icon))
                .anchor(0.5F, 0.5F));

        try {
            // 移动到起始点
            mGDMap.moveCamera(com.amap.api.maps.CameraUpdateFactory.newLatLngZoom(mGDLatLngList.get(0), 19));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Brings the end marker above the start marker, so it stays visible when a route ends
        // where it began.
        endMarker.setToTop();

        // Same labelling rule as the Google map: kilometre counts from kmGDMap for device type
        // "2", sequential numbers otherwise.
        if ("2".equals(gpsPointDetailData.getDeviceType())) {
            Set<String> set = kmGDMap.keySet();
            Iterator<String> iter = set.iterator();
            while (iter.hasNext()) {
                String key = iter.next();
                com.amap.api.maps.model.LatLng kmLatLng = kmGDMap.get(key);
                View view = LayoutInflater.from(mContext).inflate(R.layout.pop_main_marker, null);
                TextView tvNumPrice = view.findViewById(R.id.tv_num_price);
                tvNumPrice.setText(key);
                Bitmap distributeMarkerBitmap = Util.convertViewToBitmap(view);

                mGDMarker = mGDMap.addMarker(new com.amap.api.maps.model.MarkerOptions()
                        .position(kmLatLng)
                        .anchor(0.5F, 0.5F)
                        .icon(com.amap.api.maps.model.BitmapDescriptorFactory.fromBitmap(distributeMarkerBitmap))
                        .draggable(true));
                mGDMarkerList.add(mGDMarker);
            }
        } else {
            for (int i = 0; i < mGDLatLngKmList.size(); i++) {
                com.amap.api.maps.model.LatLng kmLatLng = mGDLatLngKmList.get(i);
                View layout = LayoutInflater.from(mContext).inflate(R.layout.pop_main_marker, null);
                TextView mTitle = (TextView) layout.findViewById(R.id.tv_num_price);
                mTitle.setText("" + (i + 1));
                Bitmap distributeMarkerBitmap = Util.convertViewToBitmap(layout);
                mGDMarker = mGDMap.addMarker(new com.amap.api.maps.model.MarkerOptions()
                        .position(kmLatLng)
                        .anchor(0.5F, 0.5F)
                        .icon(com.amap.api.maps.model.BitmapDescriptorFactory.fromBitmap(distributeMarkerBitmap))
                        .draggable(true));
                mGDMarkerList.add(mGDMarker);
            }
        }

    }

    /**
     * 创建地图覆盖物
     */
    private void isShowMap() {
        // Adds an invisible grey circle with a 100,000,000 m radius at fixed coordinates to
        // whichever map mapType selects, and keeps it in mGoogleCircle or mGDcircle. It
        // dereferences the map object, so it must run after that map exists.
        if (mapType == 1) {
            Double latitude = 39.984059d;
            Double longitude = 116.307771d;
            com.google.android.gms.maps.model.LatLng mGoogleLLPosition = new com.google.android.gms.maps.model.LatLng(latitude, longitude);
            mGoogleCircle = mGoogleMap.addCircle(new CircleOptions()
                    .center(mGoogleLLPosition)//圆心在地图上的坐标，使用LatLng指定
                    .radius(100000000)//半径，以米为单位
                    .fillColor(Color.GRAY)//设置圆的填充颜色
                    .strokeColor(Color.GRAY)//设置圆的边框颜色
                    .visible(false)
                    .strokeWidth(15));//设置圆的边框宽度
        } else if (mapType == 0) {
            double latitude = 39.984059d;
            double longitude = 116.307771d;
            com.amap.api.maps.model.LatLng mGDLLPosition = new com.amap.api.maps.model.LatLng(latitude, longitude);
            mGDcircle = mGDMap.addCircle(new com.amap.api.maps.model.CircleOptions().center(mGDLLPosition)
                    .radius(100000000)
                    .fillColor(Color.GRAY)
                    .strokeColor(Color.GRAY)
                    .visible(false)
                    .strokeWidth(15));
        }
    }


    /**
     * 初始化地图
     */
    private void initMap(View mapView, Bundle savedInstanceState) {
        // Any throwable from either map SDK is caught and logged, so map setup cannot stop the
        // rest of the screen from showing.
        try {
            if (mapType == 1) {
                Bundle mapViewBundle = null;
                if (savedInstanceState != null) {
                    // The Google view restores its state only from the nested bundle stored under
                    // MAPVIEW_BUNDLE_KEY, not from the activity's whole bundle.
                    mapViewBundle = savedInstanceState.getBundle(MAPVIEW_BUNDLE_KEY);//取得保存的地图视图状态
                }
                mGoogleMapView = (MapView) mapView.findViewById(R.id.google_map);
                mGoogleMapView.onCreate(mapViewBundle);
                // The Google map object arrives later in GoogleOnMapReadyCallback, while the AMap
                // object is available at once from getMap below.
                mGoogleMapView.getMapAsync(new GoogleOnMapReadyCallback());

                // This client is connected in onStart and disconnected in onStop for app indexing.
                // It is created only for Google maps.
                mGoogleApiClient = new GoogleApiClient.Builder(mContext).addApi(AppIndex.API).build();
                mGoogleMapView.setVisibility(View.VISIBLE);
            } else if (mapType == 0) {
                mGDMapView = (TextureMapView) mapView.findViewById(R.id.gd_map);
                mGDMapView.onCreate(savedInstanceState);
                mGDMapView.setVisibility(View.VISIBLE);
                // This null check stops the AMap setup from running a second time on the same
                // screen.
                if (mGDMap == null) {
                    mGDMap = mGDMapView.getMap();
                    isShowMap();
                    if (mapMode == 0) {//底图模式选择
                        mapMode = 1;
                        mGDMap.setMapType(AMap.MAP_TYPE_NORMAL);
                    } else {
                        mapMode = 0;
                        mGDMap.setMapType(AMap.MAP_TYPE_SATELLITE);
                    }
                    mGDMap.setMapLanguage(Locale.getDefault().getLanguage());
                    UiSettings settings = mGDMap.getUiSettings();
                    settings.setZoomControlsEnabled(false);
                    settings.setMyLocationButtonEnabled(false);//隐藏内置定位
                    // With no route, a location client is created here but only started when the
                    // map activates the location source installed by setGDUpMap.
                    if (mGDLatLngList == null || mGDLatLngList.isEmpty()) {
                        mGDLocationClient = new AMapLocationClient(mContext);
                        mGDLocationClient.setLocationListener(new MyGDLocationListener());
                        setGDUpMap();
                    } else {
                        addGDMarkerPolyline();
                    }
                }
            }
        } catch (Throwable error) {
            Log.i(TAG, "initMap: AMap error: ", error);
        }
    }

    /**
     * Builds a completed VIEW action for app indexing. onStart passes it when the indexing session
     * starts and onStop passes it when the session ends.
     */
    public Action getIndexApiAction() {
        Thing object = new Thing.Builder()
                .setName("Main Page")
                .setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]"))
                .build();
        return new Action.Builder(Action.TYPE_VIEW)
                .setObject(object)
                .setActionStatus(Action.STATUS_TYPE_COMPLETED)
                .build();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only the Google branch forwards onStart: its MapView and API client both need it.
        if (mapType == 1) {
            if (mGoogleApiClient != null) {
                mGoogleApiClient.connect();
                AppIndex.AppIndexApi.start(mGoogleApiClient, getIndexApiAction());
            }
            if (mGoogleMapView != null) {
                mGoogleMapView.onStart();
            }

        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Forwards resume to whichever map view initMap created; with no route both are null and
        // nothing happens.
        if (mapType == 1) {
            if (mGoogleMapView != null) {
                mGoogleMapView.onResume();
            }
        } else if (mapType == 0) {
            if (mGDMapView != null) {
                mGDMapView.onResume();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapType == 1) {
            if (mGoogleMapView != null) {
                mGoogleMapView.onPause();
            }
        } else if (mapType == 0) {
            if (mGDMapView != null) {
                mGDMapView.onPause();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Ends the indexing session before disconnecting the client, the reverse of the order used
        // in onStart.
        if (mapType == 1) {
            if (mGoogleApiClient != null) {
                AppIndex.AppIndexApi.end(mGoogleApiClient, getIndexApiAction());
                mGoogleApiClient.disconnect();
            }
            if (mGoogleMapView != null) {
                mGoogleMapView.onStop();
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapType == 1) {
            if (mGoogleMapView != null) {
                mGoogleMapView.onLowMemory();
            }
        } else if (mapType == 0) {
            if (mGDMapView != null) {
                mGDMapView.onLowMemory();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mapType == 1) {
            if (mGoogleMapView != null) {
                mGoogleMapView.onDestroy();
            }
        } else if (mapType == 0) {
            // AMap location updates are stopped and the client released before the map view is
            // destroyed. Clearing the field prevents a second release.
            if (mGDLocationClient != null) {
                mGDLocationClient.stopLocation();
                mGDLocationClient.onDestroy();
                mGDLocationClient = null;
            }
            if (mGDMapView != null) {
                mGDMapView.onDestroy();
            }
        }
    }

    /***
     * 设置一些amap的属性
     */
    private void setGDUpMap() {
        // activate stores the map's listener and starts the location client through setUpMap;
        // MyGDLocationListener then feeds fixes to that listener. deactivate does nothing, so
        // updates run until onDestroy stops the client.
        mGDMap.setLocationSource(new LocationSource() {
            @Override
            public void activate(OnLocationChangedListener onLocationChangedListener) {
                mGDListener = onLocationChangedListener;
                setUpMap();
            }

            @Override
            public void deactivate() {
            }

        });// 设置定位监听
        MyLocationStyle mLocationStyle = new MyLocationStyle();
        mLocationStyle.myLocationIcon(com.amap.api.maps.model.BitmapDescriptorFactory.fromResource(R.drawable.icon_cursor));//设置定位图标
        // Transparent stroke and fill hide the accuracy circle, leaving only the cursor icon.
        mLocationStyle.strokeColor(Color.argb(0, 0, 0, 0));//设置精度圈边框颜色,透明
        mLocationStyle.radiusFillColor(Color.argb(0, 0, 0, 0));// 设置精度圈填充颜色,透明
        mGDMap.setMyLocationStyle(mLocationStyle);//设置定位蓝点的Style
        UiSettings settings = mGDMap.getUiSettings();
        settings.setZoomControlsEnabled(false);
        settings.setMyLocationButtonEnabled(false);// 隐藏内置定位按钮
        mGDMap.setMyLocationEnabled(true);// 显示定位层并可触发定位
        // 设置定位的类型为定位模式
        mGDMap.setMyLocationType(mGDMap.LOCATION_TYPE_LOCATE);
    }

    /**
     * 激活定位
     */
    private void setUpMap() {

        // Needs mGDLocationClient, which initMap creates before installing the location source.
        // The options ask for repeated battery-saving fixes every 10,000 ms, with addresses,
        // active Wi-Fi scans, GPS preferred and mock locations refused.
        mGDLocationOption = new AMapLocationClientOption();
        //设置定位模式为低功耗模式
        mGDLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);

        //是否返回地址信息
        mGDLocationOption.setNeedAddress(true);
        //设置是否只定位一次
        mGDLocationOption.setOnceLocation(false);
        //设置是否强制刷新WIFI
        mGDLocationOption.setWifiActiveScan(true);
        //设置是否允许模拟位置
        mGDLocationOption.setMockEnable(false);
        //设置定位间隔,单位毫秒
        mGDLocationOption.setInterval(1000 * 10);
        //是否优先使用GPS
        mGDLocationOption.setGpsFirst(true);

        //设置定位参数
        mGDLocationClient.setLocationOption(mGDLocationOption);
        //启动定位
        mGDLocationClient.startLocation();
    }

    /**
     * Feeds AMap fixes to the map when no route is shown.
     */
    public class MyGDLocationListener implements AMapLocationListener {

        @Override
        public void onLocationChanged(AMapLocation amapLocation) {
            // Fixes arriving before the map has activated its location source, or with a non-zero
            // error code, are dropped.
            if (mGDListener != null && amapLocation != null) {
                if (amapLocation != null
                        && amapLocation.getErrorCode() == 0) {
                    mGDListener.onLocationChanged(amapLocation);// 显示系统蓝点
                    com.amap.api.maps.model.LatLng mGDLatLngPosition = new com.amap.api.maps.model.LatLng(amapLocation.getLatitude(), amapLocation.getLongitude());
                    // The first good fix moves the camera to zoom 14. The isFirst flag is shared
                    // with the Google listener.
                    if (isFirst) {
                        mGDMap.moveCamera(com.amap.api.maps.CameraUpdateFactory.newLatLngZoom(mGDLatLngPosition, 14));
                        isFirst = false;
                    }
                }
            }
        }
    }

    /**
     * One heart sample. Its rate and time are fixed, and xAxis is filled later by
     * getHeartChartData with seconds since the sport start.
     */
    private class HeartRateInfo {
        final int heartRate;
        final long timestamp;
        int xAxis;

        HeartRateInfo(int heartRate, long timestamp) {
            this.heartRate = heartRate;
            this.timestamp = timestamp;
        }

    }

    /**
     * 获取配速数据
     */
    private void initPaceData() {
        // A fresh list on every call means refreshUI and refreshPaceUI always get a non-null list,
        // even with no record.
        paceList = new ArrayList<>();
        if (gpsPointDetailData == null) {

        } else {
            String paceArr = gpsPointDetailData.getArrTotalSpeed();
            if (!TextUtils.isEmpty(paceArr) && !paceArr.equals("0")) {
                String[] paceArrTemp = paceArr.split("&");
                for (String temp : paceArrTemp) {
                    // Items containing "-" are skipped, so they add nothing to the list or the
                    // bounds.
                    if (temp.contains("-")) {
                        continue;
                    }
                    // Each item is turned into seconds and converted per mile when imperial. If
                    // two items parse to 330 and 360, the bounds become 330 and 360 and the
                    // average (330+360)/2 = 345.
                    long pace = PaceUtils.string2Seconds(temp);
                    if (!isMetric) {//公制英制处理
                        pace = Utils.getUnit_pace(pace);
                    }
                    paceList.add(pace);
                }
                if (paceList.size() > 0) {
                    minPace = Collections.min(paceList);
                    maxPace = Collections.max(paceList);
                    long pace = 0;
                    for (Long p : paceList) {
                        pace += p;
                    }
                    // Integer division truncates, so 330 and 361 also give 345.
                    avgPace = pace / paceList.size();
                }
            } else {
                // With no split list, one overall pace from duration and distance fills all three
                // bounds but paceList stays empty, so refreshPaceUI hides the list. For example,
                // 1800 s over 5000 m gives 1800/5 = 360 s per km.
                double distance = gpsPointDetailData.getDistance();
                // The 0.001 m threshold keeps the division away from zero distance.
                if (distance > 0.001) {
                    long singlePace = (long) (Long.parseLong(gpsPointDetailData.getDuration()) / (distance / 1000));
                    if (!isMetric) {//公制英制处理
                        singlePace = Utils.getUnit_pace(singlePace);
                    }
                    minPace = singlePace;
                    maxPace = singlePace;
                    avgPace = singlePace;
                }
            }
        }
    }

    /**
     * 获取心率数据
     */
    private void initHeartRateData() {
        if (gpsPointDetailData == null) {
            return;
        }
        // -1 marks a stored value that is missing or cannot be parsed, which lets the code below
        // fill it from the samples.
        maxHeart = NumberUtils.parseInt(gpsPointDetailData.getMaxHeart(), -1);
        minHeart = NumberUtils.parseInt(gpsPointDetailData.getMinHeart(), -1);
        avgHeart = NumberUtils.parseInt(gpsPointDetailData.getAvgHeart(), -1);

        String heartArr = gpsPointDetailData.getArrheartRate();
        if (!TextUtils.isEmpty(heartArr) && !heartArr.equals("0")) {
            String[] heartArrTemp = heartArr.split("&");
            // Samples without their own timestamp are spaced evenly over the duration. With 600 s
            // and 4 samples the spacing is 150 s, giving start+150, +300, +450 and +600.
            double heartDivideDuration = 5d;
            String[] heartTimestampTemp = null;
            if (heartArrTemp.length > 0) {
                heartTimestampTemp = gpsPointDetailData.getArrHeartTimestamp().split("&");
                // The stored timestamp list is used only when its count matches the heart values.
                // A single unparseable entry falls back to that sample's synthesized time.
                if (heartTimestampTemp.length != heartArrTemp.length) {
                    heartTimestampTemp = null;
                }
                heartDivideDuration = mSportDuration * 1.0 / heartArrTemp.length;
            }
            for (int i = 0; i < heartArrTemp.length; i++) {
                int mHeart = NumberUtils.parseInt(heartArrTemp[i]);
                long heartTimestamp = (long) (mSportTimestamp + heartDivideDuration + i * heartDivideDuration);
                if (heartTimestampTemp != null) {
                    heartTimestamp = NumberUtils.parseLong(heartTimestampTemp[i], heartTimestamp);
                }
                heartListOrigin.add(new HeartRateInfo(mHeart, heartTimestamp));
            }
            // Sorting by time is needed for the binary searches below and for the per-interval
            // zone durations in getHeartDistributeData.
            Collections.sort(heartListOrigin, (o1, o2) -> (int)(o1.timestamp - o2.timestamp));
            HeartRateInfo maxHeartInfo = null;
            HeartRateInfo minHeartInfo = null;
            // Tracks the lowest positive sample, so zero readings are not taken as the minimum.
            HeartRateInfo minHeartInfoPositive = null;

            for (HeartRateInfo heartInfo : heartListOrigin) {
                if (maxHeartInfo == null) {
                    maxHeartInfo = heartInfo;
                } else {
                    if (heartInfo.heartRate > maxHeartInfo.heartRate) {
                        maxHeartInfo = heartInfo;
                    }
                }
                if (minHeartInfo == null) {
                    minHeartInfo = heartInfo;
                } else {
                    if (heartInfo.heartRate < minHeartInfo.heartRate) {
                        minHeartInfo = heartInfo;
                    }
                }
                if (heartInfo.heartRate > 0) {
                    if (minHeartInfoPositive == null) {
                        minHeartInfoPositive = heartInfo;
                    } else {
                        if (heartInfo.heartRate < minHeartInfoPositive.heartRate) {
                            minHeartInfoPositive = heartInfo;
                        }
                    }
                }
            }
            // The displayed list starts as a copy of the samples, and the stored extremes may be
            // spliced into it. heartListOrigin stays as measured for the zone times and the
            // average.
            heartListToShow.addAll(heartListOrigin);
            if (maxHeart <= 0) {// 如果记录中没有最大心率
                if (maxHeartInfo != null) {
                    maxHeart = maxHeartInfo.heartRate;
                }
            } else {
                // When the stored maximum differs from the sample maximum, a point with the stored
                // value goes at getMaxHeartTimeSec if that is positive, otherwise at the sample
                // maximum's time. The timestamp search replaces a sample at exactly that time or
                // inserts at the insertion point, which keeps the list sorted; a 150 at t=1300
                // with a stored 155 and no time becomes 155.
                if (maxHeartInfo != null && maxHeartInfo.heartRate != maxHeart) {// 如果记录中的最大心率不等于心率列表中的最大心率，则以记录中的数据为准
                    HeartRateInfo maxHeartInfoNew = null;
                    long maxHeartInfoNewTime = NumberUtils.parseLong(gpsPointDetailData.getMaxHeartTimeSec(), -1L);
                    if (maxHeartInfoNewTime > 0) {
                        maxHeartInfoNew = new HeartRateInfo(maxHeart, maxHeartInfoNewTime);
                        maxHeartInfo = maxHeartInfoNew;
                    } else {
                        maxHeartInfoNew = new HeartRateInfo(maxHeart, maxHeartInfo.timestamp);
                    }
                    int index = Collections.binarySearch(heartListToShow, maxHeartInfo, (o1, o2) -> (int) (o1.timestamp - o2.timestamp));
                    if (index < 0) {
                        heartListToShow.add(-index - 1, maxHeartInfoNew);
                    } else {
                        heartListToShow.set(index, maxHeartInfoNew);
                    }
                }
            }
            if (minHeart <= 0) {
                if (minHeartInfo != null) {
                    minHeart = minHeartInfo.heartRate;
                }
            } else {
                // A positive stored minimum that differs from the lowest positive sample is
                // spliced in the same way as the maximum, using getMinHeartTimeSec or the sample's
                // time.
                HeartRateInfo minHeartInfoNew = null;
                // 用于在列表中定位插入或替换位置的心率点
                HeartRateInfo minHeartInfoSearch = null;
                long minHeartInfoNewTime = NumberUtils.parseLong(gpsPointDetailData.getMinHeartTimeSec(), -1L);
                if (minHeart == 0 && minHeartInfo != null && minHeartInfo.heartRate != minHeart) {
                    if (minHeartInfoNewTime > 0) {
                        minHeartInfoNew = new HeartRateInfo(minHeart, minHeartInfoNewTime);
                        minHeartInfoSearch = minHeartInfoNew;
                    } else {
                        minHeartInfoNew = new HeartRateInfo(minHeart, minHeartInfo.timestamp);
                        minHeartInfoSearch = minHeartInfo;
                    }
                } else if (minHeartInfoPositive != null && minHeartInfoPositive.heartRate != minHeart) {
                    if (minHeartInfoNewTime > 0) {
                        minHeartInfoNew = new HeartRateInfo(minHeart, minHeartInfoNewTime);
                        minHeartInfoSearch = minHeartInfoNew;
                    } else {
                        minHeartInfoNew = new HeartRateInfo(minHeart, minHeartInfoPositive.timestamp);
                        minHeartInfoSearch = minHeartInfoPositive;
                    }
                }
                if (minHeartInfoSearch != null) {
                    int index = Collections.binarySearch(heartListToShow, minHeartInfoSearch, (o1, o2) -> (int) (o1.timestamp - o2.timestamp));
                    if (index < 0) {
                        heartListToShow.add(-index - 1, minHeartInfoNew);
                    } else {
                        heartListToShow.set(index, minHeartInfoNew);
                    }
                }
            }
            // A missing stored average becomes the truncated mean of the positive samples: 0, 100
            // and 121 give 221/2 = 110. It is 0 when no sample is positive.
            if (avgHeart <= 0) {
                long heartSum = 0;
                int validCount = 0;
                for (HeartRateInfo heartInfo : heartListOrigin) {
                    if (heartInfo.heartRate > 0) {
                        heartSum += heartInfo.heartRate;
                        validCount += 1;
                    }
                }
                if (validCount == 0) {
                    avgHeart = 0;
                } else {
                    avgHeart = (int) (heartSum / validCount);
                }
            }
        }

        // Runs even without a heart string; it returns early when fewer than two points are
        // available.
        getHeartChartData();
    }

    private void getHeartChartData() {
        // A single point cannot form a curve, so the entries stay empty and refreshHeartRateUI
        // shows the no-data text.
        if (heartListToShow.size() < 2) {
            return;
        }
        long divideDuration = mSportDuration / heartListToShow.size();
        long startTime = mSportTimestamp;
        if (startTime <= 0) {
            // Without a start time, the axis begins 5 s before the first sample.
            startTime = heartListToShow.get(0).timestamp - 5;
        }
        // 首先将时间转成x轴的值
        long nowDuration = 0L;//当前时间的累计运动时间
        for (HeartRateInfo heartInfo : heartListToShow) {
            // x is seconds since the start. Samples at or before the start instead advance by
            // duration divided by sample count, so they spread out rather than stacking at one x;
            // with 600 s and 4 points each step is 150.
            long duration = heartInfo.timestamp - startTime;
            if (duration <= 0) {
                nowDuration += divideDuration;
            } else {
                nowDuration = duration;
            }
            heartInfo.xAxis = (int) nowDuration;
        }

        int heartRateXAxisMax = heartListToShow.get(heartListToShow.size() - 1).xAxis;
        // x轴最大值按30秒向上取整
        heartRateXAxisMaxToShow = (int) ((mSportDuration + 30 - 1) / 30 * 30);
        if(heartRateXAxisMaxToShow<heartRateXAxisMax){
            heartRateXAxisMaxToShow = heartRateXAxisMax;
        }

        for (int i = 0; i < heartListToShow.size(); i++) {
            HeartRateInfo heartInfo = heartListToShow.get(i);
            // Zero readings are left out, so the curve skips them instead of dipping to zero.
            if (heartInfo.heartRate > 0) {
                Entry entry = new Entry();
                entry.setX(heartInfo.xAxis);
                entry.setY(heartInfo.heartRate);
                showNormalHeartData.add(entry);
            }
        }
        // A copy of the first point placed at x=0 makes the curve start at the left edge.
        if (showNormalHeartData.size() > 0) {
            Entry entry = showNormalHeartData.get(0).copy();
            entry.setX(0);
            showNormalHeartData.add(0, entry);
        }
    }

    /**
     * Folds NumberUtils.calcGCD over the list, so [60, 90, 150] gives gcd(60, 90) = 30 and then
     * gcd(30, 150) = 30. It needs a non-empty list because it reads the first element directly.
     */
    private long calcGCD(List<Long> timestamps) {
        long gcd = timestamps.get(0);
        for (int i = 1; i < timestamps.size(); i++) {
            gcd = NumberUtils.calcGCD(gcd, timestamps.get(i));
        }
        return gcd;
    }

    /**
     * Styling only. The x range 0..15 and y range -20..60 set here are defaults that
     * showHeartChartView overrides right after calling this.
     */
    private void setHeartChart() {
        chartHeart.setNoDataText("");
        chartHeart.setNoDataTextColor(getResources().getColor(R.color.device_status_text_color));
        chartHeart.setBackgroundColor(getResources().getColor(R.color.transparent));
        chartHeart.getDescription().setEnabled(false);//不显示图表描述

        chartHeart.setTouchEnabled(false);
        chartHeart.setDragEnabled(false);
        //enables/disables scaling for the chart on both axisses
        chartHeart.setScaleEnabled(false);
        //whether pinch-zoom is enabled. disabling this will result in double-axis zoom instead
        chartHeart.setPinchZoom(false);
        chartHeart.setDrawGridBackground(false);
        //The maximum distance in screen pixels away from an entry causing it to highlight.
        chartHeart.setMaxHighlightDistance(300);

        XAxis xAxis = chartHeart.getXAxis();
        xAxis.setLabelCount(16);
        xAxis.setAxisMinimum(0);
        xAxis.setAxisMaximum(15);
        xAxis.setTextColor(getResources().getColor(R.color.home_table_text_color));
        xAxis.setAxisLineColor(getResources().getColor(R.color.sub_text_color));
        xAxis.setDrawAxisLine(true);
        xAxis.setDrawGridLines(false);
        xAxis.setDrawLabels(true);
        xAxis.setEnabled(true);//if disabled,the axis and its entries will not be drawn
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        // x values are seconds, and only whole minutes get a label: 120 prints "2" and 90 prints
        // nothing.
        xAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                int xAxisLabel = (int) value;
                String label = "";
                if (xAxisLabel % 60 == 0) {//秒转成分钟显示
                    label = String.valueOf(xAxisLabel / 60);
                }
                Log.v("HeartReport", "x value=" + value + ", label=" + label);
                return label;
            }
        });

        YAxis leftAxis = chartHeart.getAxisLeft();
        leftAxis.setLabelCount(6, false);
        leftAxis.setTextColor(getResources().getColor(R.color.home_table_text_color));
        leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);//y轴标签显示位置
        leftAxis.setAxisLineColor(getResources().getColor(R.color.sub_text_color));
        leftAxis.setGridColor(getResources().getColor(R.color.home_table_text_color));
        leftAxis.setDrawGridLines(true);
        leftAxis.setDrawAxisLine(false);
        // The -20 floor leaves space under the curve, and the formatter below blanks every label
        // at or below zero.
        leftAxis.setAxisMinimum(-20);
        leftAxis.setAxisMaximum(60);
        leftAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                Log.d("HeartReport", "value=" + value);
                if (value <= 0) return "";
                int n = Math.round(value);
                // With more than four labels only multiples of 20 are printed, so 40 is shown and
                // 50 is blank. This method sets six labels.
                if (leftAxis.getLabelCount() > 4) {
                    if (n % 20 == 0) {
                        return String.valueOf(n);
                    } else {
                        return "";
                    }
                } else {
                    return String.valueOf(n);
                }
            }
        });

        YAxis rightAxis = chartHeart.getAxisRight();
        rightAxis.setEnabled(false);

        Legend l = chartHeart.getLegend();
        l.setEnabled(false);
    }

    /**
     * 设置心率曲线数据
     *
     * @param onlyIndex 数据集数量
     */
    private void setHeartChartData(int onlyIndex) {
        // Reuses the existing data sets when the chart already holds at least onlyIndex of them,
        // swapping showNormalHeartData into the first. Otherwise it builds the sets and attaches a
        // new LineData.
        if (chartHeart.getData() != null &&
                chartHeart.getData().getDataSetCount() >= onlyIndex) {
            for (int i = 0; i < onlyIndex; i++) {
                LineDataSet set = (LineDataSet) heartDataSets.get(i);
                if (set != null) {
                    if (i == 0) {
                        set.setValues(showNormalHeartData);
                    }
                    set.setDrawCircles(false);
                    // A one-point set cannot draw a line, so its point is drawn as a circle.
                    if (set.getValues() != null && set.getValues().size() <= 1) {
                        set.setDrawCircles(true);
                    }
                }
            }
            chartHeart.getData().notifyDataChanged();
            chartHeart.notifyDataSetChanged();

        } else {
            for (int i = 0; i < onlyIndex; i++) {
                LineDataSet set = null;
                if (i == 0) {
                    set = new LineDataSet(showNormalHeartData, "normal heart");
                    set.setColor(getResources().getColor(R.color.home_heart_text_color));
                    set.setCircleColor(getResources().getColor(R.color.home_heart_text_color));
                }
                // A horizontal Bezier with intensity 0.2 smooths the curve between samples.
                set.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
                set.setCubicIntensity(0.2f);
                set.setDrawFilled(false);
                set.setDrawCircles(false);
                if (set.getValues() != null && set.getValues().size() <= 1) {
                    set.setDrawCircles(true);
                }
                set.setLineWidth(1f);
                set.setCircleRadius(1f);
                set.setHighLightColor(Color.rgb(244, 117, 117));
                set.setFillColor(Color.WHITE);
                set.setFillAlpha(100);
                // setColors replaces the single colour set above with the five distribute colours.
                set.setColors(
                        getResources().getColor(R.color.distribute_color_1)
                        , getResources().getColor(R.color.distribute_color_2)
                        , getResources().getColor(R.color.distribute_color_3)
                        , getResources().getColor(R.color.distribute_color_4)
                        , getResources().getColor(R.color.distribute_color_5)
                );
                set.setDrawVerticalHighlightIndicator(false);
                set.setDrawHorizontalHighlightIndicator(false);
                set.setFillFormatter(new IFillFormatter() {
                    @Override
                    public float getFillLinePosition(ILineDataSet dataSet, LineDataProvider dataProvider) {
                        // Any fill reaches down to the left axis minimum, which is -20 after
                        // showHeartChartView.
                        return chartHeart.getAxisLeft().getAxisMinimum();
                    }
                });
                heartDataSets.add(set);
            }

            LineData data = new LineData(heartDataSets);
            data.setValueTextSize(9f);
            data.setDrawValues(false);//是否在线条节点上显示数据
            chartHeart.setData(data);
        }
    }

    private void showHeartChartView() {
        setHeartChart();
        XAxis xAxis = chartHeart.getXAxis();
        // The label count equals the x maximum in seconds, and the formatter blanks every value
        // that is not a whole minute.
        xAxis.setLabelCount(heartRateXAxisMaxToShow);
        xAxis.setAxisMinimum(0);
        xAxis.setAxisMaximum(heartRateXAxisMaxToShow);
        YAxis yAxisLeft = chartHeart.getAxisLeft();
        float maxHeartTemp = maxHeart;
        // Below 60, including the -1 used for missing data, the y range is fixed at -20..60.
        // Otherwise the maximum is (max/20 + 1)*20 in float, so 150 gives 170 and 160 gives 180.
        if(maxHeartTemp<60){
            yAxisLeft.setAxisMinimum(-20);
            yAxisLeft.setAxisMaximum(60);
        }else{
            float axisMax = (maxHeartTemp / 20 + 1) * 20;
            yAxisLeft.setAxisMinimum(-20);
            yAxisLeft.setAxisMaximum(axisMax);
        }
        setHeartChartData(1);
        chartHeart.invalidate();
    }

    /**
     * 运动心率区间：分布分钟数顺序和进度条颜色相关联.
     */
    private void getHeartDistributeData() {
        // Each sample's zone receives the time since the previous sample, and the first sample is
        // measured from the start. With start 1000 and samples at 1060 (110 bpm) and 1120 (130
        // bpm), zone one gets 60 s and zone two 60 s; intervals ending in a zero reading are
        // dropped.
        long preTimestamp = mSportTimestamp;
        int totalDuration_50 = 0;//<120
        int totalDuration_60 = 0;//<140
        int totalDuration_70 = 0;//<160
        int totalDuration_80 = 0;//<180
        int totalDuration_90 = 0;
        for (int k = 0; k < heartListOrigin.size(); k++) {
            HeartRateInfo heartInfo = heartListOrigin.get(k);
            long duration = heartInfo.timestamp - preTimestamp;
            preTimestamp = heartInfo.timestamp;
            if (heartInfo.heartRate > 0) {
                if (heartInfo.heartRate < 120) {
                    totalDuration_50 += duration;
                } else if (heartInfo.heartRate < 140) {
                    totalDuration_60 += duration;
                } else if (heartInfo.heartRate < 160) {
                    totalDuration_70 += duration;
                } else if (heartInfo.heartRate < 180) {
                    totalDuration_80 += duration;
                } else {
                    totalDuration_90 += duration;
                }
            }
        }
        // A negative zone total, which can come from timestamps earlier than the start, is
        // replaced by the duration left after the other four zones.
        if (totalDuration_50 < 0) {
            totalDuration_50 = (int) (mSportDuration - totalDuration_60 - totalDuration_70 - totalDuration_80 - totalDuration_90);
        }
        if (totalDuration_60 < 0) {
            totalDuration_60 = (int) (mSportDuration - totalDuration_50 - totalDuration_70 - totalDuration_80 - totalDuration_90);
        }
        if (totalDuration_70 < 0) {
            totalDuration_70 = (int) (mSportDuration - totalDuration_50 - totalDuration_60 - totalDuration_80 - totalDuration_90);
        }
        if (totalDuration_80 < 0) {
            totalDuration_80 = (int) (mSportDuration - totalDuration_50 - totalDuration_60 - totalDuration_70 - totalDuration_90);
        }
        if (totalDuration_90 < 0) {
            totalDuration_90 = (int) (mSportDuration - totalDuration_50 - totalDuration_60 - totalDuration_70 - totalDuration_80);
        }
        // Seconds become rounded minutes: 90 s gives 2 and 89 s gives 1.
        int heartMinutes_50 = Math.round(totalDuration_50 * 1.0f / 60);
        int heartMinutes_60 = Math.round(totalDuration_60 * 1.0f / 60);
        int heartMinutes_70 = Math.round(totalDuration_70 * 1.0f / 60);
        int heartMinutes_80 = Math.round(totalDuration_80 * 1.0f / 60);
        int heartMinutes_90 = Math.round(totalDuration_90 * 1.0f / 60);

        // Lowest zone first, matching the order of the beans below.
        int[] distributions = new int[]{heartMinutes_50, heartMinutes_60, heartMinutes_70, heartMinutes_80, heartMinutes_90};
        heartRateDistributeView.setValue(distributions);
        // initData always creates this list, so the adapter built in refreshUI gets the same list
        // back, filled in place.
        if (distributeBeans != null) {
            distributeBeans.clear();
            HeartDistributeBean distributeBean1 = new HeartDistributeBean();
            distributeBean1.minute = heartMinutes_50;
            HeartDistributeBean distributeBean2 = new HeartDistributeBean();
            distributeBean2.minute = heartMinutes_60;
            HeartDistributeBean distributeBean3 = new HeartDistributeBean();
            distributeBean3.minute = heartMinutes_70;
            HeartDistributeBean distributeBean4 = new HeartDistributeBean();
            distributeBean4.minute = heartMinutes_80;
            HeartDistributeBean distributeBean5 = new HeartDistributeBean();
            distributeBean5.minute = heartMinutes_90;
            distributeBeans.add(distributeBean1);
            distributeBeans.add(distributeBean2);
            distributeBeans.add(distributeBean3);
            distributeBeans.add(distributeBean4);
            distributeBeans.add(distributeBean5);
            heartDistributeAdapter.setDatas(distributeBeans);
            heartDistributeAdapter.notifyDataSetChanged();
        }
    }

    private void refreshHeartRateUI() {
        // Visibility depends on the chart entries rather than the raw samples, so a record whose
        // samples are all zero still shows the no-data text.
        if (showNormalHeartData == null || showNormalHeartData.isEmpty()) {
            llHeartRate.setVisibility(View.INVISIBLE);
            tvNoHeartData.setVisibility(View.VISIBLE);
            fl_heart_rate_content.setVisibility(View.GONE);
            ll_heart_rate_chart_title.setVisibility(View.GONE);
            ll_temp_heart_rate.setVisibility(View.VISIBLE);

        } else {
            llHeartRate.setVisibility(View.VISIBLE);
            tvNoHeartData.setVisibility(View.INVISIBLE);
            fl_heart_rate_content.setVisibility(View.VISIBLE);
            ll_heart_rate_chart_title.setVisibility(View.VISIBLE);
            ll_temp_heart_rate.setVisibility(View.GONE);
        }
    }

    private void refreshHeartRateDistributionUI() {
        // Uses the same test as refreshHeartRateUI, so the zones never show without a curve.
        if (showNormalHeartData == null || showNormalHeartData.isEmpty()) {
            divider_heart_rate_distribution.setVisibility(View.GONE);
            tv_heart_rate_distribution_title.setVisibility(View.GONE);
            heartRateDistributeView.setVisibility(View.GONE);
            gvHeartDistribute.setVisibility(View.GONE);
        } else {
            divider_heart_rate_distribution.setVisibility(View.VISIBLE);
            tv_heart_rate_distribution_title.setVisibility(View.VISIBLE);
            heartRateDistributeView.setVisibility(View.VISIBLE);
            gvHeartDistribute.setVisibility(View.VISIBLE);
        }
    }

    private void refreshPaceUI() {
        // Only the split list counts here. A single overall pace derived from distance leaves the
        // list hidden.
        if (paceList == null || paceList.size() <= 0) {
            lvPace.setVisibility(View.INVISIBLE);
            tvNoPaceData.setVisibility(View.VISIBLE);

            tv_pace_title.setVisibility(View.GONE);
            divider_pace.setVisibility(View.GONE);
            tvPeisuUnit.setVisibility(View.GONE);
            fl_pace_content.setVisibility(View.GONE);
        } else {
            lvPace.setVisibility(View.VISIBLE);
            tvNoPaceData.setVisibility(View.INVISIBLE);

            divider_pace.setVisibility(View.VISIBLE);
            tv_pace_title.setVisibility(View.VISIBLE);
            tvPeisuUnit.setVisibility(View.VISIBLE);
            fl_pace_content.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 按轨迹点的累计距离计算每公里的标记点
     */
    private void getKmLatLngFix() {
        // Walks the path adding up straight-line distances between neighbouring points. When the
        // sum reaches 1000 m, the next point gets a marker labelled with the running kilometre
        // count and the remainder carries over. Segments of 600 and 500 m give marker "1" with 100
        // m carried, while a single 2100 m segment raises the count by 2 at one marker.
        if (mapType == 1) {
            kmGoogleMap.clear();
            if (mGoogleLatLngList.size() > 1) {
                int kmIndex = 0;
                float distanceAdd = 0;
                for (int i = 0; i < mGoogleLatLngList.size(); i++) {
                    //点位间距
                    if (i == mGoogleLatLngList.size() - 1) {
                        // The last point has no successor to measure against.
                        break;
                    }
                    // Google points are copied into AMap LatLng objects only so that AMapUtils can
                    // measure the distance.
                    float distance = AMapUtils.calculateLineDistance(new com.amap.api.maps.model.LatLng(mGoogleLatLngList.get(i).latitude, mGoogleLatLngList.get(i).longitude), new com.amap.api.maps.model.LatLng(mGoogleLatLngList.get(i + 1).latitude, mGoogleLatLngList.get(i + 1).longitude));
                    distanceAdd += distance;
                    if (distanceAdd >= 1000) {
                        mGoogleLatLngKmList.add(mGoogleLatLngList.get(i + 1));
                        kmIndex += (int) distanceAdd / 1000;
                        kmGoogleMap.put("" + kmIndex, mGoogleLatLngList.get(i + 1));
                        distanceAdd = distanceAdd % (1000);
                    }
                }
            }

        } else {
            kmGDMap.clear();
            if (mGDLatLngList.size() > 1) {
                int kmIndex = 0;
                float distanceAdd = 0;
                for (int i = 0; i < mGDLatLngList.size(); i++) {
                    //点位间距
                    if (i == mGDLatLngList.size() - 1) {
                        break;
                    }
                    float distance = AMapUtils.calculateLineDistance(mGDLatLngList.get(i), mGDLatLngList.get(i + 1));
                    distanceAdd += distance;
                    if (distanceAdd >= 1000) {
                        mGDLatLngKmList.add(mGDLatLngList.get(i + 1));
                        kmIndex += (int) distanceAdd / 1000;
                        kmGDMap.put("" + kmIndex, mGDLatLngList.get(i + 1));
                        distanceAdd = distanceAdd % (1000);
                    }
                }
            }

        }
    }

}
