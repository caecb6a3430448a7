/*
 * Shows the details of one recorded workout. A header gives the sport type, start time and totals,
 * an optional map shows the route, and a list holds sections for steps, pace, heart rate,
 * altitude, swimming, a heart-rate curve, a heart-rate zone breakdown and a pace table. onCreate
 * reads the GpsPointDetailData passed in the intent, initData fills mDatas section by section and
 * prepares the track coordinates, and initView then hands mDatas to a SportMultiSectionAdapter.
 * The map stub is inflated only when a track exists and location permission is granted. mapType
 * then picks the AMap path or the Google Maps path, each of which either draws the route with
 * start, end and kilometre markers or follows the device location. Heart samples parsed once into
 * heartListOrigin feed both the curve and the zone breakdown, so the order in which those sections
 * are built matters.
 */
package com.valbelia.fundo.btnotification.newui2.sport;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polyline;
import com.chad.library.adapter.base.entity.SectionMultiEntity;
import com.obvelio.fundo.activity.BaseActivity;
import com.obvelio.utils.AMapPathSmoothTool;
import com.obvelio.utils.GMapPathSmoothTool;
import com.valbelia.bluetooth.utils.Log;
import com.obvelio.utils.NumberUtils;
import com.obvelio.utils.PaceUtils;
import com.github.mikephil.charting.data.Entry;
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
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.valbelia.fundo.btnotification.R;
import com.valbelia.fundo.btnotification.newui.sport.HeartDistributeBean;
import com.valbelia.fundo.btnotification.newui2.sport.entity.HeaderListItemEntity;
import com.valbelia.fundo.btnotification.newui2.sport.entity.SectionContentEntity;
import com.valbelia.fundo.btnotification.newui2.sport.entity.SectionMultiAltitudeEntity;
import com.valbelia.fundo.btnotification.newui2.sport.entity.SectionMultiHeartCurveEntity;
import com.valbelia.fundo.btnotification.newui2.sport.entity.SectionMultiHeartDistributeEntity;
import com.valbelia.fundo.btnotification.newui2.sport.entity.SectionMultiHeartEntity;
import com.valbelia.fundo.btnotification.newui2.sport.entity.SectionMultiPaceEntity;
import com.valbelia.fundo.btnotification.newui2.sport.entity.SectionMultiPaceTableEntity;
import com.valbelia.fundo.btnotification.newui2.sport.entity.SectionMultiStepEntity;
import com.valbelia.fundo.btnotification.newui2.sport.entity.SectionMultiSwimEntity;
import com.valbelia.fundo.view.NoScrollListView;
import com.valbelia.utils.ToastUtils;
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
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.Consumer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The map lifecycle callbacks below are forwarded to a map view only once isHavePermission has
 * been set, because the map views exist only after the permission callback has inflated the stub.
 */
public class SportDetailListActivity extends BaseActivity {
    private static final String TAG = SportDetailListActivity.class.getSimpleName();
    /**
     * Key of the nested bundle in the saved instance state that holds the Google MapView's own
     * state; initMap reads it back before calling onCreate on the view.
     */
    private static final String MAPVIEW_BUNDLE_KEY = "MapViewBundleKey";
    /**
     * String resource ids for sport names, indexed by the numeric sport type minus one in
     * initHeaderView.
     */
    private static final int[] SECTION_STRINGS = SportExpandableHistoryAdapterUI2.SECTION_STRINGS_WATCH;
    /**
     * Lower bound used to treat double values such as distance and calories as non-zero, so that
     * tiny rounding leftovers do not produce rows or a pace value.
     */
    private static final double THRESHOLD = 0.000001;

    @BindView(R.id.ll_left)
    LinearLayout llLeft;
    @BindView(R.id.ll_middle)
    LinearLayout llMiddle;
    @BindView(R.id.iv_left)
    ImageView ivLeft;
    @BindView(R.id.tv_title)
    TextView tvTitle;
    @BindView(R.id.iv_right)
    ImageView ivRight;
    @BindView(R.id.tv_left)
    TextView tvLeft;
    @BindView(R.id.tv_right)
    TextView tvRight;
    @BindView(R.id.ll_right)
    LinearLayout llRight;
    @BindView(R.id.title_divider)
    View titleDivider;
    /**
     * The only list on screen: the adapter renders mDatas below a header view that holds the sport
     * name, date, totals and the map stub.
     */
    @BindView(R.id.rv_sport_detail)
    RecyclerView rv_sport_detail;

    /**
     * Found in the header by initHeaderView and inflated at most once from the permission
     * callback; after inflation it has no parent, which is what the guard in onCreate checks.
     */
    ViewStub vsMapContainer;
    TextView tvSportType;
    TextView tvSportDate;
    /**
     * Shows the distance, duration and calorie rows built in initHeaderView; rows without data are
     * left out.
     */
    NoScrollListView lvHeaderList;

    /**
     * The workout record read from the intent extra "Vo"; every builder below reads its values
     * from it, and most methods return early when it is null.
     */
    GpsPointDetailData gpsPointDetailData;

    /**
     * Section titles and section contents in display order; each init*Data method appends a title
     * entity followed by its content entities, and the adapter shows them in that order.
     */
    List<SectionMultiEntity> mDatas;
    SportMultiSectionAdapter mAdapter;

    private GoogleApiClient mGoogleApiClient;
    private MapView mGoogleMapView;

    private TextureMapView mGDMapView = null;

    private double GPS_PI = 3.1415926535897932384626;
    private GoogleMap mGoogleMap;
    private Marker mGoogleMarker;// 点
    private com.google.android.gms.maps.model.Circle mGoogleCircle;// 圆
    private com.google.android.gms.maps.model.Polyline mGooglePolyline;// 线
    private int mapType = 0;//0：AMap, 1:GoogleMap
    /**
     * Read from preferences in initData; a stored 0 selects the normal map and any other value
     * selects satellite, after which initMap or onMapReady flips the field.
     */
    private int mapMode = 0; // 地图样式
    /**
     * Shared by both location listeners so that the camera is moved only on the first location
     * fix, whichever map is in use.
     */
    private Boolean isFirst = true;
    private MyGoogleLocationListener myGooleLocationListener;
    /**
     * KM values taken from the extras of track points; gpsLat and gpsLon hold every track point
     * after the optional speed filter and coordinate conversion.
     */
    private List<Integer> mKmList = new ArrayList<>();
    private List<Double> gpsLat = new ArrayList<>();
    private List<Double> gpsLon = new ArrayList<>();
    /**
     * Coordinates used for kilometre markers when the device type is not "2"; they come from the
     * KM extras or from points reloaded from the database.
     */
    private List<Double> gpsKmLat = new ArrayList<>();
    private List<Double> gpsKmLon = new ArrayList<>();
    /**
     * Maps a kilometre label to its point on the route; being a LinkedHashMap, it gives back the
     * entries in route order when the markers are drawn.
     */
    Map<String, LatLng> kmGoogleMap = new LinkedHashMap<>();
    /**
     * Filled only when mapType is 1; getLatLng may replace it with the smoothed list, so later
     * readers must not keep an older reference.
     */
    List<LatLng> mGoogleLatLngList = new ArrayList<>();//存储经纬度集合
    List<LatLng> mGoogleLatLngKmList = new ArrayList<>();//存储经纬度集合
    private List<Marker> mGoogleMarkerList = new ArrayList<>();
    private Marker mGoogleOriginStartMarker, mGoogleOriginEndMarker;// 点

    /**
     * The AMap counterpart of kmGoogleMap, filled by getKmLatLngFix when mapType is not 1.
     */
    Map<String, com.amap.api.maps.model.LatLng> kmGDMap = new LinkedHashMap<>();
    /**
     * Filled only when mapType is not 1, and possibly replaced by the smoothed list; an empty list
     * makes initMap start live location instead of drawing a route.
     */
    List<com.amap.api.maps.model.LatLng> mGDLatLngList = new ArrayList<>();//存储经纬度集合
    List<com.amap.api.maps.model.LatLng> mGDLatLngKmList = new ArrayList<>();//存储经纬度集合
    com.amap.api.maps.model.Marker mGDMarker = null;
    private List<com.amap.api.maps.model.Marker> mGDMarkerList = new ArrayList<>();
    private AMap mGDMap = null;

    private Polyline mGDpolyline;// 画线的
    private Circle mGDcircle;// 画圆的
    /**
     * Set by LocationSource.activate in setGDUpMap; MyGDLocationListener passes each successful
     * fix to it so that AMap draws the location dot.
     */
    private LocationSource.OnLocationChangedListener mGDListener;
    private AMapLocationClient mGDLocationClient;
    private AMapLocationClientOption mGDLocationOption;

    /**
     * Used for Chinese and Japanese locales (year first); sdfForeign puts the day first for every
     * other locale.
     */
    SimpleDateFormat sdf = Utils.setSimpleDateFormat("yyyy-MM-dd HH:mm");
    SimpleDateFormat sdfForeign = new SimpleDateFormat("dd-MM-yyyy HH:mm");
    boolean isMetric;
    RxPermissions rxPermissions;
    /**
     * Written only by the permission callback in onCreate; while it is false no lifecycle call
     * reaches a map view.
     */
    boolean isHavePermission;


    private DBHelper dbHelper;
    /**
     * Workout start in seconds since the epoch; mSportDuration is the workout length in seconds,
     * parsed from the duration string.
     */
    long mSportTimestamp;
    long mSportDuration;

    /**
     * Right end of the heart-rate chart's X axis in seconds, computed in getHeartChartData and
     * handed to the curve entity.
     */
    private int heartRateXAxisMaxToShow;
    /**
     * Positive heart samples sorted by time; heartListToShow starts as a copy of it and may gain
     * synthetic points for the reported maximum and minimum.
     */
    private List<HeartRateInfo> heartListOrigin = new ArrayList<>();
    private List<HeartRateInfo> heartListToShow = new ArrayList<>();
    /**
     * The chart data handed to the curve entity; whether showNormalHeartData is empty decides if
     * both the curve section and the distribution section appear.
     */
    List<ILineDataSet> heartDataSets;
    List<Entry> showNormalHeartData;


