/*
 * A bound Android service that gives the expected caller a binder for reading the attached
 * device's multi-SIM info and for downloading an eSIM profile, with the work done by an LpaService
 * bound in-process. onCreate starts the LpaService binding and builds the logger. Because the
 * binding finishes later, work on io threads polls mLpaConnection.isBound before it touches
 * mLpaService. A client gets mBinder from onBind, obtains openMultiSim through getServiceBinder,
 * then registers a MultiSimCallback. Results reach the client only through that callback, and
 * download outcomes come from local broadcasts.
 */
package com.evlevio.multisimservice

import android.app.Service
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.os.Binder
import android.os.IBinder
import android.os.RemoteException

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.evlevio.multisimservice.model.MultiSimCallback
import com.evlevio.multisimservice.model.MultiSimDeviceInfo
import com.evlevio.multisimservice.model.ServiceInfoCallback
import com.evlevio.multisimservice.model.SmartWearServiceInfo
import com.elvishew.xlog.LogUtils
import com.elvishew.xlog.Logger
import com.elvishew.xlog.XLog
import com.elvishew.xlog.flattener.ClassicFlattener
import com.elvishew.xlog.printer.AndroidPrinter
import com.elvishew.xlog.printer.file.FilePrinter
import com.elvishew.xlog.printer.file.clean.FileLastModifiedCleanStrategy
import com.elvishew.xlog.printer.file.naming.DateFileNameGenerator
import com.bravonor.lpa.LpaError
import com.bravonor.lpa.LpaException
import com.bravonor.lpa.LpaInterface
import com.bravonor.lpa.service.LpaService

