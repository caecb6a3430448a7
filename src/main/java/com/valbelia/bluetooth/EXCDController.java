/*
 * Connects app code to a watch over a wearable link using a text command protocol. Outgoing
 * requests become MtkCmd objects in a priority queue, and the queue runs on the "other" looper.
 * They are sent one at a time, or more when a packet does not ask to wait, and each reply is
 * matched back to its command by packet class. Incoming frames are split into space-separated
 * header fields and a payload. A small table of per-command processors can rewrite or swallow
 * packets in both directions. Frames that are not replies go to EXCDInterface. The class also
 * pushes watch faces in SETNEW chunks, gathers watch-face compat info and emulates SET,40
 * find-device exchanges.
 */
package com.valbelia.bluetooth;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.os.OperationCanceledException;
import androidx.core.util.Consumer;

import com.obvelio.fundo.Cmd;
import com.obvelio.fundo.Conn;
import com.obvelio.fundo.Utils;
import com.obvelio.fundo.WatchFace.WatchFaceCompatInfo;
import com.obvelio.fundo.WatchFace.WatchFacePushCallback;
import com.obvelio.fundo.WatchFace.WatchFacePushController;
import com.valbelia.bluetooth.pkt.Pkt;
import com.valbelia.bluetooth.pkt.mtk.MtkPkt;
import com.valbelia.bluetooth.utils.BytesUtils;
import com.valbelia.bluetooth.utils.Crc32;
import com.valbelia.bluetooth.utils.Endian;
import com.obvelio.utils.FileUtils;
import com.valbelia.bluetooth.utils.Log;
import com.mediatek.leprofiles.LocalBluetoothLEManager;
import com.mediatek.leprofiles.PxpFmStatusChangeListener;
import com.mediatek.leprofiles.PxpFmStatusRegister;
import com.mediatek.wearable.Controller;
import com.mediatek.wearable.WearableManager;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

public class EXCDController extends Controller implements Conn {
    private static final String TAG = "EXCDController";

    /**
     * Callbacks and threads supplied by the owner. onReceive gets every frame that was not taken
     * as a command reply, plus simulated frames. getOtherLooper is where queue handling, parsing
     * and timeouts run. shouldGet0AfterConnect decides whether a GET,0 is sent on connect and
     * whether the first GET,0 reply is marked with the "_first_init_" prefix.
     */
    interface EXCDInterface {
        void onSeriesNumberGot(int seriesNumber);
        void onReceive(@NonNull byte[] recvData, @Nullable byte[] markField, @Nullable String tagField);

        @NonNull
        Context getContext();
        @NonNull
        Looper getMainLooper();
        @NonNull
        Looper getOtherLooper();
        boolean shouldGet0AfterConnect();
    }

    /**
     * volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile EXCDController mInstance;

    /**
     * Only the first call builds the controller; the excdInterface passed to any later call is
     * ignored and the existing instance is returned.
     */
    @NonNull
    public static EXCDController getInstance(@NonNull EXCDInterface excdInterface) {
        if (mInstance == null) {
            synchronized (EXCDController.class) {
                if (mInstance == null) {
                    mInstance = new EXCDController(excdInterface);
                }
            }
        }
        return mInstance;
    }

    /**
     * The instance KCTBluetoothHelper made for an MTK watch; null before one was connected.
     */
    @Nullable
    public static EXCDController getInstance() {
        return mInstance;
    }


    private static final String sControllerTag = "EXCDController";
    /**
     * Stamps each command as it is offered. The queue comparator uses the stamp to keep first-in,
     * first-out order among commands of equal priority.
     */
    private static final AtomicLong cmdShipCounter = new AtomicLong();

    @NonNull
    private final Context context;
    @NonNull
    private final EXCDInterface excdInterface;
    /**
     * Runs listener callbacks for commands that ask for the main thread, and always runs
     * watch-face compat info callbacks.
     */
    @NonNull
    private final HandlerBase<EXCDController> mainHandler;
    /**
     * Owns all queue state: offering, sending, reply matching, timeout timers and receive parsing
     * all run on this handler's looper, so the queue, pending map and pending list are touched
     * from one thread.
     */
    @NonNull
    private final HandlerBase<EXCDController> otherHandler;

    /**
     * Cmd type 9 given to the base class is the same type onReceive checks when it looks for
     * controllers that claim a frame's tag. The fmpServerAlerter field initializer runs before
     * this body, so it is already built when it is registered as the customized alerter.
     */
    private EXCDController(@NonNull EXCDInterface excdInterface) {
        super(sControllerTag, 9);

        this.excdInterface = excdInterface;
        this.context = excdInterface.getContext().getApplicationContext();

        this.mainHandler = new HandlerBase<>(excdInterface.getMainLooper(), this);
        this.otherHandler = new HandlerBase<>(excdInterface.getOtherLooper(), this);

        LocalBluetoothLEManager.getInstance().setCustomizedAlerter(this.fmpServerAlerter);
    }

    /**
     * Resets the find-device bookkeeping before any command goes out, then arms the flag that Get0
     * consumes on the next GET,0 reply.
     */
    void onConnected() {
        fmpServerAlerter.onConnected();

        isFirstGet0AfterConnected = true;
        // When the owner asks for it, a GET,0 is queued right away so the device status info gets
        // filled.
        if (excdInterface.shouldGet0AfterConnect()) {
            postCmd("GET,0");
        }
    }

    /**
     * The alerter is updated on the calling thread at once so find-me alerts stop being simulated.
     * The queue cleanup is moved to the other looper, where the queue state lives.
     */
    void onDisconnected() {
        fmpServerAlerter.onDisconnected();

        runOnOther(new Runnable() {
            @Override
            public void run() {
                onDisconnectedInternal();
            }
        });
    }

    @NonNull
    Context getContext() {
        return this.context;
    }

    /**
     * Always posts, even when already on the main looper, so r runs after the current message
     * finishes.
     */
    private void runOnMain(@NonNull Runnable r) {
        if (r != null) {
            mainHandler.post(r);
        }
    }

    /**
     * Runs r inline only when there is no delay and the caller is already on the main looper;
     * otherwise it posts with the delay.
     */
    private void runOnMain(@NonNull Runnable r, long delay) {
        if (r != null) {
            if (delay > 0 || Looper.myLooper() != mainHandler.getLooper()) {
                mainHandler.postDelayed(r, delay);
            } else {
                r.run();
            }
        }
    }

    private void postOnMain(@NonNull Runnable r) {
        if (r != null) {
            mainHandler.post(r);
        }
    }

    private void postOnMain(@NonNull Runnable r, long delay) {
        if (r != null) {
            mainHandler.postDelayed(r, delay);
        }
    }

    private void cancelOnMain(@NonNull Runnable r) {
        if (r != null) {
            mainHandler.removeCallbacks(r);
        }
    }

    /**
     * Runs inline when already on the other looper, so work posted from its own callbacks keeps
     * its order without an extra hop; from any other thread it posts.
     */
    private void runOnOther(@NonNull Runnable r) {
        if (r != null) {
            if (Looper.myLooper() != otherHandler.getLooper()) {
                otherHandler.post(r);
            } else {
                r.run();
            }
        }
    }

    /**
     * With delay 0 on the other looper this runs at once. MtkCmdTimer relies on it: timeouts are
     * always positive and so always posted.
     */
    private void runOnOther(@NonNull Runnable r, long delay) {
        if (r != null) {
            if (delay > 0 || Looper.myLooper() != otherHandler.getLooper()) {
                otherHandler.postDelayed(r, delay);
            } else {
                r.run();
            }
        }
    }

    /**
     * Unlike runOnOther, this always defers r to a later message, even on the other looper.
     */
    private void postOnOther(@NonNull Runnable r) {
        if (r != null) {
            otherHandler.post(r);
        }
    }

    private void postOnOther(@NonNull Runnable r, long delay) {
        if (r != null) {
            otherHandler.postDelayed(r, delay);
        }
    }

    /**
     * removeCallbacks matches by identity, so the same Runnable object that was posted must be
     * passed; MtkCmdTimer instances are kept on the command for this.
     */
    private void cancelOnOther(@NonNull Runnable r) {
        if (r != null) {
            otherHandler.removeCallbacks(r);
        }
    }



    @Override
    public void init() {
        super.init();
    }

    @Override
    public void tearDown() {
        super.tearDown();
    }

    @Override
    public void onConnectionStateChange(int state) {
        super.onConnectionStateChange(state);
    }

    /**
     * Logs the header string and payload as hex. Any Throwable from the base send is caught and
     * only logged, so exec still goes on to mark the command as sent and to wait for a reply or
     * finish it.
     */
    @Override
    public void send(@NonNull String string, @NonNull byte[] data, boolean withLength, boolean encrypt, int cmdType) {
        Log.v(TAG, "super.send: " + string + BytesUtils.rawToHexStr(data));
        try {
            super.send(string, data, withLength, encrypt, cmdType);
        } catch (Throwable e) {
            Log.w(TAG, "send " + e, e);
        }
    }

    /**
     * Parses a raw frame into up to four space-separated header tokens (mark, tag, a third field,
     * payload length) and the bytes after them. It returns early when another type-9 controller
     * claims the tag, and otherwise hands the parts to the six-argument onReceive on the other
     * looper.
     */
    @Override
    public void onReceive(@NonNull byte[] data) {
        super.onReceive(data);
        Log.v(TAG, "super.recv: " + BytesUtils.rawToHexStr(data));

        final byte[] _data = data;

        // Starts at -1 because bytesToken begins at offsetRef[0] + 1, so the first token starts at
        // index 0.
        int[] offsetRef = new int[] { -1 };
        final byte[] markField = bytesToken(data, offsetRef);
        // Each later token is read only if the one before it was found, so a short frame leaves
        // the rest null.
        final byte[] tagField = ((markField != null) ? bytesToken(data, offsetRef) : null);

        // A one-pass block: if any controller of cmd type 9 lists this tag among its receiver
        // tags, the frame is left to that controller and nothing further happens here. The base
        // onReceive has already seen it.
        if (tagField != null) do {
            String controllerTag = new String(tagField, Utils.UTF_8).trim();
            for (Controller controller : WearableManager.getInstance().getControllers()) {
                if (controller.getCmdType() == 9) {
                    HashSet<String> receiverTags = controller.getReceiverTags();
                    if (receiverTags != null && receiverTags.size() > 0 && receiverTags.contains(controllerTag)) {
                        return;
                    }
                }
            }
        } while (false);

        final byte[] zeroField = ((tagField != null) ? bytesToken(data, offsetRef) : null);
        final byte[] payloadLengthField = ((zeroField != null) ? bytesToken(data, offsetRef) : null);

        // The payload is everything after the last separator byte of the length token; the length
        // value itself is not checked. For the bytes "M T 0 5 HELLO", the tokens are M, T, 0 and
        // 5, offsetRef[0] ends at 7, and the payload is the 5 bytes HELLO.
        byte[] payloadData = null;
        if (payloadLengthField != null && offsetRef[0] < data.length) {
            payloadData = new byte[data.length - (offsetRef[0] + 1)];
            System.arraycopy(data, offsetRef[0] + 1, payloadData, 0, payloadData.length);
        }

        final byte[] _markField = markField;
        final byte[] _tagField = tagField;
        final byte[] _zeroField = zeroField;
        final byte[] _payloadLengthField = payloadLengthField;
        final byte[] _payloadData = payloadData;
        // The fields are copied into final locals because the anonymous Runnable can only capture
        // effectively final variables.
        runOnOther(new Runnable() {
            @Override
            public void run() {
                onReceive(_data,
                        _markField,
                        _tagField,
                        _zeroField,
                        _payloadLengthField,
                        _payloadData);
            }
        });
    }

    /**
     * Reads the next space (0x20) separated token after the position left by the previous call and
     * moves the position forward.
     */
    @Nullable
    private byte[] bytesToken(@Nullable byte[] data, @NonNull int[] offsetRef) {
        return bytesToken(data, 0x20, offsetRef[0] + 1, offsetRef);
    }

