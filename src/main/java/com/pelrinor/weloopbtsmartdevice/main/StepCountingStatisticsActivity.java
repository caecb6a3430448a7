/*
 * Shows one day's step statistics: an hourly column chart, the day's step total and a list of the
 * hours that had steps, with a calendar and day buttons to change the day. The chosen date lives
 * in the text of the date view, and SYNCTIME messages, broadcasts and the day buttons all lead to
 * judgmentRunDB, which reads that text, queries RunData rows for the device address and date, and
 * builds hourly points. Its results return as an UPUERRUNINFO message to the main-thread handler,
 * which fills stepData_effectives, redraws the chart from stepData and maxStepValue and refreshes
 * the adapter. judgmentRunDB and the chart redraw lock the activity because the query may run on
 * worker threads.
 */
package com.pelrinor.weloopbtsmartdevice.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvelio.fundo.activity.BaseActivity;
import com.valbelia.bluetooth.utils.Log;
import com.jinyichen.healthday.R;
import com.pelrinor.weloopbtsmartdevice.data.ChartViewCoordinateData;
import com.pelrinor.weloopbtsmartdevice.data.greendao.RunData;
import com.pelrinor.weloopbtsmartdevice.data.greendao.dao.RunDataDao;
import com.pelrinor.weloopbtsmartdevice.net.NetWorkUtils;
import com.pelrinor.weloopbtsmartdevice.util.DBHelper;
import com.pelrinor.weloopbtsmartdevice.util.MessageEvent;
import com.pelrinor.weloopbtsmartdevice.util.SharedPreUtil;
import com.pelrinor.weloopbtsmartdevice.util.StringUtils;
import com.pelrinor.weloopbtsmartdevice.util.UTIL;
import com.pelrinor.weloopbtsmartdevice.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import lecho.lib.hellocharts.view.DataReportStepColumchartView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class StepCountingStatisticsActivity extends BaseActivity {

    private static final String TAG = "StepStatisticsFragment";
    //计步
    private LinearLayout ll_sport;
    //日期选择按钮
    private TextView cb_navigation_sport;
    //修改时间按钮
    private TextView mReportCurdatetv;
    //柱状图
    private DataReportStepColumchartView stepColumchartView;
    //设置值
    private TextView mReportStepTv;
    //详情列表
    ListView listview_detail_step;
    //显示listview详情数据的adapter
    MyListviewDetailAdapter mMyListviewDetailAdapter0;
    //用于判断“没有数据”字段的显示不显示
    TextView tv_nodata1;

    /**
     * Zero-padded day and month parts, built in dealDateShow from the stored calendar selection.
     */
    private String select_daystr;
    private String select_monthstr;

    /**
     * 翻页更改日期的值
     */
    private String change_date;
    /**
     * 选择上翻更改后的时间值
     */
    private String uptime_str;
    /**
     * 用于标记点击的是哪一个
     */
    private int pageindex = 0;
    private boolean isDateUpDown = true;
    //步数最大值
    private int maxStepValue = 0;
    /**
     * Every hourly point for the shown day, zero-step hours included; judgmentRunDB swaps in a new
     * list on each run and the chart draws from this field.
     */
    private List<ChartViewCoordinateData> stepData = new ArrayList<ChartViewCoordinateData>();
    /**
     * Only the hours with more than zero steps, newest hour first, copied in on the main thread
     * from the UPUERRUNINFO bundle; the detail list adapter reads only this list.
     */
    List<ChartViewCoordinateData> stepData_effectives = new ArrayList<ChartViewCoordinateData>();

    /**
     * 常量
     */
    private SimpleDateFormat mSimpleDateFormat = Utils.setSimpleDateFormat("yyyy-MM-dd");
    /**
     * Created once in registerBroad, and unregistered in onDestroy only if it was set.
     */
    thbroadcast vb;

    private List<View> views = null;
    /**
     * Fetched on the first judgmentRunDB call and reused afterwards.
     */
    private DBHelper db = null;

    /**
     * Message codes for mHandler: SYNCTIME carries a date string and UPUERRUNINFO carries a Bundle
     * with the total and the hour list.
     */
    private final int SYNCTIME = 6; //同步时间
    private final int UPUERRUNINFO = 8;  //更新计步 整天查询
    private final int CLEARSPORT = 13;//清空计步
    /**
     * Starts as the "time" extra or today's date; date_upturning overwrites it with today's date
     * each time it runs.
     */
    private String mCurrentTimeStr = "";
    /**
     * Time of the previous isFastDoubleClick call, 0 until the first call.
     */
    private long mLastClickTime = 0;
    private SharedPreferences datePreferences;

    /**
     * Built with the no-argument constructor while the activity is created on the main thread, so
     * messages sent from worker threads are handled on the UI thread, where the views can be
     * changed.
     */
    public Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int msgWhat = msg.what;
            switch (msgWhat) {
                case SYNCTIME:
                    // The date goes into the view first, because judgmentRunDB reads the date back
                    // from that view's text.
                    mCurrentTimeStr = (String) msg.obj;
                    setCurDate(mCurrentTimeStr);
                    // Whether or not a watch sync is running, the query runs on a new worker
                    // thread, which keeps the database read off the main thread.
                    if (MainService.ISSYNWATCHINFO) { //同步中
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                judgmentRunDB();
                            }
                        }).start();
                    } else {  //同步完成
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                judgmentRunDB();
                            }
                        }).start();
                    }
                    break;
                case UPUERRUNINFO: //更新计步
                    Bundle UPUERRUNINFObundle = (Bundle) msg.obj;
                    int step = UPUERRUNINFObundle.getInt("step", 0);
                    ArrayList stepLists = (ArrayList) UPUERRUNINFObundle.getSerializable("stepList");
                    // Totals above 200000 are replaced with a fixed value and negative totals with
                    // 0; only the total text is clamped, not the chart or the list.
                    if (step > 200000) {
                        step = 52007;
                    } else if (step < 0) {
                        step = 0;
                    }
                    stepData_effectives.clear();
                    // The bundle's list already holds only the positive-step hours, sorted newest
                    // first.
                    stepData_effectives.addAll(stepLists);
                    // Waits for any judgmentRunDB call still running, since that method reassigns
                    // stepData and maxStepValue; the chart then draws whatever those fields hold.
                    synchronized (StepCountingStatisticsActivity.this) {
                        stepColumchartView.updateView(stepData, maxStepValue);
                    }
                    mReportStepTv.setText(step + " ");
                    setMyAdpater();
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    protected boolean useEventBus() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_step_counting_statistics);

        // "index" picks the page, where 0 is the step page, and "time" gives a date string; with
        // no extras the page is 0 and dateInit falls back to today.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            pageindex = bundle.getInt("index", 0);
            mCurrentTimeStr = bundle.getString("time");
        }
        // The views must be found before setPageindex touches ll_sport, and before the SYNCTIME
        // message queued by dateInit writes the date view.
        initStepView();
        setPageindex(pageindex);
        dateInit();
        registerBroad();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (vb != null) {
            unregisterReceiver(vb);
        }
        EventBus.getDefault().unregister(this);
    }

    /**
     * 初始化计步界面
     */
    private void initStepView() {
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StepCountingStatisticsActivity.this.finish();
            }
        });
        stepColumchartView = findViewById(R.id.report_stepcolumchart);
        mReportStepTv = findViewById(R.id.report_data_step);
        listview_detail_step = findViewById(R.id.listview_detail_step);
        ll_sport = findViewById(R.id.ll_sport);

        mReportCurdatetv = findViewById(R.id.curdate_tv);
        tv_nodata1 = findViewById(R.id.report_data_step_not_support);

        // A click on the date is routed to onClick, which opens the calendar screen.
        mReportCurdatetv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StepCountingStatisticsActivity.this.onClick(mReportCurdatetv);
            }
        });

        views = new ArrayList<>();
    }

    private void registerBroad() {
        if (vb == null) {
            vb = new thbroadcast();
        }
        // DATE_CHANGED is the system's date broadcast; the other actions are app-specific. Only
        // some of them are matched in thbroadcast.onReceive.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.valbelia.ACTION_SYNFINSH");
        intentFilter.addAction("com.valbelia.ACTION_MACCHANGE");
        intentFilter.addAction("com.valbelia.ACTION_USERDATACHANGE");
        intentFilter.addAction("com.jalrarel.ACTION_CHANGE_WATCH");
        intentFilter.addAction("com.valbelia.ACTION_SYNFINSH_SUCCESS");
        intentFilter.addAction("com.valbelia.ACTION_SYNARTHEART");
        intentFilter.addAction("android.intent.action.DATE_CHANGED");
        registerReceiver(vb, intentFilter);
    }

    /**
     * On each resume, applies any date stored under the 1_select_* keys of the "datepreferences"
     * store.
     */
    @Override
    public void onResume() {
        super.onResume();

        // 处理日历中选择的日期
        dealDateShow();
    }


    /**
     * 日历控件处理
     */

    private void dealDateShow() {
        // Blocks the calling main thread for 100 ms before the preferences are read.
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        datePreferences = getSharedPreferences("datepreferences", Context.MODE_PRIVATE);
        int select_day = datePreferences.getInt("1_select_day", 0);
        int select_month = datePreferences.getInt("1_select_month", 0);
        int select_year = datePreferences.getInt("1_select_year", 0);

        // A 0 in any part means there is no selection, so the date from onCreate or the last
        // navigation stays shown.
        if (select_day != 0 && select_month != 0 && select_year != 0) {
            // Month and day are padded to two digits, so month 3 and day 7 become "03" and "07" in
            // the posted string.
            if (select_month < 10) {
                select_monthstr = "0" + select_month;
            } else {
                select_monthstr = String.valueOf(select_month);
            }

            if (select_day < 10) {
                select_daystr = "0" + select_day;
            } else {
                select_daystr = String.valueOf(select_day);
            }
            String date_str = select_year + "-" + select_monthstr + "-" + select_daystr;

            // Posted rather than applied directly, so this date takes the same path as dateInit:
            // display first, then a worker-thread query.
            Message msg = new Message();
            msg.what = SYNCTIME;
            msg.obj = date_str;
            mHandler.sendMessage(msg);
            // Removing the keys uses up the selection, so later resumes do not apply it again;
            // commit writes them synchronously.
            SharedPreferences.Editor datepreferencesEditor = datePreferences.edit();
            datepreferencesEditor.remove("1_select_day");
            datepreferencesEditor.remove("1_select_month");
            datepreferencesEditor.remove("1_select_year");
            datepreferencesEditor.commit();
        }
    }

    /**
     * 根据类型判断查询数据库的条件，并更新视图
     */
    private synchronized void judgmentRunDB() {
        // Rebuilds stepData and maxStepValue on every call; step collects the day's total and
        // datas the hours with more than zero steps. The lock on the activity makes overlapping
        // calls from the receiver, worker threads and buttons run one at a time.
        stepData = new ArrayList<ChartViewCoordinateData>();
        List<ChartViewCoordinateData> datas = new ArrayList<ChartViewCoordinateData>();
        int step = 0;
        maxStepValue = 0;
        if (db == null) {
            db = DBHelper.getInstance(StepCountingStatisticsActivity.this);
        }
        // getCurDate undoes any Utils.isDe() inversion, and arrangeDate pads month and day to two
        // digits before the string is compared with the Date column.
        String date_str = getCurDate(); //yyyy-mm-d
        date_str = arrangeDate(date_str); //yyyy-mm-dd
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        List<RunData> list;
        String wearName = SharedPreUtil.readPre(StepCountingStatisticsActivity.this, "USER", "WATCH");
        boolean isMtkProjet = false;

        // "3" in either WATCH or TEMP_WATCH selects the second branch, which can use per-record
        // day totals; any other value takes the first branch, which sums hourly records.
        if (wearName.equals("3") || SharedPreUtil.readPre(BTNotificationApplication.getInstance(), "USER", "TEMP_WATCH").equals("3")) {
            isMtkProjet = true;
        } else {
            isMtkProjet = false;
        }

        String barTime = "";
        List<RunData> uptateList;
        uptateList = new ArrayList<RunData>();

        if (!isMtkProjet) { //非mtk平台
            String showMac = SharedPreUtil.readPre(StepCountingStatisticsActivity.this, "USER", "SHOWMAC");
            // A non-empty SHOWMAC replaces MAC as the device filter.
            if (showMac.equals("")) {
                list = db.getRunDao().queryBuilder().where(RunDataDao.Properties.Mac.eq(SharedPreUtil.readPre(StepCountingStatisticsActivity.this, "USER", "MAC"))).
                        where(RunDataDao.Properties.Date.eq(date_str)).build().list();
            } else {
                list = db.getRunDao().queryBuilder().where(RunDataDao.Properties.Mac.eq(SharedPreUtil.readPre(StepCountingStatisticsActivity.this, "USER", "SHOWMAC"))).
                        where(RunDataDao.Properties.Date.eq(date_str)).build().list();
            }
            Log.e("HYC", "list.size == " + list.size());

            // Keeps only the first record for each distinct bin time, in query order; for bin
            // times A, A, B, A the second A fails the barTime check, the last A is found in
            // uptateList, and A and B remain.
            if (list != null && list.size() >= 1) {
                for (int i = 0; i < list.size(); i++) {
                    if (!list.get(i).getBinTime().equals(barTime)) {
                        barTime = list.get(i).getBinTime();
                        boolean b = false;
                        if (uptateList.size() > 0) {
                            for (RunData run_data : uptateList) {
                                if (run_data.getBinTime().equals(list.get(i).getBinTime())) {
                                    b = true;
                                    break;
                                }
                            }

                            if (!b) {
                                uptateList.add(list.get(i));
                            }
                        } else {
                            uptateList.add(list.get(i));
                        }
                    }
                }
                // Integer.parseInt and Float.parseFloat throw on empty or non-numeric fields,
                // which would end the call before any result is posted.
                if (uptateList.size() > 0) {
                    int i = 0;
                    while (i < uptateList.size()) {
                        RunData run_data = uptateList.get(i);
                        ChartViewCoordinateData runTrajectoryData = new ChartViewCoordinateData();
                        runTrajectoryData.setX(Integer.parseInt(run_data.getHour()));
                        runTrajectoryData.value = Integer.parseInt(run_data.getStep());

                        //显示卡路里和距离（公英制）
                        runTrajectoryData.setCalorie(Float.parseFloat(run_data.getCalorie()));
                        runTrajectoryData.setDistance(Float.parseFloat(run_data.getDistance()));
                        if (maxStepValue < runTrajectoryData.getValue()) {
                            maxStepValue = runTrajectoryData.getValue();
                        }
                        // The total sums every kept record, including zero-step hours, while datas
                        // takes only the positive ones.
                        step += runTrajectoryData.value; //当天步数相加
                        stepData.add(runTrajectoryData);
                        if (runTrajectoryData.getValue() > 0) {
                            datas.add(runTrajectoryData);
                        }
                        i++;
                    }
                }
            } else if (SharedPreUtil.readPre(StepCountingStatisticsActivity.this, "USER", "MID").equals("")) {//unlogin user
                Message msg = mHandler.obtainMessage();
                msg.what = CLEARSPORT;
                mHandler.sendMessage(msg);
            }
        } else { //mtk平台
            // This branch always filters by MAC and ignores SHOWMAC.
            list = db.getRunDao().queryBuilder().where(RunDataDao.Properties.Mac.eq(SharedPreUtil.readPre(StepCountingStatisticsActivity.this, "USER", "MAC")))
                    .where(RunDataDao.Properties.Date.eq(date_str)).build().list();
            Log.e(TAG, "list.size == " + list.size());

            if (list != null && list.size() >= 1) {
                // A single record with step "0" but a non-zero day step becomes one column holding
                // the day totals; for hour 23 and dayStep "8000", the chart gets 8000 at x 23 and
                // the total is 8000.
                if (list.size() == 1 && list.get(0).getStep().equals("0") && !list.get(0).getDayStep().equals("0")) { //只有一条记录且步数为0,天步数不为0
                    RunData run_data = list.get(0);
                    ChartViewCoordinateData runTrajectoryData = new ChartViewCoordinateData();
                    runTrajectoryData.setX(Integer.parseInt(run_data.getHour()));
                    runTrajectoryData.value = Integer.parseInt(run_data.getDayStep());
                    //显示卡路里和距离（公英制）
                    runTrajectoryData.setCalorie(Float.parseFloat(run_data.getDayCalorie()));
                    runTrajectoryData.setDistance(Float.parseFloat(run_data.getDayDistance()));
                    if (maxStepValue < runTrajectoryData.getValue()) {
                        maxStepValue = runTrajectoryData.getValue();
                    }
                    // The total takes the day step only when it is positive; otherwise it stays 0.
                    if (Integer.parseInt(run_data.getDayStep()) > 0) {
                        step = Integer.parseInt(run_data.getDayStep());
                    }
                    stepData.add(runTrajectoryData);
                    if (runTrajectoryData.getValue() > 0) {
                        datas.add(runTrajectoryData);
                    }
                } else { //多条记录
                    // isControl records whether any first-of-hour record had a positive day step,
                    // and STEP holds the last such value.
                    boolean isControl = false;
                    int STEP = 0;
                    int sum_Step = 0;
                    for (int i = 0; i < list.size(); i++) {
                        RunData run_data = list.get(i);
                        ChartViewCoordinateData runTrajectoryData = new ChartViewCoordinateData();
                        runTrajectoryData.setX(Integer.parseInt(run_data.getHour()));
                        Log.e("MTK--fenduanStep-----", run_data.getStep() + "----" + run_data.getHour());
                        int sum_S = Integer.parseInt(run_data.getStep());
                        float sum_c = Float.parseFloat(run_data.getCalorie());
                        float sum_d = Float.parseFloat(run_data.getDistance());
                        boolean ifHour = false;
                        // Hours already summed from an earlier record are skipped, so each hour
                        // appears once in stepData.
                        if (stepData.size() > 0) {
                            for (int k = 0; k < stepData.size(); k++) {
                                if (stepData.get(k).getX() == runTrajectoryData.getX()) {
                                    ifHour = true;
                                    break;
                                }
                            }
                        }

                        //同一小时相加
                        if (!ifHour) {
                            // Adds in every later record with the same hour; records at hour 8
                            // with 100 and 50 steps give one column of 150 at x 8.
                            for (int j = i + 1; j < list.size(); j++) {
                                if (Integer.parseInt(list.get(j).getHour()) == runTrajectoryData.getX()) { //同一小时
                                    sum_S += Integer.parseInt(list.get(j).getStep());
                                    sum_c += Float.parseFloat(list.get(j).getCalorie());
                                    sum_d += Float.parseFloat(list.get(j).getDistance());
                                }
                            }

                            runTrajectoryData.setValue(sum_S);
                            //显示卡路里和距离（公英制）
                            runTrajectoryData.setCalorie(sum_c);
                            runTrajectoryData.setDistance(sum_d);

                            step += sum_S;
                            if (maxStepValue < runTrajectoryData.getValue()) {
                                maxStepValue = runTrajectoryData.getValue();
                            }

                            // Only the first record seen for each hour is checked for a day step.
                            if (Integer.parseInt(run_data.getDayStep()) > 0) {
                                isControl = true;
                            }

                            if (Integer.parseInt(run_data.getDayStep()) > 0) {
                                STEP = Integer.parseInt(run_data.getDayStep());
                            }
                            stepData.add(runTrajectoryData);
                            if (runTrajectoryData.getValue() > 0) {
                                datas.add(runTrajectoryData);
                            }
                        }
                    }
                    // A positive day step replaces the hourly sum as the total; for hour 8 with
                    // 150 steps and hour 9 with 30 steps and dayStep 500, the chart shows 150 and
                    // 30 but the total is 500.
                    if (isControl) {
                        step = STEP;
                    }
                }
            } else {
                if (SharedPreUtil.readPre(StepCountingStatisticsActivity.this, "USER", "MID").equals("")) {//unlogin user
                    Message msg = mHandler.obtainMessage();
                    msg.what = CLEARSPORT;
                    mHandler.sendMessage(msg);
                }
                step = 0;

            }

        }
        // Sorts by hour in descending order, so hours 7, 14 and 9 are listed as 14, 9, 7.
        if (datas.size() > 0) {
            Collections.sort(datas, new Comparator<ChartViewCoordinateData>() {
                @Override
                public int compare(ChartViewCoordinateData data1, ChartViewCoordinateData data2) {
                    int date1 = data1.getX();
                    int result = data2.getX();
                    if (date1 > result) return -1;
                    else if (date1 == result) return 0;
                    else return 1;
                }
            });
        }
        // The handler clamps the total, copies the list into stepData_effectives and redraws the
        // chart from stepData.
        Message msg1 = mHandler.obtainMessage();
        msg1.what = UPUERRUNINFO;
        Bundle bundle = new Bundle();
        bundle.putInt("step", step);
        bundle.putSerializable("stepList", (ArrayList) datas);
        msg1.obj = bundle;
        mHandler.sendMessage(msg1);
    }

    /**
     * Applies Utils.dateInversion for display when Utils.isDe() is true; getCurDate reverses it,
     * so the two methods must stay paired.
     */
    private void setCurDate(String date_str) {
        if (Utils.isDe()) {
            date_str = Utils.dateInversion(date_str);
        }
        mReportCurdatetv.setText(date_str);
    }

    /**
     * 刷新详情列表
     */
    private void setMyAdpater() {
        // The list is shown only for page 0; when it is empty the no-data label appears, and
        // otherwise the label is made INVISIBLE, which keeps its space.
        listview_detail_step.setVisibility(View.GONE);
        if (pageindex == 0) {//计步
            // The adapter is created and attached once, then only notified on later refreshes.
            if (mMyListviewDetailAdapter0 == null) {
                mMyListviewDetailAdapter0 = new MyListviewDetailAdapter(0);
                listview_detail_step.setAdapter(mMyListviewDetailAdapter0);
            }
            mMyListviewDetailAdapter0.notifyDataSetChanged();
            listview_detail_step.setVisibility(View.VISIBLE);
            if (mMyListviewDetailAdapter0.getCount() == 0) {
                tv_nodata1.setVisibility(View.VISIBLE);
            } else {
                tv_nodata1.setVisibility(View.INVISIBLE);
            }
        }
    }


    /**
     * 设置当前显示的页面
     */
    public void setPageindex(int pageindex) {
        // ll_sport is hidden first and shown again only for page 0, so any other index leaves the
        // step section hidden.
        this.pageindex = pageindex;
        //计步
        ll_sport.setVisibility(View.GONE);
        if (pageindex == 0) {
            ll_sport.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 获取当前日历时间
     */
    private String getCurDate() {
        // Returns the shown text with any display inversion undone; judgmentRunDB relies on this
        // for its query date.
        if (Utils.isDe()) {
            return Utils.dateInversion(mReportCurdatetv.getText().toString());
        } else {
            return mReportCurdatetv.getText().toString();
        }
    }


    /**
     * 日期格式化，月和日补零
     */
    private String arrangeDate(String date_str) {
        // Needs at least three "-"-separated parts, or the array access throws; a value like
        // "Y-3-7" becomes "Y-03-07".
        String[] dates = date_str.split("-");
        String year = dates[0];
        String month = dates[1];
        String day = dates[2];
        if (month.length() == 1) {
            month = "0" + month;
        }
        if (day.length() == 1) {
            day = "0" + day;
        }
        return year + "-" + month + "-" + day;
    }

    /**
     * 时间初始化
     */
    private void dateInit() {
        try {
            // A missing or empty "time" extra falls back to today's date, formatted as yyyy-MM-dd
            // by mSimpleDateFormat.
            if (StringUtils.isEmpty(mCurrentTimeStr) || mCurrentTimeStr.length() == 0) {
                Date curData = new Date(System.currentTimeMillis());
                mCurrentTimeStr = mSimpleDateFormat.format(curData);// 系统当前时间
            }
            // The message is handled only after onCreate returns, once the views are in place.
            Message msg = new Message();
            msg.what = SYNCTIME;
            msg.obj = mCurrentTimeStr;
            mHandler.sendMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when less than 500 ms has passed since the previous call, and records every
     * call; calls at t, t+300 and t+600 give false, true, true. A gap of 0 ms also gives false.
     */
    private boolean isFastDoubleClick() {
        long time = System.currentTimeMillis();
        long lastTime = time - mLastClickTime;
        mLastClickTime = time;
        long MIN_CLICK_DELAY_TIME = 500;
        if (0l < lastTime && lastTime < MIN_CLICK_DELAY_TIME) {
            return true;
        }
        return false;
    }

    public void onClick(View arg0) {
        switch (arg0.getId()) {
            case R.id.curdate_tv:
                // Opens the calendar with "from" set to "StepFragment"; a chosen date is picked up
                // in dealDateShow on resume.
                Intent intent = new Intent(this, CalendarAcitity.class);
                intent.putExtra("from", "StepFragment");
                startActivity(intent);
                break;
            // The fast-click guard drops a second day change within 500 ms.
            case R.id.data_bt_upturning:
                if (isFastDoubleClick()) {
                    return;
                }
                date_upturning();
                break;
            case R.id.data_bt_downturning:
                if (isFastDoubleClick()) {
                    return;
                }
                date_downturning();
                break;
            // The share button only checks network access here, showing a toast when offline.
            case R.id.ib_navigation_share:
                boolean isConnecting_Servers = NetWorkUtils.isConnect(this);
                if (!isConnecting_Servers) {
                    Toast.makeText(this, R.string.my_network_disconnected, Toast.LENGTH_SHORT).show();
                    return;
                }
        }
    }

    /**
     * 日期下翻一天
     */
    private void date_downturning() {
        // Steps the shown date with UTIL.getSubtractDay, then runs the query right away on the
        // calling thread; there is no lower limit.
        isDateUpDown = false;
        change_date = getCurDate();
        change_date = UTIL.getSubtractDay(change_date);
        setCurDate(change_date);
        if (pageindex == 0) {
            judgmentRunDB();
        }
    }

    /**
     * 日期上翻一天
     */
    private void date_upturning() {
        // Stops at today: if the shown date equals today's yyyy-MM-dd string, a toast is shown
        // instead of moving forward with UTIL.getAddDay.
        isDateUpDown = true;
        change_date = getCurDate();
        Date curData = new Date(System.currentTimeMillis());

        mCurrentTimeStr = mSimpleDateFormat.format(curData);// 系统当前时间

        if (change_date.equals(mCurrentTimeStr)) {
            Toast.makeText(this, R.string.tomorrow_no, Toast.LENGTH_SHORT).show();
        } else {
            uptime_str = UTIL.getAddDay(change_date);
            setCurDate(uptime_str);
            if (pageindex == 0) {
                judgmentRunDB();
            }
        }
    }


    /**
     * Adapter for the hourly detail rows, backed by stepData_effectives; its own pageindex is
     * fixed when it is created.
     */
    class MyListviewDetailAdapter extends BaseAdapter {
        int pageindex;

        public MyListviewDetailAdapter(int pageindex) {
            this.pageindex = pageindex;
        }

        @Override
        public int getCount() {
            // Only page 0 has rows; any other index reports 0 items.
            int max = 0;

            try {
                if (pageindex == 0) {
                    max = stepData_effectives.size();
                }

            } catch (Exception e) {
            }
            return max;
        }

        @Override
        public Object getItem(int position) {
            // getItem and getItemId return placeholders, because getView reads stepData_effectives
            // directly by position.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (pageindex == 0) { //计步
                // Reuses the recycled row when one is passed in, and inflates a new row only when
                // none is.
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(
                            R.layout.report_datareport_view_listitem_sport,
                            parent, false);
                }
                if (stepData_effectives == null || stepData_effectives.size() <= 0) {
                    return convertView;
                }

                ChartViewCoordinateData stepData = stepData_effectives.get(position);

                TextView tv_time = convertView.findViewById(R.id.tv_time);
                // The hour is zero-padded into a clock label, so 7 shows as "07:00" and 14 as
                // "14:00".
                tv_time.setText((stepData.getX() < 10 ? "0" : "") + stepData.getX() + ":00");
                TextView tv_sor = convertView.findViewById(R.id.tv_step);
                tv_sor.setText(stepData.getValue() + "");

                // Calories and distance are formatted to two places first; the imperial branch
                // below parses these formatted strings back.
                String calorie = Utils.setformat(2, stepData.getCalorie() + "");
                String km = Utils.setformat(2, stepData.getDistance() + "");
                TextView tv_calorie = convertView.findViewById(R.id.tv_calorie);
                tv_calorie.setText(calorie + "");
                TextView tv_km = convertView.findViewById(R.id.tv_km);
                tv_km.setText(km);
                TextView tv_km_u = convertView.findViewById(R.id.tv_km_unit);
                tv_km_u.setText(R.string.kilometer);
                TextView tvCalorieUnit = convertView.findViewById(R.id.tv_calorie_unit);
                // A Japanese locale shrinks the calorie unit text to 6.5.
                if (Utils.getLanguage().contains("ja")) {
                    tvCalorieUnit.setTextSize(6.5f);
                }
                tvCalorieUnit.setText(R.string.everyday_calorie);

                // METRIC defaults to "YES"; any other value converts with Utils.getUnit_kal and
                // Utils.getUnit_km and switches the unit labels to unit_kj and unit_mi.
                String metric = SharedPreUtil.getParam(StepCountingStatisticsActivity.this.getApplicationContext(), "USER", "METRIC", "YES");
                if (!"YES".equals(metric)) {
                    tv_calorie.setText(Utils.setformat(2, String.format(Locale.ENGLISH, "%.2f", Utils.getUnit_kal(Double.parseDouble(calorie)))));  //卡路里
                    tv_km.setText(Utils.setformat(2, String.format(Locale.ENGLISH, "%.2f", Utils.getUnit_km(Float.parseFloat(km)))));  //km
                    tv_km_u.setText(R.string.unit_mi);
                    tvCalorieUnit.setText(R.string.unit_kj);
                }

                return convertView;
            }
            return convertView;
        }

        @Override
        public void notifyDataSetChanged() {
            // Posts the refresh to the UI thread, so callers on any thread can use it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MyListviewDetailAdapter.super.notifyDataSetChanged();
                }
            });
        }
    }


    public class thbroadcast extends BroadcastReceiver {

        @Override
        public void onReceive(Context arg0, Intent intent) {

            // Sync finished, watch changed and date changed each reload on a new worker thread;
            // the other registered actions match neither check and cause no reload.
            if (intent.getAction().equals("com.valbelia.ACTION_SYNFINSH") || intent.getAction().equals("com.jalrarel.ACTION_CHANGE_WATCH") || intent.getAction().equals("android.intent.action.DATE_CHANGED")) {
                if (MainService.ISSYNWATCHINFO) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            judgmentRunDB();
                        }
                    }).start();
                } else {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            judgmentRunDB();
                        }
                    }).start();
                }
            }

            // Runs the query on the thread the receiver is called on, which is the main thread for
            // a receiver registered without a scheduler.
            if (intent.getAction().equals("com.valbelia.ACTION_SYNFINSH_SUCCESS")) {
                judgmentRunDB();
            }
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onServiceEventMainThread(MessageEvent event) {
    }
}
