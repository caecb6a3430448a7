/*
 * Sends a data file to a connected Bluetooth device as numbered write packets, one task at a time.
 * push copies the caller's stream into a cache file on a background executor. On the looper given
 * to the constructor, it then negotiates offset, compression mode and block size with the device
 * through repeated require-write requests, compressing the file in the background when a block
 * size is agreed. pushBegin resets the transmit fields shared by the later steps, and sendNext
 * keeps up to a window of packets in flight; replies handled in onReceiveFunDoPkt advance the
 * acknowledged index, tune the timer and refill the window. Timeouts and refusals go through
 * resend, which counts retries, shrinks the window and rewinds to the first unacknowledged packet.
 * mController marks the active task: steps for any other controller are dropped, and success,
 * error or cancel clear it before posting the controller's callback.
 */
package com.valbelia.bluetooth.conn;

import android.os.Looper;
import android.os.SystemClock;

import androidx.core.os.OperationCanceledException;

import com.obvelio.fundo.Callback;
import com.obvelio.fundo.FunDo;
import com.obvelio.fundo.RequestBuilder;
import com.obvelio.fundo.bean.FlashData;
import com.obvelio.utils.ExecutorService;
import com.valbelia.bluetooth.HandlerBase;
import com.valbelia.bluetooth.HandlerMain;
import com.valbelia.bluetooth.KCTBluetoothManager;
import com.valbelia.bluetooth.bean.BluetoothLeDevice;
import com.valbelia.bluetooth.callback.PushFlashDataCallback;
import com.valbelia.bluetooth.pkt.FunDo.FlashDataPkt;
import com.valbelia.bluetooth.pkt.FunDo.FunDoPkt;
import com.valbelia.bluetooth.pkt.Pkt;
import com.valbelia.bluetooth.utils.Endian;
import com.valbelia.bluetooth.utils.Log;
import com.valbelia.bluetooth.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeoutException;

/**
 * Holds at most one active transfer in mController, and all transmit and retry fields belong to
 * that transfer; pushBegin resets them for each task.
 */
public class PushFlashData {
    private final static String TAG = "PushFlashData";

    /**
     * Window used when the device allows windowing without giving a size and the caller passed no
     * window.
     */
    private final static int WINDOW_SIZE_DEF = 6;

    /**
     * Floor for the adaptive packet timer: when three times the average round trip is below this,
     * the timer uses 500 ms.
     */
    private final static long WRITE_FLASH_DATA_CMD_TIMEOUT_MIN = 500;
    /**
     * Upper clamp for the timer that waits on the last packet after the second-to-last is
     * acknowledged.
     */
    private static final long WRITE_FLASH_DATA_CMD_TIMEOUT_MAX = 10000;
    /**
     * Per-packet timeout when the controller has no timeoutMillis, and the lower clamp for the
     * last-packet timer.
     */
    private final static long WRITE_FLASH_DATA_CMD_TIMEOUT_DEF = 3000;
    /**
     * Subtracted from the connection's best packet length to get payload room; a length of 247
     * leaves 226 bytes.
     */
    private static final int WRITE_FLASH_DATA_CMD_PACK_HEAD_LEN = 21;   // 前面固定部分长度
    /**
     * Only a lower bound: pushBegin uses the larger of this and the connection's payload room.
     */
    private static final int WRITE_FLASH_DATA_CMD_PACK_SIZE_DEF = 155;    // WRITE_FLASH_DATA_CMD 的默认 pack size

    private final Conn mConn;
    /**
     * Callbacks go through this handler when the controller asks for the main thread.
     */
    private final HandlerBase mMainHandler = new HandlerMain(this);
    /**
     * Negotiation steps, timers, delayed resends and background callbacks run on this handler's
     * looper.
     */
    private final HandlerBase mOtherHandler;

    /**
     * Packets from an ended transfer whose replies may still arrive; onReceiveFunDoPkt matches
     * them by seq and swallows them so they are not taken as acks of a new transfer.
     */
    private final LinkedList<PackCmd> mShouldDiscardResponsePackCmdList = new LinkedList<>();

    /**
     * The looper passed here becomes the thread for protocol work through runOnOther and
     * postOnOther.
     */
    PushFlashData(Conn conn, Looper looper) {
        this.mConn = conn;
        this.mOtherHandler = new HandlerBase(looper, this);
    }

    /**
     * 传送升级数据
     * @param category  数据类型
     * @param version   版本号
     * @param srcIn     待传送的纯数据(升级数据包内容)，必须不为null
     * @param closeSrcIn    是否自动关闭srcIn
     * @param offset    数据偏移量，必须 >=0 并<= 数据总长度
     * @param window    滑窗窗口大小，可为null（将使用默认值）
     * @param timeoutMills  每次传送升级数据包(不含重发)的超时时间，可为null（将使用默认值）
     * @param callback  传输回调，若为null则只是忽略回调
     * @param callbackOnMainThread  是否在主线程回调
     * @throws IllegalStateException  若当前已经正在执行一个传送任务，该错误通过回调报告
     */
    PushFlashDataController push(final int category, final int version, final InputStream srcIn, final boolean closeSrcIn, final long offset, final Integer window, final Long timeoutMills, PushFlashDataCallback callback, boolean callbackOnMainThread) throws IllegalStateException {
        // The controller is built and returned before any check runs; pushInternal runs on the
        // other looper, inline if push is already called there.
        final PushFlashDataController controller = new PushFlashDataController(this, category, version, offset, window, timeoutMills, callback, callbackOnMainThread);
        runOnOther(new Runnable() {
            @Override
            public void run() {
                pushInternal(controller, srcIn, closeSrcIn);
            }
        });
        return controller;
    }