import io.reactivex.Single
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class ICTRemoteService : Service() {
    /**
     * This is assigned only in onServiceConnected, so reading it before isBound becomes true
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var mLpaService: LpaService
    private val mLpaConnection = LpaConnection()

    override fun onBind(intent: Intent): IBinder {
        // Every caller gets this outer binder, and the multi-SIM binder is reachable only through
        // its getServiceBinder.
        return mBinder.asBinder()
    }

    override fun onCreate() {
        super.onCreate()
        // The binding completes asynchronously, so mLpaService is not yet set when onCreate
        // returns.
        bindService(Intent(this, LpaService::class.java), mLpaConnection, Context.BIND_AUTO_CREATE)
        // If XLog.tag throws, XLog.init is called and the tag is requested again.
        val logBuilder = try {
            XLog.tag("CTService")
        } catch (e: Exception) {
            XLog.init()
            XLog.tag("CTService")
        }
        logBuilder
            .t()
            .st(1)
            .apply {
                // The `!!` makes onCreate throw when getExternalFilesDir returns null.
                val path = application.getExternalFilesDir(null)!!.path + "/logs/lpa/"
                // Log lines go to logcat and to date-named files under path, and the clean
                // strategy removes old files.
                printers(
                    AndroidPrinter(2048),
                    FilePrinter.Builder(path)
                        .fileNameGenerator(DateFileNameGenerator())
                        .cleanStrategy(FileLastModifiedCleanStrategy(864000L))
                        .flattener(ClassicFlattener())
                        .build()
                )
            }
            .b()
            .logLevel(3)
        // logger is lateinit and every binder method uses it, so those methods depend on onCreate
        // having run, which Android does before onBind.
        logger = logBuilder.build()
    }

    override fun onDestroy() {
        // This balances the bindService call made in onCreate.
        unbindService(mLpaConnection)
        super.onDestroy()
    }

    private inner class LpaConnection : ServiceConnection {
        /**
         * The connection callbacks write this on the main thread, and the polling loops read it on
         * io threads.
         */
        var isBound = false

        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            val binder = service as LpaService.LocalBinder
            // The cast expects LpaService to return its in-process LocalBinder; any other IBinder
            // throws ClassCastException.
            mLpaService = binder.service
            isBound = true
        }

        override fun onServiceDisconnected(name: ComponentName) {
            // mLpaService keeps its old reference, but new polling loops block until a reconnect
            // sets isBound again.
            isBound = false
        }
    }

    /**
     * The preferences file is first opened when getAttachedDeviceMultiSimInfo reads it on an io
     * thread.
     */
    private val sp: SharedPreferences by lazy {
        getSharedPreferences("LPA", Context.MODE_PRIVATE)
    }
    private lateinit var logger: Logger

    private val mBinder: ServiceBinderStubInterface = object : ServiceBinderStubInterface.Stub() {
        @Throws(RemoteException::class)
        override fun getServiceBinder(packageName: String, versionCode: String): IBinder? {
            logger.i("getServiceBinder($packageName, $versionCode)")
            // The caller must pass this service's own package name; versionCode is only logged.
            if (packageName != getPackageName()) {
                return null
            }
            // Only the expected client package may obtain the multi-SIM binder
            val callerId = Binder.getCallingUid()
            // getPackagesForUid lists every package that shares the caller's uid, and the binder
            // is granted if any of them matches.
            val packageNames = packageManager.getPackagesForUid(callerId)
            return if (
                !packageNames!!.contains("com.ct.client")
            ) {
                null
            } else openMultiSim
        }

        // Only one callback is held at a time, and registering a new one replaces the previous
        // one.
        private var infoCallback: ServiceInfoCallback? = null

        @Throws(RemoteException::class)
        override fun unregisterInfoCallback(cb: ServiceInfoCallback?) {
            // Only the currently registered callback can clear the field; any other cb is ignored.
            if (infoCallback == cb) {
                infoCallback = null
            }
        }

        @Throws(RemoteException::class)
        override fun sendServiceInfo() {
            val smartWearServiceInfo = SmartWearServiceInfo()
            // This packageName is the service's own getPackageName.
            smartWearServiceInfo.packageName = packageName
            smartWearServiceInfo.versionName = "1.0"
            infoCallback?.onServiceInfo(smartWearServiceInfo)
        }

        @Throws(RemoteException::class)
        override fun registerInfoCallback(cb: ServiceInfoCallback?) {
            infoCallback = cb
        }
    }
    private val openMultiSim = object : MultiSimInterface.Stub() {
        @Throws(RemoteException::class)
        override fun getAttachedDeviceMultiSimInfo() {
            logger.i("getAttachedDeviceMultiSimInfo")
            // With no callback there is nowhere to report, so nothing is done.
            val cb = callback ?: return
            // An uninitialized LPA is reported at once with resultCode -2, on the binder thread.
            if (!LpaInterface.getInstance().initialized) {
                MultiSimDeviceInfo().apply {
                    resultCode = -2
                }.let(cb::onDeviceInfo)
                return
            }
            // The rest runs on an io thread so the binder call returns immediately, and the result
            // arrives later through cb.
            Single.just(Unit)
                .subscribeOn(Schedulers.io())
                .map {
                    // Wait until the LPA service is bound
                    while (!mLpaConnection.isBound) {
                        // The loop polls every 100 ms and keeps this io thread blocked for as long
                        // as the service is unbound.
                        Thread.sleep(100)
                    }
                    MultiSimDeviceInfo().apply {
                        resultCode = 1
                        deviceIMEI = mLpaService.imei
                        deviceType = 2
                        // blockingGet waits for the EID on this io thread; anything thrown in this
                        // map goes to the error consumer below.
                        eid = mLpaService.eid.blockingGet()
                        // This is an empty string when "product" was never stored.
                        productName = sp.getString("product", "")
                    }
                }
                .subscribe(ProfileResultConsumer(cb), Consumer {
                    MultiSimDeviceInfo().apply {
                        // An LpaException with USER_CANCEL gives -1 and one with APDU_TIMEOUT
                        // gives -2; any other error, including non-LPA throwables, gives 0.
                        resultCode =
                            if (it is LpaException)
                                when (it.error) {
                                    LpaError.USER_CANCEL -> -1
                                    LpaError.APDU_TIMEOUT -> -2
                                    else -> 0
                                }
                            else 0
                    }.let(cb::onDeviceInfo)
                    logger.e(LogUtils.formatThrowable(it))
                })
        }

        // Each call copies this into a local cb, so replacing it later does not redirect work
        // already started.
        private var callback: MultiSimCallback? = null

        @Throws(RemoteException::class)
        override fun setCallback(cb: MultiSimCallback?) {
            callback = cb
        }

        @Throws(RemoteException::class)
        override fun removeCallback(cb: MultiSimCallback?) {
            if (callback == cb) {
                callback = null
            }
        }

        @Throws(RemoteException::class)
        override fun downloadESimProfile(activationCode: String?) {
            logger.i("downloadESimProfile $activationCode")
            val cb = callback ?: return
            if (activationCode == null) {
                logger.e("activation code shall not be null")
                // A null activation code reports status 0, the same status a NOTIFY_ERROR
                // broadcast gives.
                cb.getProfileDownloadStatus(0)
                return
            }
            if (!LpaInterface.getInstance().initialized) {
                cb.getProfileDownloadStatus(-2)
                return
            }
            // Holding lpaLock makes checking and setting lpaBusy one step, so two concurrent
            // downloads cannot both pass; a busy LPA reports -2.
            synchronized(LpaInterface.lpaLock) {
                if(LpaInterface.lpaBusy) {
                    cb.getProfileDownloadStatus(-2)
                    return
                }
                LpaInterface.lpaBusy = true
            }
            val intentFilter = IntentFilter().apply {
                addAction("com.bravonor.lpa.NOTIFY_ERROR")
                addAction("com.bravonor.lpa.NOTIFY_FINISH")
                addAction("com.bravonor.lpa.NOTIFY_PROGRESS")
            }
            val localBroadcastReceiver = object: BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    // Only ERROR and FINISH report a status; PROGRESS returns early and leaves the
                    // receiver registered.
                    when (intent.action) {
                        "com.bravonor.lpa.NOTIFY_ERROR" -> {
                            cb.getProfileDownloadStatus(0)
                        }
                        "com.bravonor.lpa.NOTIFY_FINISH" -> {
                            cb.getProfileDownloadStatus(1)
                        }
                        else -> return
                    }
                    // Unregistering after the first ERROR or FINISH keeps later downloads from
                    // reporting to this cb.
                    LocalBroadcastManager.getInstance(applicationContext)
                        .unregisterReceiver(this)
                }
            }
            LocalBroadcastManager.getInstance(applicationContext)
                .registerReceiver(localBroadcastReceiver, intentFilter)
            Single.just(Unit)
                .map {
                    // Wait until the LPA service is bound
                    while (!mLpaConnection.isBound) {
                        Thread.sleep(100)
                    }
                    LocalBroadcastManager.getInstance(applicationContext)
                        .registerReceiver(localBroadcastReceiver, intentFilter)
                    // Only the first "LPA:" is removed, so "LPA:ABC" becomes "ABC".
                    mLpaService.downloadProfile(activationCode.replaceFirst("LPA:", ""))
                }
                .subscribeOn(Schedulers.io())
                .subscribe(EmptyErrorConsumer)
        }
    }
}
