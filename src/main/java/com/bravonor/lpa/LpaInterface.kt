/*
 * Singleton facade for profile operations. Callers get it through getInstance and must call init
 * before anything else. Each operation first checks the initialized flag and the shared lpaBusy
 * flag under lpaLock, then claims the flag. It then runs an RxJava chain on the io scheduler that
 * polls until the bound LpaService is connected before calling it. Results reach the caller
 * through AsyncCallback, and the helper consumers clear lpaBusy when a chain ends. Profile
 * downloads report back through local broadcasts handled by downloadReceiver, using the callback
 * given to init.
 */
package com.bravonor.lpa

import android.Manifest
import android.app.Application
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.IBinder

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.elvishew.xlog.LogLevel
import com.elvishew.xlog.Logger
import com.elvishew.xlog.XLog
import com.elvishew.xlog.flattener.ClassicFlattener
import com.elvishew.xlog.printer.AndroidPrinter
import com.elvishew.xlog.printer.file.FilePrinter
import com.elvishew.xlog.printer.file.clean.FileLastModifiedCleanStrategy
import com.elvishew.xlog.printer.file.naming.DateFileNameGenerator
import com.google.gson.Gson
import com.nabinbhandari.android.permissions.PermissionHandler
import com.nabinbhandari.android.permissions.Permissions
import com.bravonor.lpa.euicc.EuiccApi
import com.bravonor.lpa.model.AppInfo
import com.bravonor.lpa.model.ProfileInfo
import com.bravonor.lpa.service.LpaService

import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

import java.io.File

class LpaInterface private constructor() {

    /**
     * Set by init; every method that touches it requires init to have run first.
     */
    private lateinit var mApplication: Application
    private var mDataTransmitter: DataTransmitter? = null
    /**
     * Assigned only in LpaConnection.onServiceConnected. Chains read it after polling isBound, so
     * they never touch it before assignment.
     */
    private lateinit var mLpaService: LpaService
    /**
     * Rebuilt from the DataTransmitter on each init call. It is handed to the service as both the
     * card channel and the device info provider.
     */
    private lateinit var transmitter: SecureChannel
    private val mLpaConnection = LpaConnection()
    /**
     * Receives the results of downloadProfile and downloadReceiver. It stays null until the first
     * full init.
     */
    private var downloadCallback: AsyncCallback<String>? = null

    companion object {
        /**
         * Creates the instance on the first call. If XLog.tag throws IllegalStateException, XLog
         * is initialized with defaults.
         */
        @JvmStatic
        fun getInstance(): LpaInterface {
            if (instance == null) {
                instance = LpaInterface()
                try {
                    XLog.tag("R2F-LPA")
                } catch (e: IllegalStateException) {
                    XLog.init()// XLog has not been initialized yet
                }
            }
            // The instance was assigned just above, so this throw only triggers if it is null
            // again at this point.
            return instance ?: throw NullPointerException()
        }

        /**
         * Assigned in init. Using it before then throws UninitializedPropertyAccessException, and
         * every helper consumer that logs depends on it.
         */
        lateinit var logger: Logger
        // set while an LPA operation is in progress
        var lpaBusy = false
        /**
         * Monitor for the check-then-set of lpaBusy, so two callers cannot both see false and both
         * start an operation.
         */
        val lpaLock = Object()
        private var instance: LpaInterface? = null


        /**
         * Bundle keys read by downloadProfile; PARAM_PRODUCT is also the key under which the
         * product is stored in sp.
         */
        const val PARAM_OEM_NAME = "oemName"
        const val PARAM_ACTIVATION_CODE = "activationCode"
        const val PARAM_PRODUCT = "product"

    }
    /**
     * Lazy because mApplication only exists after init; the first access must come after it.
     */
    private val sp: SharedPreferences by lazy {
        mApplication.getSharedPreferences("LPA", Context.MODE_PRIVATE)
    }

    /**
     * Set true as the last step of init and false by reset; every entry point checks it before
     * doing work.
     */
    var initialized: Boolean = false

