/*
 * Holds the progress of the part being sent and broadcasts it through the service it was built
 * with. init resets the byte counters and clocks for a part, setBytesSent turns a byte count into
 * a percent, and every state or percent change goes through setProgress, which always broadcasts.
 * The speed getters read the same counters the service sees when it builds the broadcast.
 */
package com.obvelio.fundo.dfu;

import android.os.SystemClock;

/**
 * Progress of an update: a state (the negative DfuBaseService.PROGRESS_* values) or the percent of
 * the part being sent. Every change of state or percent goes out as a progress broadcast.
 */
class DfuProgressInfo {
    private final DfuBaseService mService;

    private int mProgress;
    private int mBytesSent;
    private int mLastBytesSent;
    private int mImageSizeInBytes;
    private int mCurrentPart;
    private int mTotalParts;
    private long mTimeStart;
    private long mLastProgressTime;
    private String mDfuModeAddress;
    private long mRebootTimeout;

    DfuProgressInfo(final DfuBaseService service) {
        mService = service;
    }

    /**
     * Starts counting the bytes of a part of imageSizeInBytes.
     */
    void init(final int imageSizeInBytes, final int currentPart, final int totalParts) {
        mImageSizeInBytes = imageSizeInBytes;
        mCurrentPart = currentPart;
        mTotalParts = totalParts;
        mBytesSent = 0;
        mLastBytesSent = 0;
        // Both clocks start together so the first getSpeed measures from the start of the part.
        mTimeStart = mLastProgressTime = SystemClock.elapsedRealtime();
    }

    /**
     * Moves on to the next part, which starts at 0 %.
     */
    void setPart(final int imageSizeInBytes, final int currentPart) {
        // The total number of parts is kept; only the size and part number change.
        init(imageSizeInBytes, currentPart, mTotalParts);
        setProgress(0);
    }

    void setProgress(final int progress) {
        mProgress = progress;
        mService.sendProgressBroadcast(this);
    }

    void setBytesSent(final int bytesSent) {
        mBytesSent = bytesSent;
        // Computed in long so 100 * bytesSent cannot overflow, then clamped to 0..100; with 2000
        // bytes, 500 sent gives 25, and a size of 0 always gives 0.
        final int percent = mImageSizeInBytes > 0 ? (int) Math.max(0L, Math.min(100L, 100L * bytesSent / mImageSizeInBytes)) : 0;
        // A broadcast goes out only when the percent moves, or when the last value was a state,
        // which never equals a percent from 0 to 100.
        if (percent != mProgress) {
            setProgress(percent);
        }
    }

    void setDfuModeAddress(final String dfuModeAddress) {
        mDfuModeAddress = dfuModeAddress;
    }

    void setRebootForInstallMaxTimeout(final long timeoutMillis) {
        mRebootTimeout = timeoutMillis;
    }

    int getProgress() {
        return mProgress;
    }

    int getBytesSent() {
        return mBytesSent;
    }

    int getImageSizeInBytes() {
        return mImageSizeInBytes;
    }

    int getCurrentPart() {
        return mCurrentPart;
    }

    int getTotalParts() {
        return mTotalParts;
    }

    boolean isLastPart() {
        return mCurrentPart == mTotalParts;
    }

    String getDfuModeAddress() {
        return mDfuModeAddress;
    }

    long getRebootForInstallMaxTimeout() {
        return mRebootTimeout;
    }

    /**
     * @return bytes per millisecond since the last call
     */
    float getSpeed() {
        final long now = SystemClock.elapsedRealtime();
        final float speed = now > mLastProgressTime ? (float) (mBytesSent - mLastBytesSent) / (now - mLastProgressTime) : 0.0f;
        // Each call moves the window, so 400 bytes over 200 ms gives 2.0 and an immediate second
        // call gives 0.
        mLastProgressTime = now;
        mLastBytesSent = mBytesSent;
        return speed;
    }

    /**
     * @return bytes per millisecond since the part started
     */
    float getAverageSpeed() {
        final long now = SystemClock.elapsedRealtime();
        return now > mTimeStart ? (float) mBytesSent / (now - mTimeStart) : 0.0f;
    }
}
