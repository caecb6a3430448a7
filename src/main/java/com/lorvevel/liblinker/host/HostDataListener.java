package com.lorvevel.liblinker.host;

/**
 * Data coming in on a host, one whole packet (as the host's transport frames it) per call.
 */
public interface HostDataListener {
    void onHostPacketReceived(byte[] data);

    /**
     * A High or Middle packet got no completion within the scheduler's lock time.
     */
    void onHostScheduleTimeout(TxScheduler.ITxScheduledData txScheduledData);
}
