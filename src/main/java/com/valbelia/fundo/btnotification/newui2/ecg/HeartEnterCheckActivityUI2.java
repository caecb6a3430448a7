/*
 * Runs a live ECG measurement screen. On resume it tells the connected watch that the page is
 * open, and on destroy that it is closed. Samples arrive as comma-separated text or as typed
 * EventBus events. Each lead sample is drawn on the ECG view and added to the in-progress record
 * mEcg. A finish signal queues a handler message that runs checkFinish, which stamps and maybe
 * saves the record, keeps it as mLastFinishedEcg for the report screen, and switches the UI to its
 * finished state. Start paths go through ecgDataPrepare, which cancels any queued finish and
 * replaces mEcg before content is appended.
 */
package com.valbelia.fundo.btnotification.newui2.ecg;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.obvelio.base.HandlerMain;
import com.obvelio.fundo.activity.BaseActivity;
import com.valbelia.bluetooth.utils.Log;
import com.valbelia.fundo.btnotification.R;
import com.valbelia.fundo.view.EcgTextureViewUI2_Fix;
import com.valbelia.utils.ButtonUtils;
import com.pelrinor.bluetoothgyl.BluetoothMtkChat;
import com.pelrinor.bluetoothgyl.L2Bean;
import com.pelrinor.weloopbtsmartdevice.data.greendao.Ecg;
import com.pelrinor.weloopbtsmartdevice.main.BTNotificationApplication;
import com.pelrinor.weloopbtsmartdevice.main.MainService;
import com.pelrinor.weloopbtsmartdevice.util.MessageEvent;
import com.pelrinor.weloopbtsmartdevice.util.SharedPreUtil;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HeartEnterCheckActivityUI2 extends BaseActivity {
    private final static String TAG = HeartEnterCheckActivityUI2.class.getSimpleName();
    /**
     * Record being filled by the current measurement. ecgDataPrepare replaces it at each start,
     * and checkFinish replaces it with a fresh Ecg.
     */
    private Ecg mEcg = new Ecg();
    /**
     * Last valid finished record, posted to the report screen. It is reset to an empty Ecg at
     * every start, so the report button reflects only the latest session.
     */
    private Ecg mLastFinishedEcg = new Ecg();
    /**
     * Starts true, and every InstantExamin event sets it false. Nothing in this class sets it
     * back, so after such an event no later finish saves through MainService while this activity
     * lives.
     */
    private boolean saveEcgOnFinish = true;
    /**
     * Delay used when queueing the finish message, so finish handling goes through the handler
     * rather than running inline.
     */
    private static final int DELAY_TIME = 0;

    /**
     * Rolling window of the most recently drawn samples, capped at the view's row count by
     * ecgAppendLeadData and cleared whenever the view is reset.
     */
    private LinkedList<Integer> mLastEcgViewShowData = new LinkedList<>();

    /**
     * Delivers WHAT_CHECK_FINISH to checkFinish on this activity.
     */
    Handler mHandler = new Handler(this);

    @BindView(R.id.tv_left)
    TextView tvLeft;
    @BindView(R.id.tv_right)
    TextView tvRight;
    @BindView(R.id.tv_title)
    TextView tvTitle;
    @BindView(R.id.iv_left)
    ImageView ivLeft;
    @BindView(R.id.iv_right)
    ImageView ivRight;
    @BindView(R.id.ll_left)
    LinearLayout llLeft;
    @BindView(R.id.ll_right)
    LinearLayout llRight;
    @BindView(R.id.ll_middle)
    LinearLayout llMiddle;
    @BindView(R.id.title_divider)
    View titleDivider;

    @BindView(R.id.ecg_view)
    EcgTextureViewUI2_Fix ecg_view;
    @BindView(R.id.iv_ecg_guide)
    ImageView iv_ecg_guide;
    @BindView(R.id.tv_state)
    TextView tv_state;
    @BindView(R.id.ll_finish)
    LinearLayout ll_finish;

    @BindView(R.id.tv_repeat_check)
    TextView tv_repeat_check;
    @BindView(R.id.tv_open_report)
    TextView tv_open_report;
    /**
     * Display settings read in initData. The defaults are 10, 350 and 25 when the preference is
     * absent.
     */
    int gain;
    int dimension;
    int waveSpeed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui2_activity_heart_enter_check);
        ButterKnife.bind(this);
        initData();
        initView();
        initEvent();


    }

    private void initData() {
        gain = SharedPreUtil.getParam(this, "USER", "ECG_GAIN", 10);
        dimension = SharedPreUtil.getParam(this, "USER", "ECG_DIMENSION", 350);
        waveSpeed = SharedPreUtil.getParam(this, "USER", "ECG_SPEED", 25);
    }

    private void initView() {
        ivLeft.setVisibility(View.VISIBLE);
        llMiddle.setVisibility(View.VISIBLE);

        ivRight.setVisibility(View.VISIBLE);

        tvTitle.setText(R.string.ecg_check);
        setHistoryButtonEnable(true);

        iv_ecg_guide.setVisibility(View.VISIBLE);

        // Only positive stored values are applied. A zero or negative setting leaves the view's
        // own default in place.
        if (dimension > 0) {
            ecg_view.setDimension(dimension);
        }
        if (gain > 0) {
            ecg_view.setGain(gain);
        }
        if (waveSpeed > 0) {
            ecg_view.setWaveSpeed(waveSpeed);
        }
    }

    private void setHistoryButtonEnable(boolean enable) {
        ivRight.setEnabled(enable);
        // The theme may override the enabled and disabled history icons. Where it does not,
        // getResourceId falls back to the bundled drawables. The array is recycled after use.
        TypedArray t = obtainStyledAttributes(new int[]{R.attr.style_ecg_history_enable_icon, R.attr.style_ecg_history_disable_icon});
        if (t != null) {
            ivRight.setImageDrawable(getResources().getDrawable(enable ? t.getResourceId(0, R.drawable.history_enable) : t.getResourceId(1, R.drawable.history_disable)));
            t.recycle();
        }
    }

    @OnClick({R.id.iv_right, R.id.tv_open_report, R.id.tv_repeat_check, R.id.ll_left})
    public void onClick(View v) {
        // Ignores rapid repeat taps, on top of the debouncing listener installed by the binding
        // class.
        if (ButtonUtils.isFastDoubleClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.iv_right:
                //历史数据
                Intent intent = new Intent(HeartEnterCheckActivityUI2.this, HeartCheckHistoryActivityUI2.class);
                startActivity(intent);
                break;
            case R.id.ll_left:
                finish();
                break;
            case R.id.tv_open_report:
                //报告
                Intent detailIntent = new Intent(this, HeartCheckDetailActivityUI2.class);

                // Posted sticky before starting the detail screen so that it can still receive the
                // record after it registers.
                EventBus.getDefault().postSticky(mLastFinishedEcg);
                startActivity(detailIntent);
                break;
            case R.id.tv_repeat_check:
                //重新检测
                ecg_view.reset();
                mLastEcgViewShowData.clear();

                ecg_view.setVisibility(View.GONE);
                tv_state.setText(getResources().getString(R.string.heart_check_state_one));
                tv_state.setVisibility(View.INVISIBLE);
                iv_ecg_guide.setVisibility(View.VISIBLE);
                ll_finish.setVisibility(View.GONE);
                break;
            default:

                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Watch type 3 is notified through BluetoothMtkChat and type 2 through an L2 packet. Other
        // types get no notification.
        int type = SharedPreUtil.getWatchType(this);
        if (type == 3) {
            sendHeartActivityStatus(true);
        } else if (type == 2) {
            enterEcgPageForBle();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        int type = SharedPreUtil.getWatchType(this);
        if (type == 3) {
            sendHeartActivityStatus(false);
        } else if (type == 2) {
            leaveEcgPageForBle();
        }
        // Drops a queued finish so that checkFinish does not run against views after destruction.
        mHandler.removeMessages(Handler.WHAT_CHECK_FINISH);
    }

    private void sendHeartActivityStatus(boolean begin) {
        BluetoothMtkChat.getInstance().sendHeartStatus(begin);
    }

    // Tells a BLE watch that the ECG page is open (payload 1) or closed (payload 0).
    private void enterEcgPageForBle() {
        MainService.writeToDevice(new L2Bean().L2Pack((byte) 17, (byte) 1, new byte[]{1}), false);
    }

    private void leaveEcgPageForBle() {
        MainService.writeToDevice(new L2Bean().L2Pack((byte) 17, (byte) 1, new byte[]{0}), false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onServiceEventMainThread(String strRxData) {
        parseHeartData(strRxData);

    }

    /**
     * Accepts "SEND,13,<heart>|<lead>|<lead>..." for data, "SET,18,1" for start and "SET,18,0" for
     * finish. For example, "SEND,13,72|510|515" appends heart 72, then draws and stores leads 510
     * and 515. Fields past the third are ignored, and a non-numeric field makes Integer.parseInt
     * throw.
     */
    private synchronized void parseHeartData(String readStr) {

        Log.v(TAG, "parseHeartData: " + readStr);
        if (!TextUtils.isEmpty(readStr)) {
            String[] strData = readStr.split(",");

            if (strData.length < 3) {
                return;
            }

            if (strData[0].equals("SEND")) {
                if (strData[1].equals("13")) {
                    List<String> ls = Arrays.asList(strData[2].split("\\|"));
                    if (mEcg != null) {
                        int substrLength = ls.size();

                        if (substrLength > 0) {
                            String strHeartRate = ls.get(0);
                            mEcg.appendHeart(Integer.parseInt(strHeartRate));
                        }

                        // Puts the UI into the measuring state before the samples of this packet
                        // are drawn.
                        ecgAnimationShow();
                        for (int i = 1; i < substrLength; i++) {
                            ecgAppendLeadData(Integer.parseInt(ls.get(i)));
                        }
                    }

                }
            } else if (strData[0].equals("SET")) {
                if (strData[1].equals("18")) {
                    int value = Integer.parseInt(strData[2]);
                    if (value == 0) {
                        ecgFinishEvent();
                    } else {
                        if (value == 1) {
                            ecgDataPrepare();
                            // The text protocol uses a fixed rate of 35, giving a frame sleep of
                            // 1050 / 35 = 30.
                            ecgAnimationPrepare(35);
                        }
                    }
                }
            }
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEcgInstantMeasure(MessageEvent.Ecg.Instant.Measure event) {
        Log.v(TAG, "onEcgInstantMeasure: " + event.status);
        // Status 1 starts a measurement with the stored rate (default 35), and 0 finishes it. Any
        // other status is ignored.
        switch (event.status) {
            case 1:
                Log.v(TAG, "onEcgInstantMeasure: start");
                ecgDataPrepare();
                ecgAnimationPrepare(SharedPreUtil.getParam(BTNotificationApplication.getInstance(), "USER", "ECG_RATE", 35));
                break;
            case 0:
                Log.v(TAG, "onEcgInstantMeasure: end");
                ecgFinishEvent();
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEcgInstantContent(MessageEvent.Ecg.Instant.Content event) {
        // A packet without a heart value is dropped whole, including any lead data it carries.
        if (mEcg == null || event.heart == null) {
            return;
        }
        mEcg.appendHeart(event.heart);
        if (event.leadData != null && event.leadData.length > 0) {
            ecgAnimationShow();
            // Adaptation 845 forces rate 21, which gives a sleep of 1050 / 21 = 50. Every other
            // case uses the stored rate. The sleep is reapplied on every packet.
            ecgAnimationSleepTime(SharedPreUtil.getAdaptationNumber(this) == 845 ? 21 : SharedPreUtil.getParam(BTNotificationApplication.getInstance(), "USER", "ECG_RATE", 35));
            for (int d : event.leadData) {
                ecgAppendLeadData(d);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEcgInstantExaminStart(MessageEvent.Ecg.InstantExamin.Start event) {
        Log.v(TAG, "onEcgInstantExaminStart: time: " + event.time);
        saveEcgOnFinish = false;
        ecgDataPrepare(event.time);
        ecgAnimationPrepare(event.samplingRate);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEcgInstantExaminContent(MessageEvent.Ecg.InstantExamin.Content event) {
        Log.v(TAG, "onEcgInstantExaminContent: time: " + event.time + " heart: " + event.heart);
        saveEcgOnFinish = false;
        // The record is matched by whole seconds: getTime()/1000 truncates, so 1000999 ms equals a
        // timestampSeconds of 1000. On a mismatch, or when no record exists, the event's full
        // record replaces mEcg and its stored leads are drawn. This event's own heart and lead
        // values are not appended.
        if (mEcg == null || mEcg.timestampSeconds != event.time.getTime() / 1000) {

            ecgDataPrepare(event.ecg);

            ecgAnimationShow();
            ecgAnimationSleepTime(event.samplingRate);

        } else {
            mEcg.appendHeart(event.heart);
            if (event.leadData != null) {
                ecgAnimationShow();
                ecgAnimationSleepTime(event.samplingRate);
                for (int d : event.leadData) {
                    ecgAppendLeadData(d);
                }
            }

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEcgInstantExaminFinish(MessageEvent.Ecg.InstantExamin.Finish event) {
        Log.v(TAG, "onEcgInstantExaminFinish: time: " + event.time + " errCode: " + event.errCode);
        saveEcgOnFinish = false;
        // A non-null device record replaces mEcg. On a non-zero error code its ecgs text is
        // emptied, and the finish runs either way.
        if (event.ecg != null) {
            mEcg = event.ecg;
            if (event.errCode != 0) {
                mEcg.setEcgs("");
            }
        }
        ecgFinishEvent();
    }


    private void ecgDataPrepare(Ecg ecg) {
        // Cancelling the queued finish first keeps a finish from the previous session from closing
        // this one. After the reset the view is seeded with the record's existing lead list.
        mHandler.removeMessages(Handler.WHAT_CHECK_FINISH);
        mEcg = ecg;
        mLastFinishedEcg = new Ecg();

        ecg_view.reset();
        mLastEcgViewShowData.clear();
        ecg_view.addEcgData0(mEcg.leadDataList);
    }

    private void ecgDataPrepare(Date time) {
        // In every case the view ends up VISIBLE. It is cleared here only when it was already
        // visible, and the overload called below resets it again anyway.
        if (ecg_view.getVisibility() == View.VISIBLE) {
            ecg_view.reset();
            mLastEcgViewShowData.clear();
            ecg_view.setVisibility(View.GONE);
        }
        if (ecg_view.getVisibility() != View.VISIBLE) {
            ecg_view.setVisibility(View.VISIBLE);
        }
        ecgDataPrepare(new Ecg(time));
    }

    private void ecgDataPrepare() {
        // The cast selects the Date overload. The record then starts with a null time, which
        // checkFinish replaces with the current time whenever isTimeValid() is false.
        ecgDataPrepare((Date) null);
    }

    private void ecgAnimationPrepare(int samplingRate) {
        ll_finish.setVisibility(View.GONE);
        tv_state.setText(getResources().getString(R.string.heart_check_state_two));
        tv_state.setVisibility(View.VISIBLE);

        setHistoryButtonEnable(false);

        ecgAnimationSleepTime(samplingRate);
    }

    private void ecgAnimationSleepTime(int samplingRate) {
        // Integer division: rate 35 gives 30 and rate 21 gives 50. A rate above 1050 gives 0, and
        // a rate of 0 throws ArithmeticException.
        ecg_view.setSleepTime(1050 / samplingRate);
    }

    private void ecgAnimationShow() {
        // This method runs on every packet, so views change only when needed. Because
        // setHistoryButtonEnable re-reads theme attributes, it is called only while the button is
        // still enabled.
        if (iv_ecg_guide.getVisibility() == View.VISIBLE) {
            iv_ecg_guide.setVisibility(View.GONE);
        }
        if (ecg_view.getVisibility() != View.VISIBLE) {
            ecg_view.setVisibility(View.VISIBLE);
        }
        if (tv_state.getVisibility() != View.VISIBLE) {
            tv_state.setVisibility(View.VISIBLE);
        }
        tv_state.setText(getResources().getString(R.string.heart_check_state_two));
        if (ll_finish.getVisibility() == View.VISIBLE) {
            ll_finish.setVisibility(View.GONE);
        }
        if (isHistoryButtonEnabled()) {
            setHistoryButtonEnable(false);
        }
    }

    /**
     * Once the buffer reaches the row count, the oldest sample is dropped first. With 3 rows,
     * [a,b,c] plus d becomes [b,c,d]. With 0 rows, the isEmpty check keeps a single sample.
     */
    private void ecgAppendLeadData(int data) {
        ecg_view.addEcgData0(data);
        mEcg.appendLeadData(data);
        if (!mLastEcgViewShowData.isEmpty() && mLastEcgViewShowData.size()
                >= ecg_view.getRowCount()) {
            mLastEcgViewShowData.removeFirst();
        }
        mLastEcgViewShowData.addLast(data);
    }

    private void ecgFinishEvent() {
        // Finish paths all end here, so checkFinish always runs from the handler.
        mHandler.resendEmptyMessageDelayed(Handler.WHAT_CHECK_FINISH, DELAY_TIME);
    }

    private boolean isHistoryButtonEnabled() {
        return ivRight.isEnabled();
    }

    /**
     * Static, so it holds no implicit activity reference. It reaches the activity through mT and
     * drops the message when that is gone.
     */
    private static class Handler extends HandlerMain<HeartEnterCheckActivityUI2> {
        public static final int WHAT_CHECK_FINISH = 1;

        public Handler(HeartEnterCheckActivityUI2 t) {
            super(t);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            HeartEnterCheckActivityUI2 t = mT.get();
            if (t == null) {
                return;
            }
            if (msg.what == WHAT_CHECK_FINISH) {
                t.checkFinish();
            }

        }
    }

    /**
     * Pauses drawing and stamps the time if needed. The MAC comes from SHOWMAC unless that is an
     * empty string, in which case MAC is used. A valid record is saved only when saveEcgOnFinish
     * is set and the service exists, and it then becomes mLastFinishedEcg. An invalid record
     * leaves the empty Ecg that ecgDataPrepare set, which hides the report button.
     */
    private void checkFinish() {
        Log.v(TAG, "checkFinish");
        if (mEcg != null) {
            ecg_view.pause();
            if (!mEcg.isTimeValid()) {
                mEcg.setTime(new Date());
            }
            String mac = SharedPreUtil.readPre(this, "USER", "SHOWMAC")
                    .equals("") ?
                    SharedPreUtil.readPre(this, "USER", "MAC") : SharedPreUtil.readPre(this, "USER", "SHOWMAC");
            mEcg.setMac(mac);
            Log.v(TAG, "checkFinish mEcg.isValid() " + mEcg.isValid());
            if (mEcg.isValid()) {
                if (saveEcgOnFinish) {
                    MainService service = MainService.getInstance();
                    if (service != null) {
                        service.saveEcgData(mEcg);
                    }
                }
                this.mLastFinishedEcg = mEcg;
            }
        }

        // A fresh record, so any samples that arrive after the finish do not extend the finished
        // one.
        mEcg = new Ecg();

        //ui
        setHistoryButtonEnable(true);

        tv_open_report.setVisibility(mLastFinishedEcg != null && mLastFinishedEcg.isValid() ? View
                .VISIBLE : View.GONE);

        ll_finish.setVisibility(View.VISIBLE);
        tv_state.setText(getResources().getString(R.string.heart_check_state_finish));
    }

    private void initEvent() {


    }
}
