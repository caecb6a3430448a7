/*
 * Shows one recorded sport session: the record comes from the host activity's intent, its figures
 * fill the summary labels, and its track is drawn on a Google map (mapType 1) or an AMap map
 * (mapType 0). onCreate reads the record and the unit and map preferences. onCreateView then runs
 * initData, initView (which calls refreshUI), initMap and initEvent in that order, because the
 * drawing code reads the point lists and kilometre maps that initData fills. When the session has
 * no track points, the map follows the phone's live location instead, and the shared isFirst flag
 * makes the camera centre only on the first fix. The lifecycle overrides pass each callback on to
 * whichever map view mapType selected.
 */
package com.valbelia.fundo.btnotification.newui.sport;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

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
import com.obvelio.utils.AMapPathSmoothTool;
import com.obvelio.utils.GMapPathSmoothTool;
import com.valbelia.bluetooth.utils.Log;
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
import com.valbelia.fundo.btnotification.newui.base.MyLazyFragment;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;


/**
 * The host activity supplies the session as a serializable GpsPointDetailData under the intent
 * extra "Vo". Without it the labels keep their layout defaults and the map falls back to live
 * location.
 */
public class SportTopFragment extends MyLazyFragment {

    private static final String TAG = SportTopFragment.class.getSimpleName();
    /**
     * Set in onAttach, which the fragment lifecycle runs before onCreate, so the preference reads
     * in onCreate can use it.
     */
    Context mContext;
    /**
     * True when the METRIC preference is "YES" or absent, since the default passed is "YES". It
     * picks kilometres/Kcal or miles/KJ in refreshUI.
     */
    boolean isMetric;
    /**
     * Key under which a saved Google map view state is looked up in savedInstanceState.
     */
    private static final String MAPVIEW_BUNDLE_KEY = "MapViewBundleKey";

    /**
     * The session shown; it stays null when the intent has no "Vo" extra, and every data method
     * returns early in that case.
     */
    GpsPointDetailData gpsPointDetailData;
    TextView tvSportType;
    TextView tvSportDistanceNum;
    TextView tvSportDistanceUnit;
    TextView tvPaceFast;
    TextView tvPaceAvg;
    TextView tvPaceSlow;
    TextView tvStep;
    TextView tvSportTime;
    TextView tvSportTimeName;
    TextView tvSportTimeUnit;
    TextView tvSportCalorie;
    TextView tvSportCalorieName;
    TextView tvSportCalorieUnit;
    TextView tvPaceFastUnit;
    TextView tvPaceAvgUnit;
    TextView tvPaceSlowUnit;

    /**
     * Assigned at the very start of initData, before its null check. That lets refreshUI's
     * GPSInterconn count query for sport type "4" rely on it, because initData runs first.
     */
    private DBHelper dbHelper;

    //********地图**************
    private double GPS_PI = 3.14159265358979324;
    /**
     * 1 selects the Google map and 0 the AMap map. For any other value no map is created, and the
     * lifecycle overrides skip all map calls.
     */
    private int mapType = 0;
    /**
     * Read from preferences, then flipped when the map is set up: 0 shows the normal map and
     * becomes 1, any other value shows satellite and becomes 0. After setup the field no longer
     * equals the stored preference.
     */
    private int mapMode = 0;
    /**
     * Shared by both live-location listeners, so only the first fix moves the camera.
     */
    private Boolean isFirst = true;
    /**
     * Kilometre numbers taken from the text after "KM" in latitude tokens. Only the string-parsing
     * branch of initData fills it.
     */
    private List<Integer> mKmList = new ArrayList<>();

    /**
     * Raw latitudes in recorded order. initData reads gpsLon at every gpsLat index, so the two
     * lists must be the same length.
     */
    private List<Double> gpsLat = new ArrayList<>();
    private List<Double> gpsLon = new ArrayList<>();
    /**
     * Coordinates of the points tagged with "KM" (or every queried point). These give the
     * kilometre markers when the device type is not "2".
     */
    private List<Double> gpsKmLat = new ArrayList<>();
    private List<Double> gpsKmLon = new ArrayList<>();
    /**
     * Sport names indexed by sportType minus one; 22 entries. refreshUI clamps the index into
     * range before reading it.
     */
    private static final int[] SECTION_STRINGS = {
            R.string.sportshistory_jianzou,
            R.string.sportshistory_huwaipao,
            R.string.sportshistory_shineipao,
            R.string.sportshistory_dengshan,
            R.string.sportshistory_yueyepao,
            R.string.sportshistory_banma,
            R.string.sportshistory_quanma,
            R.string.sportshistory_tiaosheng,
            R.string.sportshistory_yumaoqiu,
            R.string.sportshistory_lanqiu,
            R.string.sportshistory_qixing,
            R.string.sportshistory_huabing,
            R.string.sportshistory_jianshen,
            R.string.sportshistory_yujia,
            R.string.sportshistory_wangqiu,
            R.string.sportshistory_pingpang,
            R.string.sportshistory_zuqiu,
            R.string.sportshistory_youyong,
            R.string.sportshistory_xingai,
            R.string.sportshistory_cycling_indoor,
            R.string.sportshistory_walking_indoor,
            R.string.sportshistory_free_training,
    };

    // ----------google-----mGoogleMap------start------
    Map<String, LatLng> kmGoogleMap = new LinkedHashMap<>();
    /**
     * Track for the Google map. initData may replace it with the smoothed list, so hold no
     * reference to the old one.
     */
    List<LatLng> mGoogleLatLngList = new ArrayList<LatLng>();
    /**
     * Kilometre marker positions for the Google map. For device type "2", getKmLatLngFix fills
     * them from distance, together with kmGoogleMap keyed by cumulative kilometres; otherwise they
     * are copied from gpsKmLat/gpsKmLon.
     */
    List<LatLng> mGoogleLatLngKmList = new ArrayList<LatLng>();
    /**
     * Holds the most recently added kilometre marker; the list below keeps all of them.
     */
    private Marker mGoogleMarker;
    private List<Marker> mGoogleMarkerList = new ArrayList<>();
    /**
     * App Indexing client, built only when mapType is 1. onStart connects it and onStop
     * disconnects it.
     */
    private GoogleApiClient mGoogleApiClient;
    // 地图上原始点
    private Marker mGoogleOriginStartMarker;
    private Marker mGoogleOriginEndMarker;
    /**
     * The invisible circle that isShowMap adds to the Google map.
     */
    private com.google.android.gms.maps.model.Circle mGoogleCircle;
    //定位需要的声明
    private GoogleMap mGoogleMap;//定义Map实例
    /**
     * Created only when the Google map has no track to draw.
     */
    private MyGoogleLocationListener myGooleLocationListener;
    //线路
    private com.google.android.gms.maps.model.Polyline mGooglePolyline;
    /**
     * Google map view. Every lifecycle callback must be passed on to it, or the map stops drawing
     * or leaks.
     */
    private com.google.android.gms.maps.MapView mGoogleMapView;

