/*
 * Exposes an eSIM multi-SIM interface to one permitted client app and forwards its requests to a
 * locally bound LPA service. onBind hands out only serviceBinder, whose getServiceBinder returns
 * the real interface mBinder after checking the caller's UID against a fixed package name.
 * onCreate binds LpaService and builds the logger; LpaConnection stores the bound service, and
 * background work polls its isBound flag before using mLpaService. The client must call
 * registerCallback first, because both request methods return silently when no callback is set,
 * and all results come back through that callback rather than as return values.
 */
package com.cmcc.server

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

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.cmcc.server.model.IOpenMultiSimCallback
import com.cmcc.server.model.MultiSimDeviceInfo
import com.elvishew.xlog.LogLevel
import com.elvishew.xlog.LogUtils
import com.elvishew.xlog.Logger
import com.elvishew.xlog.XLog
import com.elvishew.xlog.flattener.ClassicFlattener
import com.elvishew.xlog.printer.AndroidPrinter
import com.elvishew.xlog.printer.file.FilePrinter
import com.elvishew.xlog.printer.file.clean.FileLastModifiedCleanStrategy
import com.elvishew.xlog.printer.file.naming.DateFileNameGenerator
import com.google.gson.Gson
import com.bravonor.lpa.LpaError
import com.bravonor.lpa.LpaException
import com.bravonor.lpa.LpaInterface
import com.bravonor.lpa.service.LpaService

import io.reactivex.Single

class ICMCCRemoteService : Service() {

    /**
     * Built in onCreate with a console printer and a dated file printer under the app's external
     * files directory.
     */
    private lateinit var logger: Logger

    /**
     * Set only by LpaConnection.onServiceConnected and read only after a background thread has
     * seen isBound become true.
     */
    private lateinit var mLpaService: LpaService

    /**
     * Read for the "product" key when reporting device info; a missing key yields an empty string.
     */
    private val sp: SharedPreferences by lazy { getSharedPreferences("LPA", Context.MODE_PRIVATE) }

    private val mLpaConnection = LpaConnection()

    /**
     * Holds a single client callback; registerCallback replaces any earlier one, and requests are
     * dropped while this is null.
     */
    private var simCallback: IOpenMultiSimCallback? = null

    private val mBinder = object : MultiSimInterfaceStub() {

        // Reports through getProfileDownloadStatus: 1 on immediate rejection or NOTIFY_ERROR, and
        // 0 on NOTIFY_FINISH. The download itself runs on the io scheduler once the LPA binding
        // exists.
        override fun downloadEsimProfile(activationCode: String?) {
            logger.i("downloadEsimProfile($activationCode)")
            // The callback is captured here, so a later unregisterCallback does not stop this
            // request's result from reaching the client.
            val callback = simCallback ?: return
            if (activationCode == null) {
                logger.e("activation code shall not be null")
                callback.getProfileDownloadStatus(1)
                return
            }

            if (!LpaInterface.getInstance().initialized) {
                callback.getProfileDownloadStatus(1)
                return
            }
            // lpaBusy is checked and set under one lock, so only one of two concurrent downloads
            // passes; the other gets status 1.
            synchronized(LpaInterface.lpaLock) {
                if (LpaInterface.lpaBusy) {
                    callback.getProfileDownloadStatus(1)
                    return
                }
                LpaInterface.lpaBusy = true
            }
            // register via local broadcast
            val receiver = object : BroadcastReceiver() {
                // NOTIFY_PROGRESS matches the filter but has no branch, so progress broadcasts are
                // ignored. Each terminal action unregisters the receiver before it reports.
                override fun onReceive(context: Context, intent: Intent) {
                    intent.action?.let {
                        when (it) {
                            "com.bravonor.lpa.NOTIFY_FINISH" -> {
                                // 1st unregister this, 2nd post back to client
                                LocalBroadcastManager
                                        .getInstance(applicationContext)
                                        .unregisterReceiver(this)
                                callback.getProfileDownloadStatus(0)
                            }
                            "com.bravonor.lpa.NOTIFY_ERROR" -> {
                                // 1st unregister this, 2nd post back to client
                                LocalBroadcastManager
                                        .getInstance(applicationContext)
                                        .unregisterReceiver(this)
                                callback.getProfileDownloadStatus(1)
                            }
                        }
                    }
                }
            }
            val intentFilter = IntentFilter()
            intentFilter.addAction("com.bravonor.lpa.NOTIFY_ERROR")
            intentFilter.addAction("com.bravonor.lpa.NOTIFY_FINISH")
            intentFilter.addAction("com.bravonor.lpa.NOTIFY_PROGRESS")
            LocalBroadcastManager.getInstance(this@ICMCCRemoteService.applicationContext)
                    .registerReceiver(receiver, intentFilter)
            // Runs on an io thread, where the loop blocks in 100 ms steps until onServiceConnected
            // sets isBound.
            Single
                    .just(Unit)
                    .map {
                        while (!mLpaConnection.isBound) {
                            Thread.sleep(100)
                        }
                        LocalBroadcastManager.getInstance(applicationContext)
                                .registerReceiver(receiver, intentFilter)
                        // Strips a leading "LPA:" scheme, so "LPA:1$host$code" becomes
                        // "1$host$code"; a code without the prefix is passed unchanged.
                        mLpaService.downloadProfile(activationCode.removePrefix("LPA:"))
                    }
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .subscribe(NoOpBiConsumer.instance)
        }

        override fun registerCallback(cb: IOpenMultiSimCallback) {
            logger.i("registerCallback")
            simCallback = cb
        }

        // Clears the stored callback whatever cb is passed.
        override fun unregisterCallback(cb: IOpenMultiSimCallback?) {
            logger.i("unregisterCallback")
            simCallback = null
        }

        // Reports via getDeviceMultiSimInfo. It sends resultCode -2 at once if the LPA is not
        // initialized. On success it sends 1 with IMEI, product, EID and deviceType 2; on failure
        // it sends only a mapped error code.
        override fun getAttachedDeviceMultiSimInfo() {
            logger.i("getAttachedDeviceMultiSimInfo")
            val callback = simCallback ?: return
            if (!LpaInterface.getInstance().initialized) {
                val obj = MultiSimDeviceInfo()
                obj.resultCode = -2
                callback.getDeviceMultiSimInfo(obj)
                return
            }
            Single.just(Unit)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .map {
                        while (!mLpaConnection.isBound) {
                            Thread.sleep(100)
                        }
                        val deviceInfo = MultiSimDeviceInfo()
                        deviceInfo.resultCode = 1
                        deviceInfo.deviceIMEI = mLpaService.imei
                        deviceInfo.productName = sp.getString("product", "")
                        // blockingGet waits on the io thread for the EID; an error there goes to
                        // the error handler below.
                        deviceInfo.eid = mLpaService.eid.blockingGet()
                        deviceInfo.deviceType = 2
                        deviceInfo
                    }
                    .subscribe({ deviceInfo ->
                        logger.i("getAttachedDeviceMultiSimInfo deviceInfo:${Gson().toJson(deviceInfo)}")
                        callback.getDeviceMultiSimInfo(deviceInfo)
                    }, { e: Throwable ->
                        val resultCode = if (e is LpaException) {
                            when (e.error) {
                                LpaError.USER_CANCEL -> -1
                                LpaError.APDU_TIMEOUT -> -2
                                else -> 0
                            }
                        } else {
                            0
                        }
                        val deviceInfo = MultiSimDeviceInfo().apply {
                            this.resultCode = resultCode
                        }
                        logger.i("getAttachedDeviceMultiSimInfo deviceInfo:${Gson().toJson(deviceInfo)}")
                        callback.getDeviceMultiSimInfo(deviceInfo)
                        logger.e(LogUtils.formatThrowable(e))
                    })

        }
    }