    private val downloadFilter: IntentFilter = IntentFilter().apply {
        addAction("com.bravonor.lpa.NOTIFY_ERROR")
        addAction("com.bravonor.lpa.NOTIFY_FINISH")
        addAction("com.bravonor.lpa.NOTIFY_PROGRESS")
    }

    /**
     * Translates the three download broadcasts into downloadCallback calls. Finish and error clear
     * lpaBusy. Progress sets it, so other operations are refused while a download reports
     * progress. If downloadCallback is null the broadcast is dropped.
     */
    private val downloadReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "com.bravonor.lpa.NOTIFY_FINISH" -> {
                    synchronized(lpaLock) {
                        lpaBusy = false
                    }
                    val iccid = intent.getStringExtra("iccid")
                    downloadCallback?.onFinish(iccid)
                }
                "com.bravonor.lpa.NOTIFY_PROGRESS" -> {
                    synchronized(lpaLock) {
                        lpaBusy = true
                    }
                    val message = intent.getStringExtra("message")
                    val progress = intent.getIntExtra("progress", 0)
                    val total = intent.getIntExtra("total", 0)
                    downloadCallback?.onProgress(progress, total, message)
                }
                "com.bravonor.lpa.NOTIFY_ERROR" -> {
                    synchronized(lpaLock) {
                        lpaBusy = false
                    }
                    // UNDEFINED_ERROR is the fallback when the broadcast carries no "error code"
                    // extra.
                    val err = intent.getIntExtra("error code", LpaError.UNDEFINED_ERROR.code)
                    val errMsg = intent.getStringExtra("error msg")
                    downloadCallback?.onError(err, errMsg)
                }
            }
        }
    }

    /**
     * Checks whether any installed activity handles ACTION_VIEW for the URI. This gates each
     * app-handoff branch of downloadProfile.
     */
    private fun hasUriHandler(uri: Uri): Boolean {
        val chinaUnicomIntent = Intent(Intent.ACTION_VIEW, uri)
        val list = mApplication.packageManager.queryIntentActivities(
                chinaUnicomIntent, PackageManager.GET_META_DATA
        )
        // Elvis binds tighter than >, so this reads (size ?: 0) > 0 and a null list counts as no
        // handler.
        return list?.size ?: 0 > 0
    }


    /**
     * Deletes a profile, then processes notifications. The callback sees step 1 of 2 after the
     * deletion and step 2 of 2 plus onFinish at the end. A wait or delete error is reported by
     * ReportErrorConsumer and then clears lpaBusy in ClearBusyConsumer. A notification failure is
     * retried with TimeoutRetryPredicate and then swallowed by LogErrorFunction, so it still
     * finishes normally.
     */
    fun delete(iccid: String, callback: AsyncCallback<Void>) {
        synchronized(lpaLock) {

            if (!initialized) {
                return callback.onError(LpaError.SDK_NOT_INITAILIZED.code, "SDK 未初始化")
            }
            if (lpaBusy) {
                return callback.onError(LpaError.LPA_BUSY.code, "LPA有进行中的任务，请稍后再试 5")
            }
            // Claiming the flag inside the same lock as the check stops a second caller from
            // slipping in between.
            lpaBusy = true
        }
        Single.create<Unit> {
            // Blocks an io thread in 200 ms steps until onServiceConnected has run, so mLpaService
            // is assigned and configured.
            while (!mLpaConnection.isBound) {
                Thread.sleep(200)
            }
            it.onSuccess(Unit)
        }.subscribeOn(Schedulers.io()).flatMap {
            mLpaService.deleteProfile(iccid)
        }.doOnSuccess(DeleteProgressConsumer(callback)).doOnError(
                ReportErrorConsumer(
                        callback
                )
        ).flatMap {
            // doOnError above sits before this flatMap, so only wait or delete errors are reported
            // through the callback; errors here end in onErrorReturn.
            mLpaService.processNotifications(8)
                    .retry(TimeoutRetryPredicate).onErrorReturn(LogErrorFunction)
        }.subscribe(DeleteFinishConsumer(callback), ClearBusyConsumer)
    }

    /**
     * Same shape as delete: disable, report step 1, process notifications with
     * DisableRetryPredicate, and swallow notification errors through DisableLogErrorFunction. It
     * ends in DisableFinishConsumer on success or DisableClearBusyConsumer on error.
     */
    fun disable(iccid: String, callback: AsyncCallback<Void>) {
        synchronized(lpaLock) {
            if (!initialized) {
                return callback.onError(LpaError.SDK_NOT_INITAILIZED.code, "SDK 未初始化")
            }
            if (lpaBusy) {
                return callback.onError(LpaError.LPA_BUSY.code, "LPA有进行中的任务，请稍后再试 4")
            }
            lpaBusy = true
        }
        Single.create<Unit> {
            while (!mLpaConnection.isBound) {
                Thread.sleep(200)
            }
            it.onSuccess(Unit)
        }.subscribeOn(Schedulers.io()).flatMap {
            mLpaService.disableProfile(iccid)
        }.doOnSuccess(DisableProgressConsumer(callback)).doOnError(
                DisableErrorConsumer(
                        callback
                )
        ).flatMap {
            // Notification processing runs with argument 4 here, compared with 8 in delete and 2
            // in enable.
            mLpaService.processNotifications(4)
                    .retry(DisableRetryPredicate).onErrorReturn(DisableLogErrorFunction)
        }.subscribe(DisableFinishConsumer(callback), DisableClearBusyConsumer)
    }


    /**
     * Reports only through downloadCallback from init, never through a per-call callback. If
     * downloadCallback is null, each elvis yields Unit and the method simply returns. Unlike the
     * other operations, it does not claim lpaBusy before branching.
     */
    fun downloadProfile(activeType: ActiveType, params: Bundle) {
        synchronized(lpaLock) {
            if (!initialized) {
                return downloadCallback?.onError(LpaError.SDK_NOT_INITAILIZED.code, "SDK 未初始化")
                        ?: Unit
            }
            if (lpaBusy) {
                return downloadCallback?.onError(LpaError.LPA_BUSY.code, "LPA有进行中的任务，请稍后再试 6")
                        ?: Unit
            }

        }

        // Only the activation-code branch talks to LpaService. The three URI branches hand over to
        // an external app and return without any callback on success. GOTELL always reports an
        // error.
        when (activeType) {
            ActiveType.ACTIVATION_CODE -> {
                val activationCode = params.getString(PARAM_ACTIVATION_CODE)
                // A missing activation code is reported as INVALID_AC and nothing is started.
                if (activationCode == null) {
                    downloadCallback?.onError(LpaError.INVALID_AC.code, "无效的activationCode")
                    return
                }
                Single.create<Unit> {
                    while (!mLpaConnection.isBound) {
                        Thread.sleep(200)
                    }
                    // The flag is set here on the io thread, after the service is bound, not under
                    // lpaLock.
                    lpaBusy = true
                    it.onSuccess(Unit)
                }.subscribeOn(Schedulers.io()).subscribe({
                    // The return value of downloadProfile is discarded, and the flag is cleared
                    // right after the call returns. Only its errors reach this chain's error
                    // handler.
                    mLpaService.downloadProfile(activationCode)
                    lpaBusy = false
                }, {
                    lpaBusy = false
                    // An LpaException keeps its own error; anything else maps to UNDEFINED_ERROR.
                    val error = if (it is LpaException) {
                        it.error
                    } else {
                        LpaError.UNDEFINED_ERROR
                    }
                    downloadCallback?.onError(error.code, it.message)
                })
            }
            ActiveType.CHINA_MOBILE -> {
                val uri = Uri.parse("heduohao://")
                if (hasUriHandler(uri)) {
                    val product = params.getString(PARAM_PRODUCT)
                    // The product is stored in sp under PARAM_PRODUCT before the handoff. A null
                    // product is stored as is.
                    sp.edit().putString(PARAM_PRODUCT, product).apply()
                    val chinaMobileIntent = Intent(Intent.ACTION_VIEW, uri)
                    // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from an
                    // Application context instead of an Activity.
                    chinaMobileIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    mApplication.startActivity(chinaMobileIntent)
                } else {
                    downloadCallback?.onError(LpaError.APP_NOT_INSTALLED.code, "未安装和多号")
                }
            }
            ActiveType.CHINA_UNICOM -> {
                val uri = Uri.parse("chinaunicom://")
                if (hasUriHandler(uri)) {
                    // The permission request is allowed to start its own task because it runs from
                    // the Application context.
                    val option = Permissions.Options().apply {
                        setCreateNewTask(true)
                    }
                    Permissions.check(
                            mApplication,
                            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                            null,
                            option,
                            object : PermissionHandler() {
                                override fun onGranted() {
                                    // PARAM_OEM_NAME falls back to a built-in default name when
                                    // the bundle lacks it.
                                    val oemName = params.getString(PARAM_OEM_NAME, "示例测试")
                                    val product = params.getString(PARAM_PRODUCT)
                                    sp.edit().putString(PARAM_PRODUCT, product).apply()

                                    // the app info is handed over in a file on external storage
                                    val dirPath = File(
                                            Environment.getExternalStorageDirectory().absolutePath, "/com.cu.rsp/"
                                    )
                                    logger.i("dirPath: ${dirPath.absolutePath}")
                                    if (!dirPath.exists()) {
                                        // Logs the Boolean result of mkdir; a failure is only
                                        // logged and the file write below is still attempted.
                                        logger.i(dirPath.mkdir())
                                    }

                                    // The file is named after this app's package. It holds the
                                    // package name, a fixed version "1.0" and the OEM name as
                                    // JSON.
                                    File(dirPath, "${mApplication.packageName}.txt").also { file ->
                                        val appInfo = AppInfo(mApplication.packageName, "1.0", oemName)
                                        // createNewFile returns false if the file exists;
                                        // writeText then overwrites the contents either way.
                                        file.createNewFile()
                                        val json = Gson().toJson(appInfo)
                                        file.writeText(json)
                                    }

                                    val chinaUnicomIntent = Intent(Intent.ACTION_VIEW, uri)
                                    chinaUnicomIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    // The target app is opened only after the file is written, so
                                    // it can read the info on start.
                                    mApplication.startActivity(chinaUnicomIntent)
                                }
                            }
                    )

                } else {
                    downloadCallback?.onError(LpaError.APP_NOT_INSTALLED.code, "未安装联通掌厅")
                }

            }
            ActiveType.CHINA_TELECOM -> {
                val uri = Uri.parse("ctclient://startapp")
                if (hasUriHandler(uri)) {
                    val product = params.getString(PARAM_PRODUCT)
                    sp.edit().putString(PARAM_PRODUCT, product).apply()
                    val chinaTelecomIntent = Intent(Intent.ACTION_VIEW, uri)
                    chinaTelecomIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    mApplication.startActivity(chinaTelecomIntent)
                } else {
                    downloadCallback?.onError(LpaError.APP_NOT_INSTALLED.code, "未安装电信掌厅")
                }
            }
            ActiveType.GOTELL -> {
                // This ActiveType is rejected with UNDEFINED_ERROR; nothing else is started.
                downloadCallback?.onError(LpaError.UNDEFINED_ERROR.code, "暂不支持该方式")
            }
        }

    }

    /**
     * Same shape as delete, with enable helpers and notification argument 2. EnableErrorConsumer
     * reports wait or enable errors. EnableLogErrorFunction swallows notification errors after
     * EnableRetryPredicate gives up, so the call still ends in EnableFinishConsumer.
     */
    fun enable(iccid: String, callback: AsyncCallback<Void>) {
        synchronized(lpaLock) {
            if (!initialized) {
                return callback.onError(LpaError.SDK_NOT_INITAILIZED.code, "SDK 未初始化")
            }
            if (lpaBusy) {
                return callback.onError(LpaError.LPA_BUSY.code, "LPA有进行中的任务，请稍后再试 3")
            }
            lpaBusy = true
        }
        Single.create<Unit> {
            while (!mLpaConnection.isBound) {
                Thread.sleep(200)
            }
            it.onSuccess(Unit)
        }.subscribeOn(Schedulers.io()).flatMap {
            mLpaService.enableProfile(iccid)
        }.doOnSuccess(EnableProgressConsumer(callback)).doOnError(
                EnableErrorConsumer(
                        callback
                )
        ).flatMap {
            mLpaService.processNotifications(2)
                    .retry(EnableRetryPredicate).onErrorReturn(EnableLogErrorFunction)
        }.subscribe(EnableFinishConsumer(callback), EnableClearBusyConsumer)
    }


    /**
     * Fetches the EID with no notification step. The retry wraps the whole chain, so each retry
     * re-subscribes from Single.create and re-checks isBound. EidSuccessConsumer and
     * EidErrorConsumer both clear lpaBusy.
     */
    fun getEid(callback: AsyncCallback<String>) {
        synchronized(lpaLock) {
            if (!initialized) {
                return callback.onError(LpaError.SDK_NOT_INITAILIZED.code, "SDK 未初始化")
            }
            if (lpaBusy) {
                return callback.onError(LpaError.LPA_BUSY.code, "LPA有进行中的任务，请稍后再试 1")
            }
            lpaBusy = true
        }
        Single.create<Unit> {
            while (!mLpaConnection.isBound) {
                Thread.sleep(200)
            }
            it.onSuccess(Unit)
        }.subscribeOn(Schedulers.io()).flatMap {
            mLpaService.eid
        }.retry(EidCardRetryPredicate)
                .subscribe(EidSuccessConsumer(callback), EidErrorConsumer(callback))
    }


    /**
     * Processes notifications with argument 15 first, retrying with ProfilesRetryPredicate and
     * downgrading failure to a warning, then reads the profile list. The outer
     * ProfilesCardRetryPredicate covers the whole chain, so a card error while reading profiles
     * also reruns notification processing.
     */
    fun getProfilesInfo(callback: AsyncCallback<List<ProfileInfo>>) {
        synchronized(lpaLock) {
            if (!initialized) {
                return callback.onError(LpaError.SDK_NOT_INITAILIZED.code, "SDK 未初始化")
            }

            if (lpaBusy) {
                return callback.onError(LpaError.LPA_BUSY.code, "LPA有进行中的任务，请稍后再试 2")
            }

            lpaBusy = true
        }

        Single.create<Unit> {
            while (!mLpaConnection.isBound) {
                Thread.sleep(200)
            }
            it.onSuccess(Unit)
        }.subscribeOn(Schedulers.io()).flatMap {
            mLpaService.processNotifications(15)
                    .retry(ProfilesRetryPredicate).onErrorReturn(ProfilesWarnFunction)
        }.flatMap {
            mLpaService.profiles
        }.retry(ProfilesCardRetryPredicate).subscribe(ProfilesSuccessConsumer(callback), ProfilesErrorConsumer(callback))
    }

    /**
     * The application, data transmitter and SecureChannel are replaced on every call, even a
     * repeat one. The already-initialized check only skips logging setup, binding, receiver
     * registration and the downloadCallback update. After reset, a new call runs the full setup
     * again.
     */
    fun init(application: Application, dataTransmitter: DataTransmitter, downloadCallback: AsyncCallback<String>) {
        this.mApplication = application
        mDataTransmitter = dataTransmitter
        transmitter = SecureChannel(dataTransmitter)
        if (initialized) {
            logger.w("already initialized")
            return
        }

        // A null external files directory throws NullPointerException before anything is bound or
        // registered.
        val lpaPath = (application.getExternalFilesDir(null)?.path
                ?: throw NullPointerException()) + "/logs/lpa/"
        val logBuilder = XLog.tag("R2F-LPA").t().st(1)
                .printers(
                        AndroidPrinter(2048),
                        FilePrinter.Builder(lpaPath)
                                .fileNameGenerator(DateFileNameGenerator())
                                .cleanStrategy(FileLastModifiedCleanStrategy(864000))
                                .flattener(ClassicFlattener())
                                .build()
                )
        // Builder methods configure the same builder, so the discarded result here does not lose
        // the setting.
        logBuilder.b()
        // logger must be assigned before bindService, because onServiceConnected logs through it.
        logger = logBuilder.logLevel(LogLevel.DEBUG).build()
        val serviceLaunchIntent = Intent(mApplication, LpaService::class.java)
        // BIND_AUTO_CREATE starts LpaService if needed. Binding is asynchronous, so operations
        // poll mLpaConnection.isBound instead of assuming the service is ready.
        mApplication.bindService(serviceLaunchIntent, mLpaConnection, Context.BIND_AUTO_CREATE)
        logger.i("SDK version: 2.2.4")
        // LocalBroadcastManager delivers only broadcasts sent within this process, such as those
        // from LpaService.
        LocalBroadcastManager.getInstance(mApplication).registerReceiver(downloadReceiver, downloadFilter)
        this.downloadCallback = downloadCallback
        // Set last, so every entry point keeps refusing work until binding, logging and the
        // receiver are in place.
        initialized = true
    }

    /**
     * Calling this before init throws, because mApplication is lateinit.
     */
    fun reset() {
        mApplication.unbindService(mLpaConnection)
        LocalBroadcastManager.getInstance(mApplication).unregisterReceiver(downloadReceiver)
        // Unbinding does not trigger onServiceDisconnected, so isBound is cleared here; chains
        // started after a later init then wait for the new connection.
        mLpaConnection.isBound = false
        initialized = false
    }

    /**
     * Sets the profile nickname. There is no notification step and no retry.
     * NicknameSuccessConsumer and NicknameErrorConsumer clear lpaBusy and report to the callback.
     */
    fun setNickname(iccid: String, nickname: String, callback: AsyncCallback<Void>) {
        if (!initialized) {
            return callback.onError(LpaError.SDK_NOT_INITAILIZED.code, "SDK 未初始化")
        }
        if (lpaBusy) {
            return callback.onError(LpaError.LPA_BUSY.code, "LPA有进行中的任务，请稍后再试 7")
        }
        lpaBusy = true
        Single.create<Unit> {
            while (!mLpaConnection.isBound) {
                Thread.sleep(200)
            }
            it.onSuccess(Unit)
        }.subscribeOn(Schedulers.io()).flatMap {
            mLpaService.setProfileNickname(iccid, nickname)
        }.subscribe(NicknameSuccessConsumer(callback), NicknameErrorConsumer(callback))
    }

    /**
     * Tracks the binding to LpaService. onServiceConnected configures the service before setting
     * isBound, so a chain released by the polling loop sees a fully wired service.
     */
    private inner class LpaConnection : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            logger.i("LpaConnection onServiceConnected")
            // The cast works only for a LocalBinder, that is, a service running in the same
            // process.
            mLpaService = (service as LpaService.LocalBinder).service
            // Both the card API and the device info provider go through the SecureChannel built in
            // init.
            mLpaService.euiccCard = EuiccApi(transmitter)
            mLpaService.deviceInfoProvider = transmitter
            isBound = true
        }

        override fun onServiceDisconnected(name: ComponentName) {
            logger.i("LpaConnection onServiceDisconnected")
            // Chains that start afterwards wait in their polling loop until the service
            // reconnects.
            isBound = false
        }

        /**
         * Polled from io threads by every operation; it is also cleared by reset.
         */
        var isBound: Boolean = false
    }
}
