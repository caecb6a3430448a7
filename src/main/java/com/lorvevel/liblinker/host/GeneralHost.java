package com.lorvevel.liblinker.host;

import android.content.Context;

import com.lorvevel.liblinker.constant.LinkTypeEnum;
import com.lorvevel.liblinker.constant.TxSchedulePriority;
import com.lorvevel.liblinker.model.LinkParam;
import com.lorvevel.liblinker.physical.AbstractPhysical;
import com.lorvevel.liblinker.physical.gatt.GattController;
import com.lorvevel.liblinker.physical.spp.SppController;
import com.lorvevel.liblinker.statemachine.LorvevelStateListener;
import com.lorvevel.liblinker.statemachine.LorvevelStateMachine;
import com.lorvevel.liblinker.transport.AbstractTransport;
import com.lorvevel.liblinker.transport.BypassTransport;
import com.lorvevel.liblinker.transport.H4Transport;
import com.lorvevel.liblinker.transport.NmeaTransport;

import java.util.ArrayList;

/**
 * The host for a GATT or SPP link: the state machine drives the physical layer, outgoing data is
 * split by the transport into writes of at most one MTU, and incoming bytes are framed by the
 * transport into packets for the data listeners.
 */
public class GeneralHost extends AbstractHost {
    private static final String TAG = "GeneralHost";

    private final LorvevelStateMachine mStateMachine;
    private final TxScheduler mTxScheduler;
    private volatile AbstractTransport mTransport = new BypassTransport();
    private volatile boolean mIsOpened = false;
    private final Object mTxLock = new Object();
    private final Object mRxLock = new Object();
    /**
     * Largest write: the ATT payload (MTU - 3) for GATT, starting from the minimum MTU of 23 until
     * the exchange, and the link's MTU for SPP.
     */
    private volatile int mMaxTxLen;

    public GeneralHost(Context context, LinkParam linkParam) {
        super(context, linkParam);
        AbstractPhysical physical;
        if (linkParam.getLinkType() == LinkTypeEnum.SPP) {
            physical = new SppController(context);
            mMaxTxLen = linkParam.getMtu();
        } else {
            physical = new GattController(context);
            mMaxTxLen = 23 - 3;
        }
        mStateMachine = new LorvevelStateMachine(TAG + "_" + linkParam.getLinkAddress(), physical, mStateListener);
        mTxScheduler = new TxScheduler(context, mTxScheduleListener);
    }

    @Override
    public boolean openBus() {
        return mStateMachine.connect(mLinkParam);
    }

    @Override
    public boolean closeBus() {
        return mStateMachine.disconnect();
    }

    @Override
    public void reopen() {
        mStateMachine.reconnect();
    }

    @Override
    public boolean init() {
        return mStateMachine.init();
    }

    @Override
    public boolean isOpened() {
        return mIsOpened;
    }

    @Override
    public void changeTransport(AbstractTransport.Type type) {
        switch (type) {
            case H4:
                mTransport = new H4Transport();
                break;
            case Nmea:
                mTransport = new NmeaTransport();
                break;
            default:
                mTransport = new BypassTransport();
                break;
        }
    }

    @Override
    public boolean send(byte[] data) {
        if (!mIsOpened) {
            gLogger.e(TAG, "send: not connected");
            return false;
        }
        synchronized (mTxLock) {
            AbstractTransport transport = mTransport;
            transport.parseTxDataToPacket(data, mMaxTxLen);
            byte[] packet;
            while ((packet = transport.getTxPacketFront()) != null) {
                transport.popTxPacketFront();
                mStateMachine.send(packet);
            }
        }
        return true;
    }

    @Override
    public boolean send(byte[] data, TxSchedulePriority priority, String lockerKey) {
        if (!mIsOpened) {
            gLogger.e(TAG, "send: not connected");
            return false;
        }
        mTxScheduler.scheduleData(new TxData(priority, lockerKey, data));
        return true;
    }

    @Override
    public void unlockScheduler(String lockerKey) {
        mTxScheduler.notifyScheduleComplete(lockerKey);
    }

    private final TxScheduler.TxScheduleListener mTxScheduleListener = new TxScheduler.TxScheduleListener() {
        @Override
        public void onScheduleUpdated(byte[] data) {
            send(data);
        }

        @Override
        public void onScheduleTimeout(TxScheduler.ITxScheduledData data) {
            for (HostDataListener listener : mHostDataListeners.values()) {
                listener.onHostScheduleTimeout(data);
            }
        }
    };

    private final LorvevelStateListener mStateListener = new LorvevelStateListener() {
        @Override
        public void onConnected() {
            mIsOpened = true;
            for (HostStateListener listener : mHostStateListeners.values()) {
                listener.onHostConnected();
            }
        }

        @Override
        public void onInitialized() {
            for (HostStateListener listener : mHostStateListeners.values()) {
                listener.onHostInitialized();
            }
        }

        @Override
        public void onDisconnected() {
            mIsOpened = false;
            mTxScheduler.clear();
            for (HostStateListener listener : mHostStateListeners.values()) {
                listener.onHostDisconnected();
            }
        }

        @Override
        public void onFailed(int error) {
            for (HostStateListener listener : mHostStateListeners.values()) {
                listener.onHostError(error);
            }
        }

        @Override
        public void onWaitingConnectable() {
            for (HostStateListener listener : mHostStateListeners.values()) {
                listener.onHostWaitingConnectable();
            }
        }

        @Override
        public void onMtuChanged(int mtu) {
            mMaxTxLen = mtu - 3;
        }

        @Override
        public void onDataReceived(byte[] data) {
            // Packets are taken out under the lock and handed on after it, as listeners send replies.
            ArrayList<byte[]> packets = new ArrayList<>();
            synchronized (mRxLock) {
                AbstractTransport transport = mTransport;
                transport.parseRxDataToPacket(data);
                byte[] packet;
                while ((packet = transport.getRxPacketFront()) != null) {
                    transport.popRxPacketFront();
                    packets.add(packet);
                }
            }
            for (byte[] packet : packets) {
                for (HostDataListener listener : mHostDataListeners.values()) {
                    listener.onHostPacketReceived(packet);
                }
            }
        }
    };

    static class TxData implements TxScheduler.ITxScheduledData {
        private final TxSchedulePriority mPriority;
        private final String mLockerKey;
        private final byte[] mData;

        TxData(TxSchedulePriority priority, String lockerKey, byte[] data) {
            mPriority = priority;
            mLockerKey = lockerKey;
            mData = data;
        }

        @Override
        public TxSchedulePriority getPriority() {
            return mPriority;
        }

        @Override
        public String getLockerKey() {
            return mLockerKey;
        }

        @Override
        public byte[] getData() {
            return mData;
        }
    }
}
