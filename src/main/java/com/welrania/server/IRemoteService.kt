/*
 * Exposes an eUICC interface to clients in two steps: onBind returns a gatekeeper binder, which
 * hands the real binder only to one named package, and only when the calling UID owns that
 * package. The real binder holds a single client callback, starts profile downloads from
 * activation codes and reports device eUICC info back through that callback. Both operations run
 * on RxJava io threads that poll until the LpaService binding started in onCreate reports
 * connected. A download is refused while the shared LpaInterface.lpaBusy flag is set.
 */
package com.welrania.server

import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.os.Binder
import android.os.IBinder
import com.elvishew.xlog.LogUtils
import com.elvishew.xlog.Logger
import com.elvishew.xlog.XLog
import com.elvishew.xlog.flattener.ClassicFlattener
import com.elvishew.xlog.printer.AndroidPrinter
import com.elvishew.xlog.printer.file.FilePrinter
import com.elvishew.xlog.printer.file.clean.FileLastModifiedCleanStrategy
import com.elvishew.xlog.printer.file.naming.DateFileNameGenerator
import com.welrania.server.model.EUICCDeviceInfo
import com.welrania.server.model.IOpenEUICCCalbcak
import com.google.gson.Gson
import com.bravonor.lpa.LpaInterface
import com.bravonor.lpa.service.LpaService
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

class IRemoteService : Service() {

    /**
     * Assigned in onCreate, which Android runs before onBind hands out any binder that logs
     * through it.
     */
    private lateinit var logger: Logger

    /**
     * Lazy so that getSharedPreferences runs only after the service Context is attached, not when
     * the object is constructed.
     */
    private val sp: SharedPreferences by lazy { getSharedPreferences("LPA", Context.MODE_PRIVATE) }

    /**
     * Only one callback is held, so a later registerCallback replaces the earlier one.
     */
    private var simCallback: IOpenEUICCCalbcak? = null

    /**
     * Set in LpaConnection.onServiceConnected; the io tasks wait for isConnected before they read
     * it.
     */
    private lateinit var mLpaService: LpaService

    private val mLpaConnection = LpaConnection()

    private val iServiceBinder = object : MultiSimInterface.MultiSimInterfaceStub() {
        override fun getServiceBinder(packageName: String): IBinder? {
            logger.i("IServiceBinder: getServiceBinder($packageName)")
            // Any other package name, or a caller whose UID does not own the listed package, gets
            // null.
            return when(packageName) {
                "com.sinovatech.unicom.ui" -> if (isCallingPackage(packageName)) mBinder else null
                else -> null
            }
        }
    }

    private fun isCallingPackage(packageName: String): Boolean {
        // A UID can map to several packages, so the code tests membership; a UID with no packages
        // is refused.
        val packages = packageManager.getPackagesForUid(Binder.getCallingUid()) ?: return false
        return packageName in packages
    }