    /**
     * initData must run before initView, because the adapter is created over mDatas and the header
     * reads the record; the map is set up last, only after permission is granted.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui2_activity_sport_detail_list);
        ButterKnife.bind(this);
        initData();
        initView();
        initEvent();

        // Permission is asked only when getLatLng produced coordinates; with no track there is no
        // map, and isHavePermission stays false.
        rxPermissions = new RxPermissions(this);
        if (null != gpsLat && null != gpsLon && !gpsLat.isEmpty() && !gpsLon.isEmpty()) {

            rxPermissions.request(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION)
                    .subscribe(new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean aBoolean) throws Exception {
                            isHavePermission = aBoolean;
                            if (isHavePermission) {
                                // A ViewStub can be inflated only once, and after inflation it has
                                // no parent, so this check stops a second inflation if the
                                // callback runs again.
                                if (null != vsMapContainer && vsMapContainer.getParent() != null) {
                                    View view = vsMapContainer.inflate();
                                    // savedInstanceState is captured by the callback so that the
                                    // map views can restore their state even though the setup runs
                                    // later.
                                    initMap(view, savedInstanceState);
                                }
                            } else {
                                // On denial only a toast is shown; the stub stays uninflated and
                                // the list still shows all sections.
                                ToastUtils.showShort(SportDetailListActivity.this, R.string.permission_deny);
                            }
                        }
                    });
        }
    }

    /**
     * Fills the fields in dependency order: the record and the unit and map preferences first,
     * then the coordinates, which need mapType, then the start time and duration, which the heart
     * sections need before initContentData builds the list.
     */
    private void initData() {
        if (null == mDatas) {
            mDatas = new ArrayList<>();
        }
        dbHelper = DBHelper.getInstance(mContext);

        if (getIntent() != null) {
            // The cast assumes the extra was put as a GpsPointDetailData; if the extra is absent,
            // the record stays null and no sections are built.
            gpsPointDetailData = (GpsPointDetailData) getIntent().getSerializableExtra("Vo");
        }

        // The preference defaults to "YES", so metric units are used when nothing was saved.
        isMetric = "YES".equals(SharedPreUtil.getParam(mContext, "USER", "METRIC", "YES"));

        mapMode = Utils.toint(SharedPreUtil.readPre(mContext, "USER", "TV_MOTIONSETTING_MAPSETTING")); // 地图样式
        mapType = Utils.toint(SharedPreUtil.readPre(mContext, "USER", "TV_MOTIONSETTING_MAPTOWSETTING")); //0：AMap, 1:GoogleMap
        // Must come after mapType is read, since getLatLng fills only the coordinate list for the
        // selected map.
        getLatLng();


        if (heartDataSets == null) {
            heartDataSets = new ArrayList<>();
        }
        if (showNormalHeartData == null) {
            showNormalHeartData = new ArrayList<>();
        }

        if (gpsPointDetailData != null) {
            // The start Date is turned from milliseconds into seconds; heart sample times and the
            // stored max and min heart times are compared with it on that scale.
            mSportTimestamp = gpsPointDetailData.getStartTime().getTime() / 1000L;
            mSportDuration = NumberUtils.parseLong(gpsPointDetailData.getDuration());
        }

        initContentData();
    }

    /**
     * The order of the calls fixes the order of the sections on screen, and initHeartCurveData
     * must run before initHeartDistributeData because it fills heartListOrigin and
     * showNormalHeartData.
     */
    private void initContentData() {
        if (gpsPointDetailData == null) {
            return;
        }

        // Sport types for which isShowPaceStepContent is true get both step and pace sections;
        // type "11" gets only the pace section; every other type gets neither.
        if (isShowPaceStepContent()) {
            initStepData();
            initPaceData();
        } else if (isCycling()) { //骑行只有速度
            initPaceData();
        }
        initHeartData();
        if (isShowAltitudeContent()) {
            initClimbData();
        }
        // These builders run for every sport type and each one decides for itself, from the data,
        // whether to add a section.
        initSwimData();
        initHeartCurveData();
        initHeartDistributeData();
        initPaceTableData();
    }

    /**
     * True only for sport type "11"; it reads the record without a null check, so it is called
     * only after initContentData has checked it.
     */
    private boolean isCycling() {
        return "11".equals(gpsPointDetailData.getSportType());
    }

    //是否显示步频，步幅，配速类别
    private boolean isShowPaceStepContent() {
        // Returns true for every sport type string not in the excluded list, which includes
        // unknown or null types; it returns false only for the listed codes or when there is no
        // record.
        if (gpsPointDetailData == null) {
            return false;
        }
        return !"8".equals(gpsPointDetailData.getSportType())
                && !"9".equals(gpsPointDetailData.getSportType())
                && !"10".equals(gpsPointDetailData.getSportType())
                && !"11".equals(gpsPointDetailData.getSportType())
                && !"12".equals(gpsPointDetailData.getSportType())
                && !"13".equals(gpsPointDetailData.getSportType())
                && !"14".equals(gpsPointDetailData.getSportType())
                && !"15".equals(gpsPointDetailData.getSportType())
                && !"16".equals(gpsPointDetailData.getSportType())
                && !"17".equals(gpsPointDetailData.getSportType())
                && !"18".equals(gpsPointDetailData.getSportType())
                && !"19".equals(gpsPointDetailData.getSportType())
                && !"20".equals(gpsPointDetailData.getSportType())
                && !"22".equals(gpsPointDetailData.getSportType())
                && !"23".equals(gpsPointDetailData.getSportType())
                && !"25".equals(gpsPointDetailData.getSportType())
                && !"27".equals(gpsPointDetailData.getSportType())
                && !"29".equals(gpsPointDetailData.getSportType())
                && !"30".equals(gpsPointDetailData.getSportType());
    }

    //是否爬高类别
    private boolean isShowAltitudeContent() {
        // Altitude is shown only for sport types "4" and "26", and even then initClimbData may add
        // nothing.
        if (gpsPointDetailData == null) {
            return false;
        }
        return "4".equals(gpsPointDetailData.getSportType()) || "26".equals(gpsPointDetailData.getSportType());
    }

    /**
     * Adds a step section only when there is a step count or a positive cadence; the title goes
     * first, then the count, then the cadence, each only if present.
     */
    private void initStepData() {
        String step = gpsPointDetailData.getStep();
        Long avgCadence = gpsPointDetailData.getAvgCadence();

        SectionMultiStepEntity stepContent = null, stepFrequency = null;
        boolean showStepContent = false;
        // An empty step string and "0" both count as no data, so the step count entry is left out.
        if (TextUtils.isEmpty(step) || "0".equals(step)) {

        } else {
            SectionContentEntity stepContentEntity = new SectionContentEntity();
            stepContentEntity.stepType = 1;
            stepContentEntity.stepValue = step;
            stepContentEntity.stepTitle = getResources().getString(R.string.stepnumber);
            stepContentEntity.stepValueUnit = getResources().getString(R.string.everyday_pace);
            stepContent = new SectionMultiStepEntity(stepContentEntity);
            showStepContent = true;
        }

        // A null or non-positive average cadence leaves out the cadence entry.
        if (avgCadence == null || avgCadence <= 0) {
        } else {
            SectionContentEntity stepFrequencyEntity = new SectionContentEntity();
            stepFrequencyEntity.stepType = 2;
            stepFrequencyEntity.stepValue = String.valueOf(avgCadence);
            stepFrequencyEntity.stepTitle = getResources().getString(R.string.step_frequency);
            stepFrequencyEntity.stepValueUnit = getResources().getString(R.string.detailed_step_minute);
            stepFrequency = new SectionMultiStepEntity(stepFrequencyEntity);
            showStepContent = true;
        }

        if (showStepContent) {
            // The title entity is built with the header flag and a label only; content entities
            // carry a filled SectionContentEntity.
            SectionMultiStepEntity stepTitle = new SectionMultiStepEntity(true, getResources().getString(R.string.the_pace_text));
            mDatas.add(stepTitle);

            if (stepContent != null) {
                mDatas.add(stepContent);
            }
            if (stepFrequency != null) {
                mDatas.add(stepFrequency);
            }
        }
    }