    // ----------google-----mGoogleMap------end------
    // ----------地图-----mGDMap------start------
    Map<String, com.amap.api.maps.model.LatLng> kmGDMap = new LinkedHashMap<>();
    /**
     * Track for the AMap map, built the same way as the Google list and also possibly replaced by
     * its smoothed copy.
     */
    List<com.amap.api.maps.model.LatLng> mGDLatLngList = new ArrayList<com.amap.api.maps.model.LatLng>();
    /**
     * Kilometre marker positions for AMap; kmGDMap holds the same points keyed by kilometre count
     * for device type "2".
     */
    List<com.amap.api.maps.model.LatLng> mGDLatLngKmList = new ArrayList<com.amap.api.maps.model.LatLng>();
    /**
     * Last kilometre marker added on AMap; mGDMarkerList below keeps every one.
     */
    com.amap.api.maps.model.Marker mGDMarker = null;
    private List<com.amap.api.maps.model.Marker> mGDMarkerList = new ArrayList<>();
    /**
     * AMap view, forwarded the lifecycle in onResume, onPause and onDestroy.
     */
    private TextureMapView mGDMapView = null;
    /**
     * Set when AMap calls LocationSource.activate. MyGDLocationListener forwards fixes only once
     * this is non-null.
     */
    private LocationSource.OnLocationChangedListener mGDListener;
    private AMap mGDMap;
    private Circle mGDcircle;
    /**
     * Created in initMap only when the AMap track is empty, and stopped and released in onDestroy.
     */
    private AMapLocationClient mGDLocationClient;
    private AMapLocationClientOption mGDLocationOption;
    private Polyline mGDpolyline;
    // ----------地图-----mGDMap------end------

    public static SportTopFragment newInstance() {
        return new SportTopFragment();
    }

    /**
     * Keeps the context for resource and preference lookups in later callbacks.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    /**
     * Reads the session and map preferences once per instance, so changing the preferences later
     * does not affect a fragment already created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActivity().getIntent() != null) {
            gpsPointDetailData = (GpsPointDetailData) getActivity().getIntent().getSerializableExtra("Vo");
        }
        isMetric = "YES".equals(SharedPreUtil.getParam(getActivity(), "USER", "METRIC", "YES"));
        mapMode = Utils.toint(SharedPreUtil.readPre(mContext, "USER", "TV_MOTIONSETTING_MAPSETTING"));
        mapType = Utils.toint(SharedPreUtil.readPre(mContext, "USER", "TV_MOTIONSETTING_MAPTOWSETTING"));
    }

    /**
     * The order matters: setContentView must precede the findViewById calls. initData must run
     * before refreshUI (which needs dbHelper) and before initMap (which draws the lists).
     */
    @Override
    protected void onCreateView(Bundle savedInstanceState) {
        super.onCreateView(savedInstanceState);
        setContentView(R.layout.fragment_sport_top);


        initData();
        initView();
        initMap(savedInstanceState);
        initEvent();
    }

