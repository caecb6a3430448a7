/*
 * Collects the update settings with chained setters, then start copies them into an Intent for the
 * given DfuBaseService subclass and starts it. Nothing is checked here; unset fields go out as
 * null or false, except the KCT command flag, which defaults to true. The returned controller is
 * how the caller later pauses, resumes or aborts.
 */
package com.obvelio.fundo.dfu;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Sets up an update and starts the DFU service with it.
 */
public class DfuServiceInitiator {
    private final String mDeviceAddress;
    private String mDeviceName;
    private boolean mKeepBond;
    private boolean mForeground;
    /**
     * On by default, so execKctDfuCmd(false) is needed to skip the command.
     */
    private boolean mKctDfuCmd = true;
    private String[] mPossibleDeviceAddresses;
    private Uri mFileUri;
    private String mFilePath;

    public DfuServiceInitiator(final String deviceAddress) {
        mDeviceAddress = deviceAddress;
    }

    public DfuServiceInitiator setDeviceName(final String name) {
        mDeviceName = name;
        return this;
    }

    public DfuServiceInitiator setKeepBond(final boolean keepBond) {
        mKeepBond = keepBond;
        return this;
    }

    /**
     * Runs the update as a foreground service with a notification.
     */
    public DfuServiceInitiator setForeground(final boolean foreground) {
        mForeground = foreground;
        return this;
    }

    /**
     * Puts the device into DFU mode with the KCT command first, if it offers the command service
     * (the default).
     */
    public DfuServiceInitiator execKctDfuCmd(final boolean exec) {
        mKctDfuCmd = exec;
        return this;
    }

    /**
     * The addresses under which the device may show up when it restarts in DFU mode.
     */
    public DfuServiceInitiator allPossibleDeviceAddress(final String... addresses) {
        mPossibleDeviceAddresses = addresses;
        return this;
    }

    public DfuServiceInitiator setZip(final String path) {
        // Passes a null Uri, so any Uri set earlier is cleared.
        return setZip(null, path);
    }

    /**
     * The firmware zip, given by its content Uri or, when that is null, by its path.
     */
    public DfuServiceInitiator setZip(final Uri uri, final String path) {
        mFileUri = uri;
        mFilePath = path;
        return this;
    }

    public DfuServiceController start(final Context context, final Class<? extends DfuBaseService> service) {
        final Intent intent = new Intent(context, service);
        intent.putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, mDeviceAddress);
        intent.putExtra(DfuBaseService.EXTRA_DEVICE_NAME, mDeviceName);
        intent.putExtra(DfuBaseService.EXTRA_KEEP_BOND, mKeepBond);
        intent.putExtra(DfuBaseService.EXTRA_FOREGROUND, mForeground);
        intent.putExtra(DfuBaseService.EXTRA_KCT_DFU_CMD, mKctDfuCmd);
        intent.putExtra(DfuBaseService.EXTRA_POSSIBLE_DEVICE_ADDRESSES, mPossibleDeviceAddresses);
        intent.putExtra(DfuBaseService.EXTRA_FILE_URI, mFileUri);
        intent.putExtra(DfuBaseService.EXTRA_FILE_PATH, mFilePath);
        // From Android 8.0 a background app must use startForegroundService, and the started
        // service then has to call startForeground within a few seconds.
        if (mForeground && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
        // A new controller with no pause or abort recorded; every call to start gives its own.
        return new DfuServiceController(context);
    }
}