    /**
     * This is the binder that onBind returns. Clients must ask it for mBinder.
     */
    private val serviceBinder = object : ServiceBinderStubInterface() {
        override fun getServiceBinder(packageName: String): IBinder? {
            logger.i("getServiceBinder($packageName)")
            // Binder.getCallingUid identifies the process making this IPC call, and a UID can map
            // to several packages. The requested name must be among them and must equal the one
            // allowed package; otherwise null is returned.
            val callerPackages = this@ICMCCRemoteService.packageManager
                    .getPackagesForUid(Binder.getCallingUid())
            return if (packageName == "com.cmcc.numberportable"
                    && callerPackages?.contains(packageName) == true) {
                mBinder
            } else {
                null
            }
        }
    }

    override fun onBind(intent: Intent): IBinder {
        return serviceBinder
    }


    override fun onCreate() {
        super.onCreate()
        // Binding is asynchronous; LpaConnection later sets mLpaService and isBound, so request
        // methods poll instead of assuming the service is ready.
        bindService(Intent(this, LpaService::class.java), mLpaConnection, Context.BIND_AUTO_CREATE)
        var logBuilder: Logger.Builder
        // If tagging throws, XLog is initialised and the tag call retried once.
        try {
            logBuilder = XLog.tag("CMCCService")
        } catch (e:Exception) {
            XLog.init()
            logBuilder = XLog.tag("CMCCService")
        }
        logger = logBuilder.t().st(1)
                .printers(AndroidPrinter(2048),
                        FilePrinter.Builder("${application.getExternalFilesDir(null)!!.path}/logs/lpa/")
                                .fileNameGenerator(DateFileNameGenerator())
                                .cleanStrategy(FileLastModifiedCleanStrategy(864000L))
                                .flattener(ClassicFlattener())
                                .build())
                .b()
                .logLevel(LogLevel.DEBUG)
                .build()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the binding made in onCreate.
        unbindService(mLpaConnection)
    }

    private inner class LpaConnection : ServiceConnection {

        /**
         * Both request methods poll this flag before they touch mLpaService.
         */
        var isBound = false

        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // The cast works only for LpaService's in-process LocalBinder. mLpaService is assigned
            // before isBound becomes true.
            mLpaService = (service as LpaService.LocalBinder).service
            isBound = true
        }

        /**
         * Only clears the flag; mLpaService keeps the previous instance.
         */
        override fun onServiceDisconnected(name: ComponentName) {
            isBound = false
        }
    }
}
