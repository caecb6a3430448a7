package com.lorvevel.liblinker.host;

import android.content.Context;
import android.os.Handler;

import com.lorvevel.liblinker.constant.TxSchedulePriority;
import com.lorvevel.liblogger.LorvevelLogger;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Sends one packet at a time from three priority queues, picked by weights that grow while a queue
 * waits. A High or Middle packet holds the lock until notifyScheduleComplete with its key, or
 * until LOCKER_TIMEOUT_MS passes.
 */
public class TxScheduler {

    // protect thread flow that only one write operation at the same time
    Timer mLockTimer;
    Object mFlowLock;

    // queue for data
    private final String TAG = "LorvevelTxScheduler";
    private ConcurrentLinkedQueue<ITxScheduledData> mTxQueueHigh = new ConcurrentLinkedQueue<ITxScheduledData>();
    private ConcurrentLinkedQueue<ITxScheduledData> mTxQueueMiddle = new ConcurrentLinkedQueue<ITxScheduledData>();
    private ConcurrentLinkedQueue<ITxScheduledData> mTxQueueLow = new ConcurrentLinkedQueue<ITxScheduledData>();

    // 10 HIGH, 5 MIDDLE, 1 LOW
    // weight of tx packets
    final int DEFAULT_WEIGHT_HIGH = 10;
    final int DEFAULT_WEIGHT_MIDDLE = 5;
    final int DEFAULT_WEIGHT_LOW = 1;
    private int mWeightTxHigh = DEFAULT_WEIGHT_HIGH;
    private int mWeightTxMiddle = DEFAULT_WEIGHT_MIDDLE;
    private int mWeightTxLow = DEFAULT_WEIGHT_LOW;

    // lock checker for every tx
    private final int LOCKER_TIMEOUT_MS = 5000; // in ms
    /**
     * The packet in flight. Non-null means process() sends nothing new, so every path that clears
     * it must end in process() or a later scheduleData.
     */
    ITxScheduledData mCurrentTxData;

    // listener outside me
    TxScheduleListener mTxScheduleListener;

    // add scheduled data, process info lock requester, call Listener
    public void scheduleData(ITxScheduledData data) {
        gLogger.d(TAG, "scheduleData()");

        switch (data.getPriority()) {
            case High:
                // enqueue
                mTxQueueHigh.add(data);

                // A new High packet with the same locker key as the one in flight drops the wait
                // for it, so the new one can go out at once.
                synchronized (mFlowLock) {
                    if (mCurrentTxData != null
                            && mCurrentTxData.getLockerKey().equals(data.getLockerKey())) {
                        // stop the lock timer of the current data
                        stopLockTimer();
                        // release the current lock
                        mCurrentTxData = null;
                    }
                }
                break;
            case Middle:
                // enqueue
                mTxQueueMiddle.add(data);
                break;
            case Low:
                // enqueue
                mTxQueueLow.add(data);

                break;
        }

        // start to process Queue
        process();
    }

    // clear stacked current lock to allow next one
    public void notifyScheduleComplete(String key) {
        gLogger.d(TAG, "unlockScheduler()");
        synchronized (mFlowLock) {
            if (mCurrentTxData == null) {
                gLogger.d(TAG, "mCurrentTxData == null");
                return;
            }

            // A key that doesn't match the packet in flight is ignored, so a late or duplicate
            // completion can't release another packet's lock.
            if (mCurrentTxData.getLockerKey().equals(key)) {
                gLogger.d(TAG, "mCurrentTxData.priority: " + mCurrentTxData.getPriority());
                gLogger.d(TAG, "next");
                // unlock it
                stopLockTimer();
                mCurrentTxData = null;

                // start for next
                process();
            }
        }
    }

    /**
     * Queued packets stay queued; only the lock and its timer are released, and nothing is sent
     * until the next scheduleData.
     */
    public void clear() {
        gLogger.d(TAG, "clear()");
        synchronized (mFlowLock) {
            stopLockTimer();
            mCurrentTxData = null;
        }
    }