    // Takes the bytes from off up to the last tag byte of the run that follows the next token;
    // pos[0] is set to that last tag byte.
    @Nullable
    private byte[] bytesToken(@Nullable byte[] data, int tag, int off, @NonNull int[] pos) {
        // Example with data "ab  cd" and off 0: no leading spaces, so nt = 0; et stops at the
        // space at 2; nt skips the run to 4; ot = 3, pos[0] = 3, and the token is bytes 0..2,
        // which is "ab" plus one space. With a single separator, as in "ab cd", the token is just
        // "ab".
        int nt, ot, et;

        if (data == null) {
            return null;
        }

        nt = off;
        while (nt < data.length && (data[nt] & 0xff) == tag) {
            nt++;
        }

        et = nt;
        while (et < data.length && (data[et] & 0xff) != tag) {
            et++;
        }
        if (et < data.length) {
            nt = et;
            while (nt < data.length && (data[nt] & 0xff) == tag) {
                nt++;
            }
        }

        // When no separator follows and there were no leading spaces, nt is still off, so the last
        // bare token of a frame yields null rather than a token.
        if (nt > off) {
            ot = nt - 1;
            pos[0] = ot;
            byte[] tokenBytes = new byte[ot - off];
            System.arraycopy(data, off, tokenBytes, 0, tokenBytes.length);
            return tokenBytes;
        } else {
            return null;
        }
    }

    /**
     * Builds a response-shaped frame from a command string on the other looper, as if the watch
     * had sent it. This lets the find-device emulation inject SET,40 and RET,SET,40 replies.
     */
    private void simulateReceive(@NonNull String kctCmd) {
        runOnOther(new Runnable() {
            @Override
            public void run() {
                try {
                    EXCDController.this.simulateReceive(kctCmd.getBytes(Utils.UTF_8), kctCmd);
                } catch (Throwable e) {
                    Log.w(TAG, "simulateReceive " + kctCmd + " failure: " + e, e);
                }
            }
        });
    }

    private void simulateReceive(@NonNull byte[] kctCmd) {
        runOnOther(new Runnable() {
            @Override
            public void run() {
                try {
                    EXCDController.this.simulateReceive(kctCmd, new String(kctCmd, Utils.UTF_8));
                } catch (Throwable e) {
                    Log.w(TAG, "simulateReceive " + Arrays.toString(kctCmd) + " failure: " + e, e);
                }
            }
        });
    }

    /**
     * Null or empty strings give null. Otherwise the UTF-8 bytes go through the byte[] overload.
     */
    @Nullable
    public Cmd postCmd(@Nullable String string) {
        if (!(string == null || string.isEmpty())) {
            return postCmd(string.getBytes(Utils.UTF_8));
        } else {
            return null;
        }
    }

    /**
     * Parses the bytes with MtkPkt.Factory. Any parse failure is swallowed and reported as a null
     * Cmd instead of an exception.
     */
    @Override
    @Nullable
    public Cmd postCmd(@Nullable byte[] data) {
        if (!(data == null || data.length == 0)) {
            MtkPkt mtkPkt;
            try {
                mtkPkt = MtkPkt.Factory.valueOf(data);
            } catch (Throwable e) {
                return null;
            }
            return postCmd(mtkPkt);
        } else {
            return null;
        }
    }

    /**
     * A Pkt that is not an MtkPkt fails the cast and gives null. A null reqPkt still casts and is
     * wrapped, then dropped by postCmd(MtkCmd) because its req is null, yet the unqueued MtkCmd is
     * still returned.
     */
    @Override
    @Nullable
    public Cmd postCmd(@Nullable Pkt reqPkt) {
        MtkPkt mtkPkt;
        try {
            mtkPkt = (MtkPkt) reqPkt;
        } catch (Throwable e) {
            return null;
        }
        MtkCmd cmd = new MtkCmd(mtkPkt);
        postCmd(cmd);
        return cmd;
    }

    /**
     * Cmd values of any other implementation are silently ignored.
     */
    @Override
    public void postCmd(@Nullable Cmd cmd) {
        if (cmd instanceof MtkCmd) {
            postCmd((MtkCmd) cmd);
        }
    }

    /**
     * Binds the command to this connection and queues it on the other looper. Commands without a
     * request packet are dropped without a callback.
     */
    public void postCmd(@Nullable final MtkCmd cmd) {
        if (!(cmd == null || cmd.req == null)) {
            cmd.setConn(this);
            runOnOther(new Runnable() {
                @Override
                public void run() {
                    offer(cmd);
                }
            });
        }
    }

    /**
     * Hops to the other looper so the cancel reads mWorkingMtkCmd and the queue on their owning
     * thread, and passes onceDesperate as true so a running command can be failed.
     */
    void cancel(@NonNull final MtkCmd cmd) {
        runOnOther(new Runnable() {
            @Override
            public void run() {
                cancel(cmd, true);
            }
        });
    }

    /**
     * PriorityQueue does not reorder an element whose priority changes in place, so the command is
     * removed and offered again. A command that is no longer queued, for example one already
     * running, is left alone.
     */
    void cmdPriorityChanged(@NonNull final MtkCmd cmd) {
        runOnOther(new Runnable() {
            @Override
            public void run() {
                if (mCmdQueue.remove(cmd)) {
                    mCmdQueue.offer(cmd);
                }
            }
        });
    }

    /**
     * Flushes waiting compat-info callbacks with a fallback result and tells an active watch-face
     * push about the disconnect. Every queued command then fails with IOException("disconnected").
     */
    private void onDisconnectedInternal() {
        getWatchFaceCompatInfoResult(null);

        WatchFacePusher pusher;
        synchronized (this) {
            pusher = mWatchFacePusher;
        }
        if (pusher != null) {
            pusher.onDisconnected();
        }

        // The queue is copied and cleared before the failures are reported, because each
        // onCmdFailure calls execNext, which would otherwise poll and start a queued command.
        // Commands already sent and waiting for a reply are not in the queue; they end through
        // their own timers.
        List<MtkCmd> cmds = new ArrayList<>(this.mCmdQueue);
        this.mCmdQueue.clear();
        for (MtkCmd cmd : cmds) {
            onCmdFailure(cmd, new IOException("disconnected"));
        }
    }

    /**
     * Only frames whose mark contains CMD_MARK and that carry a payload are parsed as packets. A
     * matching processor may rewrite the packet or return null to swallow it. A packet that
     * answers a pending command completes that command and goes no further; everything else
     * reaches excdInterface.
     */
    private void onReceive(@NonNull final byte[] recvData, @Nullable final byte[] markField, @Nullable final byte[] tagField, @Nullable final byte[] lengthField, @Nullable final byte[] payloadLengthField, @Nullable final byte[] payloadData) {
        boolean isMtkCmd = BytesUtils.indexOf(markField, MtkPkt.CMD_MARK) >= 0;

        MtkPkt mtkPkt = null;
        MtkPkt compatMtkPkt = null;
        byte[] respCmdData = recvData;
        if (isMtkCmd && payloadData != null) {
            mtkPkt = MtkPkt.Factory.valueOf(payloadData);
            mtkPkt.recvData = recvData;
            // respCmdData follows the processor result: null means nothing is forwarded; a
            // different packet means that packet's recvData is forwarded instead, as Get0 does for
            // the first reply after connect.
            InternalProcessor processor = findProcessor(mtkPkt);
            if (processor != null) {
                compatMtkPkt = processor.onRecv(this, mtkPkt);
                if (compatMtkPkt == null) {
                    respCmdData = null;
                } else if (compatMtkPkt != mtkPkt) {
                    respCmdData = compatMtkPkt.recvData;
                }
            } else {
                compatMtkPkt = mtkPkt;
            }
        }

        String logString = (mtkPkt != null) ? mtkPkt.logString() : (new String(recvData, Utils.UTF_8));
        Log.i(TAG, "recv: " + logString + ((compatMtkPkt == null) ? " skip" : ""));

        // Reply matching uses the parsed packet's class even when the processor swallowed it, so a
        // swallowed reply still completes its command, with a null rsp.
        if (mtkPkt != null && asResponse(mtkPkt, compatMtkPkt)) {
            return;
        }

        // Frames without the command mark reach the owner raw, with null mark and tag.
        if (respCmdData != null) {
            onReceive(
                    respCmdData,
                    (compatMtkPkt != null) ? compatMtkPkt.getBytes() : null,
                    (compatMtkPkt != null) ? compatMtkPkt.string : null
            );
        }
    }

    /**
     * Frame layout is CMD_RSP_HEAD, the decimal byte length, one space, then the command.
     * "RET,SET,40,1" is 12 bytes, so the frame is the head followed by "12 RET,SET,40,1". Delivery
     * goes straight to excdInterface and skips the processors and reply matching.
     */
    private void simulateReceive(@NonNull byte[] kctCmd, @NonNull String kctCmdStr) {
        try {
            final byte[] kctCmdLenNumStr = Integer.toString(kctCmd.length).getBytes(Utils.UTF_8);

            byte[] recvData = new byte[MtkPkt.CMD_RSP_HEAD.length + kctCmdLenNumStr.length + 0x01 + kctCmd.length];
            System.arraycopy(MtkPkt.CMD_RSP_HEAD, 0, recvData, 0, MtkPkt.CMD_RSP_HEAD.length);
            System.arraycopy(kctCmdLenNumStr, 0, recvData, MtkPkt.CMD_RSP_HEAD.length, kctCmdLenNumStr.length);
            recvData[MtkPkt.CMD_RSP_HEAD.length + kctCmdLenNumStr.length] = 0x20;
            System.arraycopy(kctCmd, 0, recvData, MtkPkt.CMD_RSP_HEAD.length + kctCmdLenNumStr.length + 0x01, kctCmd.length);

            final byte[] _recvData = recvData;
            final byte[] _kctCmd = kctCmd;
            final String _kctCmdStr = kctCmdStr;

            runOnOther(new Runnable() {
                @Override
                public void run() {
                    onReceive(_recvData, _kctCmd, _kctCmdStr);
                }
            });
        } catch (Throwable e) {
            Log.w(TAG, "simulateReceive " + kctCmdStr + " failure: " + e, e);
        }
    }

    private void onReceive(@NonNull byte[] recvData, @Nullable byte[] markField, @Nullable String tagField) {
        excdInterface.onReceive(recvData, markField, tagField);
    }


    /**
     * Builds the header string sent ahead of a request: CMD_REQ_HEAD, the payload length in
     * decimal, then a space. A 12-byte payload gives the head followed by "12 ".
     */
    @NonNull
    private String makeRequestMtkCmdPart(@NonNull byte[] payloadData) {
        final byte[] kctCmdLenNumStr = Integer.toString(payloadData.length).getBytes(Utils.UTF_8);
        final int len = MtkPkt.CMD_REQ_HEAD.length + kctCmdLenNumStr.length + 0x01;
        byte[] cmdBytes = new byte[len];
        System.arraycopy(MtkPkt.CMD_REQ_HEAD, 0, cmdBytes, 0, MtkPkt.CMD_REQ_HEAD.length);
        System.arraycopy(kctCmdLenNumStr, 0, cmdBytes, MtkPkt.CMD_REQ_HEAD.length, kctCmdLenNumStr.length);
        cmdBytes[len - 1] = 0x20;
        return new String(cmdBytes, Utils.UTF_8);
    }


    /**
     * Higher getPriority comes first; ties go to the lower ship counter. Priorities 1 and 5 put
     * the 5 first; two commands of equal priority stamped 3 and 7 run in that order.
     */
    private final Queue<MtkCmd> mCmdQueue = new PriorityQueue<>(8, new Comparator<MtkCmd>() {
        @Override
        public int compare(MtkCmd o1, MtkCmd o2) {
            int ret = o2.getPriority() - o1.getPriority();
            if (ret != 0) {
                return ret;
            }

            if (o1.getShipCounter() > o2.getShipCounter()) {
                return 1;
            } else if (o1.getShipCounter() == o2.getShipCounter()) {
                return 0;
            } else {
                return -1;
            }
        }
    });
    /**
     * Commands waiting for a reply, keyed by each response packet class they accept. Each list is
     * in send order, so a reply always completes the oldest waiting command of its class. Empty
     * lists are removed by onCmdEnd.
     */
    private final Map<Class<? extends MtkPkt>, LinkedList<MtkCmd>> mPendingCmdMap = new HashMap<>();
    /**
     * All commands waiting for a reply in send order. asResponse uses it to restart the timers of
     * the commands sent after the one answered.
     */
    private final List<MtkCmd> mPendingCmdList = new LinkedList<>();