    /**
     * Builds up to three pace rows, fastest, average and slowest, using stored pace strings in
     * metric mode and values converted with Utils.getUnit_pace otherwise.
     */
    private void initPaceData() {
        String paceUnit;
        // The unit suffix is a slash followed by the kilometre or the mile string and is shared by
        // all three rows.
        if (isMetric) {
            paceUnit = "/" + getResources().getString(R.string.kilometer);
        } else {
            paceUnit = "/" + getResources().getString(R.string.unit_mi);
        }

        String strMinPaceString = gpsPointDetailData.getMinPace();
        String strMaxPaceString = gpsPointDetailData.getMaxPace();
        String strAvgips = gpsPointDetailData.getAvgPace();

        // Both pace strings become seconds per unit so that they can be compared; a larger number
        // of seconds means a slower pace.
        long mMaxPace = PaceUtils.string2Seconds(strMaxPaceString);
        long mMinPace = PaceUtils.string2Seconds(strMinPaceString);

        // Normalises the pair so that strMinPaceString and mMaxPace hold the smaller number of
        // seconds, and strMaxPaceString and mMinPace the larger. Example: min "05'00''" (300) and
        // max "07'00''" (420) take the else branch, so mMaxPace becomes 300. With the strings the
        // other way round, the strings are swapped instead.
        if (mMaxPace < mMinPace) {
            String temp = strMinPaceString;
            strMinPaceString = strMaxPaceString;
            strMaxPaceString = temp;
        } else {
            long temp = mMinPace;
            mMinPace = mMaxPace;
            mMaxPace = temp;
        }

        SectionMultiPaceEntity maxPaceContent = null, minPaceContent = null, avgPaceContent = null;
        boolean showPaceContent = false;
        // The fast row uses the smaller-seconds value; an empty string, "0" or "00'00''" counts as
        // no data and leaves the row out.
        if (TextUtils.isEmpty(strMinPaceString) || "0".equals(strMinPaceString) || "00'00''".equals(strMinPaceString)) {

        } else {
            SectionContentEntity maxPaceContentEntity = new SectionContentEntity();
            maxPaceContentEntity.paceType = 1;
            maxPaceContentEntity.paceTitle = getResources().getString(R.string.pace_fast);
            if (isMetric) {
                maxPaceContentEntity.paceValue = strMinPaceString;
            } else {
                // In imperial mode the fast row is rebuilt from the numeric seconds, converted by
                // Utils.getUnit_pace and formatted back with PaceUtils.seconds2mmss.
                maxPaceContentEntity.paceValue = PaceUtils.seconds2mmss(Utils.getUnit_pace(mMaxPace));
            }
            maxPaceContentEntity.paceValueUnit = paceUnit;
            maxPaceContent = new SectionMultiPaceEntity(maxPaceContentEntity);
            showPaceContent = true;
        }

        // The average row reads getAvgPace directly and, for imperial units, parses it to seconds
        // again before converting it.
        if (TextUtils.isEmpty(strAvgips) || "0".equals(strAvgips) || "00'00''".equals(strAvgips)) {

        } else {
            SectionContentEntity avgPaceEntity = new SectionContentEntity();
            avgPaceEntity.paceType = 2;
            avgPaceEntity.paceTitle = getResources().getString(R.string.pace_avg);
            if (isMetric) {
                avgPaceEntity.paceValue = gpsPointDetailData.getAvgPace();
            } else {
                avgPaceEntity.paceValue = PaceUtils.seconds2mmss(Utils.getUnit_pace(PaceUtils.string2Seconds(gpsPointDetailData.getAvgPace())));
            }
            avgPaceEntity.paceValueUnit = paceUnit;
            avgPaceContent = new SectionMultiPaceEntity(avgPaceEntity);
            showPaceContent = true;
        }

        // The slow row uses the larger-seconds value after the normalisation above, and its
        // imperial value comes from mMinPace.
        if (TextUtils.isEmpty(strMaxPaceString) || "0".equals(strMaxPaceString) || "00'00''".equals(strMaxPaceString)) {

        } else {
            SectionContentEntity minPaceEntity = new SectionContentEntity();
            minPaceEntity.paceType = 3;
            minPaceEntity.paceTitle = getResources().getString(R.string.pace_slow);
            if (isMetric) {
                minPaceEntity.paceValue = strMaxPaceString;
            } else {
                minPaceEntity.paceValue = PaceUtils.seconds2mmss(Utils.getUnit_pace(mMinPace));
            }
            minPaceEntity.paceValueUnit = paceUnit;
            minPaceContent = new SectionMultiPaceEntity(minPaceEntity);
            showPaceContent = true;
        }

        // The title is added only when at least one row exists, followed by the fast, average and
        // slow rows in that order.
        if (showPaceContent) {
            SectionMultiPaceEntity paceTitle = new SectionMultiPaceEntity(true, getResources().getString(R.string.detailed_speed));
            mDatas.add(paceTitle);

            if (maxPaceContent != null) {
                mDatas.add(maxPaceContent);
            }
            if (avgPaceContent != null) {
                mDatas.add(avgPaceContent);
            }
            if (minPaceContent != null) {
                mDatas.add(minPaceContent);
            }
        }
    }

    /**
     * Values are parsed with -1 as the default so that missing or unparsable values count as
     * absent; each row appears only when its value is positive.
     */
    private void initHeartData() {
        int heartRateMax = NumberUtils.parseInt(gpsPointDetailData.getMaxHeart(), -1);
        int heartRateMin = NumberUtils.parseInt(gpsPointDetailData.getMinHeart(), -1);
        int heartRateAvg = NumberUtils.parseInt(gpsPointDetailData.getAvgHeart(), -1);
        // When the average is missing, getHeartRate is used instead; the curve section below does
        // not use this fallback.
        if (heartRateAvg <= 0) {
            heartRateAvg = NumberUtils.parseInt(gpsPointDetailData.getHeartRate(), -1);
        }
        String unitHeart = getResources().getString(R.string.times_minute);


        SectionMultiHeartEntity maxContent = null, minContent = null, avgContent = null;
        boolean showHeartContent = false;
        if (heartRateMax > 0) {
            SectionContentEntity maxEntity = new SectionContentEntity();
            maxEntity.heartType = 1;
            maxEntity.heartTitle = getResources().getString(R.string.detailed_maximum_heart_rate);
            maxEntity.heartValue = Utils.setformat(0, heartRateMax);
            maxEntity.heartValueUnit = unitHeart;
            maxContent = new SectionMultiHeartEntity(maxEntity);
            showHeartContent = true;
        }

        if (heartRateAvg > 0) {
            SectionContentEntity avgEntity = new SectionContentEntity();
            avgEntity.heartType = 2;
            avgEntity.heartTitle = getResources().getString(R.string.detailed_average_heart_rate);
            avgEntity.heartValue = Utils.setformat(0, heartRateAvg);
            avgEntity.heartValueUnit = unitHeart;
            avgContent = new SectionMultiHeartEntity(avgEntity);
            showHeartContent = true;
        }

        if (heartRateMin > 0) {
            SectionContentEntity minEntity = new SectionContentEntity();
            minEntity.heartType = 3;
            minEntity.heartTitle = getResources().getString(R.string.detailed_minimum_heart_rate);
            minEntity.heartValue = Utils.setformat(0, heartRateMin);
            minEntity.heartValueUnit = unitHeart;
            minContent = new SectionMultiHeartEntity(minEntity);
            showHeartContent = true;
        }

        // Rows are added after the title in the order maximum, average, minimum, leaving out any
        // that are absent.
        if (showHeartContent) {
            SectionMultiHeartEntity title = new SectionMultiHeartEntity(true, getResources().getString(R.string.heart_rate));
            mDatas.add(title);

            if (maxContent != null) {
                mDatas.add(maxContent);
            }
            if (avgContent != null) {
                mDatas.add(avgContent);
            }
            if (minContent != null) {
                mDatas.add(minContent);
            }
        }

    }

    /**
     * Adds the altitude section only when altitude samples exist and, except for watch type 3,
     * when the workout also has GPS data.
     */
    private void initClimbData() {
        boolean isHasGPS = false;

        String arrLats = gpsPointDetailData.getArrLat().trim();
        String arrLngs = gpsPointDetailData.getArrLng().trim();
        // Empty, "0" or "&" coordinate strings mean the record has no inline track, so the
        // GPSInterconn table is checked for a row with the current device address and this start
        // time; limit(1).count() only tests whether such a row exists.
        if ((TextUtils.isEmpty(arrLats) || "0".equals(arrLats) || TextUtils.isEmpty(arrLngs) || "0".equals(arrLngs) || "&".equals(arrLats) || "&".equals(arrLngs))) {
            Date time = gpsPointDetailData.getStartTime();
            long l = dbHelper.getGpsInterconnDao().queryBuilder().where(GPSInterconnDao.Properties.Mac.eq(SharedPreUtil.getDeviceAddress(BTNotificationApplication.getInstance()))).where(GPSInterconnDao.Properties.SportStartTime.eq(time)).limit(1).count();
            if (l > 0) {
                isHasGPS = true;
            } else {
                isHasGPS = false;
            }
        } else {
            isHasGPS = true;
        }

        boolean isHasAltitude = false;
        // The altitude string must contain "&", so a single value without a separator is treated
        // as no altitude data.
        String arraltitude = gpsPointDetailData.getArraltitude().trim();
        if (!(TextUtils.isEmpty(arraltitude) || "0".equals(arraltitude) || "&".equals(arraltitude)) && arraltitude.contains("&")) {
            isHasAltitude = true;
        }

        // For any watch type other than 3, altitude without GPS data is dropped; watch type 3
        // keeps altitude alone.
        if (SharedPreUtil.getWatchType(BTNotificationApplication.getInstance()) != 3) {
            if (!(isHasGPS && isHasAltitude)) {
                isHasAltitude = false;
            }
        }

        if (!isHasAltitude) {
            return;
        }
        List<Double> arrialArr = new ArrayList<>();
        // Samples that cannot be parsed are skipped without notice, so the list may be shorter
        // than the split array.
        String[] arraArray = arraltitude.split("&");// 海拔数组
        if (arraArray != null) {
            for (String tmp : arraArray) {
                try {
                    arrialArr.add(Double.parseDouble(tmp));
                } catch (Throwable e) {
                }
            }
        }

        // If every sample failed to parse, nothing is added, which also keeps Collections.min and
        // max from running on an empty list.
        if (arrialArr.isEmpty()) {
            return;
        }
        double tmpLowAlt;// 最低海拔
        double tmpHighAlt;// 最高海拔
        double gain = 0;// 累计爬升高度
        double loss = 0;// 累计下降高度
        tmpLowAlt = Collections.min(arrialArr);
        tmpHighAlt = Collections.max(arrialArr);


        // Sums the rises between neighbouring samples. Example: 10, 12, 11, 15 gives rises of 2
        // and 4, so the climb is 6, while the single drop of 1 goes into loss.
        for (int i = 1; i < arrialArr.size(); i++) {
            final double off = arrialArr.get(i) - arrialArr.get(i - 1);
            if (off > 0) {
                gain += off;
            } else if (off < 0) {
                loss += off; // loss已经带有-号了
            }
        }
        loss = Math.abs(loss);

        // The section holds the title, the highest altitude, the lowest altitude and the
        // cumulative climb, all in metres.
        SectionContentEntity maxAltitudeEntity = new SectionContentEntity();
        maxAltitudeEntity.altitudeType = 1;
        maxAltitudeEntity.altitudeTitle = getResources().getString(R.string.highest_altitude);
        maxAltitudeEntity.altitudeValue = Utils.setformat(2, tmpHighAlt);
        maxAltitudeEntity.altitudeValueUnit = "m";
        SectionMultiAltitudeEntity maxAltitudeContent = new SectionMultiAltitudeEntity(maxAltitudeEntity);

        SectionContentEntity minAltitudeEntity = new SectionContentEntity();
        minAltitudeEntity.altitudeType = 2;
        minAltitudeEntity.altitudeTitle = getResources().getString(R.string.lowest_altitude);
        minAltitudeEntity.altitudeValue = Utils.setformat(2, tmpLowAlt);
        minAltitudeEntity.altitudeValueUnit = "m";
        SectionMultiAltitudeEntity minAltitudeContent = new SectionMultiAltitudeEntity(minAltitudeEntity);

        SectionContentEntity climbAltitudeEntity = new SectionContentEntity();
        climbAltitudeEntity.altitudeType = 3;
        climbAltitudeEntity.altitudeTitle = getResources().getString(R.string.detailed_cumulative_climb);
        climbAltitudeEntity.altitudeValue = Utils.setformat(0, gain);
        climbAltitudeEntity.altitudeValueUnit = "m";
        SectionMultiAltitudeEntity climbData = new SectionMultiAltitudeEntity(climbAltitudeEntity);

        SectionMultiAltitudeEntity title = new SectionMultiAltitudeEntity(true, getResources().getString(R.string.altitude_text));
        mDatas.add(title);
        mDatas.add(maxAltitudeContent);
        mDatas.add(minAltitudeContent);
        mDatas.add(climbData);
    }