    private val mBinder = object : EuiccServiceInterface.EuiccServiceStub() {

        override fun registerCallback(callback: IOpenEUICCCalbcak) {
            logger.i("registerCallback")
            simCallback = callback
        }

        override fun unRegisterCallback(callback: IOpenEUICCCalbcak) {
            logger.i("unRegisterCallback")
            simCallback = null
        }

        override fun activate(activationCode: String) {
            logger.i("activationCode: " + activationCode)

            // lpaBusy is checked and set under the lock, so two concurrent activate calls cannot
            // both start; while the flag is set, a later call returns without doing anything.
            synchronized(LpaInterface.lpaLock) {
                if (LpaInterface.lpaBusy) {
                    return
                }
                LpaInterface.lpaBusy = true
            }
            Single.just(Unit).subscribeOn(Schedulers.io())
                    .map {
                        // Blocks the io thread in 100 ms steps until the binding completes, with
                        // no timeout.
                        while (!mLpaConnection.isConnected()) {
                            Thread.sleep(100)
                        }
                        // Only the first occurrence is removed, as a literal, so
                        // "LPA:1$SERVER$CODE" becomes "1$SERVER$CODE".
                        mLpaService.downloadProfile(activationCode.replaceFirst("LPA:", ""))
                    }
                    .subscribe(ActivationDoneConsumer) {
                        logger.e(LogUtils.formatThrowable(it))
                    }
        }

        override fun getAttachedDeviceEUICCInfo() { //获取设备EUICC信息

            logger.i("getAttachedDeviceEUICCInfo")
            val callback = simCallback ?: return

            // When the LPA layer is not initialized, the callback gets resultCode -2 on the
            // calling thread and the io path is skipped.
            if (!LpaInterface.getInstance().initialized) {
                val deviceEuiccInfo = EUICCDeviceInfo().apply {
                    resultCode = -2
                }
                callback.getDeviceEUICCInfo(deviceEuiccInfo)
                return
            }

            Single.just(Unit).subscribeOn(Schedulers.io())
                    .map {
                        while (!mLpaConnection.isConnected()) {
                            Thread.sleep(100)
                        }
                        val deviceEuiccInfo = EUICCDeviceInfo().apply {
                            deviceIMEI = mLpaService.imei
                            productName = sp.getString("product", "示例设备")
                            // blockingGet waits on the io thread for the EID; an error there
                            // reaches the error consumer below.
                            eid = mLpaService.eid.blockingGet()
                            deviceType = 2
                            resultCode = 1
                        }
                        logger.i("deviceEuiccInfo: " + Gson().toJson(deviceEuiccInfo))
                        callback.getDeviceEUICCInfo(deviceEuiccInfo)
                    }
                    .subscribe(DeviceInfoDoneConsumer) {
                        // A failure anywhere in the map reports resultCode 0 to the same callback,
                        // so the client gets a reply on failure as well as on success.
                        val deviceEuiccInfo = EUICCDeviceInfo().apply {
                            resultCode = 0
                        }
                        callback.getDeviceEUICCInfo(deviceEuiccInfo)
                        logger.e(LogUtils.formatThrowable(it))
                    }
        }
    }

    override fun onBind(intent: Intent): IBinder? {
        logger.i("IRemoteService: onBind")
        return iServiceBinder
    }

    override fun onCreate() {
        super.onCreate()
        // The catch path calls XLog.init when XLog.tag throws, then asks for the tag again.
        val logBuilder = try {
            XLog.tag("RemoteService")
        } catch (e: Exception) {
            XLog.init()
            XLog.tag("RemoteService")
        }
        val builder = logBuilder.t().st(1)
        val androidPrinter = AndroidPrinter(2048)
        val dirPath = "${application.getExternalFilesDir(null)!!.path}/logs/lpa/"
        val filePrinter = FilePrinter.Builder(dirPath)
                .fileNameGenerator(DateFileNameGenerator())
                .cleanStrategy(FileLastModifiedCleanStrategy(864000L))
                .flattener(ClassicFlattener())
                .build()
        builder.printers(androidPrinter, filePrinter).b().logLevel(3)
        logger = logBuilder.build()
        // BIND_AUTO_CREATE starts LpaService if it is not running; the connection arrives
        // asynchronously, which is why the io tasks poll isConnected.
        bindService(Intent(this, LpaService::class.java), mLpaConnection, Context.BIND_AUTO_CREATE)
    }

    private inner class LpaConnection : ServiceConnection {

        /**
         * Read from io threads and written on the main thread; marked volatile so the write is seen.
         */
        @Volatile
        private var connected = false
        fun isConnected(): Boolean {
            return connected
        }

        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // The cast works only when LpaService returns its LocalBinder, as an in-process
            // service does.
            val binder = service as LpaService.LocalBinder
            mLpaService = binder.service
            connected = true
        }

        override fun onServiceDisconnected(name: ComponentName) {
            // Only the flag is cleared and mLpaService keeps its old reference, so new tasks wait
            // until the service reconnects.
            connected = false
        }
    }

    override fun onDestroy() {
        // Releases the binding made in onCreate.
        unbindService(mLpaConnection)
        super.onDestroy()
    }
}