    /**
     * The single active task, or null when idle. pushInternal sets it; only onSuccess, onError and
     * onCancelled clear it.
     */
    private PushFlashDataController mController;
    /**
     * Claims the task slot, then copies srcIn to a file off the looper and starts negotiation back
     * on the looper.
     */
    private void pushInternal(final PushFlashDataController controller, final InputStream srcIn, final boolean closeSrcIn) {
        // A second push leaves the running task alone; the new controller never becomes
        // mController and only receives the busy error.
        if (mController != null) {
            final Throwable busy = new IllegalStateException("already an other pushFlashData task, please wait complete or cancel it.");
            // onError reports only for the working controller, so the new one is told here.
            Runnable report = new Runnable() {
                @Override
                public void run() {
                    controller.callback.onError(controller, busy);
                }
            };
            // The report is posted rather than run inline, and only when a callback exists.
            if (controller.callback != null) {
                if (controller.callbackOnMainThread) postOnMain(report); else postOnOther(report);
            }
            // Closed here because the copy job that would close srcIn never runs for a rejected
            // task.
            if (srcIn != null && closeSrcIn) {
                try {
                    srcIn.close();
                } catch (Throwable ignore) {

                }
            }
            return;
        }

        // Claimed before the copy starts, so a push arriving during the copy is rejected as busy.
        mController = controller;

        final File dir = mConn.getContext().getCacheDir();

        // Copying runs on the shared executor because reading srcIn may block; results return to
        // the looper via runOnOther.
        ExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                FileOutputStream out = null;
                try {
                    // The file is stored on the controller before it is opened; later steps read
                    // sizes from controller.file and open their own streams on it.
                    File file = new File(dir, "flashData" + String.valueOf(controller) + System.currentTimeMillis());
                    controller.file = file;
                    out = new FileOutputStream(file);
                    byte[] buffer = new byte[8 * 1024];
                    long current = 0;
                    int n;
                    // The whole stream is copied, including any bytes before offset; current
                    // counts the total bytes written.
                    while ((n = srcIn.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                        current += n;
                    }

                    // An offset equal to the length is allowed: for a 1000-byte stream with offset
                    // 1000, the raw transfer size is 0 and one empty packet is sent.
                    if (controller.offset > current) {
                        throw new IllegalArgumentException("invalid offset");
                    }

                    runOnOther(new Runnable() {
                        @Override
                        public void run() {
                            // The copy can finish after a cancel or error; a stale controller is
                            // dropped here, and isWorkingController destroys it.
                            if (!isWorkingController(controller)) {
                                return;
                            }

                            Log.d(TAG, "RequireWriteFlashData");
                            // The first request asks for the caller's offset with compression mode
                            // 1 and block size 512, with no compressed file yet.
                            requireWrite(controller, controller.offset, 1, 512, null, 0);
                        }
                    });

                } catch (final IllegalArgumentException e) {
                    runOnOther(new Runnable() {
                        @Override
                        public void run() {
                            onError(controller, e);
                        }
                    });

                } catch (final Throwable e) {
                    runOnOther(new Runnable() {
                        @Override
                        public void run() {
                            if (!isWorkingController(controller)) {
                                return;
                            }

                            Log.w(TAG, "preparing data exception: " + e, e);
                            // An IOException stays an IOException when wrapped, so callers can
                            // tell I/O failures apart.
                            if (e instanceof IOException) {
                                onError(controller, new IOException("prepare data fail", e));
                            } else {
                                onError(controller, new Exception("prepare data fail", e));
                            }
                        }
                    });
                } finally {
                    // The output is closed on every path; srcIn is closed only when the caller
                    // asked for it.
                    if (out != null) {
                        try {
                            out.close();
                        } catch (Exception ignore) {

                        }
                    }

                    if (closeSrcIn) {
                        try {
                            srcIn.close();
                        } catch (Throwable ignore) {

                        }
                    }
                }
            }
        });
    }

    /**
     * Sends one require-write request built from the current negotiation state and passes the
     * reply to onRequireWriteResponse together with these same values. With a compressed file, the
     * advertised size is that file's length; with a mode but no file, it is the original length;
     * with no mode, the size and block size are sent as null.
     */
    private void requireWrite(final PushFlashDataController controller, final Long offset, final Integer compressMode, final Integer compressBlockSize, final File compressedFile, final int compressedFileBlockSize) {
        final long originFileSize = controller.file.length();
        final Integer finalCompressBlockSize;
        final Long transmitFileSize;
        if (compressedFile != null) {
            transmitFileSize = compressedFile.length();
            finalCompressBlockSize = compressBlockSize;
        } else if (compressMode != null) {
            // A null block size is treated as 0.
            final Integer _compressBlockSize = compressBlockSize == null ? 0 : compressBlockSize;
            if (compressMode == 1) {
                // Mode 1 cannot work with block size 0, so the request is reissued at once as mode
                // 0: requireWrite(c, 0, 1, null, null, 0) becomes requireWrite(c, 0, 0, 0, null,
                // 0).
                if (_compressBlockSize == 0) {
                    requireWrite(controller, offset, 0, _compressBlockSize, null, 0);
                    return;
                }
                // Before compression has run, the compressed size is unknown, so the original size
                // is advertised.
                transmitFileSize = originFileSize;
                finalCompressBlockSize = _compressBlockSize;
            } else {
                // Any mode other than 1 sends block size 0.
                transmitFileSize = originFileSize;
                finalCompressBlockSize = 0;
            }
        } else {
            transmitFileSize = null;
            finalCompressBlockSize = null;
        }

        Log.d(TAG, "requireWrite: category=" + controller.flashDataCategory + " version=" + controller.dataVersion + " offset=" + offset + " compressMode=" + compressMode + " compressBlockSize=" + finalCompressBlockSize + " transmitSize=" + transmitFileSize + " originFileSize=" + originFileSize);

        RequestBuilder builder = FunDo.with(this);
        // Kept on the controller so maybeInterrupted can tell this task's own require-write
        // command from another one.
        controller.requireWriteCmd = builder.requireWriteFlashData(controller.flashDataCategory, controller.dataVersion, offset, compressMode, finalCompressBlockSize, transmitFileSize, null).on(mConn).callbackOnMainThread(false).enqueue(new Callback<FlashData.RequireWriteResponse>() {

            @Override
            public void onDone(BluetoothLeDevice device, Conn conn, Cmd cmd, List<Pkt> pktList, FlashData.RequireWriteResponse requireWriteResponse) {
                Log.v(TAG, "requireWrite: requireWriteFlashData onDone: " + requireWriteResponse);
                // A reply that could not be parsed ends the task.
                if (requireWriteResponse == null) {
                    Log.w(TAG, "requireWrite: requireWriteFlashData: device invalid response");
                    onError(controller, new Exception("requireWriteFlashData: invalid response from device"));
                    return;
                }

                // The requested values travel with the reply so onRequireWriteResponse can compare
                // what was asked with what the device answered.
                onRequireWriteResponse(controller, offset, compressMode, finalCompressBlockSize, compressedFile, compressedFileBlockSize, requireWriteResponse);
            }

            @Override
            public void onUnsupported(BluetoothLeDevice device, Conn conn, Cmd cmd, List<Pkt> requestPkts) {
                Log.w(TAG, "requireWrite: requireWriteFlashData: onUnsupported");
                onError(controller, new UnsupportedOperationException("requireWriteFlashData: device unsupported"));
            }

            @Override
            public void onFailure(BluetoothLeDevice device, Conn conn, Cmd cmd, Throwable throwable) {
                Log.w(TAG, "requireWrite: requireWriteFlashData: onFailure: " + Utils.getThrowableMessage(throwable));

                onError(controller, throwable);
            }

        });
    }

    /**
     * Compares the device's reply with the request and then does one of three things: starts
     * pushing, asks again with adjusted values, or fails.
     */
    private void onRequireWriteResponse(final PushFlashDataController controller, final Long offset, final Integer compressMode, final Integer compressBlockSize, final File compressedFile, final int compressedFileBlockSize, final FlashData.RequireWriteResponse requireWriteResponse) {
        if (!isWorkingController(controller)) {
            return;
        }

        Log.d(TAG, "requireWrite: RequireWriteResponse: category=" + requireWriteResponse.category + " version=" + requireWriteResponse.version + " success=" + requireWriteResponse.success + " offset=" + requireWriteResponse.offset + " compressMode=" + requireWriteResponse.compressMode + " compressBlockSize=" + requireWriteResponse.compressBlockSize + " windowSize=" + requireWriteResponse.windowSize);
        // A reply for a different category is fatal and is not renegotiated.
        if (requireWriteResponse.category != controller.flashDataCategory) {
            Log.w(TAG, "requireWrite: RequireWriteResponse: device response flashDataCategory " + requireWriteResponse.category + " != require " + controller.flashDataCategory);
            onError(controller, new Exception("invalid response from device"));
            return;
        }

        // A reply without a compression mode means the raw file is used, so any compressed file is
        // deleted.
        if (requireWriteResponse.compressMode == null) {
            if (compressedFile != null) {
                compressedFile.delete();
            }

            // Request and reply both lack a mode. On success, the raw file is pushed from the
            // requested offset without windowing, unless the reply gives a window size, which
            // pushBegin prefers.
            if (compressMode == null) {

                if (requireWriteResponse.success) {
                    pushBegin(controller, offset, false, requireWriteResponse.windowSize, controller.file);
                } else {
                    // Fallback when the request is refused: an offset of 4096 is retried once with
                    // every field null; a second refusal, now with a null offset, ends the task.
                    if (offset != null) {
                        requireWrite(controller, null, null, null, null, 0);
                    } else {
                        onError(controller, new Exception("requireWriteFlashData: device response failure, cannot negotiate again."));
                    }
                }

            } else {
                // A mode was asked for but none came back: push from the device's offset on
                // success, or ask again at that offset without a mode.
                if (requireWriteResponse.success) {
                    pushBegin(controller, requireWriteResponse.offset, false, requireWriteResponse.windowSize, controller.file);
                } else {
                    requireWrite(controller, requireWriteResponse.offset, null, compressBlockSize, null, 0);
                }
            }

            return;
        }

        // Set when the reply's mode, block size or offset differs from the request; the reply's
        // values are then adopted and sent back as a new request.
        boolean doNegotiate = false;

        Integer newCompressMode;
        if (!requireWriteResponse.compressMode.equals(compressMode)) {
            newCompressMode = requireWriteResponse.compressMode;
            doNegotiate = true;
        } else {
            newCompressMode = compressMode;
        }

        final Integer newCompressBlockSize;
        // In a mode-0 reply, the block size from the device is ignored.
        if (requireWriteResponse.compressMode == 0) {
            newCompressBlockSize = compressBlockSize;
        } else {
            // A null block size in the reply differs from a non-null request; when both are null,
            // they count as equal.
            if ((requireWriteResponse.compressBlockSize == null && compressBlockSize != null)
                    || (requireWriteResponse.compressBlockSize != null && !requireWriteResponse.compressBlockSize.equals(compressBlockSize))) {
                newCompressBlockSize = requireWriteResponse.compressBlockSize;
                doNegotiate = true;
            } else {
                newCompressBlockSize = compressBlockSize;
            }
        }

        Long newOffset;
        // A null requested offset never equals the device's offset, so it always triggers another
        // round.
        if (!requireWriteResponse.offset.equals(offset)) {
            newOffset = requireWriteResponse.offset;
            doNegotiate = true;
        } else {
            newOffset = offset;
        }

        // The reply agrees with every requested value.
        if (!doNegotiate) {
            if (requireWriteResponse.success) {
                // Nothing to compress: the raw file is pushed from the agreed offset, with
                // windowing allowed.
                if  (newCompressBlockSize == null || newCompressBlockSize <= 0) {
                    if (compressedFile != null) {
                        compressedFile.delete();
                    }
                    pushBegin(controller, newOffset, true, requireWriteResponse.windowSize, controller.file);

                } else {
                    // An existing compressed file is reused only when it was made with the agreed
                    // block size.
                    if (compressedFile != null && compressedFileBlockSize == newCompressBlockSize) {
                        pushBegin(controller, newOffset, true, requireWriteResponse.windowSize, compressedFile);
                    } else {
                        if (compressedFile != null) {
                            compressedFile.delete();
                        }
                        // Compression result comes back through onCompressFinish, which asks the
                        // device again with the new file.
                        compressFile(controller, newOffset, newCompressMode, newCompressBlockSize);
                    }
                }

                return;
            }

            // 设备拒绝：先放弃压缩，再放弃偏移
            if (newCompressMode != 0) {
                if (compressedFile != null) {
                    compressedFile.delete();
                }
                requireWrite(controller, newOffset, 0, newCompressBlockSize, null, 0);
                return;

            } else {
                if (newOffset == 0) {
                    Log.e(TAG, "requireWrite: RequireWriteResponse failure, cannot negotiate again!");
                    onError(controller, new Exception("requireWriteFlashData: device response failure, cannot negotiate again."));
                    return;
                }

                // Continues to the request below with offset 0.
                newOffset = 0L;
            }
        }


        // Also reached after a disagreement; the compressed file and its block size are carried
        // along so the reuse check can match on the next reply.
        requireWrite(controller, newOffset, newCompressMode, newCompressBlockSize, compressedFile, compressedFileBlockSize);


    }

    /**
     * Compresses controller.file into a sibling file ending in ".t" on the executor by calling
     * cmprs1 with the chosen block size, then hands the file and any throwable to onCompressFinish
     * on the looper.
     */
    private void compressFile(final PushFlashDataController controller, final Long offset, final Integer compressMode, final Integer compressBlockSize) {
        ExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                Log.v(TAG, "do compress data");
                File file = null;
                Throwable throwable = null;

                FileOutputStream out = null;
                try {
                    file = new File(controller.file.getAbsolutePath() + ".t");
                    out = new FileOutputStream(file);

                    FileInputStream in = new FileInputStream(controller.file);
                    KCTBluetoothManager.getInstance().cmprs1(in, out, compressBlockSize);
                    out.close();
                } catch (final Throwable t) {
                    throwable = t;

                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (Exception ignore) {

                        }
                    }
                }

                // Captured in final locals so the posted Runnable can read them.
                final File finalFile = file;
                final Throwable finalThrowable = throwable;

                runOnOther(new Runnable() {
                    @Override
                    public void run() {
                        onCompressFinish(controller, offset, compressMode, compressBlockSize, finalFile, finalThrowable);
                    }
                });
            }
        });
    }

    /**
     * Keeps the compressed file only when it is strictly smaller than the original. For example,
     * 10000 bytes compressed to 6000 is offered to the device; 10000 to 10000, or any failure,
     * falls back to mode 0.
     */
    private void onCompressFinish(final PushFlashDataController controller, final Long offset, final Integer compressMode, final Integer compressBlockSize, final File compressedFile, final Throwable throwable) {
        if (!isWorkingController(controller)) {
            return;
        }

        if (throwable == null) {
            final long originFileSize = controller.file.length();
            long compressFileSize = compressedFile.length();
            Log.v(TAG, "compress data end. originSize=" + originFileSize + " compressedSize=" + compressFileSize);
            if (compressFileSize < originFileSize) {
                // The block size is passed both as the requested value and as the file's block
                // size, so if the device keeps it, the next reply reuses this file.
                requireWrite(controller, offset, compressMode, compressBlockSize, compressedFile, compressBlockSize);
                return;
            }

            Log.d(TAG, "originSize=" + originFileSize + " <= compressedSize=" + compressFileSize + " do not transmit compressed data");

        } else {
            Log.d(TAG, "compress data end. some error occur: " + Utils.getThrowableMessage(throwable));
        }

        if (compressedFile != null) {
            compressedFile.delete();
        }
        // Falling back to mode 0 keeps the negotiated offset.
        requireWrite(controller, offset, 0, compressBlockSize, null, 0);
    }

    /**
     * Opens a channel on the chosen file, sizes packets for the connection, resets all transmit
     * and retry state, reports zero progress and fills the first window.
     */
    private void pushBegin(final PushFlashDataController controller, final Long offset, final boolean supportWindow, final Integer windowSize, final File file) {

        // A compressed file is recorded only when it differs from the original.
        controller.compressedFile = (file == controller.file) ? null : file;
        try {
            controller.transmitFileChannel = new FileInputStream(file).getChannel();
        } catch (Throwable t) {
            onError(controller, t);
            return;
        }

        // The offset applies only to the original file; a compressed file is sent from position 0,
        // so an offset of 4096 with compression gives transmitOffset 0.
        final long offset2 = offset != null && file == controller.file ? offset : 0L;
        transmitOffset = offset2;
        transmitSize = file.length() - offset2;
        transmitPackSize = WRITE_FLASH_DATA_CMD_PACK_SIZE_DEF;
        int mtu = mConn.getBestSupportedPktLength();
        // A best packet length of 247 gives 226, which replaces 155; a length of 100 gives 79, so
        // 155 is kept.
        int maxPackSize = mtu - WRITE_FLASH_DATA_CMD_PACK_HEAD_LEN;
        if (transmitPackSize < maxPackSize) {
            transmitPackSize = maxPackSize;
        }
        // Ceiling division: 1000 bytes in 226-byte packs gives (1000 + 225) / 226 = 5 packs, the
        // last one carrying 96 bytes.
        transmitPackTotal = (int) ((transmitSize + (transmitPackSize - 1)) / transmitPackSize);
        // An empty transfer still counts as one pack, so a single empty packet is sent and
        // acknowledged.
        if (transmitPackTotal == 0) {
            transmitPackTotal = 1;
        }

        final long originFileSize = controller.file.length();
        // Original bytes after the caller's offset; it is reported next to transmitSize so the
        // callback can compare the two.
        final long originSize = originFileSize - controller.offset;

        Log.d(TAG, "originFileSize=" + originFileSize
                + " originSize=" + originSize
                + " transmitSize=" + transmitSize
                + " packSize=" + transmitPackSize
                + " packTotal=" + transmitPackTotal);

        onPrePush(controller, originSize, transmitSize);

        transmitPackTimeout = controller.timeoutMillis != null ? controller.timeoutMillis : WRITE_FLASH_DATA_CMD_TIMEOUT_DEF;
        // A window size from the reply takes precedence: a positive value enables windowing with
        // that size, while 0 or less disables it with size 1. Otherwise, supportWindow picks the
        // caller's window or 6.
        if (windowSize != null) {
            transmitSupportWindow = windowSize > 0;
            transmitWindowSize = windowSize > 0 ? windowSize : 1;
        } else {
            transmitSupportWindow = supportWindow;
            transmitWindowSize = supportWindow ? (controller.window != null ? controller.window : WINDOW_SIZE_DEF) : 1;
        }

        // One buffer of a single pack size is reused for every packet.
        transmitByteBuffer = ByteBuffer.allocate(transmitPackSize);
        // Packet indices start at 1, and an ack index of 0 means nothing has been acknowledged
        // yet.
        transmitPackIdxSend = 1;
        transmitPackIdxAck = 0;
        mTimer = null;
        transmitAvgTtl = 0;

        mPushFlashDataLastFailedPackIdx = 0;
        mPushFlashDataFailedPackIdxCount = 0;
        mPushFlashDataFailedDelayTime = 0;
        mPushFlashDataFailedDelayResendRunnable = null;
        mPushFlashDataFailedCountForAdjustWindow = 0;

        // Leftover entries from an earlier transfer are cleared so their seqs cannot match replies
        // for this one.
        transmitPackCmdWindowList.clear();
        transmitPendingAckPackCmdList.clear();
        mShouldDiscardResponsePackCmdList.clear();
        onProgress(controller, transmitPackTotal, 0, transmitSize, 0);
        sendNext(controller);
    }

    /**
     * When false, each packet waits for its reply with retries, and the window stays at 1.
     */
    private boolean transmitSupportWindow;
    private int transmitWindowSize;     // 滑窗大小
    private int transmitPackSize;       // 一个包内数据大小
    private int transmitPackTotal;      // 需要传完整包数
    private long transmitSize;          // 需要传的数据大小(byte)
    private long transmitOffset;     // 传输数据在文件中的起始位置

    /**
     * Base timer interval; the adaptive value computed in onReceiveFunDoPkt never exceeds it.
     */
    private long transmitPackTimeout;   // 包超时时间

    private int transmitPackIdxSend;    // 当前组包并发送的包索引（从1开始）
    private int transmitPackIdxAck;    // 最近一个回复为 success=true 的包索引

    /**
     * Reused by sendNextOne for every packet, so each packet command is built before the next
     * read.
     */
    private ByteBuffer transmitByteBuffer;

    /**
     * Sends packets until the window is full or sendNextOne refuses. With a window of 6 and 2
     * packets in flight, up to four more go out, stopping early after the last pack.
     */
    private void sendNext(final PushFlashDataController controller) {
        while (transmitPackCmdWindowList.size() < transmitWindowSize && sendNextOne(controller, transmitPackIdxSend)) {
            transmitPackIdxSend++;
        }
    }

    /**
     *
     * @param index     start with 1
     * @return          true if pkt is build success and sent
     */
    private boolean sendNextOne(final PushFlashDataController controller, final int index) {
        // Position of the pack within the transfer. With 226-byte packs and 1000 bytes, index 5
        // starts at 904 with 96 bytes; index 6 gives -130 and is refused.
        final int packSize = transmitPackSize;
        final long size = transmitSize;
        final long offset = (long)(index - 1) * (long)packSize;
        final int realSize = (int) Math.min(packSize, size - offset);
        // Index 1 may be empty, so a zero-length transfer still sends one packet.
        if (realSize <= 0 && index != 1) {
            return false;
        }

        ((Buffer) transmitByteBuffer).clear();

        if (realSize != 0) {
            try {
                // The channel is positioned for every packet, so a rewind after resend can read
                // any earlier pack again.
                controller.transmitFileChannel.position(transmitOffset + offset);
                // Reads at most one pack size; for the last pack, the end of the file limits it to
                // realSize.
                int n = controller.transmitFileChannel.read(transmitByteBuffer);
                if (n <= 0) {
                    Log.w(TAG, "FileChannel.read return n=" + n);
                    onError(controller, new IOException("read transmit file return " + n));
                    return false;
                }
            } catch (Throwable t) {
                Log.w(TAG, "read transmit file: " + t, t);
                onError(controller, new IOException("read transmit file", t));
                return false;
            }
        }

        ((Buffer) transmitByteBuffer).flip();

        byte[] data = transmitByteBuffer.array();
        int dataOffset = transmitByteBuffer.position();
        int dataSize = transmitByteBuffer.remaining();

        final int packTotal = transmitPackTotal;
        // Without windowing, each command waits for its reply and is retried twice. Otherwise
        // commands do not wait and are not retried here; lost packets are recovered by the timer
        // and resend.
        final boolean waitResponse = !transmitSupportWindow || transmitWindowSize == 1;
        final Cmd cmd = Cmd.newBuilder(FlashDataPkt.makeWriteFlashDataPkt(packTotal, index, data, dataOffset, dataSize))
                .maxRetry(waitResponse ? 2 : 0)
                .waitResponse(waitResponse)
                .callbackOnMainThread(false)
                .build();

        // The seq is taken from the built packet and is used to match replies later.
        final PackCmd packCmd = new PackCmd(cmd, packTotal, index);
        cmd.setCallback(new Cmd.Callback() {
            PackCmd mPackCmd = packCmd;

            @Override
            public void onPreSend(Conn conn, Cmd cmd) {
                if (!isWorkingController(controller)) {
                    return;
                }

                // The timer follows only the first unacknowledged packet. It restarts both before
                // and after sending, so it counts from the actual send.
                if (index == transmitPackIdxAck + 1) {
                    restartTimer(controller, transmitPackTimeout);
                }
            }

            @Override
            public void onSent(Conn conn, Cmd cmd, boolean wait) {
                // Recorded before the working check, so cancel logic treats this packet as already
                // sent.
                mPackCmd.sentTime = SystemClock.elapsedRealtime();

                if (!isWorkingController(controller)) {
                    return;
                }

                if (index == transmitPackIdxAck + 1) {
                    restartTimer(controller, transmitPackTimeout);
                }
            }

            @Override
            public void onDone(Conn conn, Cmd cmd, List<Pkt> pktList) {
                if (!isWorkingController(controller)) {
                    return;
                }

                // A reply delivered to a waiting command goes through the same ack handling as one
                // received any other way.
                if (!pktList.isEmpty()) {
                    Pkt pkt = pktList.get(0);
                    if (pkt instanceof FunDoPkt) {
                        onReceiveFunDoPkt((FunDoPkt) pkt);
                    }
                }
            }

            @Override
            public void onFailure(Conn conn, Cmd cmd, Throwable error) {
                if (!isWorkingController(controller)) {
                    return;
                }

                // Cancelled commands, such as those from cancelPendingPackCmd, fail with
                // OperationCanceledException, which is ignored; any other failure ends the task.
                if (!(error instanceof OperationCanceledException)) {
                    Log.d(TAG, "send write flash instruction failure: " + Utils.getThrowableMessage(error));
                    onError(controller, new Exception("send write flash instruction failure", error));
                }
            }
        });

        // Registered in both lists before posting, so a fast reply can already find it.
        transmitPackCmdWindowList.add(packCmd);
        transmitPendingAckPackCmdList.add(packCmd);
        mConn.postCmdInternal(cmd);

        return true;
    }

    /**
     * Packets sent or queued and not yet acknowledged, in index order; the window limit applies to
     * its size.
     */
    private final LinkedList<PackCmd> transmitPackCmdWindowList = new LinkedList<>();

    /**
     * Handles a timeout or refusal. It checks that the failure refers to a packet still in the
     * window with the same seq, then always rewinds to transmitPackIdxAck + 1. It counts
     * consecutive failures at that index for one cause, ends the task at the limit, shrinks the
     * window when needed and resends either at once or after a delay.
     */
    private void resend(PushFlashDataController controller, int packIdx, int seq, Throwable error) {
        if (packIdx < transmitPackIdxAck + 1) {
            return;
        }

        // While a delayed resend is pending, further failures are ignored until it runs.
        if (mPushFlashDataFailedDelayResendRunnable != null) {
            return;
        }

        boolean has = false;
        for (PackCmd packCmd : transmitPackCmdWindowList) {
            if (packCmd.idx == packIdx) {
                // A different seq means the failure belongs to an earlier send of this index,
                // which has since been replaced.
                if (packCmd.seq != seq) {
                    return;
                }

                has = true;
                break;
            }
        }
        if (!has) {
            return;
        }

        packIdx = transmitPackIdxAck + 1;
        boolean causeTimeout = error instanceof TimeoutException;

        // Counters restart when the rewind index has moved or the cause changed between timeout
        // and refusal.
        if (mPushFlashDataLastFailedPackIdx != packIdx) {
            mPushFlashDataFailedPackIdxCount = 0;
            mPushFlashDataFailedDelayTime = 0;
            mPushFlashDataFailedDelayResendRunnable = null;
        } else {
            if (mPushFlashDataFailedCauseTimeout != causeTimeout) {
                mPushFlashDataFailedPackIdxCount = 0;
                mPushFlashDataFailedDelayTime = 0;
                mPushFlashDataFailedDelayResendRunnable = null;
            }
        }

        int lastFailedPackIdx = mPushFlashDataLastFailedPackIdx;
        mPushFlashDataLastFailedPackIdx = packIdx;
        mPushFlashDataFailedCauseTimeout = causeTimeout;
        mPushFlashDataFailedPackIdxCount++;

        // The count is incremented first, so the fourth consecutive timeout, or the thirtieth
        // refusal, at one index ends the task.
        if (mPushFlashDataFailedPackIdxCount >= (causeTimeout ? 4 : 30)) {
            onError(controller, new Exception("transmit data failure: cannot retry again", error));
            return;
        }

        boolean adjustWindow = false;

        // A timeout always shrinks the window. For refusals, the counter restarts when the rewind
        // index moved at least min(window * 2 / 3, 8) past the previous one. With window 6 the
        // threshold is 4, so failures rewinding to 10, 12 and 13 count 1, 2, 3, and the third
        // shrinks the window.
        if (causeTimeout) {
            adjustWindow = true;
            mPushFlashDataFailedCountForAdjustWindow = 0;

        } else {
            int a = transmitWindowSize * 2 / 3;
            int b = 8;
            if ((packIdx - lastFailedPackIdx) >= Math.min(a, b)) {
                mPushFlashDataFailedCountForAdjustWindow = 0;
            }
        }

        mPushFlashDataFailedCountForAdjustWindow++;
        if (mPushFlashDataFailedCountForAdjustWindow >= 3) {
            mPushFlashDataFailedCountForAdjustWindow = 0;
            adjustWindow = true;
        }

        boolean windowSizeAdjust = false;
        if (adjustWindow) {
            // In windowed mode, a size above 16 is halved, 7 to 16 loses 2 and 5 or 6 loses 1; 4
            // or less stays. For example, 32 shrinks over successive adjustments to 16, 14, 12,
            // 10, 8, 6, 5 and 4.
            if (!transmitSupportWindow && transmitWindowSize > 1) {
                transmitWindowSize = transmitWindowSize / 2;
                windowSizeAdjust = true;

            } else if (!transmitSupportWindow) {
                // 窗口已为1，无法再调整

            } else if (transmitWindowSize <= 4) {
                // 窗口已足够小，不再调整
            } else {
                windowSizeAdjust = true;
                if (transmitWindowSize > 16) {
                    transmitWindowSize = transmitWindowSize / 2;
                } else if (transmitWindowSize > 6) {
                    transmitWindowSize = transmitWindowSize - 2;
                } else {
                    transmitWindowSize = transmitWindowSize - 1;
                }
            }
        }

        final int finalPackIdx = packIdx;
        final boolean finalWindowSizeAdjust = windowSizeAdjust;
        // Every third refusal at one index is delayed, 50 ms more each time: the third waits 50 ms
        // and the sixth waits 100 ms.
        if (!causeTimeout && mPushFlashDataFailedPackIdxCount % 3 == 0) {
            // 延迟重发
            mPushFlashDataFailedDelayTime += 50;
            Log.v(TAG, String.format(Locale.ENGLISH, "delay %dms to resend %04X", mPushFlashDataFailedDelayTime, packIdx));
            // The Runnable stays in a field and runs only if it is still that field. Clearing the
            // field, as an ack in onReceiveFunDoPkt does, therefore cancels it; the delay of at
            // least 50 ms means it is always posted.
            runOnOther(mPushFlashDataFailedDelayResendRunnable = new Runnable() {
                @Override
                public void run() {
                    if (this != mPushFlashDataFailedDelayResendRunnable) {
                        return;
                    }
                    mPushFlashDataFailedDelayResendRunnable = null;
                    doResend(controller, finalPackIdx, finalWindowSizeAdjust);
                }
            }, mPushFlashDataFailedDelayTime);
        } else {
            doResend(controller, packIdx, windowSizeAdjust);
        }

    }

    /**
     * Stops the timer and cancels unsent commands while keeping the pending-ack list, so late
     * replies still match. It then rewinds the send index to the first unacknowledged packet and
     * refills the window at the current size.
     */
    private void doResend(PushFlashDataController controller, int packIdx, boolean windowSizeAdjust) {

        if (!isWorkingController(controller)) {
            return;
        }

        stopTimer();
        Log.d(TAG, String.format("resend from %04X", packIdx));
        if (windowSizeAdjust) {
            Log.d(TAG, "window adjust to " + transmitWindowSize);
        }
        cancelPendingPackCmd(true);

        transmitPackIdxSend = transmitPackIdxAck + 1;
        sendNext(controller);
    }

    /**
     * Only commands not yet sent are cancelled, since sent ones may still be answered. When the
     * transfer is ending, keepPendingAck is false: the window moves to the discard list and the
     * pending-ack list is emptied.
     */
    private void cancelPendingPackCmd(boolean keepPendingAck) {
        for (PackCmd packCmd : transmitPackCmdWindowList) {
            if (packCmd.sentTime == 0) {
                mConn.cancel(packCmd.cmd, false);
            }
        }
        if (!keepPendingAck) {
            mShouldDiscardResponsePackCmdList.addAll(transmitPackCmdWindowList);
            transmitPendingAckPackCmdList.clear();
        }
        transmitPackCmdWindowList.clear();
    }

    /**
     * One write packet: seq matches replies, idx is its pack index, total is the pack count when
     * it was built, and sentTime stays 0 until onSent.
     */
    static class PackCmd {
        private PackCmd(Cmd cmd, int total, int idx) {
            this.cmd = cmd;
            this.seq = ((FunDoPkt) cmd.getRequestPkt()).getSeq();
            this.total = total;
            this.idx = idx;
        }
        Cmd cmd;
        private int seq;
        private int total;
        private int idx;    // 从1开始
        private long sentTime;
    }

    /**
     * Every sent packet still awaiting a reply, including those rewound by resend; a success reply
     * removes the matching packet and every older one.
     */
    private final LinkedList<PackCmd> transmitPendingAckPackCmdList = new LinkedList<>();
    /**
     * Running round-trip average, where each new sample counts for half, used to shorten the
     * packet timer.
     */
    private long transmitAvgTtl;

    /**
     * The same Timer object is reused for the same controller, so its identity check keeps
     * working; any pending post is removed before reposting.
     */
    private void restartTimer(PushFlashDataController controller, long timeout) {
        if (mTimer != null) {
            cancelOnOther(mTimer);
            if (mTimer.controller != controller) {
                mTimer = null;
            }
        }

        if (mTimer == null) {
            mTimer = new Timer(controller);
        }

        postOnOther(mTimer, timeout);
    }

    /**
     * Clearing mTimer also makes an already dispatched Timer run return without acting.
     */
    private void stopTimer() {
        if (mTimer != null) {
            cancelOnOther(mTimer);
            mTimer  = null;
        }
    }

    private Timer mTimer;
    /**
     * Fires only while it is still mTimer, so a timer stopped or replaced in the meantime is
     * ignored.
     */
    private class Timer implements Runnable {
        private PushFlashDataController controller;

        private Timer(PushFlashDataController controller) {
            this.controller = controller;
        }

        @Override
        public void run() {
            if (this != mTimer) {
                return;
            }
            onTimeout(controller);
        }
    }

    /**
     * A timeout is charged to the first packet in the window and passed to resend as a
     * TimeoutException, so the timeout limits and the window shrink apply.
     */
    private void onTimeout(PushFlashDataController controller) {
        if (!isWorkingController(controller)) {
            return;
        }

        if (transmitPackCmdWindowList.isEmpty()) {
            return;
        }

        PackCmd packCmd = transmitPackCmdWindowList.getFirst();

        String timeoutPrefix = String.format("seq=%04X packTotal=%04X wait packIdx=%04X timeout", packCmd.seq, packCmd.total, packCmd.idx);
        TimeoutException error = new TimeoutException(timeoutPrefix);
        Log.d(TAG, "send: " + timeoutPrefix);

        resend(controller, packCmd.idx, packCmd.seq, error);
    }

    /**
     * Retry state for the current rewind index, reset by pushBegin and updated only in resend and
     * the ack path.
     */
    private int mPushFlashDataLastFailedPackIdx;
    private int mPushFlashDataFailedPackIdxCount;
    private boolean mPushFlashDataFailedCauseTimeout;
    private long mPushFlashDataFailedDelayTime;
    private Runnable mPushFlashDataFailedDelayResendRunnable;
    private int mPushFlashDataFailedCountForAdjustWindow;

    /**
     * Returns true when the packet was consumed as a reply to a write packet, matched by cmd 0x14
     * and key 4. The payload holds a big-endian uint16 pack total, a uint16 pack index and a
     * success byte.
     */
    boolean onReceiveFunDoPkt(FunDoPkt funDoPkt) {
        if (funDoPkt.getCmd() == 0x14 && funDoPkt.getKey() == 4) {
            boolean ignoreResponse = false;
            // Replies to packets from an ended transfer are swallowed before any state of the
            // active one is touched.
            for (PackCmd packCmd : mShouldDiscardResponsePackCmdList) {
                if (packCmd.seq == funDoPkt.getSeq()) {
                    ignoreResponse = true;
                    break;
                }
            }

            if (ignoreResponse) {
                // Entries ahead of the matching seq are dropped as well as the match itself.
                for (@SuppressWarnings("all") Iterator<PackCmd> iterator = mShouldDiscardResponsePackCmdList.iterator(); iterator.hasNext();) {
                    PackCmd packCmd = iterator.next();
                    if (packCmd.seq == funDoPkt.getSeq()) {
                        iterator.remove();
                        break;
                    }
                    iterator.remove();
                }
                return true;
            }

            // Read only after the discard check, so leftover replies are consumed even when no
            // task is active.
            final PushFlashDataController controller = mController;
            if (controller == null) {
                return false;
            }

            int seq = funDoPkt.getSeq();
            byte[] extraData = funDoPkt.getPayload();
            int total = Endian.Big.toUint16(extraData, 0);
            int idx = Endian.Big.toUint16(extraData, 2);
            boolean success = extraData[4] == 0x01;

            // A reply for a different pack total is not consumed.
            if (total != transmitPackTotal) {
                Log.w(TAG, String.format("the response packTotal(%04X) != request packTotal(%04X)!", total, transmitPackTotal));
                return false;
            }

            Log.v(TAG, String.format("seq=%04X packTotal=%04X packIdx=%04X success=" + success, seq, total, idx));

            PackCmd resPackCmd = null;
            // A success reply drops the matched packet and every older one from the pending list;
            // a refusal keeps them all.
            for (PackCmd packCmd : transmitPendingAckPackCmdList) {
                if (packCmd.seq == funDoPkt.getSeq()) {
                    resPackCmd = packCmd;
                    if (success) {
                        // clear all before this pack
                        for (@SuppressWarnings("all") Iterator<PackCmd> iterator = transmitPendingAckPackCmdList.iterator(); iterator.hasNext();) {
                            PackCmd packCmd2 = iterator.next();
                            if (packCmd2 == packCmd) {
                                iterator.remove();
                                break;
                            }
                            iterator.remove();
                        }
                    }
                    break;
                }
            }
            if (resPackCmd == null) {
                return false;
            }

            // A duplicate or late ack for an already acknowledged index is consumed without
            // effect.
            if (idx <= transmitPackIdxAck) {
                return true;
            }

            // A refusal rewinds through resend, which ignores it unless the packet and seq are
            // still in the window.
            if (!success) {
                resend(controller, idx, funDoPkt.getSeq(), new Exception("packTotal=" + total + " packIdx=" + idx + " response failure"));
                return true;
            }

            // With a window above 1, any higher index counts as a cumulative ack; with window 1,
            // only the next index does. With ack at 3, a reply for 5 sets ack to 5 and removes
            // packs 4 and 5 from the window.
            if (transmitWindowSize > 1 || idx == transmitPackIdxAck + 1) {
                transmitPackIdxAck = idx;
                PackCmd ackPackCmd = null;
                for (@SuppressWarnings("all") Iterator<PackCmd> iterator = transmitPackCmdWindowList.iterator(); iterator.hasNext();) {
                    PackCmd packCmd = iterator.next();
                    // Removal stops at the first unacknowledged packet, because the window is in
                    // index order.
                    if (packCmd.idx <= transmitPackIdxAck) {
                        // 清理已确认的包，未发送的取消
                        iterator.remove();

                        if (packCmd.sentTime == 0) {
                            mConn.cancel(packCmd.cmd, false);
                        }

                        if (packCmd.idx == transmitPackIdxAck && packCmd.seq == seq) {
                            // 保存最近一个回复为true的包(对应seq)，用与计算延迟
                            ackPackCmd = packCmd;
                        }

                        continue;
                    }

                    break;
                }

                // Bytes sent are capped at transmitSize: with 226-byte packs and 1000 bytes, ack 4
                // reports 904 and ack 5 reports 1000.
                onProgress(controller, transmitPackTotal, transmitPackIdxAck, transmitSize, Math.min((long) transmitPackIdxAck * (long) transmitPackSize, transmitSize));

                // The last ack ends the transfer before any timer restart or further send.
                if (transmitPackIdxAck == transmitPackTotal) {
                    Log.i(TAG, "complete");
                    onSuccess(controller);

                    return true;
                }

                long repeatInterval = transmitPackTimeout;
                // After the second-to-last ack, the last packet gets 2 ms per 100000 bytes,
                // clamped to 3000 through 10000; 1000000 bytes gives 20 ms, which is raised to
                // 3000. Clearing the field also cancels any pending delayed resend.
                if (idx == transmitPackTotal - 1) {
                    // 最后一个包的超时时间按传输数据大小调整
                    mPushFlashDataFailedDelayResendRunnable = null;
                    long newTimeout = 2 * (transmitSize / 100000);
                    if (newTimeout < WRITE_FLASH_DATA_CMD_TIMEOUT_DEF) {
                        newTimeout = WRITE_FLASH_DATA_CMD_TIMEOUT_DEF;
                    } else if (newTimeout > WRITE_FLASH_DATA_CMD_TIMEOUT_MAX) {
                        newTimeout = WRITE_FLASH_DATA_CMD_TIMEOUT_MAX;
                    }
                    repeatInterval = newTimeout;

                    Log.v(TAG, "timer timeout=" + repeatInterval);

                } else if (ackPackCmd != null) {
                    // An ack that arrives while a delayed resend is pending clears that resend and
                    // takes no round-trip sample.
                    if (mPushFlashDataFailedDelayResendRunnable != null) {
                        // 该包接收要延迟重发，不更新ttl
                        mPushFlashDataFailedDelayResendRunnable = null;
                    } else {
                        // For example, an average of 200 ms and a sample of 300 ms give 250 ms and
                        // a 750 ms timer, capped at transmitPackTimeout. An average of 100 ms
                        // gives 300 ms, below the floor, so 500 ms is used.
                        long ttl = SystemClock.elapsedRealtime() - ackPackCmd.sentTime;
                        if (transmitAvgTtl == 0) {
                            transmitAvgTtl = ttl;
                        } else {
                            transmitAvgTtl = (transmitAvgTtl + ttl) / 2;
                        }

                        ttl = 3 * transmitAvgTtl;
                        if (ttl >= WRITE_FLASH_DATA_CMD_TIMEOUT_MIN) {
                            if (ttl > transmitPackTimeout) {
                                ttl = transmitPackTimeout;
                            }
                            repeatInterval = ttl;
                        } else {
                            repeatInterval = 500;
                        }
                    }

                } else {
                    mPushFlashDataFailedDelayResendRunnable = null;
                }

                // The timer restarts for the next unacknowledged packet before the window is
                // refilled.
                restartTimer(controller, repeatInterval);

                sendNext(controller);

            } else {
                // 不支持滑窗，且回复的不是下一个包
                resend(controller, idx, funDoPkt.getSeq(), new Exception("packTotal=" + total + " packIdx=" + idx + " response true, but unsupported sliding window and not the next pack"));
            }

            return true;
        }

        return false;
    }

    /**
     * Ends any active task with an IOException and empties the discard list even when no task is
     * active.
     */
    void onDisconnected() {
        final PushFlashDataController controller = mController;
        if (controller != null) {
            onError(controller, new IOException("disconnected"));
        }

        mShouldDiscardResponsePackCmdList.clear();
    }

    /**
     * 在写升级数据时被打断，如果是新的请求写升级数据指令就停止本次传送
     */
    void maybeInterrupted(Cmd cmd) {
        final PushFlashDataController controller = mController;
        if (controller == null) {
            return;
        }

        Pkt req = cmd.getRequestPkt();
        if (req instanceof FunDoPkt) {

            FunDoPkt funDoPkt = (FunDoPkt) req;
            if (funDoPkt.getCmd() == 0x14
                    && funDoPkt.getKey() == 1) {
                if (cmd != controller.requireWriteCmd) {
                    Log.w(TAG, "interrupted by new require write flash data instruction");
                    onError(controller, new InterruptedException("interrupted by new require write flash data instruction"));
                }
            }
        }

    }

    /**
     * Cancellation is carried out on the other looper, inline if cancel is already called there.
     */
    void cancel(final PushFlashDataController controller) {
        runOnOther(new Runnable() {
            @Override
            public void run() {
                doCancel(controller);
            }
        });
    }

    private void doCancel(PushFlashDataController controller) {
        onCancelled(controller);
    }

    private boolean isWorkingController(PushFlashDataController controller) {
        return isWorkingController(controller, true);
    }

    /**
     * A stale controller is destroyed unless recycleIfStale is false; the terminal handlers pass
     * false because they have already destroyed it.
     */
    private boolean isWorkingController(PushFlashDataController controller, boolean recycleIfStale) {
        if (controller != mController) {
            if (recycleIfStale) {
                controller.destroy();
            }
            return false;
        }
        return true;
    }

    /**
     * This and the other callback helpers post to the chosen handler instead of running inline, so
     * user code runs after the current step has finished.
     */
    private void onPrePush(final PushFlashDataController controller, final long sizeOrigin, final long sizePush) {
        if (!isWorkingController(controller)) {
            return;
        }

        Log.v(TAG, "onPrePush(sizeOrigin=" + sizeOrigin + " sizePush=" + sizePush + ")");
        if (controller.callback != null) {
            if (controller.callbackOnMainThread) {
                postOnMain(new Runnable() {
                    @Override
                    public void run() {
                        controller.callback.onPrePush(controller, sizeOrigin, sizePush);
                    }
                });
            } else {
                postOnOther(new Runnable() {
                    @Override
                    public void run() {
                        controller.callback.onPrePush(controller, sizeOrigin, sizePush);
                    }
                });
            }
        }
    }

    /**
     * Skipped for stale controllers, so late acks never report progress for a finished task.
     */
    private void onProgress(final PushFlashDataController controller, final int packTotal, final int packCurrent, final long sizeTotal, final long sizeSent) {
        if (!isWorkingController(controller)) {
            return;
        }

        if (controller.callback != null) {
            if (controller.callbackOnMainThread) {
                postOnMain(new Runnable() {
                    @Override
                    public void run() {
                        controller.callback.onProgress(controller, packTotal, packCurrent, sizeTotal, sizeSent);
                    }
                });
            } else {
                postOnOther(new Runnable() {
                    @Override
                    public void run() {
                        controller.callback.onProgress(controller, packTotal, packCurrent, sizeTotal, sizeSent);
                    }
                });
            }
        }
    }

    /**
     * Destroys the controller in every case; only the active task also clears timer, packets and
     * mController and notifies its callback.
     */
    private void onCancelled(final PushFlashDataController controller) {
        controller.destroy();
        if (!isWorkingController(controller, false)) {
            return;
        }

        stopTimer();
        cancelPendingPackCmd(false);

        mController = null;

        if (controller.callback != null) {
            if (controller.callbackOnMainThread) {
                postOnMain(new Runnable() {
                    @Override
                    public void run() {
                        controller.callback.onCancelled(controller);
                    }
                });
            } else {
                postOnOther(new Runnable() {
                    @Override
                    public void run() {
                        controller.callback.onCancelled(controller);
                    }
                });
            }
        }
    }

    /**
     * After the final ack nothing is left to cancel, so the lists are just emptied, and no packet
     * goes onto the discard list.
     */
    private void onSuccess(final PushFlashDataController controller) {
        controller.destroy();
        if (!isWorkingController(controller, false)) {
            return;
        }

        stopTimer();
        transmitPackCmdWindowList.clear();
        transmitPendingAckPackCmdList.clear();
        mShouldDiscardResponsePackCmdList.clear();

        mController = null;

        Log.v(TAG, "onSuccess");
        if (controller.callback != null) {
            if (controller.callbackOnMainThread) {
                postOnMain(new Runnable() {
                    @Override
                    public void run() {
                        controller.callback.onSuccess(controller);
                    }
                });
            } else {
                postOnOther(new Runnable() {
                    @Override
                    public void run() {
                        controller.callback.onSuccess(controller);
                    }
                });
            }
        }
    }

    /**
     * Reached from many paths. After the first call mController is null, so any later call only
     * destroys the controller again and returns.
     */
    private void onError(final PushFlashDataController controller, final Throwable throwable) {
        controller.destroy();
        if (!isWorkingController(controller, false)) {
            return;
        }

        Log.w(TAG, "onError: " + Utils.getThrowableMessage(throwable));
        stopTimer();
        cancelPendingPackCmd(false);

        mController = null;

        if (controller.callback != null) {
            if (controller.callbackOnMainThread) {
                postOnMain(new Runnable() {
                    @Override
                    public void run() {
                        controller.callback.onError(controller, throwable);
                    }
                });
            } else {
                postOnOther(new Runnable() {
                    @Override
                    public void run() {
                        controller.callback.onError(controller, throwable);
                    }
                });
            }
        }
    }

    private void runOnMain(Runnable runnable) {
        if (runnable != null) {
            mMainHandler.post(runnable);
        }
    }

    /**
     * Runs inline only with no delay on the main looper; otherwise posts.
     */
    private void runOnMain(Runnable runnable, long delayMills) {
        if (runnable != null) {
            if (delayMills <= 0 && Looper.myLooper() == mMainHandler.getLooper()) {
                runnable.run();
            } else {
                mMainHandler.postDelayed(runnable, delayMills);
            }
        }
    }

    /**
     * Always posts, even from the main looper.
     */
    private void postOnMain(Runnable runnable) {
        if (runnable != null) {
            mMainHandler.post(runnable);
        }
    }

    private void postOnMain(Runnable runnable, long delayMills) {
        if (runnable != null) {
            mMainHandler.postDelayed(runnable, delayMills);
        }
    }

    private void cancelOnMain(Runnable runnable) {
        if (runnable != null) {
            mMainHandler.removeCallbacks(runnable);
        }
    }

    /**
     * Runs inline when already on the other looper, so steps chained from that looper run
     * synchronously.
     */
    private void runOnOther(Runnable runnable) {
        if (runnable != null) {
            if (Looper.myLooper() != mOtherHandler.getLooper()) {
                mOtherHandler.post(runnable);
            } else {
                runnable.run();
            }
        }
    }

    /**
     * Runs inline only with no delay on the other looper; a positive delay always posts.
     */
    private void runOnOther(Runnable runnable, long delayMills) {
        if (runnable != null) {
            if (delayMills <= 0 && Looper.myLooper() == mOtherHandler.getLooper()) {
                runnable.run();
            } else {
                mOtherHandler.postDelayed(runnable, delayMills);
            }
        }
    }

    /**
     * Always posts, even from the other looper; callbacks and the timer rely on this to run later.
     */
    private void postOnOther(Runnable runnable) {
        if (runnable != null) {
            mOtherHandler.post(runnable);
        }
    }

    private void postOnOther(Runnable runnable, long delayMills) {
        if (runnable != null) {
            mOtherHandler.postDelayed(runnable, delayMills);
        }
    }

    /**
     * Removes pending posts of this Runnable; restartTimer and stopTimer use it to cancel the
     * timer.
     */
    private void cancelOnOther(Runnable runnable) {
        if (runnable != null) {
            mOtherHandler.removeCallbacks(runnable);
        }
    }
}