    /**
     * Adds a swim count section only for sport type "18" when the count value is present and not
     * "0".
     */
    private void initSwimData() {
        boolean isShowSwim = false;

        //游泳类型
        if ("18".equals(gpsPointDetailData.getSportType())) {
            // Watch type 3 stores the swim count in getmCurrentSpeed, and other watches store it
            // in getStep; the same choice is made again when the value is filled in.
            if (SharedPreUtil.getWatchType(mContext) == 3) {
                if (!TextUtils.isEmpty(gpsPointDetailData.getmCurrentSpeed()) && !"0".equals(gpsPointDetailData.getmCurrentSpeed())) {
                    isShowSwim = true;
                }
            } else {
                if (!TextUtils.isEmpty(gpsPointDetailData.getStep()) && !"0".equals(gpsPointDetailData.getStep())) {
                    isShowSwim = true;
                }
            }
        }

        if (isShowSwim) {
            SectionMultiSwimEntity title = new SectionMultiSwimEntity(true, getResources().getString(R.string.sportshistory_youyong));
            mDatas.add(title);

            SectionContentEntity content = new SectionContentEntity();
            content.swimType = 1;
            content.swimTitle = getResources().getString(R.string.youyong_zonghss);
            if (SharedPreUtil.getWatchType(mContext) == 3) {
                content.swimValue = gpsPointDetailData.getmCurrentSpeed();
            } else {
                content.swimValue = gpsPointDetailData.getStep();
            }
            content.swimValueUnit = getResources().getString(R.string.youyong_ci);
            SectionMultiSwimEntity swimContent = new SectionMultiSwimEntity(content);
            mDatas.add(swimContent);
        }

    }

    /**
     * Parses the heart sample string into timed samples, adds synthetic points so that the curve
     * matches the reported maximum and minimum, builds the chart entries and, when any exist, adds
     * a title and a chart entity.
     */
    private void initHeartCurveData() {
        int heartRateMax = NumberUtils.parseInt(gpsPointDetailData.getMaxHeart(), -1);
        int heartRateMin = NumberUtils.parseInt(gpsPointDetailData.getMinHeart(), -1);
        int heartRateAvg = NumberUtils.parseInt(gpsPointDetailData.getAvgHeart(), -1);

        String heartRateStr = gpsPointDetailData.getArrheartRate();
        // With no samples or "0" the parsing is skipped; getHeartChartData then returns at once
        // because there are fewer than two points, and no curve section is added.
        if (!TextUtils.isEmpty(heartRateStr) && !heartRateStr.equals("0")) {

            String[] heartArr = heartRateStr.split("&");
            // The default of 5 seconds is replaced whenever samples exist, by the duration spread
            // evenly over them.
            double intervalToCompute = 5;
            String[] nowTimeArr = null;
            if (heartArr.length > 0) {
                nowTimeArr = gpsPointDetailData.getArrHeartTimestamp().split("&");
                // Stored timestamps are used only when there is exactly one per sample; otherwise
                // every sample gets an evenly spaced time.
                if (nowTimeArr.length != heartArr.length) {
                    nowTimeArr = null;
                }
                // Example: a duration of 600 seconds with 120 samples gives an interval of 5
                // seconds.
                intervalToCompute = mSportDuration * 1.0 / heartArr.length;
            }
            for (int i = 0; i < heartArr.length; i++) {
                int heart = NumberUtils.parseInt(heartArr[i]);
                // Non-positive samples are skipped, but i still counts them, so stored timestamps
                // stay aligned with their samples.
                if (heart <= 0) {
                    continue;
                }

                // The evenly spaced time is start + interval × (i + 1). Example: start 1000 and
                // interval 5 put sample 0 at 1005 and sample 1 at 1010.
                long timestamp = (long) (mSportTimestamp + intervalToCompute + intervalToCompute * i);
                if (nowTimeArr != null) {
                    // A stored timestamp replaces the computed one, with the computed value passed
                    // as the default for the parse.
                    timestamp = NumberUtils.parseLong(nowTimeArr[i], timestamp);
                }
                heartListOrigin.add(new HeartRateInfo(heart, timestamp));
            }
            // Sorting by timestamp is required, because the binary searches below assume ascending
            // time order.
            Collections.sort(heartListOrigin, (heartRateInfo, t1) -> (int) (heartRateInfo.timestamp - t1.timestamp));

            // Finds the sample maximum, the sample minimum and the lowest positive sample in one
            // pass.
            HeartRateInfo maxInfo = null, minInfo = null, tmpMinInfo = null;
            for (HeartRateInfo info : heartListOrigin) {
                if (maxInfo == null || info.heartRate > maxInfo.heartRate) {
                    maxInfo = info;
                }
                if (minInfo == null || info.heartRate < minInfo.heartRate) {
                    minInfo = info;
                }

                if (info.heartRate > 0) {
                    if (tmpMinInfo == null || info.heartRate < tmpMinInfo.heartRate) {
                        tmpMinInfo = info;
                    }
                }
            }

            // The synthetic points below go only into heartListToShow, so heartListOrigin keeps
            // the real samples that the zone breakdown uses.
            heartListToShow.addAll(heartListOrigin);
            // With no reported maximum, the sample maximum becomes the value shown in the curve
            // header.
            if (heartRateMax <= 0) {
                heartRateMax = maxInfo == null ? heartRateMax : maxInfo.heartRate;
            } else {
                // A reported maximum that differs from the sample maximum is inserted as its own
                // point, at getMaxHeartTimeSec if that is positive, otherwise at the sample
                // maximum's time. Example: reported 178 against a sample maximum of 172 at time
                // 1300 adds a 178 point at 1300.
                if (maxInfo != null && maxInfo.heartRate != heartRateMax) {
                    long maxHeartTime = NumberUtils.parseLong(gpsPointDetailData.getMaxHeartTimeSec(), -1L);
                    if (maxHeartTime > 0) {
                        maxInfo = new HeartRateInfo(heartRateMax, maxHeartTime);
                    } else {
                        maxInfo = new HeartRateInfo(heartRateMax, maxInfo.timestamp);
                    }
                    // A negative result encodes the insertion point as -index - 1, which keeps the
                    // list sorted; a match replaces the sample at that same timestamp.
                    int index = Collections.binarySearch(heartListToShow, maxInfo, (heartRateInfo, t1) -> (int) (heartRateInfo.timestamp - t1.timestamp));
                    if (index < 0) {
                        heartListToShow.add(-index - 1, maxInfo);
                    } else {
                        heartListToShow.set(index, maxInfo);
                    }
                }
            }

            // With no reported minimum, the sample minimum is the one shown.
            if (heartRateMin <= 0) {
                heartRateMin = minInfo == null ? heartRateMin : minInfo.heartRate;
            } else {
                long minHeartTime = NumberUtils.parseLong(gpsPointDetailData.getMinHeartTimeSec(), -1L);
                if (heartRateMin == 0 && minInfo != null && minInfo.heartRate != heartRateMin) {
                    if (minHeartTime > 0) {
                        minInfo = new HeartRateInfo(heartRateMin, minHeartTime);
                    } else {
                        minInfo = new HeartRateInfo(heartRateMin, minInfo.timestamp);
                    }
                    int index = Collections.binarySearch(heartListToShow, minInfo, (heartRateInfo, t1) -> (int) (heartRateInfo.timestamp - t1.timestamp));
                    if (index < 0) {
                        heartListToShow.add(-index - 1, minInfo);
                    } else {
                        heartListToShow.set(index, minInfo);
                    }
                } else if (tmpMinInfo != null && tmpMinInfo.heartRate != heartRateMin) {
                    // When the lowest positive sample differs from the reported minimum, a point
                    // with the reported value is placed at getMinHeartTimeSec, or at that sample's
                    // time when the stored time is not positive, and inserted by the same binary
                    // search.
                    if (minHeartTime <= 0) {
                        minInfo = tmpMinInfo;
                        minInfo = new HeartRateInfo(heartRateMin, minInfo.timestamp);
                    } else {
                        minInfo = new HeartRateInfo(heartRateMin, minHeartTime);
                    }
                    if (minInfo != null) {
                        int index = Collections.binarySearch(heartListToShow, minInfo, (heartRateInfo, t1) -> (int) (heartRateInfo.timestamp - t1.timestamp));
                        if (index < 0) {
                            heartListToShow.add(-index - 1, minInfo);
                        } else {
                            heartListToShow.set(index, minInfo);
                        }
                    }
                }
            }

            // With no reported average, the integer mean of the positive samples is used. Example:
            // 100, 110 and 121 give 331 / 3 = 110.
            if (heartRateAvg <= 0) {
                long sum = 0;
                int count = 0;
                for (HeartRateInfo info : heartListOrigin) {
                    if (info.heartRate <= 0) {
                        continue;
                    }

                    sum += info.heartRate;
                    count++;
                }
                heartRateAvg = count == 0 ? 0 : (int) (sum / count);
            }
        }


        // Runs even when no samples were parsed; it then finds fewer than two points and leaves
        // showNormalHeartData empty.
        getHeartChartData();

        // The title carries only the max, average and min for the section header, and the content
        // entity carries the same values together with the chart data sets and the X-axis end.
        if (null != showNormalHeartData && showNormalHeartData.size() > 0) {
            SectionMultiHeartCurveEntity title = new SectionMultiHeartCurveEntity(true, getResources().getString(R.string.Heart_rate_curve));

            SectionContentEntity curveContent = new SectionContentEntity();
            curveContent.maxHeart = heartRateMax;
            curveContent.avgHeart = heartRateAvg;
            curveContent.minHeart = heartRateMin;

            title.t = curveContent;

            mDatas.add(title);

            SectionContentEntity entity = new SectionContentEntity();
            entity.heartRateXAxisMaxToShow = heartRateXAxisMaxToShow;
            entity.maxHeart = heartRateMax;
            entity.avgHeart = heartRateAvg;
            entity.minHeart = heartRateMin;
            entity.heartDataSets = heartDataSets;
            entity.showNormalHeartData = showNormalHeartData;
            SectionMultiHeartCurveEntity lineChartContent = new SectionMultiHeartCurveEntity(entity);
            mDatas.add(lineChartContent);
        }
    }