    /**
     * Builds every point list from one of two sources. If either coordinate string is empty or
     * "0", it queries stored GPSInterconn rows; otherwise it parses the "&"-separated strings. It
     * then converts, smooths and derives kilometre points.
     */
    private void initData() {
        dbHelper = DBHelper.getInstance(getActivity());
        if (gpsPointDetailData == null) {
            return;
        }
        // getArrLat and getArrLng must be non-null here, because trim is called on them directly.
        String gpsLatStr = gpsPointDetailData.getArrLat().trim();
        String gpsLonStr = gpsPointDetailData.getArrLng().trim();


        if (TextUtils.isEmpty(gpsLatStr) || "0".equals(gpsLatStr)
                || TextUtils.isEmpty(gpsLonStr) || "0".equals(gpsLonStr)
             ) {
            Date startTime = gpsPointDetailData.getStartTime();
            // Matches rows by the connected device's address and the session's start time, so rows
            // from another watch or session are not included.
            List<GPSInterconn> list = dbHelper.getGpsInterconnDao().queryBuilder()
                    .where(GPSInterconnDao.Properties.Mac.eq(SharedPreUtil.getDeviceAddress(BTNotificationApplication.getInstance())))
                    .where(GPSInterconnDao.Properties.SportStartTime.eq(startTime))
                    .build()
                    .list();
            // Clears every list before refilling, so calling initData again does not append
            // duplicates.
            gpsLat.clear();
            gpsLon.clear();
            mKmList.clear();
            gpsKmLat.clear();
            gpsKmLon.clear();
            // Null rows are skipped. Each queried point goes into both the full and kilometre
            // lists, so without device type "2" every point gets a kilometre marker.
            if (null != list) {
                for (int i = 0; i < list.size(); i++) {
                    GPSInterconn gpsInterconn = list.get(i);
                    if (gpsInterconn != null) {
                        gpsLat.add(gpsInterconn.getLatitude());
                        gpsLon.add(gpsInterconn.getLongitude());
                        gpsKmLat.add(gpsInterconn.getLatitude());
                        gpsKmLon.add(gpsInterconn.getLongitude());
                    }
                }
            }
        } else {
            // Token format: a plain coordinate, or a coordinate followed by "KM" and a kilometre
            // number. For example, "22.5&22.6KM1&22.7" gives gpsLat [22.5, 22.6, 22.7], gpsKmLat
            // [22.6] and mKmList [1].
            gpsLat.clear();
            if (!TextUtils.isEmpty(gpsLatStr) && !"0".equals(gpsLatStr)) {
                String[] LatArr = gpsLatStr.split("&");
                int latLen = LatArr.length;
                mKmList.clear();
                for (int i = 0; i < latLen; i++) {
                    if (LatArr[i].contains("KM")) {
                        String[] kmParts = LatArr[i].split("KM");
                        // Integer.valueOf throws if nothing follows "KM", and split drops an empty
                        // trailing piece, so kmParts[1] is then out of range.
                        mKmList.add(Integer.valueOf(kmParts[1]));
                        // A token such as "KM3" still records kilometre 3 but adds no point, so
                        // mKmList can hold more entries than gpsKmLat.
                        if (!kmParts[0].equals("")) {
                            gpsKmLat.add(Utils.toDouble(kmParts[0]));
                            gpsLat.add(Utils.toDouble(kmParts[0]));
                        }
                    } else {
                        // Double.valueOf throws NumberFormatException on a malformed token, which
                        // ends onCreateView with the exception.
                        gpsLat.add(Double.valueOf(LatArr[i]));
                    }
                }
            }


            // Longitudes are parsed the same way, but kilometre numbers are taken only from the
            // latitude string.
            gpsLon.clear();
            if (!TextUtils.isEmpty(gpsLonStr) && !"0".equals(gpsLonStr)) {
                String[] LonArr = gpsLonStr.split("&");
                int LonLen = LonArr.length;
                for (int i = 0; i < LonLen; i++) {
                    if (LonArr[i].contains("KM")) {
                        String[] kmParts = LonArr[i].split("KM");
                        // An empty coordinate part adds nothing, which keeps the longitude lists
                        // aligned with the latitude lists only if both strings have the same
                        // tokens.
                        if (!kmParts[0].equals("")) {
                            gpsKmLon.add(Utils.toDouble(kmParts[0]));
                            gpsLon.add(Utils.toDouble(kmParts[0]));
                        }
                    } else {
                        gpsLon.add(Utils.toDouble(LonArr[i]));
                    }
                }
            }

        }
        // Map lists are built only when both coordinate lists have points; otherwise they stay
        // empty and initMap switches to live location.
        if (gpsLat.size() > 0 && gpsLon.size() > 0) {
            // ----------google-----mGoogleMap------start------
            mGoogleLatLngList.clear();

            // ----------地图-----mGDMap------start------
            mGDLatLngList.clear();
            for (int i = 0; i < gpsLat.size(); i++) {
                // On the Google path, the converted point's WgLat/WgLon are set back to the input
                // values before the LatLng is built from them. A null result from the conversion
                // falls back to a GetPoint made from the same values.
                if (mapType == 1) {
                    //----------google-----mGoogleMap------start------
                    Double ggLat = gpsLat.get(i);
                    Double ggLon = gpsLon.get(i);
                    GetPoint ggGetPoint = PositionUtil.gps84_To_Gcj02(ggLat, ggLon);
                    if (ggGetPoint == null) {
                        ggGetPoint = new GetPoint(ggLat, ggLon);
                    }
                    ggGetPoint.setWgLat(ggLat);
                    ggGetPoint.setWgLon(ggLon);
                    LatLng mGoogleLatLng = new LatLng(ggGetPoint.getWgLat(), ggGetPoint.getWgLon());
                    mGoogleLatLngList.add(mGoogleLatLng);
                } else {//高德地图
                    // ----------地图-----mGDMap------start--------
                    if (SharedPreUtil.readPre(getActivity(), "USER", "WATCH").equals("3") ||
                            SharedPreUtil.readPre(getActivity(), "USER", "WATCH").equals("2") ||
                            SharedPreUtil.readPre(BTNotificationApplication.getInstance(), "USER", "TEMP_WATCH").equals("2")) {
                        // 设备类型为2且不是872时，将WGS84坐标转换为GCJ02坐标
                        if ( "2".equals(gpsPointDetailData.getDeviceType())&& !SharedPreUtil.getParam(getActivity(), "USER", "UUID", "").equals(BluetoothLeDeviceUuid.RX_SERVICE_872_UUID.toString())) {
                            // Converts WGS84 to GCJ02 only when the watch preference is "3" or "2"
                            // (or TEMP_WATCH is "2"), the record's device type is "2", and the
                            // stored UUID is not the 872 service. Every other combination adds the
                            // raw coordinate.
                            com.amap.api.maps.model.LatLng latLng = new com.amap.api.maps.model.LatLng(gpsLat.get(i), gpsLon.get(i));
                            latLng = GPSCorrect.wgs2gcj(latLng);
                            mGDLatLngList.add(latLng);
                        } else {
                            mGDLatLngList.add(new com.amap.api.maps.model.LatLng(gpsLat.get(i), gpsLon.get(i)));
                        }
                    } else {
                        mGDLatLngList.add(new com.amap.api.maps.model.LatLng(gpsLat.get(i), gpsLon.get(i)));
                    }
                    // ----------地图-----mGDMap------end--------
                }
            }


            //平滑处理路线
            if (!"11".equals(gpsPointDetailData.getSportType())) {
                // Sport type "11" keeps the unsmoothed track. Otherwise the path is smoothed with
                // intensity 2 and threshold 0.2, and an empty or null result keeps the unsmoothed
                // list.
                if (mapType == 1) {
                    GMapPathSmoothTool mGMapPathSmoothTool = new GMapPathSmoothTool();
                    mGMapPathSmoothTool.setIntensity(2);
                    mGMapPathSmoothTool.setThreshold(0.2f);
                    List<LatLng> tempList = mGMapPathSmoothTool.pathOptimize(mGoogleLatLngList);
                    if (tempList != null && !tempList.isEmpty()) {
                        mGoogleLatLngList = tempList;
                    }

                } else {
                    AMapPathSmoothTool mSmoothTool = new AMapPathSmoothTool();
                    mSmoothTool.setIntensity(2);
                    mSmoothTool.setThreshold(0.2f);
                    List<com.amap.api.maps.model.LatLng> tempList = mSmoothTool.pathOptimize(mGDLatLngList);
                    if (tempList != null && !tempList.isEmpty()) {
                        mGDLatLngList = tempList;
                    }
                }

            }

            //将每公里换算成经纬度的点
            if ("2".equals(gpsPointDetailData.getDeviceType())) {
                // For device type "2", kilometre points are derived by distance from the
                // converted, smoothed track. Otherwise they come from the points tagged in the
                // source data.
                getKmLatLngFix();
            } else {
                // Reads gpsKmLon at every gpsKmLat index, so both kilometre lists must have equal
                // length.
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
     * Binds the labels and then fills them; it must run after setContentView.
     */
    private void initView() {
        tvSportType = (TextView) findViewById(R.id.tv_sport_type);
        tvSportDistanceNum = (TextView) findViewById(R.id.tv_sport_distance_num);
        tvSportDistanceUnit = (TextView) findViewById(R.id.tv_sport_distance_unit);
        tvPaceFast = (TextView) findViewById(R.id.tv_pace_fast);
        tvPaceAvg = (TextView) findViewById(R.id.tv_pace_avg);
        tvPaceSlow = (TextView) findViewById(R.id.tv_pace_slow);
        tvStep = (TextView) findViewById(R.id.tv_step);
        tvSportTime = (TextView) findViewById(R.id.tv_sport_time);
        tvSportTimeName = (TextView) findViewById(R.id.tv_sport_time_name);
        tvSportTimeUnit = (TextView) findViewById(R.id.tv_sport_time_unit);
        tvSportCalorie = (TextView) findViewById(R.id.tv_sport_calorie);
        tvSportCalorieName = (TextView) findViewById(R.id.tv_sport_calorie_name);
        tvSportCalorieUnit = (TextView) findViewById(R.id.tv_sport_calorie_unit);
        tvPaceFastUnit = (TextView) findViewById(R.id.tv_pace_fast_unit);
        tvPaceAvgUnit = (TextView) findViewById(R.id.tv_pace_avg_unit);
        tvPaceSlowUnit = (TextView) findViewById(R.id.tv_pace_slow_unit);
        refreshUI();
    }

    //获取信息显示在Ui上
    private void refreshUI() {

        // Without a session record every label keeps its layout text.
        if (gpsPointDetailData == null) {
            return;
        }

        double distance = gpsPointDetailData.getDistance();
        // Long.parseLong and Double.parseDouble throw on an empty or non-numeric duration or
        // calorie string.
        long duration = Long.parseLong(gpsPointDetailData.getDuration());
        double calorie = Double.parseDouble(gpsPointDetailData.getCalorie());

        // An empty or "0" step count shows the no_value placeholder.
        if (TextUtils.isEmpty(gpsPointDetailData.getStep()) || "0".equals(gpsPointDetailData.getStep())) {
            tvStep.setText(mContext.getResources().getString(R.string.no_value));
        } else {
            tvStep.setText(gpsPointDetailData.getStep());
        }


        // Distance is divided by 1000 before formatting with 2; for example, 5234 becomes 5.234.
        // Zero shows the placeholder.
        if (isMetric) {
            if (distance == 0) {
                tvSportDistanceNum.setText(mContext.getResources().getString(R.string.no_value));
            } else {
                tvSportDistanceNum.setText(Utils.setformat(2, distance / 1000f));
            }
            tvSportDistanceUnit.setText(getResources().getString(R.string.kilometer));
            tvPaceFastUnit.setText("/Km");
            tvPaceAvgUnit.setText("/Km");
            tvPaceSlowUnit.setText("/Km");

        } else {
            if (distance == 0) {
                tvSportDistanceNum.setText(mContext.getResources().getString(R.string.no_value));
            } else {
                // The imperial path passes the same kilometre value through Utils.getUnit_km
                // before formatting.
                tvSportDistanceNum.setText(Utils.setformat(2, Utils.getUnit_km(distance / 1000f)));
            }

            tvSportDistanceUnit.setText(getString(R.string.unit_mi));
            tvPaceFastUnit.setText("/Mile");
            tvPaceAvgUnit.setText("/Mile");
            tvPaceSlowUnit.setText("/Mile");
        }


        //判断登山
        if ("4".equals(gpsPointDetailData.getSportType())) {
            // For sport type "4", the code checks for a track the same way initData does. When a
            // track exists, the time and calorie slots are reused for lowest and highest altitude.
            String gpsLatStr = gpsPointDetailData.getArrLat().trim();
            String gpsLonStr = gpsPointDetailData.getArrLng().trim();
            boolean haveGps = false;
            if (TextUtils.isEmpty(gpsLatStr) || "0".equals(gpsLatStr)
                    || TextUtils.isEmpty(gpsLonStr) || "0".equals(gpsLonStr)
            ) {
                Date startTime = gpsPointDetailData.getStartTime();
                // limit(1) with count only tests whether any matching row exists.
                long count = dbHelper.getGpsInterconnDao().queryBuilder()
                        .where(GPSInterconnDao.Properties.Mac.eq(SharedPreUtil.getDeviceAddress(BTNotificationApplication.getInstance())))
                        .where(GPSInterconnDao.Properties.SportStartTime.eq(startTime))
                        .limit(1)
                        .count();
                if (count > 0) {
                    haveGps = true;
                } else {
                    haveGps = false;
                }
            } else {
                haveGps = true;
            }

            if (haveGps) {
                List<Double> heightlist = new ArrayList<Double>();
                // The altitude string must be non-null. Unparseable tokens are skipped, so
                // "12.5&abc&30" gives min 12.5 and max 30; with no usable values both show 0.
                String h = gpsPointDetailData.getArraltitude().trim();
                if (!h.equals("")) {
                    String[] hArr = h.split("&");
                    if (hArr != null) {
                        for (String hhh : hArr) {
                            try {
                                double height = Double.parseDouble(hhh);
                                heightlist.add(height);
                            } catch (Throwable e) {
                            }
                        }
                    }
                }
                tvSportTimeName.setText(mContext.getResources().getString(R.string.lowest_altitude));
                tvSportCalorieName.setText(mContext.getResources().getString(R.string.highest_altitude));
                //获取最低海拔
                double minHeight = heightlist.isEmpty() ? 0 : Collections.min(heightlist);
                //获取最高海拔
                double maxHeight = heightlist.isEmpty() ? 0 : Collections.max(heightlist);
                tvSportTimeUnit.setText("m");
                tvSportTime.setText(Utils.setformat(0, minHeight));
                tvSportCalorieUnit.setText("m");
                tvSportCalorie.setText(Utils.setformat(0, maxHeight));
            } else {
                //轨迹为空
                //卡路里
                if (isMetric) {
                    // Zero calories show the placeholder. Imperial values go through
                    // Utils.getUnit_kal and are labelled "KJ".
                    if (calorie == 0) {
                        tvSportCalorie.setText(mContext.getResources().getString(R.string.no_value));
                    } else {
                        tvSportCalorie.setText(Utils.setformat(2, calorie));
                    }
                    tvSportCalorieUnit.setText("Kcal");
                } else {
                    if (calorie == 0) {
                        tvSportCalorie.setText(mContext.getResources().getString(R.string.no_value));
                    } else {
                        tvSportCalorie.setText(Utils.setformat(2, Utils.getUnit_kal(calorie)));
                    }
                    tvSportCalorieUnit.setText("KJ");
                }
                //时间
                tvSportTime.setText(gpsPointDetailData.getSportTime());
            }
        } else {


            //卡路里
            if (isMetric) {
                if (calorie == 0) {
                    tvSportCalorie.setText(mContext.getResources().getString(R.string.no_value));
                } else {
                    tvSportCalorie.setText(Utils.setformat(2, calorie));
                }
                tvSportCalorieUnit.setText("Kcal");
            } else {
                if (calorie == 0) {
                    tvSportCalorie.setText(mContext.getResources().getString(R.string.no_value));
                } else {
                    tvSportCalorie.setText(Utils.setformat(2, Utils.getUnit_kal(calorie)));
                }
                tvSportCalorieUnit.setText("KJ");
            }
            //时间
            tvSportTime.setText(gpsPointDetailData.getSportTime());
        }


        // Pace is time per distance, so the minimum pace is the fastest and fills the fast slot,
        // and the maximum fills the slow slot.
        tvPaceFast.setText(gpsPointDetailData.getMinPace());
        tvPaceSlow.setText(gpsPointDetailData.getMaxPace());
        tvPaceAvg.setText(gpsPointDetailData.getAvgPace());

        // sportType is 1-based: "3" gives index 2. Values of 0 or below clamp to 0 and values
        // above 22 clamp to 21, so "30" shows the last entry. Both watch-type branches clamp the
        // same way, and the modulo then leaves the index unchanged.
        int typeIndex = Utils.toint(gpsPointDetailData.getSportType()) - 1;
        if (typeIndex < 0) {
            typeIndex = 0;
        }
        if (SharedPreUtil.getWatchType(getContext()) == 3) {
            if (typeIndex >= SECTION_STRINGS.length) {
                typeIndex = SECTION_STRINGS.length - 1;
            }
        } else {
            if (typeIndex >= SECTION_STRINGS.length) {
                typeIndex = SECTION_STRINGS.length - 1;
            }
        }

        tvSportType.setText(SECTION_STRINGS[typeIndex % SECTION_STRINGS.length]);
    }


    // ----------地图-----mGDMap------start------
    void addGDMarkerPolyline() {

        // The four colours are collected into listColor; the polyline below uses its own single
        // colour with the gradient flag.
        List<Integer> listColor = new ArrayList<>();
        listColor.add(0xFFFBE01C);//xiao
        listColor.add(0xFFE1E618);//zhong
        listColor.add(0xFF7DFF00);//da
        listColor.add(0xFF8CD64D);//chao

        // Returns if there are no points, because the start and end markers read the first and
        // last entries; with a single point both markers sit on it. mGDMap must already be set.
        if (mGDLatLngList.size() < 1) {
            return;
        }
        mGDpolyline = mGDMap.addPolyline(new com.amap.api.maps.model.PolylineOptions().
                color(0xFF2DDE92).width(20).useGradient(true)
                .addAll(mGDLatLngList));

        mGDMap.addMarker(new com.amap.api.maps.model.MarkerOptions()
                .position(mGDLatLngList.get(0))
                .icon(com.amap.api.maps.model.BitmapDescriptorFactory
                        .fromResource(R.drawable.start_location_icon))
                .anchor(0.5f, 0.5f));
        // The end marker is kept so setToTop can raise it above the start marker when a route ends
        // where it began.
        com.amap.api.maps.model.Marker endMarker = mGDMap.addMarker(new com.amap.api.maps.model.MarkerOptions()
                .position(mGDLatLngList.get(mGDLatLngList.size() - 1))
                .icon(com.amap.api.maps.model.BitmapDescriptorFactory
                        .fromResource(R.drawable.end_location_icon))
                .anchor(0.5f, 0.5f));


        // Centres on the start point at zoom 19. A camera failure is caught so the kilometre
        // markers are still added.
        try {
            mGDMap.moveCamera(com.amap.api.maps.CameraUpdateFactory
                    .newLatLngZoom(mGDLatLngList.get(0), 19f));
        } catch (Exception e) {
            e.printStackTrace();
        }
        endMarker.setToTop();
        // For device type "2", the labels are kmGDMap keys (cumulative whole kilometres), in
        // insertion order since the map is a LinkedHashMap. Otherwise markers are numbered 1, 2, 3
        // in list order.
        if ("2".equals(gpsPointDetailData.getDeviceType())) {
            for (String key : kmGDMap.keySet()) {
                com.amap.api.maps.model.LatLng latLngValues = kmGDMap.get(key);
                // Each marker icon is the inflated pop_main_marker layout rendered to a bitmap,
                // one inflation per marker.
                View convertView = LayoutInflater.from(getActivity()).inflate(R.layout.pop_main_marker, null);
                TextView tvNumPrice = (TextView) convertView.findViewById(R.id.tv_num_price);
                tvNumPrice.setText(key);
                Bitmap bitmap = Util.convertViewToBitmap(convertView);
                mGDMarker = mGDMap.addMarker(new com.amap.api.maps.model.MarkerOptions()
                        .position(latLngValues)
                        .anchor(0.5f, 0.5f)
                        .icon(com.amap.api.maps.model.BitmapDescriptorFactory.fromBitmap(bitmap))
                        .draggable(true));
                mGDMarkerList.add(mGDMarker);//标记每公里隐藏或显示
            }
        } else  {
            for (int i = 0; i < mGDLatLngKmList.size(); i++) {

                com.amap.api.maps.model.LatLng latLngValues = mGDLatLngKmList.get(i);
                View convertView = LayoutInflater.from(getActivity()).inflate(R.layout.pop_main_marker, null);
                TextView tvNumPrice = (TextView) convertView.findViewById(R.id.tv_num_price);
                tvNumPrice.setText(i + 1 + "");
                Bitmap bitmap = Util.convertViewToBitmap(convertView);
                mGDMarker = mGDMap.addMarker(new com.amap.api.maps.model.MarkerOptions()
                        .position(latLngValues)
                        .anchor(0.5f, 0.5f)
                        .icon(com.amap.api.maps.model.BitmapDescriptorFactory.fromBitmap(bitmap))
                        .draggable(true));
                mGDMarkerList.add(mGDMarker);
            }
        }


    }
    // ----------地图-----mGDMap------end------

    //在地图上添加一个不可见的大圆
    private void isShowMap() {
        // Adds a hidden circle with a fixed centre and a radius of 100000000 metres to whichever
        // map mapType selected. It stores the circle in mGoogleCircle or mGDcircle.
        if (mapType == 1) {
            LatLng center = new LatLng(39.984059, 116.307771);
            int radius = 100000000;
            mGoogleCircle = mGoogleMap.addCircle(new CircleOptions()
                    .center(center)
                    .radius(radius)
                    .fillColor(Color.GRAY)
                    .strokeColor(Color.GRAY)
                    .visible(false)
                    .strokeWidth(15));
        } else if (mapType == 0) {
            com.amap.api.maps.model.LatLng llll = new com.amap.api.maps.model.LatLng(39.984059, 116.307771);
            int radius = 100000000;
            mGDcircle = mGDMap.addCircle(new com.amap.api.maps.model.CircleOptions()
                    .center(llll)
                    .radius(radius)
                    .fillColor(Color.GRAY)
                    .strokeColor(Color.GRAY)
                    .visible(false)
                    .strokeWidth(15));
        }


    }

    /**
     * Sets up the selected map. Google setup finishes asynchronously in GoogleOnMapReadyCallback,
     * while AMap is configured and drawn right away. Any Throwable, such as a map SDK load
     * failure, is only logged, which leaves the fragment without a working map.
     */
    private void initMap(Bundle savedInstanceState) {


        try {

        if (mapType == 1) {
            Bundle mapViewBundle = null;
            if (savedInstanceState != null) {
                mapViewBundle = savedInstanceState.getBundle(MAPVIEW_BUNDLE_KEY);
            }

            mGoogleMapView = (com.google.android.gms.maps.MapView) findViewById(R.id.google_map);
            // The MapView must receive onCreate before getMapAsync, and it gets only its own saved
            // sub-bundle.
            mGoogleMapView.onCreate(mapViewBundle);
            mGoogleMapView.getMapAsync(new GoogleOnMapReadyCallback());

            // Built here but connected only in onStart, which the lifecycle calls after
            // onCreateView.
            mGoogleApiClient = new GoogleApiClient.Builder(getActivity()).addApi(AppIndex.API).build();

            mGoogleMapView.setVisibility(View.VISIBLE);

        }
            //------------------google-----mGoogleMap-----end----------------

            //------------------mGDMap-----start----------------
            else if (mapType == 0) {
            mGDMapView = (TextureMapView) findViewById(R.id.gd_map);
            // The AMap view receives the fragment's whole saved-state bundle, unlike the Google
            // view.
            mGDMapView.onCreate(savedInstanceState);
            mGDMapView.setVisibility(View.VISIBLE);
            // If onCreateView runs again on this instance, mGDMap is already set, so the setup and
            // drawing below are skipped.
            if (mGDMap == null) {
                mGDMap = mGDMapView.getMap();
                isShowMap();
                // Example: a stored mapMode of 0 shows the normal map and leaves the field at 1; a
                // stored 2 shows satellite and leaves it at 0.
                if (mapMode == 0) {
                    mapMode = 1;
                    mGDMap.setMapType(AMap.MAP_TYPE_NORMAL);
                } else {
                    mapMode = 0;
                    mGDMap.setMapType(AMap.MAP_TYPE_SATELLITE);
                }
                // Map labels follow the device's default language code.
                mGDMap.setMapLanguage(Locale.getDefault().getLanguage());
                UiSettings uiSettings = mGDMap.getUiSettings();
                uiSettings.setZoomControlsEnabled(false);
                uiSettings.setMyLocationButtonEnabled(false);
                // The location client and its listener are created before setGDUpMap, because
                // enabling my-location there can trigger activate, which calls setUpMap and needs
                // mGDLocationClient.
                if (null == mGDLatLngList || mGDLatLngList.isEmpty()) {
                    mGDLocationClient = new AMapLocationClient(mContext);
                    MyGDLocationListener mGDLocationListener = new MyGDLocationListener();
                    mGDLocationClient.setLocationListener(mGDLocationListener); // 设置位置监听器
                    setGDUpMap();
                } else {
                    addGDMarkerPolyline();
                }
            }
        }
        } catch (Throwable e) {
            Log.i(TAG, "initMap: AMap error: ",e);
        }

    }
    /**
     * Installs a LocationSource whose activate stores AMap's callback and starts the location
     * client. It then enables the my-location layer, which is what makes AMap call activate.
     */
    private void setGDUpMap() {

        mGDMap.setLocationSource(new LocationSource() {
            @Override
            public void activate(OnLocationChangedListener onLocationChangedListener) {
                mGDListener = onLocationChangedListener;
                setUpMap();
            }

            @Override
            public void deactivate() {

            }
        });
        MyLocationStyle myLocationStyle = new MyLocationStyle();
        myLocationStyle.myLocationIcon(com.amap.api.maps.model.BitmapDescriptorFactory.fromResource(R.drawable.icon_cursor));
        // Fully transparent stroke and fill hide the accuracy circle, so only the cursor icon
        // shows.
        myLocationStyle.strokeColor(Color.argb(0,0,0,0));
        myLocationStyle.radiusFillColor(Color.argb(0,0,0,0));
        mGDMap.setMyLocationStyle(myLocationStyle);

        UiSettings uiSettings = mGDMap.getUiSettings();
        uiSettings.setZoomControlsEnabled(false);
        uiSettings.setMyLocationButtonEnabled(false);
        mGDMap.setMyLocationEnabled(true);
        mGDMap.setMyLocationType(AMap.MAP_TYPE_NORMAL);
    }

    /**
     * Requests repeated fixes (not a single one) every 10 seconds, in battery-saving mode with GPS
     * preferred and address lookup on. Each fix goes to MyGDLocationListener.
     */
    private void setUpMap() {
        mGDLocationOption = new AMapLocationClientOption();
        mGDLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);
        mGDLocationOption.setNeedAddress(true);
        mGDLocationOption.setOnceLocation(false);
        // 设置是否开启wifi扫描
        mGDLocationOption.setWifiActiveScan(true);
        // 设置是否允许模拟位置
        mGDLocationOption.setMockEnable(false);
        // 设置定位间隔,单位毫秒
        mGDLocationOption.setInterval(10*1000);
        //设置GPS优先
        mGDLocationOption.setGpsFirst(true);
        // 设置定位参数
        mGDLocationClient.setLocationOption(mGDLocationOption);
        mGDLocationClient.startLocation(); // 启动定位
    }


    /**
     * Builds the App Indexing view action. onStart and onStop each build it afresh and pass it to
     * start and end.
     */
    public Action getIndexApiAction() {
        Thing object = new Thing.Builder()
                .setName("Main Page")
                .setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]"))
                .build();

        return new Action.Builder("http://schema.org/ViewAction")
                .setObject(object)
                .setActionStatus("http://schema.org/CompletedActionStatus")
                .build();
    }

    /**
     * Only the Google path needs this. The client is connected before AppIndex start and the map
     * view is started.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (mapType == 1) {

            mGoogleApiClient.connect();

            mGoogleMapView.onStart();
            AppIndex.AppIndexApi.start(mGoogleApiClient, getIndexApiAction());
        }

    }

    /**
     * Resumes whichever map view mapType created.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mapType == 1) {
            mGoogleMapView.onResume();

        } else if (mapType == 0) {
            mGDMapView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapType == 1) {
            mGoogleMapView.onPause();

        } else if (mapType == 0) {
            mGDMapView.onPause();
        }
    }

    /**
     * Ends indexing before disconnecting the client it was started on.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (mapType == 1) {

            AppIndex.AppIndexApi.end(mGoogleApiClient, getIndexApiAction());

            mGoogleMapView.onStop();

            mGoogleApiClient.disconnect();

        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapType == 1) {
            mGoogleMapView.onLowMemory();
        }
    }

    /**
     * Stops and releases the AMap location client and nulls it so it is not released twice, then
     * destroys the map view.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mapType == 1) {
            mGoogleMapView.onDestroy();
        } else if (mapType == 0) {
            if (mGDLocationClient != null) {
                mGDLocationClient.stopLocation();
                mGDLocationClient.onDestroy();
                mGDLocationClient = null;
            }
            mGDMapView.onDestroy();
        }
    }


    //修复每千米打点
    private void getKmLatLngFix() {
        // Walks consecutive pairs of the converted track and sums their distances. When the sum
        // reaches 1000 m it records point i+1, adds the whole kilometres in the sum to rs, and
        // keeps the remainder. Segments of 600, 500 and 1200 m give markers "1" and "2" with 300 m
        // left. A single 2500 m segment from zero gives one marker "2" and leaves 500 m.
        if (mapType == 1) {
            kmGoogleMap.clear();
            if (mGoogleLatLngList.size() > 1) {
                int rs = 0;
                float drs = 0;
                for (int i = 0; i < mGoogleLatLngList.size(); i++) {
                    if (i == mGoogleLatLngList.size() - 1) {
                        break;
                    }
                    // The Google points are copied into AMap LatLng objects only so that
                    // AMapUtils.calculateLineDistance can measure them.
                    com.amap.api.maps.model.LatLng latLng1 = new com.amap.api.maps.model.LatLng(mGoogleLatLngList.get(i).latitude, mGoogleLatLngList.get(i).longitude);
                    com.amap.api.maps.model.LatLng latLng2 = new com.amap.api.maps.model.LatLng(mGoogleLatLngList.get(i + 1).latitude, mGoogleLatLngList.get(i + 1).longitude);
                    float distance = AMapUtils.calculateLineDistance(latLng1, latLng2);
                    drs += distance;
                    if (drs >= 1000) {
                        int de = (int) drs;
                        mGoogleLatLngKmList.add(mGoogleLatLngList.get(i + 1));
                        rs += de / 1000;
                        kmGoogleMap.put(rs + "", mGoogleLatLngList.get(i + 1));
                        // Float remainder keeps the fractional metres, so the next kilometre is
                        // measured from the exact overshoot.
                        drs = drs % 1000;
                    }
                }
            }
        } else {//高德地图
            kmGDMap.clear();
            if (mGDLatLngList.size() > 1) {
                int rs = 0;
                float drs = 0;
                // Breaking at the last index lets each pass safely read i+1, so the loop measures
                // size minus one segments.
                for (int i = 0; i < mGDLatLngList.size(); i++) {
                    if (i == mGDLatLngList.size() - 1) {
                        break;
                    }
                    com.amap.api.maps.model.LatLng latLng1 = mGDLatLngList.get(i);
                    com.amap.api.maps.model.LatLng latLng2 = mGDLatLngList.get(i + 1);
                    float distance = AMapUtils.calculateLineDistance(latLng1, latLng2);
                    drs += distance;
                    if (drs >= 1000) {
                        int de = (int) drs;
                        mGDLatLngKmList.add(mGDLatLngList.get(i + 1));
                        rs += de / 1000;
                        kmGDMap.put(rs + "", mGDLatLngList.get(i + 1));
                        drs = drs % 1000;
                    }
                }
            }
        }
    }

    private void getKmLatLng() {
        // Works like getKmLatLngFix but measures the raw gpsLat/gpsLon with a haversine formula,
        // while taking marker positions from the map list at the same index. The map list must
        // therefore be at least as long as the raw lists.
        if (mapType == 1) {
            kmGoogleMap.clear();
            if (gpsLat.size() > 0 && gpsLon.size() > 0) {
                int rs = 0;
                float drs = 0;
                for (int i = 0; i < gpsLat.size(); i++) {
                    if (i == gpsLat.size() - 1) {
                        break;
                    }
                    //------------GoogleMap-----------start------
                    double EARTH_RADIUS = 6378137;
                    // Degrees to radians via GPS_PI. A 0.009 degree latitude step gives about
                    // 1.571e-4 rad, times 6378137 m, which is about 1002 m, enough for one
                    // kilometre marker.
                    double radLat1 = gpsLat.get(i) * GPS_PI / 180.0;
                    double radLat2 = gpsLat.get(i + 1) * GPS_PI / 180.0;
                    double radLon1 = gpsLon.get(i) * GPS_PI / 180.0;
                    double radLon2 = gpsLon.get(i + 1) * GPS_PI / 180.0;
                    double radLatA = Math.abs(radLat1 - radLat2);
                    double radLonA = Math.abs(radLon1 - radLon2);
                    double a;
                    // Haversine central angle: 2·asin(√(sin²(Δlat/2) + cos lat1·cos
                    // lat2·sin²(Δlon/2))), multiplied by the earth radius to give metres.
                    a = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(radLatA / 2), 2) + Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(radLonA / 2), 2)));
                    double distance = a * EARTH_RADIUS;
                    drs += distance;
                    if (drs >= 1000) {
                        int de = (int) drs;
                        mGoogleLatLngKmList.add(mGoogleLatLngList.get(i + 1));
                        rs += de / 1000;
                        kmGoogleMap.put(rs + "", mGoogleLatLngList.get(i + 1));
                        drs = drs % 1000;
                    }
                }
            }
        } else {//高德地图
            kmGDMap.clear();
            if (gpsLat.size() > 0 && gpsLon.size() > 0) {
                int rs = 0;
                float drs = 0;
                for (int i = 0; i < gpsLat.size(); i++) {
                    if (i == gpsLat.size() - 1) {
                        break;
                    }
                    //------------mGDMap-----------start------
                    double EARTH_RADIUS = 6378137;
                    double radLat1 = gpsLat.get(i) * GPS_PI / 180.0;
                    double radLat2 = gpsLat.get(i + 1) * GPS_PI / 180.0;
                    double radLon1 = gpsLon.get(i) * GPS_PI / 180.0;
                    double radLon2 = gpsLon.get(i + 1) * GPS_PI / 180.0;
                    double radLatA = Math.abs(radLat1 - radLat2);
                    double radLonA = Math.abs(radLon1 - radLon2);
                    double a;
                    a = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(radLatA / 2), 2) + Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(radLonA / 2), 2)));
                    double distance = a * EARTH_RADIUS;
                    drs += distance;
                    if (drs >= 1000) {
                        int de = (int) drs;
                        mGDLatLngKmList.add(mGDLatLngList.get(i + 1));
                        rs += de / 1000;
                        kmGDMap.put(rs + "", mGDLatLngList.get(i + 1));
                        drs = drs % 1000;
                    }
                }
            }

        }

    }

    private void initEvent() {
    }

    /**
     * Called from onMapReady only when mGoogleLatLngList is non-empty, which the get(0) and
     * last-index reads require.
     */
    void addGoogleMarkerPolyline() {
        int mapStrokeColor = 0xff2DDE92;
        mGooglePolyline = mGoogleMap.addPolyline(new PolylineOptions()
                .color(mapStrokeColor)
                .width(20)
                .addAll(mGoogleLatLngList));


        mGoogleOriginStartMarker = mGoogleMap.addMarker(new MarkerOptions().position(mGoogleLatLngList.get(0))
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.start_location_icon))
                .anchor(0.5f, 0.5f));
        mGoogleOriginEndMarker = mGoogleMap.addMarker(new MarkerOptions()
                .position(mGoogleLatLngList.get(mGoogleLatLngList.size() - 1))
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.end_location_icon))
                .anchor(0.5f, 0.5f));

        try {
            // Jumps to the start at zoom 17, then animates to the same zoom over 2000 ms. A camera
            // failure is caught so the markers are still added.
            mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mGoogleLatLngList.get(0), 17));
            mGoogleMap.animateCamera(CameraUpdateFactory.zoomTo(17), 2000, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The kilometre labels follow the same two cases as the AMap version: kmGoogleMap keys for
        // device type "2", otherwise 1-based order.
        if ("2".equals(gpsPointDetailData.getDeviceType())) {
            for (String key : kmGoogleMap.keySet()) {
                LatLng latLngValues = kmGoogleMap.get(key);
                View convertView = LayoutInflater.from(getActivity()).inflate(R.layout.pop_main_marker, null);
                TextView tvNumPrice = (TextView) convertView.findViewById(R.id.tv_num_price);
                tvNumPrice.setText(key);
                Bitmap bitmap = Util.convertViewToBitmap(convertView);
                mGoogleMarker = mGoogleMap.addMarker(new MarkerOptions().position(latLngValues).anchor(0.5f, 0.5f).icon(BitmapDescriptorFactory.fromBitmap(bitmap)).draggable(true));
                mGoogleMarkerList.add(mGoogleMarker);//标记每公里隐藏或显示
            }
        } else if (mGoogleLatLngKmList.size() > 0) {
            for (int i = 0; i < mGoogleLatLngKmList.size(); i++) {
                LatLng latLngValues = mGoogleLatLngKmList.get(i);
                View convertView = LayoutInflater.from(getActivity()).inflate(R.layout.pop_main_marker, null);
                TextView tvNumPrice = (TextView) convertView.findViewById(R.id.tv_num_price);
                tvNumPrice.setText(i + 1 + "");
                Bitmap bitmap = Util.convertViewToBitmap(convertView);
                mGoogleMarker = mGoogleMap.addMarker(new MarkerOptions().position(latLngValues).anchor(0.5f, 0.5f).icon(BitmapDescriptorFactory.fromBitmap(bitmap)).draggable(true));
                mGoogleMarkerList.add(mGoogleMarker);//标记每公里隐藏或显示
            }
        }
    }


    /**
     * Runs when the Google map is ready and finishes the setup that initMap started for mapType 1.
     * mGoogleMap is only usable from this point.
     */
    public class GoogleOnMapReadyCallback implements OnMapReadyCallback {


        @Override
        public void onMapReady(GoogleMap googleMap) {
            mGoogleMap = googleMap;
            isShowMap();
            if (mapMode == 0) {
                mapMode = 1;
                mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            } else {
                mapMode = 0;
                mGoogleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            }
            // setZoomControlsEnabled is called twice; the later call, with false, is the one that
            // takes effect.
            mGoogleMap.getUiSettings().setZoomGesturesEnabled(true);//使能够通过手势更改缩放级别
            mGoogleMap.getUiSettings().setZoomControlsEnabled(true);//显示或隐藏内置地图上的缩放控件
            mGoogleMap.getUiSettings().setMyLocationButtonEnabled(false);
            mGoogleMap.getUiSettings().setZoomControlsEnabled(false);

            if (null == mGoogleLatLngList || mGoogleLatLngList.isEmpty()) {
                // setMyLocationEnabled throws SecurityException if location permission has not
                // been granted at runtime.
                mGoogleMap.setMyLocationEnabled(true);
                myGooleLocationListener = new MyGoogleLocationListener();
                mGoogleMap.setOnMyLocationChangeListener(myGooleLocationListener);
            } else {
                addGoogleMarkerPolyline();
            }

        }
    }

    /**
     * google地图监听
     */
    public class MyGoogleLocationListener implements GoogleMap.OnMyLocationChangeListener {

        /**
         * Converts each live fix with gps84_To_Gcj02, falling back to the raw coordinates when it
         * returns null. It animates to zoom 17 on the first fix only, and a null fix shows a
         * toast.
         */
        @Override
        public void onMyLocationChange(Location location) {
            if (location != null) {
                Double lat = location.getLatitude();
                Double lon = location.getLongitude();
                GetPoint getPoint = PositionUtil.gps84_To_Gcj02(lat, lon);
                if (getPoint == null) {
                    getPoint = new GetPoint(lat, lon);
                } else {
                    location.setLatitude(getPoint.getWgLat() * 1e6);
                    location.setLongitude(getPoint.getWgLon());
                }
                LatLng location1 = new LatLng(getPoint.getWgLat(), getPoint.getWgLon());
                if (isFirst) {
                    CameraPosition position = new CameraPosition.Builder()
                            .target(location1)
                            .zoom(17f)
                            .bearing(0)
                            .tilt(0)
                            .build();
                    mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(position));
                    isFirst = false;
                }
            } else {
                Toast.makeText(mContext, "定位失败,请检查网络！", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Forwards only successful AMap fixes (error code 0), and only after activate has stored
     * mGDListener. This draws the my-location dot, and the first such fix also centres the camera
     * at zoom 14.
     */
    public class MyGDLocationListener implements AMapLocationListener {

        @Override
        public void onLocationChanged(AMapLocation amapLocation) {
            if (mGDListener != null && amapLocation != null
                    && amapLocation != null
                    && amapLocation.getErrorCode() == 0) {
                mGDListener.onLocationChanged(amapLocation);// 显示系统小蓝点
                com.amap.api.maps.model.LatLng latLng = new com.amap.api.maps.model.LatLng(
                        amapLocation.getLatitude(),
                        amapLocation.getLongitude());
                if (isFirst) {
                    mGDMap.moveCamera(com.amap.api.maps.CameraUpdateFactory.newLatLngZoom(latLng,14f));
                    isFirst = false;
                }
            }
        }
    }

}
