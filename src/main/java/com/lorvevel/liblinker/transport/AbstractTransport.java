/*
 * Buffers framed packets in two queues, one outgoing and one incoming, each guarded by
 * synchronizing on the queue object itself. Subclasses implement the two parse methods to cut raw
 * bytes into packets and push them with addTxPacketQueue or addRxPacketQueue. A consumer reads the
 * oldest packet with the matching get...Front method and then removes it with pop...Front. Every
 * queue operation except the size getters catches exceptions, logs them through the shared logger
 * and reports failure as false or null rather than throwing.
 */
package com.lorvevel.liblinker.transport;

import com.lorvevel.liblinker.common.CircularArrayList;
import com.lorvevel.liblogger.LorvevelLogger;

public abstract class AbstractTransport {

    public enum Type {
        Bypass,
        H4,
        H5,
        Ascii,
        Nmea,
    }

    /**
     * Static and non-final, so it is shared by every subclass; a subclass constructor that
     * reassigns it changes the tag in log lines of all transports.
     */
    static String TAG = "AbstractTransport";
    protected LorvevelLogger gLogger = LorvevelLogger.getInstance();

    static final int MAX_QUEUE_PACKETS = 500;
    /**
     * Both queues are built with MAX_QUEUE_PACKETS as their constructor argument and also serve as
     * their own lock objects.
     */
    protected CircularArrayList<byte[]> mTxPacketQueue = new CircularArrayList<byte[]>(MAX_QUEUE_PACKETS);
    protected CircularArrayList<byte[]> mRxPacketQueue = new CircularArrayList<byte[]>(MAX_QUEUE_PACKETS);

    public abstract boolean parseTxDataToPacket(byte[] a_rTxData, int max_packet_len);
    public abstract boolean parseRxDataToPacket(byte[] a_rData);

    public boolean clearTxPacketQueue() {
        synchronized (mTxPacketQueue) {
            try {
                mTxPacketQueue.clear();
            } catch (Exception e) {
                gLogger.e(TAG, e.getMessage());
                return false;
            }
        }
        return true;
    }

    protected boolean addTxPacketQueue(byte[] a_rNewPacket) {
        synchronized (mTxPacketQueue) {
            try {
                mTxPacketQueue.add(a_rNewPacket);
            } catch (Exception e) {
                gLogger.e(TAG, e.getMessage());
                return false;
            }
        }
        return true;
    }

    public int getTxPacketQueueSize() {
        synchronized (mTxPacketQueue) {
            return mTxPacketQueue.size();
        }
    }

    /**
     * Returns the oldest packet without removing it; any exception from the list is logged and
     * turned into null, so callers check the size first or handle null.
     */
    public byte[] getTxPacketFront() {
        synchronized (mTxPacketQueue) {
            try {
                return mTxPacketQueue.get(0);
            } catch (Exception e) {
                gLogger.e(TAG, e.getMessage());
                return null;
            }
        }
    }

    /**
     * Reading the front and popping it take the lock separately, so a consumer pops only after it
     * has finished with the packet from getTxPacketFront.
     */
    public void popTxPacketFront() {
        synchronized (mTxPacketQueue) {
            try {
                mTxPacketQueue.remove(0);
            } catch (Exception e) {
                gLogger.e(TAG, e.getMessage());
            }
        }
    }

    public boolean clearRxPacketQueue() {
        synchronized (mRxPacketQueue) {
            try {
                mRxPacketQueue.clear();
            } catch (Exception e) {
                gLogger.e(TAG, e.getMessage());
                return false;
            }
        }
        return true;
    }

    protected boolean addRxPacketQueue(byte[] a_rNewPacket) {
        synchronized (mRxPacketQueue) {
            try {
                mRxPacketQueue.add(a_rNewPacket);
            } catch (Exception e) {
                gLogger.e(TAG, e.getMessage());
                return false;
            }
        }
        return true;
    }

    public int getRxPacketQueueSize() {
        synchronized (mRxPacketQueue) {
            return mRxPacketQueue.size();
        }
    }

    public byte[] getRxPacketFront() {
        synchronized (mRxPacketQueue) {
            try {
                return mRxPacketQueue.get(0);
            } catch (Exception e) {
                gLogger.e(TAG, e.getMessage());
                return null;
            }
        }
    }

    public void popRxPacketFront() {
        synchronized (mRxPacketQueue) {
            try {
                mRxPacketQueue.remove(0);
            } catch (Exception e) {
                gLogger.e(TAG, e.getMessage());
            }
        }
    }

}