    /**
     * Turns each displayed sample's timestamp into seconds from the start (xAxis), sets the X-axis
     * end and adds an Entry for each positive sample; at least two points are needed.
     */
    private void getHeartChartData() {
        if (heartListToShow.size() < 2) {
            return;
        }

        // The duration divided by the number of points gives the step used for points that do not
        // lie after the base time.
        long interval = mSportDuration / heartListToShow.size();
        long lastTimestamp = mSportTimestamp;
        // With no start time, the base is set 5 seconds before the first sample, so that sample
        // lands at x = 5.
        if (lastTimestamp <= 0) {
            lastTimestamp = heartListToShow.get(0).timestamp - 5;
        }

        long sportSec = 0;
        for (int i = 0; i < heartListToShow.size(); i++) {
            HeartRateInfo info = heartListToShow.get(i);
            // Each offset is measured from the fixed base time, not from the previous point.
            // Example: base 1000 with samples at 1005 and 1010 gives x = 5 and 10; a sample at or
            // before the base instead gets the running value plus the interval.
            long sec = info.timestamp - lastTimestamp;
            if (sec <= 0) { //相同时间
                sportSec += interval;
            } else {
                sportSec = sec;
            }

            info.xAxis = (int) sportSec;
        }


        int heartDataMaxX = heartListToShow.get(heartListToShow.size() - 1).xAxis;
        int step = 30;
        // Rounds the duration up to a multiple of 30 seconds. Example: 605 becomes (605 + 29) / 30
        // × 30 = 630, while 600 stays 600.
        heartRateXAxisMaxToShow = (int) ((mSportDuration + step - 1) / step * step);
        // If the last point lies beyond the rounded duration, the axis is stretched to reach it.
        if (heartRateXAxisMaxToShow < heartDataMaxX) {
            heartRateXAxisMaxToShow = heartDataMaxX;
        }

        // Only positive rates become chart entries; the synthetic maximum and minimum points are
        // included, since they carry positive reported values.
        for (int i = 0; i < heartListToShow.size(); i++) {
            HeartRateInfo info = heartListToShow.get(i);
            if (info.heartRate <= 0) {
                continue;
            }
            Entry entry = new Entry();
            entry.setX(info.xAxis);
            entry.setY(info.heartRate);
            showNormalHeartData.add(entry);
        }
    }


    /**
     * Credits each real sample with the seconds since the previous sample, the first one with the
     * seconds since the start, and adds them up in five zones, which are then turned into minutes.
     */
    private void initHeartDistributeData() {
        long lastTimestamp = mSportTimestamp;
        int total = 0, ones = 0, twos = 0, threes = 0, fours = 0;

        for (int i = 0; i < heartListOrigin.size(); i++) {
            HeartRateInfo info = heartListOrigin.get(i);
            long sec = info.timestamp - lastTimestamp;
            // The previous timestamp moves on before the rate check, so every gap ends up credited
            // to the sample at its end.
            lastTimestamp = info.timestamp;
            if (info.heartRate <= 0) {
                continue;
            }
            // Zone limits: below 120, 120 to 139, 140 to 159, 160 to 179, and 180 or more, where
            // the last zone adds up in total and becomes limitTime.
            if (info.heartRate < 120) {
                ones += sec;
            } else if (info.heartRate < 140) {
                twos += sec;
            } else if (info.heartRate < 160) {
                threes += sec;
            } else if (info.heartRate < 180) {
                fours += sec;
            } else {
                total += sec;
            }
        }

        // A zone sum that came out negative is replaced by the workout duration minus the other
        // zones. Example: a duration of 1200 with the others at 300, 200, 100 and 0 makes it 600.
        // The checks run in order, so later ones use values already replaced.
        if (ones < 0) {
            ones = (int) (mSportDuration - twos - threes - fours - total);
        }
        if (twos < 0) {
            twos = (int) (mSportDuration - ones - threes - fours - total);
        }
        if (threes < 0) {
            threes = (int) (mSportDuration - ones - twos - fours - total);
        }
        if (fours < 0) {
            fours = (int) (mSportDuration - ones - twos - threes - total);
        }
        if (total < 0) {
            total = (int) (mSportDuration - ones - twos - threes - fours);
        }

        // Seconds are rounded to whole minutes. Example: 90 seconds gives 2 and 89 seconds gives
        // 1.
        int warmUpTime = Math.round(ones * 1f / 60);    //ones秒
        int fatBurningTime = Math.round(twos * 1f / 60);    //twos秒
        int aerobicTime = Math.round(threes * 1f / 60);    //threes秒
        int anaerobicTime = Math.round(fours * 1f / 60);    //fours秒
        int limitTime = Math.round(total * 1f / 60);    //total秒

        // Five beans in zone order, from the lowest zone to the highest, for the chart in the
        // content entity.
        List<HeartDistributeBean> heartDistributeBeanList = new ArrayList<>();
        HeartDistributeBean warmUpBean = (new HeartDistributeBean());
        warmUpBean.minute = warmUpTime;
        HeartDistributeBean fatBurningBean = (new HeartDistributeBean());
        fatBurningBean.minute = fatBurningTime;
        HeartDistributeBean aerobicBean = (new HeartDistributeBean());
        aerobicBean.minute = aerobicTime;
        HeartDistributeBean anaerobicBean = (new HeartDistributeBean());
        anaerobicBean.minute = anaerobicTime;
        HeartDistributeBean limitBean = (new HeartDistributeBean());
        limitBean.minute = limitTime;
        heartDistributeBeanList.add(warmUpBean);
        heartDistributeBeanList.add(fatBurningBean);
        heartDistributeBeanList.add(aerobicBean);
        heartDistributeBeanList.add(anaerobicBean);
        heartDistributeBeanList.add(limitBean);

        // The section depends on the curve having data, so a workout with no chart points shows
        // neither the curve nor the distribution.
        if (null != showNormalHeartData && showNormalHeartData.size() > 0) {
            SectionMultiHeartDistributeEntity title = new SectionMultiHeartDistributeEntity(true, getResources().getString(R.string.heart_rate_distribute));
            mDatas.add(title);

            SectionContentEntity entity = new SectionContentEntity();
            entity.warmUpTime = warmUpTime;
            entity.fatBurningTime = fatBurningTime;
            entity.aerobicTime = aerobicTime;
            entity.anaerobicTime = anaerobicTime;
            entity.limitTime = limitTime;
            entity.distributeBeans = heartDistributeBeanList;
            SectionMultiHeartDistributeEntity distributeContent = new SectionMultiHeartDistributeEntity(entity);
            mDatas.add(distributeContent);
        }

    }

    /**
     * Builds the pace table from the per-segment pace string, taking its smallest, largest and
     * average value; the section is added only when at least one segment parsed.
     */
    private void initPaceTableData() {
        List<Long> arrayList = new ArrayList<>();
        String strMapSpeed = gpsPointDetailData.getArrTotalSpeed();

        long maxPace = -1, minPace = -1, avgPace = -1;
        if (!TextUtils.isEmpty(strMapSpeed) && !strMapSpeed.equals("0")) {

            // Entries containing "-" are skipped, and each kept one is turned into seconds and, in
            // imperial mode, converted by Utils.getUnit_pace.
            String[] maxSpeedArray = strMapSpeed.split("&");// 速度数组
            for (String speed : maxSpeedArray) {
                if (speed.contains("-")) {
                    continue;
                }
                long pace = PaceUtils.string2Seconds(speed);
                if (!isMetric) {
                    pace = Utils.getUnit_pace(pace);
                }
                arrayList.add(pace);
            }
            // The average is integer division of the sum. Example: 300, 330 and 360 give 990 / 3 =
            // 330.
            if (arrayList.size() <= 0) {
                maxPace = -1;
                minPace = -1;
            } else {
                minPace = Collections.min(arrayList);
                maxPace = Collections.max(arrayList);

                long sumPace = 0;
                for (Long l : arrayList) {
                    sumPace += l;
                }
                avgPace = sumPace / arrayList.size();
            }
        } else {
            // With no segment data, one pace is worked out from the distance in metres and the
            // duration in seconds. Example: 1800 seconds over 5000 metres gives 1800 / 5 = 360
            // seconds per kilometre.
            double distance = gpsPointDetailData.getDistance();//单位米
            if (distance > THRESHOLD) {
                String duration = gpsPointDetailData.getDuration();
                if (TextUtils.isEmpty(duration)) {
                    duration = "0";
                }
                long speed = (long) (Long.parseLong(duration) / (distance / 1000));
                if (!isMetric) {
                    speed = Utils.getUnit_pace(speed);
                }
                minPace = maxPace = avgPace = speed;
            }
        }

        // Only a non-empty segment list adds the title and the table entity.
        if (arrayList.size() > 0) {
            SectionMultiPaceTableEntity title = new SectionMultiPaceTableEntity(true, getResources().getString(R.string.speed_chat));
            mDatas.add(title);

            SectionContentEntity entity = new SectionContentEntity();
            entity.maxPace = maxPace;
            entity.minPace = minPace;
            entity.avgPace = avgPace;
            entity.paceList = arrayList;
            SectionMultiPaceTableEntity paceTableContent = new SectionMultiPaceTableEntity(entity);
            mDatas.add(paceTableContent);
        }

    }

    /**
     * Sets up the title bar, creates the adapter over the already filled mDatas and adds the
     * header, which initHeaderView fills before the adapter is attached to the RecyclerView.
     */
    private void initView() {
        llMiddle.setVisibility(View.VISIBLE);
        ivLeft.setVisibility(View.VISIBLE);
        tvTitle.setText(getResources().getString(R.string.sports_history));
        titleDivider.setVisibility(View.VISIBLE);

        mAdapter = new SportMultiSectionAdapter(R.layout.ui2_layout_sport_detail_item_header, mDatas);

        // The header layout holds the map stub, sport name, date and totals list; inflating it
        // with a null parent leaves its layout to the adapter.
        View headerView = LayoutInflater.from(this).inflate(R.layout.ui2_layout_sport_detail_header, null);
        initHeaderView(headerView);
        mAdapter.addHeaderView(headerView);

        rv_sport_detail.setLayoutManager(new LinearLayoutManager(this));
        rv_sport_detail.setAdapter(mAdapter);

    }