    /**
     * The stamp is taken on the other looper right before queueing. execNext(false) starts this
     * command only if nothing is running now.
     */
    private void offer(@NonNull MtkCmd cmd) {
        cmd.setShipCounter(cmdShipCounter.getAndIncrement());
        this.mCmdQueue.offer(cmd);
        execNext(false);
    }

    /**
     * The command that currently holds the queue. While it is set, unforced execNext calls start
     * nothing.
     */
    @Nullable
    private MtkCmd mWorkingMtkCmd;

    /**
     * With force, the next command is polled even while one is running. The earlier one then stays
     * only in the pending structures, waiting for its reply or timeout.
     */
    private void execNext(boolean force) {
        if (mWorkingMtkCmd == null || force) {
            mWorkingMtkCmd = this.mCmdQueue.poll();
            if (mWorkingMtkCmd != null) {
                exec(mWorkingMtkCmd);
            }
        }
    }

    /**
     * Sends one command: calls its listener's pre-send, lets a processor replace or drop the
     * packet, sends it and calls onSent. It then either registers the command to wait for a reply
     * with a timeout or finishes it at once.
     */
    private void exec(@NonNull MtkCmd cmd) {
        onCmdPreSend(cmd);

        Log.i(TAG, "send: " + cmd.req.logString());
        // The processor is chosen from the original request. Whatever it returns is what goes on
        // the wire and is later used for matching in cmd.send.
        InternalProcessor processor = findProcessor(cmd.req);
        if (processor != null) {
            cmd.send = processor.onSend(this, cmd.req);
        } else {
            cmd.send = cmd.req;
        }

        if (cmd.send == null) {
            Log.i(TAG, "send compat: null");
        } else if (cmd.send != cmd.req) {
            Log.i(TAG, "send compat: " + cmd.send.logString());
        }

        // A null send packet means a processor dealt with the request itself, as Set44 does, so
        // the command is finished without anything going out.
        if (cmd.send != null) {
            send(makeRequestMtkCmdPart(cmd.send.getBytes()), cmd.send.getBytes(), true, false, 0);

            boolean hasResponse;
            onCmdSent(cmd);

            // A timeout set on the command wins over the packet's default.
            if (cmd.waitResponseTimeout == null) {
                cmd.waitResponseTimeout = cmd.send.waitResponseTimeout();
            }
            // A reply is waited for only when the timeout is positive and the packet says it needs
            // one; a null or zero timeout finishes the command right after sending.
            hasResponse = (cmd.waitResponseTimeout != null && (cmd.waitResponseTimeout > 0) && cmd.send.needResponse());

            if (hasResponse) {
                // The command is registered under every response class the packet accepts, so any
                // one of them can complete it.
                for (Class<? extends MtkPkt> clazz : cmd.send.reqRspClassArray()) {
                    LinkedList<MtkCmd> pendingList = mPendingCmdMap.get(clazz);
                    if (pendingList == null) {
                        pendingList = new LinkedList<>();
                        mPendingCmdMap.put(clazz, pendingList);
                    }
                    pendingList.add(cmd);
                }

                mPendingCmdList.add(cmd);
                // A new timer object per send, kept on the command so onCmdEnd and asResponse can
                // cancel it by identity.
                cmd.timeoutTask = new MtkCmdTimer(cmd);
                runOnOther(cmd.timeoutTask, cmd.waitResponseTimeout);

                // When the request does not need to wait, the queue is forced on and the next
                // command is sent while this one is still waiting. Otherwise the queue stays
                // blocked until this command ends.
                execNext(!cmd.req.shouldWaitOfferRetCmdOnDone());
            } else {
                onCmdDone(cmd);
            }
        } else {
            onCmdDone(cmd);
        }
    }

    /**
     * Treats a received packet as the reply to the oldest command waiting for its class. Sets recv
     * and rsp, runs the receive callback, restarts the timers of every command sent after it, then
     * finishes it. Returns false when nothing is waiting for that class.
     */
    private boolean asResponse(MtkPkt recv, MtkPkt rsp) {
        LinkedList<MtkCmd> cmdList = mPendingCmdMap.get(recv.getClass());
        if (cmdList != null && !cmdList.isEmpty()) {
            MtkCmd matchCmd = cmdList.getFirst();
            matchCmd.recv = recv;

            onCmdReceive(matchCmd, recv);

            matchCmd.rsp = rsp;
            // Each later command gets a fresh full timeout counted from now. With pending [A, B,
            // C] and a reply for A, the timers of B and C are cancelled and posted again.
            boolean flag = false;
            for (MtkCmd cmd : mPendingCmdList) {
                if (flag) {
                    cancelOnOther(cmd.timeoutTask);
                    runOnOther(cmd.timeoutTask, cmd.waitResponseTimeout);
                } else if (cmd == matchCmd) {
                    flag = true;
                }
            }

            onCmdDone(matchCmd);
            return true;
        } else {
            return false;
        }
    }


    /**
     * The listener callbacks run on the main or the other handler, as the command asks, through
     * that handler's execute.
     */
    private void onCmdPreSend(@NonNull final MtkCmd cmd) {
        final Cmd.Listener listener = cmd.getListener();
        if (listener != null) {
            (cmd.callbackOnMainThread() ? mainHandler : otherHandler).execute(new Runnable() {
                @Override
                public void run() {
                    listener.onPreSend(EXCDController.this, cmd);
                }
            });
        }
    }

    private void onCmdSent(@NonNull final MtkCmd cmd) {
        cmd.status = Cmd.Status.SENT;
        final Cmd.Listener listener = cmd.getListener();
        if (listener != null) {
            (cmd.callbackOnMainThread() ? mainHandler : otherHandler).execute(new Runnable() {
                @Override
                public void run() {
                    listener.onSent(EXCDController.this, cmd, false);
                }
            });
        }
    }

    private void onCmdReceive(@NonNull final MtkCmd cmd, @NonNull final MtkPkt recvPkt) {
        final Cmd.Listener listener = cmd.getListener();
        if (listener != null) {
            (cmd.callbackOnMainThread() ? mainHandler : otherHandler).execute(new Runnable() {
                @Override
                public void run() {
                    listener.onReceive(EXCDController.this, cmd, recvPkt);
                }
            });
        }
    }

    /**
     * Finishes a command with success. The END check makes it a no-op if a timeout, failure or
     * cancel already ended the command, so the listener hears only one outcome.
     */
    private void onCmdDone(@NonNull final MtkCmd cmd) {
        if (cmd.status == Cmd.Status.END) {
            return;
        }

        Log.d(TAG, cmd.req.logString() + " done");
        boolean working = onCmdEnd(cmd);

        final Cmd.Listener listener = cmd.getListener();
        if (listener != null) {
            // The listener gets a list holding the reply packet, or an empty list when there was
            // no reply or the processor swallowed it.
            final List<Pkt> rspList = new ArrayList<>();
            if (cmd.rsp != null) {
                rspList.add(cmd.rsp);
            }
            (cmd.callbackOnMainThread() ? mainHandler : otherHandler).execute(new Runnable() {
                @Override
                public void run() {
                    listener.onDone(EXCDController.this, cmd, rspList);
                }
            });
        }

        // If this command held the queue and its packet asks to wait, the next command starts 200
        // ms later; otherwise it starts at once.
        if (working && cmd.req.shouldWaitOfferRetCmdOnDone()) {
            Log.d(TAG, cmd.req.logString() + " shouldWaitOfferRetCmdOnDone, wait 200ms to execNext");
            runOnOther(()->execNext(false), 200);
        } else {
            execNext(false);
        }
    }