    // main function, process action or schedule timeout
    private void process() {
        gLogger.d(TAG, "process()");

        synchronized (mFlowLock) {
            // don't write while current is alive
            if (mCurrentTxData != null) {
                gLogger.d(TAG, "mCurrentTxData != null");
                return;
            }

            gLogger.d(TAG, "mWeightTxHigh = " + mWeightTxHigh);
            gLogger.d(TAG, "mWeightTxMiddle = " + mWeightTxMiddle);
            gLogger.d(TAG, "mWeightTxLow = " + mWeightTxLow);

            // High wins ties. With the defaults 10, 5 and 1, High goes first whenever it has data.
            if (!mTxQueueHigh.isEmpty() && (mWeightTxHigh >= mWeightTxMiddle)
                    && (mWeightTxHigh >= mWeightTxLow)) {
                gLogger.d(TAG, "mTxQueueHigh");
                mCurrentTxData = mTxQueueHigh.poll(); //queue.poll()會回傳佇列的第一個元素，且該元素也會被移除。

                // do: reset high, add 1 to middle, add 1 to low
                mWeightTxHigh = DEFAULT_WEIGHT_HIGH;
                addMiddleWeight();
                addLowWeight();
            } else if (!mTxQueueMiddle.isEmpty()
                    && ( mTxQueueLow.isEmpty() || (mWeightTxMiddle >= mWeightTxHigh)
                    && (mWeightTxMiddle >= mWeightTxLow)) ) {
                gLogger.d(TAG, "mTxQueueMiddle");
                mCurrentTxData = mTxQueueMiddle.poll();

                // do: reset middle, add 5 to high, add 1 to low
                addHighWeight();
                mWeightTxMiddle = DEFAULT_WEIGHT_MIDDLE;
                addLowWeight();
            } else if (!mTxQueueLow.isEmpty() ) {
                gLogger.d(TAG, "mTxQueueLow");
                mCurrentTxData = mTxQueueLow.poll();

                // do: reset low, add 5 to high, add 1 to middle
                addHighWeight();
                addMiddleWeight();
                mWeightTxLow = DEFAULT_WEIGHT_LOW;
            }

            if (mCurrentTxData != null) {
                gLogger.d(TAG, "mCurrentTxData lockerKey = " + mCurrentTxData.getLockerKey());

                // send to listener
                byte[] txData = mCurrentTxData.getData();
                if (txData != null) {
                    mTxScheduleListener.onScheduleUpdated(txData);

                    // start timeout timer
                    //No Ack for Low-priority packet
                    if(mCurrentTxData.getPriority() == TxSchedulePriority.Low){
                        mCurrentTxData = null;
                    }else {
                        startLockTimer(LOCKER_TIMEOUT_MS);
                    }
                } else {
                    gLogger.d(TAG, "txData is null");
                    // A packet with null data is dropped without calling the listener.
                    mCurrentTxData = null;
                }
            }else{
                gLogger.d(TAG, "TxQueue is empty");
            }

            // detect queue has any item, looping
            if (mCurrentTxData == null
                    && (!mTxQueueHigh.isEmpty() || !mTxQueueMiddle.isEmpty() || !mTxQueueLow.isEmpty())) {
                // once enter then loop again
                gLogger.d(TAG, "delay 5ms for next process()");
                // Sending the next packet is posted to the main looper, about 1 ms later, instead
                // of recursing while mFlowLock is held.
                new Handler(mCtx.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        process();
                    }
                }, 1);

            }

        }
        gLogger.d(TAG, "process done");
    }

    void addHighWeight() {
        if(!mTxQueueHigh.isEmpty()) {
            mWeightTxHigh += 5;
        }
    }

    void addMiddleWeight() {
        if(!mTxQueueMiddle.isEmpty()) {
            mWeightTxMiddle++;
        }
    }

    void addLowWeight() {
        if(!mTxQueueLow.isEmpty()) {
            mWeightTxLow++;
        }
    }

    private void stopLockTimer() {
        if (mLockTimer != null)  {
            mLockTimer.cancel();
        }
    }

    private void startLockTimer(int lockerTimeOut) {
        stopLockTimer();

        // Timer.cancel leaves a Timer unusable, so every lock gets a new one.
        mLockTimer = new Timer();
        mLockTimer.schedule(new TimeoutTask(), lockerTimeOut);
    }

    private class TimeoutTask extends TimerTask
    {
        @Override
        public void run() {
            gLogger.d(TAG, "TimeoutTask()");

            // notify listener, then release current lock
            mTxScheduleListener.onScheduleTimeout(mCurrentTxData);

            synchronized (mFlowLock) {
                // release the current lock
                mCurrentTxData = null;
            }

            // start for next
            process();
        }
    }

    /**
     * The context's main looper runs the deferred process() calls.
     */
    protected Context mCtx;
    protected LorvevelLogger gLogger = LorvevelLogger.getInstance();

    public TxScheduler(Context context, TxScheduleListener listener) {
        mCtx = context;
        mTxScheduleListener = listener;
        mFlowLock = new Object();
    }

    // outside Class listener
    public interface TxScheduleListener{
        public void onScheduleUpdated(byte[] data);
        public void onScheduleTimeout(ITxScheduledData data);
    }

    // outside TxData class
    public interface ITxScheduledData {
        public TxSchedulePriority getPriority();
        public String getLockerKey();
        public byte[] getData();
    }

}