    /**
     * Tapping the left title area closes the screen.
     */
    private void initEvent() {
        llLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Looks up the header views, including the map stub used later in onCreate, and fills the
     * sport name, start date and totals rows when a record exists.
     */
    private void initHeaderView(View headerView) {
        vsMapContainer = headerView.findViewById(R.id.vs_map_container);
        tvSportType = headerView.findViewById(R.id.tv_sport_type);
        tvSportDate = headerView.findViewById(R.id.tv_sport_date);
        lvHeaderList = headerView.findViewById(R.id.lv_header_list);

        if (gpsPointDetailData != null) {
            int sportType = Utils.toint(gpsPointDetailData.getSportType());
            // Sport type 1 maps to index 0; indexes below 0 are clamped to 0 and those past the
            // end to the last entry, so the modulo that follows leaves the index unchanged.
            int sportIndex = sportType - 1;
            if (sportIndex < 0) {
                sportIndex = 0;
            } else if (sportIndex >= SECTION_STRINGS.length) {
                sportIndex = SECTION_STRINGS.length - 1;
            }
            tvSportType.setText(SECTION_STRINGS[sportIndex % SECTION_STRINGS.length]);
            tvSportDate.setText(getDateString(gpsPointDetailData.getStartTime()));

            List<HeaderListItemEntity> list = new ArrayList<>();
            String unitDistance, unitCal;
            if (isMetric) {
                unitDistance = getResources().getString(R.string.kilometer);
                unitCal = getResources().getString(R.string.realtime_calorie);
            } else {
                unitDistance = getResources().getString(R.string.unit_mi);
                unitCal = getResources().getString(R.string.unit_kj);
            }

            double distanceUnit = gpsPointDetailData.getDistance();
            // The calorie string is parsed as a double and shown only when it is above THRESHOLD.
            double calUnit = Double.parseDouble(gpsPointDetailData.getCalorie());
            // The distance row needs both SportUtils.isShowDistance for this type and a non-zero
            // distance; metres are divided by 1000 and, for imperial units, converted by
            // Utils.getUnit_km.
            if (SportUtils.isShowDistance(sportType) && distanceUnit > THRESHOLD) {
                HeaderListItemEntity distanceContent = new HeaderListItemEntity();
                distanceContent.contentType = 1;
                distanceContent.itemTitle = getResources().getString(R.string.sport_distance);
                if (isMetric) {
                    distanceContent.itemValue = Utils.setformat(2, distanceUnit / 1000);
                } else {
                    distanceContent.itemValue = Utils.setformat(2, Utils.getUnit_km(distanceUnit / 1000));
                }
                distanceContent.itemValueUnit = unitDistance;
                list.add(distanceContent);
            }
            // The duration row shows the stored sport time text as it is, with no unit.
            if (!TextUtils.isEmpty(gpsPointDetailData.getSportTime())) {
                HeaderListItemEntity timeContent = new HeaderListItemEntity();
                timeContent.contentType = 2;
                timeContent.itemTitle = getResources().getString(R.string.sport_duration);
                timeContent.itemValue = gpsPointDetailData.getSportTime();

                list.add(timeContent);
            }
            if (calUnit > THRESHOLD) {
                HeaderListItemEntity calContent = new HeaderListItemEntity();
                calContent.contentType = 3;
                calContent.itemTitle = getResources().getString(R.string.sport_calorie);
                if (isMetric) {
                    calContent.itemValue = Utils.setformat(2, calUnit);
                } else {
                    // Imperial mode converts the calories with Utils.getUnit_kal and labels them
                    // with the unit_kj string.
                    calContent.itemValue = Utils.setformat(2, Utils.getUnit_kal(calUnit));
                }
                calContent.itemValueUnit = unitCal;

                list.add(calContent);
            }

            // Rows appear in the order distance, duration, calories, leaving out any that were
            // skipped.
            HeaderListAdapter adapter = new HeaderListAdapter(this, list);
            lvHeaderList.setAdapter(adapter);
        }
    }

    /**
     * Chinese and Japanese locales get the year-first pattern; every other language gets the
     * day-first pattern.
     */
    private String getDateString(Date startTime) {
        if (Utils.getLanguage().contains("zh") | Utils.getLanguage().contains("ja")) {
            return sdf.format(startTime);
        }
        return sdfForeign.format(startTime);
    }

    /**
     * Collects the track points, falling back to the database, optionally filters and converts
     * them, builds the coordinate list for the active map, smooths it for device type "2" and then
     * works out the kilometre marker points.
     */
    private void getLatLng() {
        if (gpsPointDetailData == null) {
            return;
        }
        // Every list is cleared first, so that running this again does not duplicate points.
        gpsLat.clear();
        gpsLon.clear();
        mKmList.clear();
        gpsKmLat.clear();
        gpsKmLon.clear();
        List<Location> gps_list = gpsPointDetailData.getGpsTrack();
        // With no inline track, points are loaded from GPSInterconn rows for the current device
        // address and this start time, and each loaded point is also recorded as a kilometre-point
        // coordinate.
        if (gps_list.isEmpty()) {
            Date time = gpsPointDetailData.getStartTime();
            List<GPSInterconn> gpsInterconnList = dbHelper.getGpsInterconnDao().queryBuilder().where(GPSInterconnDao.Properties.Mac.eq(SharedPreUtil.getDeviceAddress(BTNotificationApplication.getInstance()))).where(GPSInterconnDao.Properties.SportStartTime.eq(time)).list();
            if (gpsInterconnList != null) {
                for (int i = 0; i < gpsInterconnList.size(); i++) {
                    GPSInterconn gpsInterconn = gpsInterconnList.get(i);
                    if (gpsInterconn != null) {
                        gps_list.add(com.obvelio.fundo.Utils.makeLocation(gpsInterconn.getLocationTime().getTime(), gpsInterconn.getLatitude(), gpsInterconn.getLongitude(), null));
                        gpsKmLat.add(gpsInterconn.getLatitude());
                        gpsKmLon.add(gpsInterconn.getLongitude());
                    }
                }
            }
        }
        // For device type "2" on any watch type other than 1, speed outliers are removed and each
        // point is converted in place from WGS-84 to GCJ-02.
        if ("2".equals(gpsPointDetailData.getDeviceType()) && SharedPreUtil.getWatchType(this) != 1) {
            // 过滤GPS速度数据，去除速度异常点
            gps_list = PositionUtil.gpsTrackFilterSpeedMAD(gps_list);
            // 纠偏
            for (Location l : gps_list) {
                PositionUtil.wgs84ToGcj02(l);
            }
        }
        for (int i = 0; i < gps_list.size(); i++) {
            Location location = gps_list.get(i);
            gpsLat.add(location.getLatitude());
            gpsLon.add(location.getLongitude());
            // A positive "KM" extra marks a point as a kilometre boundary for the non-"2" marker
            // path.
            if (location.getExtras() != null) {
                int keyKM = location.getExtras().getInt("KM", -1);
                if (keyKM > 0) {
                    mKmList.add(keyKM);
                    gpsKmLat.add(location.getLatitude());
                    gpsKmLon.add(location.getLongitude());
                }
            }
        }

        if (gpsLat.size() > 0 && gpsLon.size() > 0) {
            mGoogleLatLngList.clear();
            mGDLatLngList.clear();
            // Only the list for the active map type is filled, and the other stays empty.
            for (int i = 0; i < gpsLat.size(); i++) {
                if (mapType == 1) {
                    mGoogleLatLngList.add(new LatLng(gpsLat.get(i), gpsLon.get(i)));
                } else {
                    mGDLatLngList.add(new com.amap.api.maps.model.LatLng(gpsLat.get(i), gpsLon.get(i)));
                }
            }
            // 轨迹平滑
            if ("2".equals(gpsPointDetailData.getDeviceType()) && !"11".equals(gpsPointDetailData.getSportType())) {
                // Smoothing is applied to device type "2" unless the sport type is "11"; if the
                // tool returns null or an empty list, the unsmoothed list is kept.
                if (mapType == 1) {
                    GMapPathSmoothTool tool = new GMapPathSmoothTool();
                    tool.setIntensity(2);
                    tool.setThreshold(0.2f);
                    List<LatLng> mGoogleLatLngNewList = tool.pathOptimize(mGoogleLatLngList);
                    mGoogleLatLngList = (null == mGoogleLatLngNewList || mGoogleLatLngNewList.isEmpty()) ? mGoogleLatLngList : mGoogleLatLngNewList;
                } else {
                    AMapPathSmoothTool tool = new AMapPathSmoothTool();
                    tool.setIntensity(2);
                    tool.setThreshold(0.2f);
                    List<com.amap.api.maps.model.LatLng> mGDLatLngNewList = tool.pathOptimize(mGDLatLngList);
                    mGDLatLngList = (null == mGDLatLngNewList || mGDLatLngNewList.isEmpty()) ? mGDLatLngList : mGDLatLngNewList;
                }
            }

            // Device type "2" gets kilometre points measured along the route; other devices use
            // the recorded kilometre coordinates.
            if ("2".equals(gpsPointDetailData.getDeviceType())) {
                getKmLatLngFix();
            } else {
                for (int i = 0; i < gpsKmLat.size(); i++) {
                    if (mapType == 1) {
                        mGoogleLatLngKmList.add(new LatLng(gpsKmLat.get(i), gpsKmLon.get(i)));
                    } else {
                        mGDLatLngKmList.add(new com.amap.api.maps.model.LatLng(gpsKmLat.get(i), gpsKmLon.get(i)));
                    }
                }
            }
        }
    }

    /**
     * Walks the route of the active map, adding up the distance between consecutive points, and
     * records a marker point each time a full kilometre is passed, keyed by the cumulative
     * kilometre count.
     */
    private void getKmLatLngFix() {
        float nowOverKmDistance = 0;
        int kmCount = 0;
        if (mapType == 1) {
            kmGoogleMap.clear();
            if (mGoogleLatLngList.size() > 1) {
                // the index advances inside the loop body
                for (int i = 0; i < mGoogleLatLngList.size(); ) {
                    if (i == mGoogleLatLngList.size() - 1) {
                        break;
                    }

                    // The Google points are converted to AMap LatLng so that AMapUtils can measure
                    // them; ++i inside the second argument is what moves the loop forward.
                    nowOverKmDistance += AMapUtils.calculateLineDistance(new com.amap.api.maps.model.LatLng(mGoogleLatLngList.get(i).latitude, mGoogleLatLngList.get(i).longitude),
                            new com.amap.api.maps.model.LatLng(mGoogleLatLngList.get(++i).latitude, mGoogleLatLngList.get(i).longitude));

                    // Example: segments of 600 and 500 metres reach 1100, so kilometre 1 is placed
                    // at the second point and 100 metres carry over. A single 2300-metre jump adds
                    // 2 to kmCount.
                    if (nowOverKmDistance >= 1000) {
                        mGoogleLatLngKmList.add(mGoogleLatLngList.get(i));
                        kmCount += (int) nowOverKmDistance / 1000;
                        kmGoogleMap.put(kmCount + "", mGoogleLatLngList.get(i));
                        nowOverKmDistance = nowOverKmDistance % 1000;
                    }
                }
            }
        } else {
            kmGDMap.clear();
            if (mGDLatLngList.size() > 1) {
                // the index advances inside the loop body
                for (int i = 0; i < mGDLatLngList.size(); ) {
                    if (i == mGDLatLngList.size() - 1) {
                        break;
                    }

                    // Same accumulation on AMap coordinates; ++i again moves the loop and selects
                    // the point at which a kilometre is recorded.
                    nowOverKmDistance += AMapUtils.calculateLineDistance(mGDLatLngList.get(i), mGDLatLngList.get(++i));
                    if (nowOverKmDistance >= 1000) {
                        mGDLatLngKmList.add(mGDLatLngList.get(i));
                        kmCount += (int) nowOverKmDistance / 1000;
                        kmGDMap.put(kmCount + "", mGDLatLngList.get(i));
                        nowOverKmDistance = nowOverKmDistance % 1000;

                    }
                }
            }
        }
    }

    /**
     * Requires mGoogleMap to be set and mGoogleLatLngList to be non-empty, as onMapReady ensures;
     * it draws the route, start and end markers and numbered kilometre markers, then fits the
     * camera.
     */
    void addGoogleMarkerPolyline() {
        // 添加折线
        mGooglePolyline = mGoogleMap.addPolyline(new PolylineOptions()
                .color(0xff2dde92)
                .width(20)
                .addAll(mGoogleLatLngList));

        mGoogleOriginStartMarker = mGoogleMap.addMarker(new MarkerOptions()
                .position(mGoogleLatLngList.get(0))
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.start_location_icon))
                .anchor(0.5F, 0.5F));
        mGoogleOriginEndMarker = mGoogleMap.addMarker(new MarkerOptions()
                .position(mGoogleLatLngList.get(mGoogleLatLngList.size() - 1))
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.end_location_icon))
                .anchor(0.5F, 0.5F));

        // The camera fits every route point with 160 pixels of padding; if this throws, the
        // exception is only printed and the route stays drawn.
        try {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (LatLng latLng : mGoogleLatLngList) {
                builder.include(latLng);
            }
            mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 160));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Device type "2" labels markers with the kmGoogleMap keys, the cumulative kilometre
        // counts; other devices label them 1, 2, 3 in list order.
        if ("2".equals(gpsPointDetailData.getDeviceType())) {
            // 标记点并写点的名称
            for (String key : kmGoogleMap.keySet()) {
                LatLng latLng = kmGoogleMap.get(key);
                View inflate = LayoutInflater.from(mContext).inflate(R.layout.pop_main_marker, null);
                TextView tv_num_price = (TextView) inflate.findViewById(R.id.tv_num_price);
                tv_num_price.setText(key);
                // Each marker icon is a bitmap of the inflated marker layout with its label set,
                // made by Util.convertViewToBitmap.
                Bitmap icon = Util.convertViewToBitmap(inflate);
                mGoogleMarker = mGoogleMap.addMarker(new MarkerOptions()
                        .position(latLng)
                        .anchor(0.5F, 0.5F)
                        .icon(BitmapDescriptorFactory.fromBitmap(icon))
                        .draggable(true)
                );
                mGoogleMarkerList.add(mGoogleMarker);
            }
        } else {
            if (mGoogleLatLngKmList.size() > 0) {
                for (int index = 0; index < mGoogleLatLngKmList.size(); index++) {
                    LatLng latLng = mGoogleLatLngKmList.get(index);
                    // 标记点并写点的名称
                    View inflate = LayoutInflater.from(mContext).inflate(R.layout.pop_main_marker, null);
                    TextView tv_num_price = inflate.findViewById(R.id.tv_num_price);
                    tv_num_price.setText((index + 1) + "");
                    Bitmap icon = Util.convertViewToBitmap(inflate);
                    mGoogleMarker = mGoogleMap.addMarker(new MarkerOptions()
                            .position(latLng)
                            .anchor(0.5F, 0.5F)
                            .icon(BitmapDescriptorFactory.fromBitmap(icon))
                            .draggable(true)
                    );
                    mGoogleMarkerList.add(mGoogleMarker);
                }
            }
        }
    }

    /**
     * AMap counterpart of the Google drawing: route, start and end markers, camera fit and
     * kilometre markers; it returns early on an empty route.
     */
    void addGDMarkerPolyline() {
        List<Integer> colorList = new ArrayList<Integer>();
        colorList.add(0xfffbe01c);
        colorList.add(0xffe1e618);
        colorList.add(0xff7dff00);
        colorList.add(0xff8cd64d);
        if (mGDLatLngList.size() < 1) {
            return;
        }
        // 添加折线
        mGDpolyline = mGDMap.addPolyline(new com.amap.api.maps.model.PolylineOptions()
                .color(0xff2dde92)
                .width(20)
                .useGradient(true)
                .addAll(mGDLatLngList));

        mGDMap.addMarker(new com.amap.api.maps.model.MarkerOptions()
                .position(mGDLatLngList.get(0))
                .icon(com.amap.api.maps.model.BitmapDescriptorFactory.fromResource(R.drawable.start_location_icon))
                .anchor(0.5F, 0.5F));

        com.amap.api.maps.model.Marker endLocationMarker = mGDMap.addMarker(new com.amap.api.maps.model.MarkerOptions()
                .position(mGDLatLngList.get(mGDLatLngList.size() - 1))
                .icon(com.amap.api.maps.model.BitmapDescriptorFactory.fromResource(R.drawable.end_location_icon))
                .anchor(0.5F, 0.5F));

        try {
            com.amap.api.maps.model.LatLngBounds.Builder builder = new com.amap.api.maps.model.LatLngBounds.Builder();
            for (com.amap.api.maps.model.LatLng latLng : mGDLatLngList) {
                builder.include(latLng);
            }
            mGDMap.animateCamera(com.amap.api.maps.CameraUpdateFactory.newLatLngBounds(builder.build(), 160));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Brings the end marker to the front, so it is drawn above the start marker when the two
        // overlap, as on a loop route.
        endLocationMarker.setToTop();

        // Labelling follows the same rule as the Google path: kilometre counts for device type
        // "2", positions from 1 otherwise.
        if ("2".equals(gpsPointDetailData.getDeviceType())) {
            // 标记点并写点的名称
            for (String key : kmGDMap.keySet()) {
                com.amap.api.maps.model.LatLng latLng = kmGDMap.get(key);
                View inflate = LayoutInflater.from(mContext).inflate(R.layout.pop_main_marker, null);
                TextView tv_num_price = inflate.findViewById(R.id.tv_num_price);
                tv_num_price.setText(key);
                Bitmap icon = Util.convertViewToBitmap(inflate);
                mGDMarker = mGDMap.addMarker(new com.amap.api.maps.model.MarkerOptions()
                        .position(latLng)
                        .anchor(0.5F, 0.5F)
                        .icon(com.amap.api.maps.model.BitmapDescriptorFactory.fromBitmap(icon))
                        .draggable(true)
                );
                mGDMarkerList.add(mGDMarker);
            }
        } else {
            if (mGDLatLngKmList.size() > 0) {
                for (int index = 0; index < mGDLatLngKmList.size(); index++) {
                    com.amap.api.maps.model.LatLng latLng = mGDLatLngKmList.get(index);
                    // 标记点并写点的名称
                    View inflate = LayoutInflater.from(mContext).inflate(R.layout.pop_main_marker, null);
                    TextView tv_num_price = inflate.findViewById(R.id.tv_num_price);
                    tv_num_price.setText((index + 1) + "");
                    Bitmap icon = Util.convertViewToBitmap(inflate);
                    mGDMarker = mGDMap.addMarker(new com.amap.api.maps.model.MarkerOptions()
                            .position(latLng)
                            .anchor(0.5F, 0.5F)
                            .icon(com.amap.api.maps.model.BitmapDescriptorFactory.fromBitmap(icon))
                            .draggable(true)
                    );
                    mGDMarkerList.add(mGDMarker);
                }
            }
        }
    }

    /**
     * Adds an invisible gray circle with a very large radius at a fixed centre to whichever map is
     * active; the matching map object must already exist.
     */
    private void isShowMap() {
        // 绘制一个大概的圆
        if (mapType == 1) {
            LatLng NY_LOCATION = new LatLng(39.984059, 116.307771);
            CircleOptions circleOptions = new CircleOptions()
                    .center(NY_LOCATION)
                    .radius(100000000)
                    .fillColor(Color.GRAY)
                    .strokeColor(Color.GRAY)
                    .visible(false)
                    .strokeWidth(15);
            mGoogleCircle = mGoogleMap.addCircle(circleOptions);
        } else if (mapType == 0) {
            com.amap.api.maps.model.LatLng NY_LOCATION = new com.amap.api.maps.model.LatLng(39.984059, 116.307771);
            com.amap.api.maps.model.CircleOptions circleOptions = new com.amap.api.maps.model.CircleOptions()
                    .center(NY_LOCATION)
                    .radius(100000000)
                    .fillColor(Color.GRAY)
                    .strokeColor(Color.GRAY)
                    .visible(false)
                    .strokeWidth(15);
            mGDcircle = mGDMap.addCircle(circleOptions);
        }
    }

    /**
     * Creates the map view for mapType 1 (Google) or 0 (AMap). Google drawing waits for
     * onMapReady; AMap is configured right away. Any error in the setup is logged and the rest of
     * the screen still works.
     */
    private void initMap(View contentView, Bundle savedInstanceState) {
        try {

            if (mapType == 1) {
                Bundle mapViewBundle = null;
                // The Google MapView gets only its own nested bundle, stored under
                // MAPVIEW_BUNDLE_KEY.
                if (savedInstanceState != null) {
                    mapViewBundle = savedInstanceState.getBundle(MAPVIEW_BUNDLE_KEY);
                }
                mGoogleMapView = contentView.findViewById(R.id.google_map);
                mGoogleMapView.onCreate(mapViewBundle);
                // The map is delivered asynchronously, so the route is drawn in
                // GoogleOnMapReadyCallback and not here.
                mGoogleMapView.getMapAsync(new GoogleOnMapReadyCallback());

                mGoogleApiClient = new GoogleApiClient.Builder(mContext).addApi(AppIndex.API).build();
                mGoogleMapView.setVisibility(View.VISIBLE);
            } else if (mapType == 0) {
                mGDMapView = contentView.findViewById(R.id.gd_map);
                // Unlike the Google view, the AMap view gets the whole saved instance state
                // bundle.
                mGDMapView.onCreate(savedInstanceState);
                mGDMapView.setVisibility(View.VISIBLE);

                // The map is configured only the first time, when no AMap instance has been taken
                // yet.
                if (mGDMap == null) {
                    mGDMap = mGDMapView.getMap();
                    // A stored mode of 0 gives the normal map and any other value gives satellite;
                    // mapMode is then flipped, the same way as in the Google path.
                    if (mapMode == 0) {
                        mapMode = 1;
                        mGDMap.setMapType(AMap.MAP_TYPE_NORMAL);
                    } else {
                        mapMode = 0;
                        // 卫星地图模式
                        mGDMap.setMapType(AMap.MAP_TYPE_SATELLITE);
                    }
                    mGDMap.setMapLanguage(Locale.getDefault().getLanguage());
                    UiSettings uiSettings = mGDMap.getUiSettings();
                    uiSettings.setZoomControlsEnabled(false);// 缩放按钮
                    uiSettings.setMyLocationButtonEnabled(false);

                    // Without route points, a location client is created and the location layer is
                    // turned on, so that the map follows the device; with points, the route is
                    // drawn.
                    if (mGDLatLngList == null || mGDLatLngList.isEmpty()) { //没有定位数据，初始化定位
                        mGDLocationClient = new AMapLocationClient(mContext);
                        mGDLocationClient.setLocationListener(new MyGDLocationListener());

                        //初始化定位
                        setGDUpMap();
                    } else {
                        addGDMarkerPolyline();
                    }
                }
            }
        } catch (Throwable e) {
            Log.i(TAG, "initMap: AMap error: ", e);
        }
    }

    /**
     * Sets up AMap's location layer: when AMap activates the source, the change listener is stored
     * and the location client is started, so mGDLocationClient must already exist, as initMap
     * ensures.
     */
    private void setGDUpMap() {
        mGDMap.setLocationSource(new LocationSource() {
            @Override
            public void activate(OnLocationChangedListener listener) {
                mGDListener = listener;
                setUpMap();
            }

            @Override
            public void deactivate() {
            }
        });
        // 自定义系统定位蓝点
        MyLocationStyle myLocationStyle = new MyLocationStyle();
        myLocationStyle.myLocationIcon(com.amap.api.maps.model.BitmapDescriptorFactory.fromResource(R.drawable.icon_cursor));
        // Both the border and the fill of the accuracy circle are fully transparent, so only the
        // custom cursor icon shows.
        myLocationStyle.strokeColor(Color.argb(0, 0, 0, 0));// 设置圆形的边框颜色
        myLocationStyle.radiusFillColor(Color.argb(0, 0, 0, 0));// 设置圆形的填充颜色
        myLocationStyle.myLocationType(1);
        mGDMap.setMyLocationStyle(myLocationStyle);
        UiSettings uiSettings = mGDMap.getUiSettings();
        uiSettings.setZoomControlsEnabled(false);// 缩放按钮
        uiSettings.setMyLocationButtonEnabled(false);
        // 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false
        mGDMap.setMyLocationEnabled(true);
        // 设置定位的类型为定位模式，有定位、跟随或地图根据面向方向旋转几种
        mGDMap.setMyLocationType(1);
    }

    /**
     * Configures and starts continuous updates every 10 seconds in battery-saving mode with GPS
     * first, address lookup on and mock locations off; results reach MyGDLocationListener.
     */
    private void setUpMap() {
        //初始化定位参数
        mGDLocationOption = new AMapLocationClientOption();
        //设置定位模式为Battery_Saving低功耗模式
        mGDLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);
        //设置是否返回地址信息
        mGDLocationOption.setNeedAddress(true);
        //设置是否只定位一次
        mGDLocationOption.setOnceLocation(false);
        //设置是否强制刷新WIFI
        mGDLocationOption.setWifiActiveScan(true);
        //设置是否允许模拟位置
        mGDLocationOption.setMockEnable(false);
        //设置定位间隔,单位毫秒
        mGDLocationOption.setInterval(10000);
        mGDLocationOption.setGpsFirst(true);
        //设置定位参数
        mGDLocationClient.setLocationOption(mGDLocationOption);
        //启动定位
        mGDLocationClient.startLocation();
    }

    /**
     * Runs when the Google map is ready: stores the map, sets the map type and gestures, then
     * either draws the route or switches to live location.
     */
    public class GoogleOnMapReadyCallback implements OnMapReadyCallback {
        @Override
        public void onMapReady(GoogleMap googleMap) {
            mGoogleMap = googleMap;

            //切换卫星、地图样式
            if (mapMode == 0) {
                // A stored mode of 0 gives the normal map and any other value gives satellite;
                // mapMode is then flipped, the same way as in the AMap path.
                mapMode = 1;
                mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            } else {
                mapMode = 0;
                // 卫星地图模式
                mGoogleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            }

            mGoogleMap.getUiSettings().setZoomGesturesEnabled(true);
            mGoogleMap.getUiSettings().setZoomControlsEnabled(true);
            mGoogleMap.getUiSettings().setMyLocationButtonEnabled(false);
            mGoogleMap.getUiSettings().setZoomControlsEnabled(false);

            // Without route points, the my-location layer and a change listener are turned on;
            // otherwise the route and markers are drawn.
            if (mGoogleLatLngList == null || mGoogleLatLngList.isEmpty()) { //没有定位数据，初始化定位
                mGoogleMap.setMyLocationEnabled(true);
                myGooleLocationListener = new MyGoogleLocationListener();
                mGoogleMap.setOnMyLocationChangeListener(myGooleLocationListener);
            } else {
                addGoogleMarkerPolyline();
            }
        }
    }

    /**
     * Recentres the Google camera on the device location at zoom 17, once, on the first fix.
     */
    public class MyGoogleLocationListener implements GoogleMap.OnMyLocationChangeListener {
        @Override
        public void onMyLocationChange(Location location) {
            if (location != null) {
                Double latG = location.getLatitude();
                Double lonG = location.getLongitude();
                // The fix is converted from WGS-84 to GCJ-02 by PositionUtil; when the conversion
                // returns null, the raw coordinates are used.
                GetPoint getPoint = PositionUtil.gps84_To_Gcj02(latG, lonG);
                if (getPoint == null) {
                    getPoint = new GetPoint(latG, lonG);
                } else {
                    location.setLatitude(getPoint.getWgLat() * 1E6);
                    location.setLongitude(getPoint.getWgLon());
                }

                LatLng currentLatLng = new LatLng(getPoint.getWgLat(), getPoint.getWgLon());
                // isFirst is shared with the AMap listener, so the camera moves only on the first
                // fix.
                if (isFirst) {
                    CameraPosition camPos = new CameraPosition.Builder()
                            .target(currentLatLng)      // Sets the new camera position
                            .zoom(17)                   // Sets the zoom
                            .bearing(0)                // Rotate the camera
                            .tilt(0)                   // Set the camera tilt
                            .build();                   // Creates a CameraPosition from the builder
                    mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(camPos));
                    isFirst = false;
                }
            } else {
                Log.d(TAG, "定位失败,请检查网络！");
            }
        }
    }

    /**
     * Receives AMap location fixes started by setUpMap.
     */
    public class MyGDLocationListener implements AMapLocationListener {

        /**
         * Location changed.
         *
         * @param aMapLocation the a map location
         */
        @Override
        public void onLocationChanged(AMapLocation aMapLocation) {
            // Only fixes with error code 0 go on to the location dot listener; the first such fix
            // also moves the camera to zoom 14 without animation.
            if (aMapLocation != null) {
                if (aMapLocation.getErrorCode() == 0) {
                    //回调定位信息
                    if (mGDListener != null) {
                        mGDListener.onLocationChanged(aMapLocation);// 显示系统箭头
                    }
                    com.amap.api.maps.model.LatLng latLng = new com.amap.api.maps.model.LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude());

                    if (isFirst) {
                        mGDMap.moveCamera(com.amap.api.maps.CameraUpdateFactory.newLatLngZoom(latLng, 14));
                        isFirst = false;
                    }
                }
            }
        }
    }

    /**
     * Builds the App Indexing view action, marked completed, that onStart starts and onStop ends
     * on the Google API client.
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

    /**
     * Only the Google path has start work: it connects the indexing client, starts the view action
     * and starts the map view. If permission has not been granted by this point, nothing is
     * forwarded.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (isHavePermission) {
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
    }

    /**
     * Resumes whichever map view exists for the active map type.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (isHavePermission) {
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
    }

    /**
     * Pauses the active map view, mirroring onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (isHavePermission) {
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
    }

    /**
     * Ends the indexing action before disconnecting the client, then stops the Google map view,
     * mirroring onStart.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (isHavePermission) {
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
    }

    /**
     * Forwards low-memory notices to the active map view.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (isHavePermission) {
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
    }


    /**
     * Releases the active map resources; for AMap the location client is stopped and destroyed
     * before the map view.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (isHavePermission) {
            if (mapType == 1) {
                if (mGoogleMapView != null) {
                    mGoogleMapView.onDestroy();
                }
            } else if (mapType == 0) {
                // The client is set to null after destruction, so it is not used again later.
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
    }

    /**
     * A single heart sample: the rate with its timestamp in the same seconds scale as
     * mSportTimestamp, plus xAxis, the chart offset from the start that getHeartChartData writes.
     */
    private class HeartRateInfo {
        final long timestamp;
        final int heartRate;
        int xAxis;

        HeartRateInfo(int heartRate, long timestamp) {
            this.heartRate = heartRate;
            this.timestamp = timestamp;
        }
    }

}