    /**
     * Marks the command ended and removes it from the reply map, the pending list and the timer
     * queue. Returns true only when it was the running command, which frees the queue slot.
     */
    private boolean onCmdEnd(@NonNull final MtkCmd cmd) {
        cmd.status = Cmd.Status.END;

        MtkPkt tPkt = (cmd.send != null) ? cmd.send : cmd.req;
        // The classes come from the sent packet when there was one, since that is what exec used
        // when it registered the command.
        if (cmd.waitResponseTimeout != null && cmd.waitResponseTimeout > 0) {
            for (Class<? extends MtkPkt> clazz : tPkt.reqRspClassArray()) {
                LinkedList<MtkCmd> cmdList = mPendingCmdMap.get(clazz);
                if (cmdList != null) {
                    Iterator<MtkCmd> cmdIt = cmdList.iterator();
                    while (cmdIt.hasNext()) {
                        MtkCmd tCmd = cmdIt.next();
                        if (tCmd == cmd) {
                            cmdIt.remove();
                            break;
                        }
                    }
                    if (cmdList.isEmpty()) {
                        mPendingCmdMap.remove(clazz);
                    }
                }
            }
        }

        // Removes every entry from the head of the list up to and including cmd: ending B in [A,
        // B, C] leaves [C]. The labelled break leaves the outer loop right after the inner
        // iterator has changed the list, before the outer iterator can advance again.
        main: for (MtkCmd tCmd : mPendingCmdList) {
            if (cmd == tCmd) {
                Iterator<MtkCmd> cmdIt = mPendingCmdList.iterator();
                MtkCmd c;
                while (cmdIt.hasNext()) {
                    c = cmdIt.next();
                    cmdIt.remove();
                    if (c == cmd) {
                        break main;
                    }
                }
            }
        }

        if (cmd.timeoutTask != null) {
            cancelOnOther(cmd.timeoutTask);
        }

        if (cmd == mWorkingMtkCmd) {
            mWorkingMtkCmd = null;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Called by MtkCmdTimer on the other looper when no reply came within the timeout.
     */
    private void onCmdTimeout(@NonNull MtkCmd cmd) {
        onCmdFailure(cmd, new TimeoutException("timeout"));
    }

    /**
     * Ends a command with an error unless it already ended, notifies onFailure, then starts the
     * next queued command right away, with no 200 ms wait.
     */
    private void onCmdFailure(@NonNull final MtkCmd cmd, @NonNull final Throwable err) {
        if (cmd.status == Cmd.Status.END) {
            return;
        }

        Log.d(TAG, cmd.req.logString() + " " + err.getMessage());
        onCmdEnd(cmd);

        final Cmd.Listener listener = cmd.getListener();
        if (listener != null) {
            (cmd.callbackOnMainThread() ? mainHandler : otherHandler).execute(new Runnable() {
                @Override
                public void run() {
                    listener.onFailure(EXCDController.this, cmd, err);
                }
            });
        }

        execNext(false);
    }

    /**
     * With onceDesperate, the running command is failed with OperationCanceledException unless it
     * already ended. Any other command is only taken out of the queue; a command that was sent and
     * is waiting, but no longer running, is not touched here.
     */
    void cancel(@NonNull MtkCmd cmd, boolean onceDesperate) {
        if (onceDesperate && mWorkingMtkCmd == cmd) {
            if (mWorkingMtkCmd.status == Cmd.Status.END) {
                Log.v(TAG, "cancel: " + cmd.req.logString() + ": already end");
                return;
            } else {
                onCmdFailure(mWorkingMtkCmd, new OperationCanceledException());
                Log.v(TAG, "cancel: " + cmd.req.logString() + ": called onFailure");
                return;
            }
        }

        if (mCmdQueue.remove(cmd)) {
            Log.v(TAG, "cancel: " + cmd.req.logString() + ": removed");
        } else {
            Log.v(TAG, "cancel: " + cmd.req.logString() + ": not fond");
        }
    }

    /**
     * Joins the prefix, a comma when it lacks one, and each non-empty part. With no parts, as in
     * the SETNEW,1 request, args is an empty array rather than null, so "SETNEW,1,500" becomes
     * "SETNEW,1,500,".
     */
    @NonNull
    private MtkCmd makeMtkCmd(@NonNull String prefix, @Nullable byte[]... args) {
        if (args != null) {
            final byte[] prefixBytes = prefix.getBytes(Utils.UTF_8);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                baos.write(prefixBytes);
                if (!prefix.endsWith(",")) {
                    baos.write(',');
                }
                for (byte[] cmdPart : args) {
                    if (cmdPart != null && cmdPart.length > 0) {
                        baos.write(cmdPart);
                    }
                }
            } catch (IOException e) {
            }
            return new MtkCmd(baos.toByteArray());
        } else {
            return new MtkCmd(prefix);
        }
    }

    /**
     * Builds prefix, comma and length bytes of args starting at offset into one request without
     * the extra copy a stream would make. For prefix "SETNEW,2,25,1,4096,77" and 4096 bytes, the
     * request is that prefix, a comma, then the 4096 raw bytes.
     */
    @NonNull
    private MtkCmd makeMtkCmd(@NonNull String prefix, @Nullable byte[] args, int offset, int length) {
        if (args != null && length > 0) {
            final boolean appendComma = !prefix.endsWith(",");
            final byte[] prefixBytes = prefix.getBytes(Utils.UTF_8);

            byte[] reqBytes = new byte[prefixBytes.length + (appendComma ? 1 : 0) + length];
            System.arraycopy(prefixBytes, 0, reqBytes, 0, prefixBytes.length);
            if (appendComma) {
                reqBytes[prefixBytes.length] = ',';
            }
            System.arraycopy(args, offset, reqBytes, prefixBytes.length + (appendComma ? 1 : 0), length);

            return new MtkCmd(reqBytes);
        } else {
            return new MtkCmd(prefix);
        }
    }


    /**
     * A tree keyed by successive packet fields; leaves are processors. GET,0 leads to Get0;
     * SET,18, SET,40 and SET,44 to their own processors; RET,SET,40 to RetSet40.
     */
    private static final Map<String, Object> InternalProcessorMap = new HashMap<>();

    static {
        Map<String, Object> m = new HashMap<>();
        InternalProcessorMap.put("GET", m);
        m.put("0", new Get0());

        m = new HashMap<>();
        InternalProcessorMap.put("SET", m);
        m.put("18", new Set18());
        m.put("40", new Set40());
        m.put("44", new Set44());

        m = new HashMap<>();
        InternalProcessorMap.put("RET", m);
        Map<String, Object> n = new HashMap<>();
        m.put("SET", n);
        n.put("40", new RetSet40());
    }

    /**
     * Walks the tree with fields 0, 1 and 2 and returns the first processor reached. A packet with
     * fewer than two fields, or a field not found, gets no processor. "RET,SET,40,1" walks RET,
     * then SET, then reaches RetSet40 at 40.
     */
    private static InternalProcessor findProcessor(MtkPkt mtkPkt) {
        if (mtkPkt.fields == null || mtkPkt.fields.length < 2) {
            return null;
        }

        Map<String, Object> map = InternalProcessorMap;
        for (int i = 0; i < 3 && i < mtkPkt.fields.length; i++) {
            Object obj = map.get(mtkPkt.fields[i]);
            if (obj instanceof InternalProcessor) {
                return (InternalProcessor) obj;
            } else if (obj instanceof HashMap) {
                map = (Map<String, Object>) obj;
            } else {
                return null;
            }
        }
        return null;
    }

    @Nullable
    private WatchFacePusher mWatchFacePusher;

    /**
     * Builds the pusher lazily on first use with this call's baseUrl and tagByPath; later calls
     * reuse it and their baseUrl and tagByPath are ignored.
     */
    @NonNull
    WatchFacePushController pushWatchFace(@Nullable Integer faceId,
                                          @NonNull InputStream is,
                                          boolean refImages,
                                          Bitmap[] verticalPreviews,
                                          Bitmap horizontalPreview,
                                          @NonNull WatchFacePushCallback callback,
                                          boolean byAccount,
                                          String baseUrl,
                                          String tagByPath) {
        if (mWatchFacePusher == null) {
            synchronized (WatchFacePusher.class) {
                if (mWatchFacePusher == null) {
                    mWatchFacePusher = new WatchFacePusher(this, baseUrl, tagByPath);
                }
            }
        }
        // Passes false for both flags between the previews and the callback.
        return mWatchFacePusher.push(
                faceId, is, refImages,
                verticalPreviews, horizontalPreview,
                false, false, callback,
                byAccount
        );
    }

    /**
     * Sends watch-face files over this controller's command queue. The base class runs on the
     * other looper, which the queue also uses.
     */
    private static class WatchFacePusher extends com.obvelio.fundo.WatchFace.WatchFacePusher {
        private static final String TAG = EXCDController.TAG + ".WatchFacePusher";

        private final EXCDController excdController;

        public WatchFacePusher(@NonNull EXCDController excdController, String baseUrl, String tagByPath) {
            super(excdController.context, baseUrl, tagByPath, excdController.otherHandler.getLooper());
            this.excdController = excdController;
        }

        /**
         * Per-push state: the opened face file, its size and one reusable read buffer. destroy
         * closes the file channel before the base cleanup.
         */
        private static class MtkWatchFacePushController extends AbsWatchFacePushController {
            private long transmitSize;
            FileChannel transmitFileChannel;
            private ByteBuffer transmitByteBuffer;

            private MtkWatchFacePushController(WatchFacePusher watchFacePusher, boolean withBackground, boolean withClip, @Nullable WatchFacePushCallback callback, boolean byAccount) {
                super(watchFacePusher, withBackground, withClip, callback, byAccount);
            }

            @Override
            protected void destroy() {
                FileUtils.close(transmitFileChannel);
                super.destroy();
            }
        }

        @NonNull
        @Override
        protected AbsWatchFacePushController newWatchFacePushController(boolean withBackground, boolean withClip, @Nullable WatchFacePushCallback callback, boolean byAccount) {
            return new MtkWatchFacePushController(this, withBackground, withClip, callback, byAccount);
        }

        /**
         * Opens the prepared face file and starts the SETNEW handshake. Any failure, including a
         * controller of the wrong type, ends the push through onPushError.
         */
        @Override
        protected void platformPushFace(@NonNull final AbsWatchFacePushController controller, @Nullable Bitmap[] verticalPreviews, @Nullable Bitmap horizontalPreview) {
            try {
                MtkWatchFacePushController wfpc = (MtkWatchFacePushController) controller;
                wfpc.transmitFileChannel = new FileInputStream(controller.file).getChannel();
                wfpc.transmitSize = controller.faceFileInfo.faceSize;
                requirePushWatchFace(wfpc);
            } catch (Throwable e) {
                Log.w(TAG, "platformPushFace: " + Utils.getThrowableMessage(e));
                onPushError(controller, e);
            }
        }

        /**
         * Background push always fails with UnsupportedOperationException.
         */
        @Override
        protected void platformPushFaceBackground(@NonNull AbsWatchFacePushController controller, @Nullable Integer faceId, @NonNull Bitmap background) {
            onPushError(controller, new UnsupportedOperationException("unsupported push background"));
        }

        /**
         * Announces the push with SETNEW,1 and the file size. The reply picks the chunk size and
         * the chunk transfer starts from chunk 0. The callbacks run on the other looper.
         */
        private void requirePushWatchFace(@NonNull final MtkWatchFacePushController mtkWatchFacePushController) {
            MtkCmd cmd = excdController.makeMtkCmd("SETNEW,1," + mtkWatchFacePushController.transmitSize);
            cmd.setCallbackOnMainThread(false);
            cmd.setCallback(new MtkCmd.Callback() {
                @Override
                public void onFailure(Conn conn, Cmd cmd, Throwable err) {
                    Log.w(TAG, "requirePushWatchFace: SETNEW,1,: onFailure: " + Utils.getThrowableMessage(err));
                    onPushError(mtkWatchFacePushController, err);
                }

                @Override
                public void onDone(EXCDController excdController, MtkCmd cmd, List<Pkt> rspList) {
                    // Field 3 of the reply, held in packetTotal, becomes the chunk size; field 4,
                    // held in packetLimit, must be 1 to go on. A missing reply leaves both null
                    // and ends the push as an invalid response.
                    Integer packetTotal = null;
                    Integer packetLimit = null;
                    if (cmd.rsp != null) {
                        if (cmd.rsp.fields.length > 3) {
                            packetTotal = Utils.parseInteger(cmd.rsp.fields[3]);
                        }
                        if (cmd.rsp.fields.length > 4) {
                            packetLimit = Utils.parseInteger(cmd.rsp.fields[4]);
                        }
                    }
                    Log.v(TAG, "requirePushWatchFace: SETNEW,1,: onDone: packetSize=" + packetTotal + ", status=" + packetLimit);
                    if (packetLimit == null) {
                        Log.w(TAG, "requirePushWatchFace: SETNEW,1,: onDone: invalid response");
                        onPushError(mtkWatchFacePushController, new Exception("invalid response from device"));
                    } else if (packetLimit != 1) {
                        Log.d(TAG, "requirePushWatchFace: SETNEW,1,: onDone: response failure");
                        onPushError(mtkWatchFacePushController, new Exception("response failure from device"));
                    } else {
                        // A missing or non-positive chunk size becomes 128, and one above 1048576
                        // becomes 32768.
                        if (!(packetTotal != null && packetTotal > 0)) {
                            Log.i(TAG, "requirePushWatchFace: SETNEW,1,: onDone: packetSize " + (packetTotal != null ? packetTotal.toString() : null) + " ==> " + 128);
                            packetTotal = 128;
                        } else if (packetTotal > 1048576) {
                            Log.i(TAG, "requirePushWatchFace: SETNEW,1,: onDone: packetSize " + (packetTotal != null ? packetTotal.toString() : null) + " ==> " + 32768);
                            packetTotal = 32 * 1024;
                        }
                        // The chunk count is the size divided by the chunk size, rounded up.
                        // 100000 bytes in 4096-byte chunks gives 104095 / 4096 = 25 chunks.
                        doPushWatchFace(
                                mtkWatchFacePushController, packetTotal,
                                (int) ((mtkWatchFacePushController.transmitSize + packetTotal - 1) / (long) packetTotal),
                                0
                        );
                    }
                }
            });
            excdController.postCmd(cmd);
        }

        /**
         * Sends chunk i + 1, where i is the number of chunks already confirmed. Each confirmed
         * chunk calls this again with the device's index, and i reaching packetTotal ends the push
         * with success. It stops quietly once this controller is no longer the working one.
         */
        private void doPushWatchFace(final MtkWatchFacePushController mtkWatchFacePushController, final int packetSize, final int packetTotal, final int i) {
            if (!isWorkingController(mtkWatchFacePushController)) {
                return;
            }

            // Progress is whole percent of confirmed chunks: 12 of 25 gives 48.
            onPushProgress(mtkWatchFacePushController, i * 100 / packetTotal);

            if (i == packetTotal) {
                onPushSuccess(mtkWatchFacePushController);
            } else {
                final int packetCurrent = i + 1;

                // The buffer is allocated once per push with the chunk size and reused for every
                // chunk.
                if (mtkWatchFacePushController.transmitByteBuffer == null) {
                    mtkWatchFacePushController.transmitByteBuffer = ByteBuffer.allocate(packetSize);
                }

                // Expected length is a full chunk except for the last one. With 100000 bytes and
                // 4096-byte chunks, chunk 25 starts at 98304 and holds 1696 bytes.
                final int currentPacketFromFileLen = (int) Math.min(packetSize, mtkWatchFacePushController.transmitSize - (((long) (packetCurrent - 1)) * (long) packetSize));
                try {
                    // The channel is positioned explicitly for every chunk, so the read position
                    // does not depend on the earlier reads.
                    mtkWatchFacePushController.transmitFileChannel.position(((long) (packetCurrent - 1)) * ((long) packetSize));
                    int n = mtkWatchFacePushController.transmitFileChannel.read(mtkWatchFacePushController.transmitByteBuffer);
                    if (n > 0) {
                        ((Buffer) mtkWatchFacePushController.transmitByteBuffer).flip();

                        final byte[] transmitData = mtkWatchFacePushController.transmitByteBuffer.array();
                        final int offset = mtkWatchFacePushController.transmitByteBuffer.position();
                        final int length = mtkWatchFacePushController.transmitByteBuffer.remaining();
                        if (length != currentPacketFromFileLen) {
                            Log.w(TAG, "doPushWatchFace: read " + length + " bytes from file != expect " + currentPacketFromFileLen + " bytes");
                        }

                        // The checksum covers exactly the bytes sent in this chunk and goes into
                        // the header as a decimal int.
                        final Crc32 crc32 = new Crc32();
                        crc32.update(transmitData, offset, length);
                        final int crc = crc32.getCrc();

                        // Header fields are total chunks, 1-based chunk number, byte length and
                        // checksum, followed by the raw bytes, for example
                        // "SETNEW,2,25,25,1696,<crc>," then 1696 bytes.
                        String cmdPrefix = "SETNEW,2," + packetTotal + "," + packetCurrent + "," + length + "," + crc;
                        MtkCmd cmd = excdController.makeMtkCmd(cmdPrefix, transmitData, offset, length);
                        cmd.setCallbackOnMainThread(false);
                        cmd.setCallback(new MtkCmd.Callback() {
                            @Override
                            public void onFailure(Conn conn, Cmd cmd, Throwable err) {
                                Log.w(TAG, "doPushWatchFace: SETNEW,2,: onFailure: " + Utils.getThrowableMessage(err));
                                onPushError(mtkWatchFacePushController, err);
                            }
                            @Override
                            public void onDone(EXCDController excdController, MtkCmd cmd, List<Pkt> rspList) {
                                Log.v(TAG, "doPushWatchFace: SETNEW,2,: onDone");

                                if (cmd.rsp == null) {
                                    Log.w(TAG, "doPushWatchFace: SETNEW,2,: onDone: no response data");
                                    onPushError(mtkWatchFacePushController, new Exception("Device invalid response"));
                                } else {
                                    // Fields the reply lacks stay 0; fields that
                                    // Utils.parseInteger cannot read become null and end the push
                                    // as an invalid response.
                                    Integer packetSum = 0;
                                    Integer packetIdx = 0;
                                    Integer status = 0;
                                    if (cmd.rsp.fields.length > 3) {
                                        packetSum = Utils.parseInteger(cmd.rsp.fields[3]);
                                    }
                                    if (cmd.rsp.fields.length > 4) {
                                        packetIdx = Utils.parseInteger(cmd.rsp.fields[4]);
                                    }
                                    if (cmd.rsp.fields.length > 5) {
                                        status = Utils.parseInteger(cmd.rsp.fields[5]);
                                    }

                                    Log.i(TAG, "doPushWatchFace: " + packetIdx + "/" + packetSum + " status=" + status);

                                    if (packetSum == null || packetIdx == null || status == null) {
                                        Log.w(TAG, "doPushWatchFace: SETNEW,2,: onDone: packetSum=" + packetSum + ", packetIdx=" + packetIdx + ", status=" + status);
                                        onPushError(mtkWatchFacePushController, new Exception("Device invalid response"));
                                    } else if (packetSum != packetTotal) {
                                        Log.w(TAG, "doPushWatchFace: response packetSum=" + packetSum + " != require packetTotal=" + packetTotal);
                                        onPushError(mtkWatchFacePushController, new Exception("Device invalid response"));
                                    } else {
                                        // An index mismatch is only logged. The device's index
                                        // still decides which chunk goes next.
                                        if (packetIdx != packetCurrent) {
                                            Log.w(TAG, "doPushWatchFace: response packetIdx=" + packetIdx + " != require packetCurrent=" + packetCurrent);
                                        }

                                        // Status 1 confirms the chunk; any other status ends the
                                        // push with that status in the error message.
                                        if (status == 1) {
                                            doPushWatchFace(mtkWatchFacePushController, packetSize, packetTotal, packetIdx);
                                        } else {
                                            Log.w(TAG, "doPushWatchFace: " + packetCurrent + "/" + packetTotal + " fail (status=" + status + ")");
                                            onPushError(mtkWatchFacePushController, new Exception("Device response with " + status));
                                        }
                                    }
                                }
                            }
                        });
                        excdController.postCmd(cmd);
                    } else {
                        Log.w(TAG, "FileChannel.read return n=" + n);
                        onPushError(mtkWatchFacePushController, new IOException("read transmit file return " + n));
                    }
                } catch (Throwable e) {
                    Log.w(TAG, "doPushWatchFace: read transmit file: " + e, e);
                    onPushError(mtkWatchFacePushController, new IOException("read transmit file", e));
                }
            }
        }

        @Override
        protected void onErrorCancel(@NonNull AbsWatchFacePushController controller) {
        }

        @Override
        protected void onUserCancel(@NonNull AbsWatchFacePushController controller) {
        }
    }

    /**
     * One timer per sent command. It is a distinct object so cancelOnOther can remove exactly this
     * command's pending timeout.
     */
    private class MtkCmdTimer implements Runnable {
        private final MtkCmd cmd;

        private MtkCmdTimer(MtkCmd cmd) {
            this.cmd = cmd;
        }

        @Override
        public void run() {
            onCmdTimeout(cmd);
        }
    }

    /**
     * Hooks on a packet's way out and way in. Returning null from onSend means nothing is sent and
     * the command finishes at once; returning null from onRecv means the frame is not forwarded to
     * excdInterface. Both defaults return the packet unchanged.
     */
    private static abstract class InternalProcessor {
        protected MtkPkt onSend(EXCDController excdController, MtkPkt mtkPkt) {
            return mtkPkt;
        }

        protected MtkPkt onRecv(EXCDController excdController, MtkPkt mtkPkt) {
            return mtkPkt;
        }
    }

    /**
     * Parses a GET,0 reply into MtkDeviceStatusInfo and stores it on the controller. Field meaning
     * depends on the protocol version in field 3. There are three layouts: below 1.1; from 1.1 up
     * to 2, plus 2.01 or lower with exactly 14 fields; and the rest. Each raw string is kept next
     * to its parsed value.
     */
    private static class Get0 extends InternalProcessor {
        @Override
        protected MtkPkt onRecv(EXCDController excdController, MtkPkt mtkPkt) {
            MtkPkt tPkt = mtkPkt;

            final String[] fields = mtkPkt.fields;
            MtkDeviceStatusInfo mtkDeviceStatusInfo = new MtkDeviceStatusInfo();

            if (fields.length > 2) {
                mtkDeviceStatusInfo.name = fields[2];
            }
            if (fields.length > 3) {
                // A version that does not parse stays null and is only logged. Only the name and
                // the raw version string are then filled, and everything from field 4 on is
                // skipped.
                try {
                    mtkDeviceStatusInfo.protocolVersion = Double.parseDouble(fields[3]);
                } catch (Throwable e) {
                    Log.e(TAG, "device protocol version (" + fields[3] + ") format error");
                }
                mtkDeviceStatusInfo.protocolVersionString = fields[3];
            }
            if (mtkDeviceStatusInfo.protocolVersion != null) {
                if (fields.length > 4) {
                    // Below 1.1, field 4 is a legacy step count; from 1.1 on it is the screen info
                    // string, which is decoded near the end.
                    if (mtkDeviceStatusInfo.protocolVersion < 1.1) {
                        mtkDeviceStatusInfo.numOfStepDataLegacy = Utils.parseInteger(fields[4]);
                        mtkDeviceStatusInfo.numOfStepDataLegacyString = fields[4];
                    } else {
                        mtkDeviceStatusInfo.screenInfoString = fields[4];
                    }
                }
                if (fields.length > 5) {
                    if (mtkDeviceStatusInfo.protocolVersion < 1.1) {
                        if (mtkDeviceStatusInfo.protocolVersion < 1.091) {
                            mtkDeviceStatusInfo.numOfSleepDataLegacy = Utils.parseInteger(fields[5]);
                            mtkDeviceStatusInfo.numOfSleepDataLegacyString = fields[5];
                        } else {
                            mtkDeviceStatusInfo.numOfSleepData = Utils.parseInteger(fields[5]);
                            mtkDeviceStatusInfo.numOfSleepDataString = fields[5];
                        }
                    } else {
                        // The limit -1 keeps trailing empty parts, so indexes stay aligned:
                        // "100||5000" splits into three parts and the second one is empty.
                        final String tfs[] = fields[5].split("\\|", -1);
                        if (tfs.length > 0) {
                            mtkDeviceStatusInfo.numOfStepData = Utils.parseInteger(tfs[0]);
                            mtkDeviceStatusInfo.numOfStepDataString = tfs[0];
                        }
                        if (tfs.length > 1) {
                            mtkDeviceStatusInfo.numOfStepChunkData = Utils.parseInteger(tfs[1]);
                            mtkDeviceStatusInfo.numOfStepChunkDataString = tfs[1];
                        }
                        if (tfs.length > 2) {
                            mtkDeviceStatusInfo.goalStep = Utils.parseLong(tfs[2]);
                            mtkDeviceStatusInfo.goalStepString = tfs[2];
                        }
                        if (tfs.length > 3) {
                            final Integer sex = Utils.parseInteger(tfs[3]);
                            mtkDeviceStatusInfo.isMale = sex != null ? sex != 0 : null;
                            mtkDeviceStatusInfo.sexString = tfs[3];
                        }
                        if (tfs.length > 4) {
                            mtkDeviceStatusInfo.height = Utils.parseInteger(tfs[4]);
                            mtkDeviceStatusInfo.heightString = tfs[4];
                        }
                        if (tfs.length > 5) {
                            mtkDeviceStatusInfo.weight = Utils.parseFloat(tfs[5]);
                            mtkDeviceStatusInfo.weightString = tfs[5];
                        }
                        if (tfs.length > 6) {
                            mtkDeviceStatusInfo.goalDistance = Utils.parseDouble(tfs[6]);
                            mtkDeviceStatusInfo.goalDistanceString = tfs[6];
                        }
                        if (tfs.length > 7) {
                            mtkDeviceStatusInfo.goalConsume = Utils.parseDouble(tfs[7]);
                            mtkDeviceStatusInfo.goalConsumeString = tfs[7];
                        }
                        if (tfs.length > 8) {
                            mtkDeviceStatusInfo.goalDuration = Utils.parseLong(tfs[8]);
                            mtkDeviceStatusInfo.goalDurationString = tfs[8];
                        }
                        if (tfs.length > 9) {
                            mtkDeviceStatusInfo.birthDay = Utils.parseDate(tfs[9], Utils.DATE_FMT_yyyy_MM_dd);
                            mtkDeviceStatusInfo.birthDayString = tfs[9];
                        }
                    }
                }
                // From 1.1 on, field 6 holds pipe-separated sleep counts and sleep start and end
                // times.
                if (fields.length > 6 && !(mtkDeviceStatusInfo.protocolVersion < 1.1)) {
                    final String tfs[] = fields[6].split("\\|", -1);
                    if (tfs.length > 0) {
                        mtkDeviceStatusInfo.numOfSleepData = Utils.parseInteger(tfs[0]);
                        mtkDeviceStatusInfo.numOfSleepDataString = tfs[0];
                    }
                    if (tfs.length > 1) {
                        mtkDeviceStatusInfo.numOfSleepChunkData = Utils.parseInteger(tfs[1]);
                        mtkDeviceStatusInfo.numOfSleepChunkDataString = tfs[1];
                    }
                    if (tfs.length > 2) {
                        mtkDeviceStatusInfo.sleepStartTimeString = tfs[2];
                    }
                    if (tfs.length > 3) {
                        mtkDeviceStatusInfo.sleepEndTimeString = tfs[3];
                    }
                }
                if (fields.length > 7) {
                    if (mtkDeviceStatusInfo.protocolVersion < 1.1) {
                        mtkDeviceStatusInfo.numOfHeartRateDataLegacy = Utils.parseInteger(fields[7]);
                        mtkDeviceStatusInfo.numOfHeartRateDataLegacyString = fields[7];
                    } else if (mtkDeviceStatusInfo.protocolVersion < 2
                            || (mtkDeviceStatusInfo.protocolVersion <= 2.01 && fields.length == 14)) {
                        // In this layout one number carries both values: "30" gives enable true
                        // and interval 30, and "0" gives false and 0.
                        final Integer SedentaryReminderConfEnable = Utils.parseInteger(fields[7]);
                        mtkDeviceStatusInfo.sedentaryReminderConf = new MtkDeviceStatusInfo.SedentaryReminderConf();
                        if (SedentaryReminderConfEnable != null) {
                            mtkDeviceStatusInfo.sedentaryReminderConf.enable = SedentaryReminderConfEnable != 0;
                            mtkDeviceStatusInfo.sedentaryReminderConf.interval = SedentaryReminderConfEnable;
                        }
                        mtkDeviceStatusInfo.sedentaryReminderConfString = fields[7];
                    } else {
                        mtkDeviceStatusInfo.numOfHeartRateData = Utils.parseInteger(fields[7]);
                        mtkDeviceStatusInfo.numOfHeartRateDataString = fields[7];
                    }
                }
                if (fields.length > 8) {
                    if (mtkDeviceStatusInfo.protocolVersion < 1.1) {
                        mtkDeviceStatusInfo.numOfStepChunkDataLegacy = Utils.parseInteger(fields[8]);
                        mtkDeviceStatusInfo.numOfStepChunkDataLegacyString = fields[8];
                    } else if (mtkDeviceStatusInfo.protocolVersion < 2
                            || (mtkDeviceStatusInfo.protocolVersion <= 2.01 && fields.length == 14)) {
                        mtkDeviceStatusInfo.numOfHeartRateData = Utils.parseInteger(fields[8]);
                        mtkDeviceStatusInfo.numOfHeartRateDataString = fields[8];
                    } else {
                        // A version 2 reply of 2.01 or lower with exactly 10 fields puts the
                        // Bluetooth address in field 8 and the software version in field 9.
                        if (mtkDeviceStatusInfo.protocolVersion <= 2.01 && fields.length == 10) {
                            mtkDeviceStatusInfo.btAddress = fields[8];
                        } else {
                            mtkDeviceStatusInfo.sedentaryReminderConf = new MtkDeviceStatusInfo.SedentaryReminderConf();
                            final String tfs[] = fields[8].split("\\|", -1);
                            if (tfs.length > 0) {
                                final Integer SedentaryReminderConfEnable = Utils.parseInteger(tfs[0]);
                                mtkDeviceStatusInfo.sedentaryReminderConf.enable = SedentaryReminderConfEnable != null ? SedentaryReminderConfEnable != 0 : null;
                            }
                            if (tfs.length > 1) {
                                mtkDeviceStatusInfo.sedentaryReminderConf.interval = Utils.parseInteger(tfs[1]);
                            }
                            if (tfs.length > 2) {
                                mtkDeviceStatusInfo.sedentaryReminderConf.startTime = Utils.parseDate(tfs[2], Utils.DATE_FMT_HH_mm);
                            }
                            if (tfs.length > 3) {
                                mtkDeviceStatusInfo.sedentaryReminderConf.endTime = Utils.parseDate(tfs[3], Utils.DATE_FMT_HH_mm);
                            }
                            mtkDeviceStatusInfo.sedentaryReminderConfString = fields[8];
                        }
                    }
                }
                if (fields.length > 9) {
                    if (mtkDeviceStatusInfo.protocolVersion < 1.1) {
                        if (mtkDeviceStatusInfo.protocolVersion < 1.091) {
                            mtkDeviceStatusInfo.numOfSleepChunkDataLegacy = Utils.parseInteger(fields[9]);
                            mtkDeviceStatusInfo.numOfSleepChunkDataLegacyString = fields[9];
                        }
                    } else if (mtkDeviceStatusInfo.protocolVersion < 2
                            || (mtkDeviceStatusInfo.protocolVersion <= 2.01 && fields.length == 14)) {
                        mtkDeviceStatusInfo.numOfAlarmClock = Utils.parseInteger(fields[9]);
                        mtkDeviceStatusInfo.numOfAlarmClockString = fields[9];
                    } else {
                        if (mtkDeviceStatusInfo.protocolVersion <= 2.01 && fields.length == 10) {
                            // firmwareVersion
                            mtkDeviceStatusInfo.softwareVersion = fields[9];
                        } else {
                            final String tfs[] = fields[9].split("\\|", -1);
                            if (tfs.length > 0) {
                                mtkDeviceStatusInfo.goalStep = Utils.parseLong(tfs[0]);
                                mtkDeviceStatusInfo.goalStepString = tfs[0];
                            }
                            if (tfs.length > 1) {
                                final Integer sex = Utils.parseInteger(tfs[1]);
                                mtkDeviceStatusInfo.isMale = sex != null ? sex != 0 : null;
                                mtkDeviceStatusInfo.sexString = tfs[1];
                            }
                            if (tfs.length > 2) {
                                mtkDeviceStatusInfo.height = Utils.parseInteger(tfs[2]);
                                mtkDeviceStatusInfo.heightString = tfs[2];
                            }
                            if (tfs.length > 3) {
                                mtkDeviceStatusInfo.weight = Utils.parseFloat(tfs[3]);
                                mtkDeviceStatusInfo.weightString = tfs[3];
                            }
                            if (tfs.length > 4) {
                                mtkDeviceStatusInfo.goalDistance = Utils.parseDouble(tfs[4]);
                                mtkDeviceStatusInfo.goalDistanceString = tfs[4];
                            }
                            if (tfs.length > 5) {
                                mtkDeviceStatusInfo.goalConsume = Utils.parseDouble(tfs[5]);
                                mtkDeviceStatusInfo.goalConsumeString = tfs[5];
                            }
                            if (tfs.length > 6) {
                                mtkDeviceStatusInfo.goalDuration = Utils.parseLong(tfs[6]);
                                mtkDeviceStatusInfo.goalDurationString = tfs[6];
                            }
                            if (tfs.length > 7) {
                                mtkDeviceStatusInfo.birthDay = Utils.parseDate(tfs[7], Utils.DATE_FMT_yyyy_MM_dd);
                                mtkDeviceStatusInfo.birthDayString = tfs[7];
                            }
                        }
                    }
                }
                if (fields.length > 10) {
                    if (mtkDeviceStatusInfo.protocolVersion < 1.1) {
                        mtkDeviceStatusInfo.screenInfoString = fields[10];
                    } else if (mtkDeviceStatusInfo.protocolVersion < 2
                            || (mtkDeviceStatusInfo.protocolVersion <= 2.01 && fields.length == 14)) {
                        mtkDeviceStatusInfo.batteryPower = Utils.parseInteger(fields[10]);
                        mtkDeviceStatusInfo.batteryPowerString = fields[10];
                    } else {
                        mtkDeviceStatusInfo.numOfAlarmClock = Utils.parseInteger(fields[10]);
                        mtkDeviceStatusInfo.numOfAlarmClockString = fields[10];
                    }
                }
                if (fields.length > 11) {
                    if (mtkDeviceStatusInfo.protocolVersion < 2
                            || (mtkDeviceStatusInfo.protocolVersion <= 2.01 && fields.length == 14)) {
                        mtkDeviceStatusInfo.btAddress = fields[11];
                    } else {
                        mtkDeviceStatusInfo.alertMode = Utils.parseInteger(fields[11]);
                        mtkDeviceStatusInfo.alertModeString = fields[11];
                    }
                }
                if (fields.length > 12) {
                    if (mtkDeviceStatusInfo.protocolVersion < 2
                            || (mtkDeviceStatusInfo.protocolVersion <= 2.01 && fields.length == 14)) {
                        // firmwareVersion
                        mtkDeviceStatusInfo.softwareVersion = fields[12];
                    } else {
                        mtkDeviceStatusInfo.batteryPower = Utils.parseInteger(fields[12]);
                        mtkDeviceStatusInfo.batteryPowerString = fields[12];
                    }
                }
                // Field 13 is SIM support below 2, the alert mode in the 14-field 2.01 layout, and
                // the Bluetooth address otherwise.
                if (fields.length > 13) {
                    if (mtkDeviceStatusInfo.protocolVersion < 2) {
                        final Integer supportSim = Utils.parseInteger(fields[13]);
                        mtkDeviceStatusInfo.supportSim = supportSim != null ? supportSim != 0 : null;
                        mtkDeviceStatusInfo.supportSimString = fields[13];
                    } else if (mtkDeviceStatusInfo.protocolVersion <= 2.01 && fields.length == 14) {
                        mtkDeviceStatusInfo.alertMode = Utils.parseInteger(fields[13]);
                        mtkDeviceStatusInfo.alertModeString = fields[13];
                    } else {
                        mtkDeviceStatusInfo.btAddress = fields[13];
                    }
                }
                // Fields 14 to 24 exist only from version 2 on.
                if (fields.length > 14 && mtkDeviceStatusInfo.protocolVersion >= 2) {
                    mtkDeviceStatusInfo.softwareVersion = fields[14];
                }
                if (fields.length > 15 && mtkDeviceStatusInfo.protocolVersion >= 2) {
                    mtkDeviceStatusInfo.numOfBloodPressure = Utils.parseInteger(fields[15]);
                    mtkDeviceStatusInfo.numOfBloodPressureString = fields[15];
                }
                if (fields.length > 16 && mtkDeviceStatusInfo.protocolVersion >= 2) {
                    mtkDeviceStatusInfo.numOfBloodOxygen = Utils.parseInteger(fields[16]);
                    mtkDeviceStatusInfo.numOfBloodOxygenString = fields[16];
                }
                if (fields.length > 17 && mtkDeviceStatusInfo.protocolVersion >= 2) {
                    mtkDeviceStatusInfo.seriesNumber = Utils.parseInteger(fields[17]);
                    mtkDeviceStatusInfo.seriesNumberString = fields[17];
                }
                if (fields.length > 18 && mtkDeviceStatusInfo.protocolVersion >= 2) {
                    mtkDeviceStatusInfo.crcString = fields[18];
                }
                if (fields.length > 19 && mtkDeviceStatusInfo.protocolVersion >= 2) {
                    mtkDeviceStatusInfo.heartRateMonitoringConf = new MtkDeviceStatusInfo.HeartRateMonitoringConf();
                    final String[] tfs = fields[19].split("\\|", -1);
                    if (tfs.length > 0) {
                        final Integer enable = Utils.parseInteger(tfs[0]);
                        mtkDeviceStatusInfo.heartRateMonitoringConf.enable = enable != null ? enable != 0 : null;
                    }
                    final Integer startHour = tfs.length > 1 ? Utils.parseInteger(tfs[1]) : null;
                    final Integer startMinute = tfs.length > 2 ? Utils.parseInteger(tfs[2]) : null;
                    if (startHour != null && startMinute != null) {
                        // Hour and minute arrive as separate parts and are joined as "H:M" before
                        // parsing with the HH:mm format, so parts 8 and 5 become "8:5".
                        String timeString = startHour + ":" + startMinute;
                        mtkDeviceStatusInfo.heartRateMonitoringConf.startTime = Utils.parseDate(timeString, Utils.DATE_FMT_HH_mm);
                    }
                    final Integer endHour = tfs.length > 3 ? Utils.parseInteger(tfs[3]) : null;
                    final Integer endMinute = tfs.length > 4 ? Utils.parseInteger(tfs[4]) : null;
                    if (endHour != null && endMinute != null) {
                        String timeString = endHour + ":" + endMinute;
                        mtkDeviceStatusInfo.heartRateMonitoringConf.endTime = Utils.parseDate(timeString, Utils.DATE_FMT_HH_mm);
                    }
                    if (tfs.length > 5) {
                        mtkDeviceStatusInfo.heartRateMonitoringConf.interval = Utils.parseInteger(tfs[5]);
                    }
                    mtkDeviceStatusInfo.heartRateMonitoringConfString = fields[19];
                }
                if (fields.length > 20 && mtkDeviceStatusInfo.protocolVersion >= 2) {
                    mtkDeviceStatusInfo.waterDrinkingReminderConf = new MtkDeviceStatusInfo.WaterDrinkingReminderConf();
                    final String[] tfs = fields[20].split("\\|", -1);
                    if (tfs.length > 0) {
                        mtkDeviceStatusInfo.waterDrinkingReminderConf.interval = Utils.parseInteger(tfs[0]);
                    }
                    if (tfs.length > 1) {
                        final Integer enable = Utils.parseInteger(tfs[1]);
                        mtkDeviceStatusInfo.waterDrinkingReminderConf.enable = enable != null ? enable != 0 : null;
                    }
                    if (tfs.length > 2) {
                        mtkDeviceStatusInfo.waterDrinkingReminderConf.startTime = Utils.parseDate(tfs[2], Utils.DATE_FMT_HH_mm);
                    }
                    if (tfs.length > 3) {
                        mtkDeviceStatusInfo.waterDrinkingReminderConf.endTime = Utils.parseDate(tfs[3], Utils.DATE_FMT_HH_mm);
                    }
                    mtkDeviceStatusInfo.waterDrinkingReminderConfString = fields[20];
                }
                if (fields.length > 21 && mtkDeviceStatusInfo.protocolVersion >= 2) {
                    /* 21.	GestureConf */
                    mtkDeviceStatusInfo.gestureConf = new MtkDeviceStatusInfo.GestureConf();
                    final String[] tfs = fields[21].split("\\|", -1);
                    if (tfs.length > 0) {
                        final Integer raiseToWake = Utils.parseInteger(tfs[0]);
                        mtkDeviceStatusInfo.gestureConf.raiseToWake = raiseToWake != null ? raiseToWake != 0 : null;
                    }
                    if (tfs.length > 1) {
                        final Integer incomingCallFlipMute = Utils.parseInteger(tfs[1]);
                        mtkDeviceStatusInfo.gestureConf.incomingCallFlipMute = incomingCallFlipMute != null ? incomingCallFlipMute != 0 : null;
                    }
                    if (tfs.length > 2) {
                        final Integer alarmClockFlipMute = Utils.parseInteger(tfs[2]);
                        mtkDeviceStatusInfo.gestureConf.alarmClockFlipMute = alarmClockFlipMute != null ? alarmClockFlipMute != 0 : null;
                    }
                    if (tfs.length > 3) {
                        final Integer shakeToTurnPages = Utils.parseInteger(tfs[3]);
                        mtkDeviceStatusInfo.gestureConf.shakeToTurnPages = shakeToTurnPages != null ? shakeToTurnPages != 0 : null;
                    }
                    if (tfs.length > 4) {
                        final Integer shakeToAnswerCall = Utils.parseInteger(tfs[4]);
                        mtkDeviceStatusInfo.gestureConf.shakeToAnswerCall = shakeToAnswerCall != null ? shakeToAnswerCall != 0 : null;
                    }
                    mtkDeviceStatusInfo.gestureConfString = fields[21];
                }
                if (fields.length > 22 && mtkDeviceStatusInfo.protocolVersion >= 2) {
                    mtkDeviceStatusInfo.numOfEcg = Utils.parseInteger(fields[22]);
                    mtkDeviceStatusInfo.numOfEcgString = fields[22];
                }
                if (fields.length > 23 && mtkDeviceStatusInfo.protocolVersion >= 2) {
                    final Integer supName = Utils.parseInteger(fields[23]);
                    mtkDeviceStatusInfo.supportBoundAuth = supName != null ? supName != 0 : null;
                    mtkDeviceStatusInfo.supportBoundAuthString = fields[23];
                }
                if (fields.length > 24 && mtkDeviceStatusInfo.protocolVersion >= 2) {
                    mtkDeviceStatusInfo.supportWatchFaceVersion = Utils.parseInteger(fields[24]);
                    mtkDeviceStatusInfo.supportWatchFaceVersionString = fields[24];
                }

                // The screen string is "round|width|height", for example "1|240|240": any non-zero
                // first part means round, then width and height.
                if (mtkDeviceStatusInfo.screenInfoString != null) {
                    mtkDeviceStatusInfo.screenInfo = new MtkDeviceStatusInfo.ScreenInfo();
                    final String[] tfs = mtkDeviceStatusInfo.screenInfoString.split("\\|", -1);
                    if (tfs.length > 0) {
                        final Integer isCircle = Utils.parseInteger(tfs[0]);
                        mtkDeviceStatusInfo.screenInfo.isCircle = isCircle != null ? isCircle != 0 : null;
                    }
                    if (tfs.length > 1) {
                        mtkDeviceStatusInfo.screenInfo.width = Utils.parseInteger(tfs[1]);
                    }
                    if (tfs.length > 2) {
                        mtkDeviceStatusInfo.screenInfo.height = Utils.parseInteger(tfs[2]);
                    }
                }
            }

            // Stored before the return so later SET,18 sends and compat-info requests can use it.
            excdController.mtkDeviceStatusInfo = mtkDeviceStatusInfo;
            if (excdController.isFirstGet0AfterConnected) {
                excdController.isFirstGet0AfterConnected = false;
                if (excdController.excdInterface.shouldGet0AfterConnect()) {
                    // The first reply after connect is passed on as a fresh packet whose recvData
                    // starts with "_first_init_". That way excdInterface can tell it apart, and
                    // reply matching still uses the parsed packet.
                    byte[] extra = "_first_init_".getBytes();
                    byte[] all = new byte[extra.length + mtkPkt.recvData.length];
                    System.arraycopy(extra, 0, all, 0, extra.length);
                    System.arraycopy(mtkPkt.recvData, 0, all, extra.length, mtkPkt.recvData.length);
                    tPkt = MtkPkt.Factory.valueOf(mtkPkt.getBytes());
                    tPkt.recvData = all;
                }
            }

            // The series number, when present, is reported each time a GET,0 reply is parsed.
            if (mtkDeviceStatusInfo.seriesNumber != null && excdController.excdInterface != null) {
                excdController.excdInterface.onSeriesNumberGot(mtkDeviceStatusInfo.seriesNumber);
            }
            return tPkt;
        }
    }

    /**
     * Last parsed GET,0 status. It is null until the first reply arrives.
     */
    @Nullable
    private MtkDeviceStatusInfo mtkDeviceStatusInfo;

    /**
     * Asks the watch for watch-face compat info and calls back on the main looper. Requests made
     * while one is running share that one GETNEW,1, and all get the same result.
     */
    void getWatchFaceCompatInfo(@NonNull Consumer<WatchFaceCompatInfo> callback) {
        // Without status info, a GET,0 is queued first. At equal priority its earlier ship counter
        // puts it ahead of GETNEW,1, so the fallback screen data is usually there before the
        // result is built.
        if (mtkDeviceStatusInfo == null) {
            /*
             * just fill mtkDeviceStatusInfo at this
             * */
            MtkCmd cmd = new MtkCmd("GET,0");
            cmd.setCallbackOnMainThread(false);
            cmd.setCallback(new MtkCmd.Callback() {
                @Override
                public void onFailure(Conn conn, Cmd cmd, Throwable err) {
                    Log.w(TAG, "getWatchFaceCompatInfo: GET,0: onFailure: " + Utils.getThrowableMessage(err));
                }
            });
            postCmd(cmd);
        }

        // Only the caller that creates the list sends the request; getWatchFaceCompatInfoResult
        // clears the list, so the next caller starts a new request.
        boolean firstQueue = false;
        synchronized (this) {
            if (pendingWatchFaceCompatInfoRequestList == null) {
                firstQueue = true;
                pendingWatchFaceCompatInfoRequestList = new ArrayList<>();
            }
            pendingWatchFaceCompatInfoRequestList.add(callback);
        }

        // Both success and failure resolve the waiting callbacks, so none is left waiting; failure
        // passes null, which gives an unsuccessful result.
        if (firstQueue) {
            MtkCmd cmd = new MtkCmd("GETNEW,1,");
            cmd.setCallbackOnMainThread(false);
            cmd.setCallback(new MtkCmd.Callback() {
                @Override
                public void onDone(EXCDController excdController, MtkCmd cmd, List<Pkt> rspList) {
                    Log.v(TAG, "getWatchFaceCompatInfo: GETNEW,1,: onDone");
                    if (cmd.recv == null) {
                        Log.w(TAG, "getWatchFaceCompatInfo: GETNEW,1,: onDone: response is null");
                    }
                    getWatchFaceCompatInfoResult(cmd);
                }
                @Override
                public void onFailure(Conn conn, Cmd cmd, Throwable err) {
                    Log.w(TAG, "getWatchFaceCompatInfo: GETNEW,1,: onFailure: " + Utils.getThrowableMessage(err));
                    getWatchFaceCompatInfoResult(null);
                }
            });
            postCmd(cmd);
        }
    }

    @Nullable
    private  List<Consumer<WatchFaceCompatInfo>> pendingWatchFaceCompatInfoRequestList;

    /**
     * Builds one WatchFaceCompatInfo from the reply's info block, falls back to the GET,0 screen
     * info, then posts it to every waiting callback. A null cmd, as on disconnect or failure,
     * gives a result with success false.
     */
    private void getWatchFaceCompatInfoResult(@Nullable MtkCmd cmd) {
        MtkDeviceStatusInfo mtkDeviceStatusInfo = this.mtkDeviceStatusInfo;
        final byte[] recvBytes = ((cmd != null && cmd.rsp != null) ? cmd.rsp.getBytes() : null);
        byte[] infoBytes = null;

        // The first 9 bytes of the reply are skipped, and at least 5 bytes must follow.
        if (recvBytes != null && recvBytes.length > (9/*headSize*/ + 4)) {
            infoBytes = new byte[recvBytes.length - 9/*headSize*/];
            System.arraycopy(recvBytes, 9/*headSize*/, infoBytes, 0, infoBytes.length);

            final int magic = Endian.Little.toInt32(infoBytes, 0);
            if (magic != 0xE3FCFA6C) {
                // no raw info block: field 2 carries it hex-encoded
                String fieldsInfoHexStr = cmd.rsp.fields[2];
                try {
                    infoBytes = BytesUtils.hexStrToRaw(fieldsInfoHexStr);
                } catch (Throwable e) {
                    Log.w(TAG, "getWatchFaceCompatInfoResult: hexStrToRaw(\"" + fieldsInfoHexStr + "\"): " + Utils.getThrowableMessage(e));
                }
            }
        }

        Integer width = null;
        Integer height = null;
        Boolean isCircle = null;
        int magic = 0;
        boolean success = false;

        // The block must be longer than 15 bytes: int32 magic, then uint16 screen format, width
        // and height at 4, 6 and 8, a face count byte at 10, an int32 at 11, and flags at 15. Each
        // multi-byte field is read little-endian and written back big-endian in place, so the
        // bytes handed on are big-endian.
        if (infoBytes != null && infoBytes.length > (4 + 2 + 2 + 2 + 1 + 4)) {
            magic = Integer.valueOf(Endian.Little.toInt32(infoBytes, 0));
            Endian.Big.putInt32(infoBytes, 0, magic);

            int screenFormat = Integer.valueOf(Endian.Little.toUint16(infoBytes, 4));
            Endian.Big.putUint16(infoBytes, 4, screenFormat);

            width = Integer.valueOf(Endian.Little.toUint16(infoBytes, 6));
            Endian.Big.putUint16(infoBytes, 6, width);

            height = Integer.valueOf(Endian.Little.toUint16(infoBytes, 8));
            Endian.Big.putUint16(infoBytes, 8, height);

            int faceNum = Integer.valueOf(0xff & infoBytes[10]);

            int clockTime = Integer.valueOf(Endian.Little.toInt32(infoBytes, 11));
            Endian.Big.putInt32(infoBytes, 11, clockTime);

            // Round when bit 0 of the flags byte is clear, so 0x00 means round and 0x01 does not.
            isCircle = (infoBytes[15] & 0x1) == 0x0;

            success = true;
        } else {
            infoBytes = null;
        }

        // The series number defaults to -1, and width and height default to 0 when neither source
        // gives them. isCircle may still be null.
        int seriesNumber = -1;
        if (mtkDeviceStatusInfo != null) {
            if (mtkDeviceStatusInfo.seriesNumber != null) {
                seriesNumber = mtkDeviceStatusInfo.seriesNumber;
            }

            if (mtkDeviceStatusInfo.screenInfo != null) {
                if (width == null) {
                    width = mtkDeviceStatusInfo.screenInfo.width;
                }
                if (height == null) {
                    height = mtkDeviceStatusInfo.screenInfo.height;
                }
                if (isCircle == null) {
                    isCircle = mtkDeviceStatusInfo.screenInfo.isCircle;
                }
            }
        }

        if (width == null) {
            width = 0;
        }
        if (height == null) {
            height = 0;
        }

        final WatchFaceCompatInfo info = new WatchFaceCompatInfo(seriesNumber, success, width, height, isCircle, infoBytes, false);

        // The list is taken and cleared under the lock, then the callbacks run outside it, so a
        // callback that starts a new request gets a new list.
        List<Consumer<WatchFaceCompatInfo>> pendingWatchFaceCompatInfoRequestList;
        synchronized (this) {
            pendingWatchFaceCompatInfoRequestList = this.pendingWatchFaceCompatInfoRequestList;
            this.pendingWatchFaceCompatInfoRequestList = null;
        }

        if (pendingWatchFaceCompatInfoRequestList != null) {
            for (final Consumer<WatchFaceCompatInfo> callback : pendingWatchFaceCompatInfoRequestList) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.accept(info);
                    }
                });
            }
        }
    }

    /**
     * Set true by onConnected and cleared by Get0 on the first GET,0 reply that follows.
     */
    private boolean isFirstGet0AfterConnected;

    /**
     * Rewrites SET,18 to the value count and separator that the device's protocol expects. Missing
     * or empty values become "0". The defaults are seven values joined by "|".
     */
    private static class Set18 extends InternalProcessor {
        @Override
        protected MtkPkt onSend(EXCDController excdController, MtkPkt mtkPkt) {
            String[] fields = mtkPkt.fields;

            final StringBuilder sb = new StringBuilder("SET,18,");

            // This applies only when status info is known, has no series number and has a version.
            // Below 2.022 one value is sent; from 2.022 to below 2.023 three joined by ","; from
            // 2.023 to below 2.025 three joined by "|"; from 2.025 on seven joined by "|".
            int fieldCount = 7;
            String sep;
            final MtkDeviceStatusInfo info = excdController.mtkDeviceStatusInfo;
            if (info != null && info.seriesNumber == null && info.protocolVersion != null) {
                if (info.protocolVersion < 2.025) {
                    fieldCount = 3;
                }
                sep = info.protocolVersion < 2.023 ? "," : "|";
                if (info.protocolVersion < 2.022) {
                    fieldCount = 1;
                }
            } else {
                sep = "|";
            }

            // Values may come as one pipe-joined field 2 or as separate fields from index 2.
            // "SET,18,a|b" with seven values becomes "SET,18,a|b|0|0|0|0|0".
            int welcomeFieldsIndex = 2;
            if (fields[2].contains("|")) {
                fields = fields[2].split("\\|", -1);
                welcomeFieldsIndex = 0;
            }

            for (int i = 0; i < fieldCount; i++) {
                int fieldsIndex = welcomeFieldsIndex + i;
                String field = (fieldsIndex < fields.length ? fields[fieldsIndex] : "");
                if (field.isEmpty()) {
                    field = "0";
                }
                if (i != 0) {
                    sb.append(sep);
                }
                sb.append(field);
            }

            return MtkPkt.Factory.valueOf(sb.toString());
        }
    }
    /**
     * On send, the find-target request is also forwarded to the local LE manager, and the packet
     * goes out unchanged. On receive, a SET,40 that repeats a state already simulated is
     * swallowed.
     */
    private static class Set40 extends InternalProcessor {
        @Override
        protected MtkPkt onSend(EXCDController excdController, MtkPkt mtkPkt) {
            excdController.fmpServerAlerter.findTargetDevice(mtkPkt.string);
            return super.onSend(excdController, mtkPkt);
        }

        @Override
        protected MtkPkt onRecv(EXCDController excdController, MtkPkt mtkPkt) {
            return excdController.fmpServerAlerter.onReceiveSet40(mtkPkt.string) ? null : super.onRecv(excdController, mtkPkt);
        }
    }

    /**
     * Links the LE profile's find-me alerts with SET,40 commands until the device shows it handles
     * SET,40 itself. Before that, local alerts are turned into simulated SET,40 frames and local
     * status changes into simulated RET,SET,40,1 replies. The first real SET,40 or RET,SET,40 from
     * the device stops the simulation for that connection.
     */
    private class FmpServerAlerter implements com.mediatek.leprofiles.fmppxp.FmpServerAlerter {
        /**
         * findMeOn is the state last simulated. deviceSupportSet40 turns true on the first real
         * SET,40 or RET,SET,40 and is reset on connect.
         */
        boolean findMeOn;
        boolean deviceSupportSet40;

        private boolean deviceConnected;

        /**
         * Armed when a SET,40 is sent before support is known. It lets one status change, or one
         * real RET,SET,40, produce the reply, whichever comes first.
         */
        boolean maybeShouldSimulateFindDeviceRsp;
        private FmpServerAlerter() {
            // On a find-me status change, this simulates RET,SET,40,1 once per armed request, and
            // only while connected and before the device has shown SET,40 support.
            PxpFmStatusRegister.getInstance().registerFmListener(new PxpFmStatusChangeListener() {
                @Override
                public void onStatusChange() {
                    PxpFmStatusRegister fmStatusRegister = PxpFmStatusRegister.getInstance();
                    int findMeStatus = fmStatusRegister.getFindMeStatus();
                    Log.i(TAG, "FmpServerAlerter: PxpFmStatusChangeListener.onStatusChange: getFindMeStatus=" + findMeStatus);
                    synchronized (this) {
                        if (!deviceConnected) {
                            return;
                        }
                        if (deviceSupportSet40) {
                            return;
                        }
                        if (!maybeShouldSimulateFindDeviceRsp) {
                            return;
                        }
                        maybeShouldSimulateFindDeviceRsp = false;
                    }
                    Log.i(TAG, "FmpServerAlerter: PxpFmStatusChangeListener.onStatusChange: getFindMeStatus=" + findMeStatus + ": simulateReceive: RET,SET,40,1");
                    simulateReceive("RET,SET,40,1");
                }
            });
        }

        /**
         * Returns false when no device is connected. Once the device handles SET,40, it returns
         * true and simulates nothing. Otherwise it records the state and simulates SET,40,1 for
         * any positive level, or SET,40,0 for level 0 and below.
         */
        @Override
        public boolean alert(int level) {
            Log.i(TAG, "FmpServerAlerter: alert level=" + level);
            String kctCmd;
            synchronized (FmpServerAlerter.this) {
                if (!deviceConnected) {
                    return false;
                }
                if (deviceSupportSet40) {
                    return true;
                }
                findMeOn = level > 0;
                kctCmd = "SET,40,"+(level > 0 ? 1 : 0);
            }
            Log.i(TAG, "FmpServerAlerter: alert level=" + level + ": simulateReceive: " + kctCmd);
            simulateReceive(kctCmd);
            return true;
        }

        /**
         * Only the first real SET,40 of a connection is checked; it is swallowed when its on or
         * off state matches what was already simulated. After alert(2) simulated SET,40,1, a real
         * "SET,40,1" is dropped and a real "SET,40,0" goes through.
         */
        private boolean onReceiveSet40(@NonNull String kctCmd) {
            synchronized (FmpServerAlerter.this) {
                if (deviceSupportSet40) {
                    return false;
                }

                deviceSupportSet40 = true;
                if (kctCmd.startsWith("SET,40,1") == findMeOn) {
                    Log.i(TAG, "FmpServerAlerter: onReceiveSet40: already simulateReceive: "+kctCmd+" in FmpServerAlerter, skip");
                    return true;
                }
                return false;
            }
        }

        /**
         * The first real RET,SET,40 of a connection goes through if the status listener has not
         * simulated one yet, and disarms it. If the listener already did, this one is swallowed.
         * Later ones always go through.
         */
        private boolean onReceiveRetSet40(String kctCmd) {
            synchronized (FmpServerAlerter.this) {
                if (deviceSupportSet40) {
                    return false;
                }

                deviceSupportSet40 = true;

                if (maybeShouldSimulateFindDeviceRsp) {
                    maybeShouldSimulateFindDeviceRsp = false;
                    return false;
                }

                Log.i(TAG, "FmpServerAlerter: onReceiveRetSet40: already simulateReceive: "+kctCmd+" in PxpFmStatusChangeListener, skip");
                return true;
            }
        }

        /**
         * Only SET,40,1 and SET,40,0 trigger the local find-target call, with 2 and 0 as the
         * argument. Either one arms the simulated reply while support is still unknown.
         */
        private void findTargetDevice(String kctCmd) {
            synchronized (FmpServerAlerter.this) {
                if (kctCmd.startsWith("SET,40,1")) {
                    if (!deviceSupportSet40) {
                        maybeShouldSimulateFindDeviceRsp = true;
                    }
                    LocalBluetoothLEManager.getInstance().findTargetDevice(2);
                } else if (kctCmd.startsWith("SET,40,0")) {
                    if (!deviceSupportSet40) {
                        maybeShouldSimulateFindDeviceRsp = true;
                    }
                    LocalBluetoothLEManager.getInstance().findTargetDevice(0);
                }
            }
        }

        /**
         * Each connection starts with SET,40 support unknown and no simulated reply armed.
         */
        private void onConnected() {
            synchronized (FmpServerAlerter.this) {
                deviceConnected = true;
                deviceSupportSet40 = false;
                maybeShouldSimulateFindDeviceRsp = false;
            }
        }

        private void onDisconnected() {
            synchronized (FmpServerAlerter.this) {
                deviceConnected = false;
            }
        }
    }

    /**
     * Initialized with the instance's other fields, before the constructor body, which hands it to
     * the LE manager.
     */
    private final FmpServerAlerter fmpServerAlerter = new FmpServerAlerter();

    private static class Set44 extends InternalProcessor {
        @Override
        protected MtkPkt onSend(EXCDController excdController, MtkPkt mtkPkt) {
            // fields[2] holds the language string; it is sent as an mtk_language command instead
            if (mtkPkt.fields.length > 2) {
                // The command text carries the character count of lang, and the bytes follow
                // without a length prefix: "en" becomes "language mtk_language 1 0 2 " then "en".
                // Returning null makes exec finish the SET,44 command without sending it.
                final String lang = mtkPkt.fields[2];
                final String cmd = "language mtk_language 1 0 " + lang.length() + " ";
                Log.i(TAG, "send conv: " + mtkPkt.logString() + " -> language mtk_language 1 0 " + lang.length() + " " + lang);
                excdController.send(cmd, lang.getBytes(), false, false, 0);
                return null;
            } else {
                return super.onSend(excdController, mtkPkt);
            }
        }
    }

    /**
     * Swallows a real RET,SET,40 when the status listener already simulated one for the same
     * request; otherwise the reply is forwarded as is.
     */
    private static class RetSet40 extends InternalProcessor {
        @Override
        protected MtkPkt onRecv(EXCDController excdController, MtkPkt mtkPkt) {
            return excdController.fmpServerAlerter.onReceiveRetSet40(mtkPkt.string) ? null : super.onRecv(excdController, mtkPkt);
        }
    }
}
