package com.valbelia.bluetooth.conn;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;

import com.obvelio.fundo.Callback;
import com.obvelio.fundo.FunDo;
import com.obvelio.fundo.Utils;
import com.obvelio.fundo.WatchFace.WatchFacePushCallback;
import com.obvelio.fundo.bean.CustomClockDial;
import com.obvelio.utils.ExecutorService;
import com.obvelio.watchFace.ColorMode;
import com.valbelia.bluetooth.bean.BluetoothLeDevice;
import com.valbelia.bluetooth.callback.PushFlashDataCallback;
import com.valbelia.bluetooth.pkt.Pkt;
import com.valbelia.bluetooth.utils.Crc32;
import com.valbelia.bluetooth.utils.Endian;
import com.obvelio.utils.FileUtils;
import com.valbelia.bluetooth.utils.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;

/**
 * 推表情盘 实现
 */
public class WatchFacePusher extends com.obvelio.fundo.WatchFace.WatchFacePusher {
    private static final String TAG = "WatchFacePusher";
    /**
     * Every device command and the flash data transfer go through this connection, and its context
     * supplies the cache directory for the encoded background file.
     */
    private final Conn conn;
    /**
     * A constant true flag; combined with a non-zero face id in pushFlash it caps streamed
     * progress at 99.
     */
    private static final boolean backgroundChangedOnFaceFile = true;

    /**
     * The superclass gets the connection's context together with the two codes and the looper; the
     * connection itself is kept for sending commands.
     */
    public WatchFacePusher(Conn conn, String abbrCompanyCode, String abbrDeviceCode, Looper looper) {
        super(conn.getContext(), abbrCompanyCode, abbrDeviceCode, looper);
        this.conn = conn;
    }

    /**
     * 获取控制器对象
     */
    @Override
    protected AbsWatchFacePushController newWatchFacePushController(boolean upgrade, boolean full, WatchFacePushCallback callback, boolean background) {
        // Every controller made here is a BleWatchFacePushController, which is what the casts in
        // platformPushFace, platformPushFaceBackground and doCancel rely on.
        return new BleWatchFacePushController(this, upgrade, full, callback, background);
    }

    /**
     * Entry point for a face push; the bitmaps are not used in this method, and the later steps
     * read controller.file and controller.faceFileInfo instead.
     */
    @Override
    protected void platformPushFace(AbsWatchFacePushController controller, Bitmap[] animatedImages, Bitmap previewImage) {
        try {
            // The cast fails with ClassCastException for a controller of another type, and the
            // catch turns that, or anything thrown while enqueueing, into a push error instead of
            // letting it escape.
            preparingGetCompatInfo((BleWatchFacePushController) controller);
        } catch (Throwable throwable) {
            Log.w(TAG, "platformPushFace: " + Utils.getThrowableMessage(throwable));
            onPushError(controller, throwable);
        }
    }

    /**
     * Entry point for a background push; faceId is not used in this method, and the bitmap is
     * carried through the chain until it is encoded.
     */
    @Override
    protected void platformPushFaceBackground(AbsWatchFacePushController baseController, Integer faceId, final Bitmap background) {
        final BleWatchFacePushController controller;
        // The cast is done separately so the anonymous callbacks below can capture a final typed
        // controller; a failed cast ends the push right away.
        try {
            controller = (BleWatchFacePushController) baseController;
        } catch (Throwable throwable) {
            Log.w(TAG, "platformPushFaceBackground: " + Utils.getThrowableMessage(throwable));
            onPushError(baseController, throwable);
            return;
        }

        // The status reply decides whether the watch can take a background at all; the reply is
        // also passed on so its currentDialId can be written into the background header.
        FunDo.with(this).customClockDialGetStatus().on(conn).callbackOnMainThread(false).enqueue(new Callback<CustomClockDial.Status>() {
            @Override
            public void onDone(BluetoothLeDevice dev, Conn conn, Cmd cmd, List<Pkt> vals, CustomClockDial.Status status) {
                Log.i(TAG, "pushBackground: customClockDialGetStatus: " + status);
                if (status == null) {
                    Log.w(TAG, "pushBackground: customClockDialGetStatus: device invalid response");
                    onPushError(controller, new Exception("invalid response from device"));
                } else if (!status.supportChangeBackground) {
                    Log.i(TAG, "pushBackground: customClockDialGetStatus: device response unsupported");
                    onPushError(controller, new UnsupportedOperationException("device response unsupported"));
                } else {
                    pushBackground(controller, background, status);
                }
            }

            @Override
            public void onUnsupported(BluetoothLeDevice dev, Conn conn, Cmd cmd, List<Pkt> vals) {
                Log.w(TAG, "pushBackground: customClockDialGetStatus: onUnsupported");
                onPushError(controller, new UnsupportedOperationException("this device unsupported"));
            }

            @Override
            public void onFailure(BluetoothLeDevice dev, Conn conn, Cmd cmd, Throwable ex) {
                Log.w(TAG, "pushBackground: customClockDialGetStatus: onFailure: " + com.valbelia.bluetooth.utils.Utils.getThrowableMessage(ex));
                onPushError(controller, ex);
            }
        });
    }


    /**
     * A user cancel reports any failure while cancelling through onPushError.
     */
    @Override
    protected void onUserCancel(AbsWatchFacePushController controller) {
        doCancel(controller, true);
    }

    /**
     * Cancelling after an error passes false so a failure here is only logged and does not report
     * a second error for the same push.
     */
    @Override
    protected void onErrorCancel(AbsWatchFacePushController controller) {
        doCancel(controller, false);
    }

    /**
     * Stops the local flash transfer first, then, if the watch has already been asked to accept
     * data, sends it a cancel-push command without waiting for a reply.
     */
    private void doCancel(AbsWatchFacePushController baseController, boolean callOnError) {
        try {
            BleWatchFacePushController controller = (BleWatchFacePushController) baseController;
            if (controller.flashDataController != null) {
                // The field is cleared before cancel() runs so the transfer's onCancelled callback
                // finds it null and skips its log, and so a later doCancel does not cancel the
                // same transfer twice.
                final PushFlashDataController flashDataController = controller.flashDataController;
                controller.flashDataController = null;
                flashDataController.cancel();
            }
            // cancelOnError is set only just before a require-push command is sent, so a push
            // stopped while still querying the watch sends no cancel command.
            if (controller.cancelOnError) {
                FunDo.with(this).customClockDialCancelPush().on(conn).waitResponse(false).callbackOnMainThread(false).enqueue();
            }
        } catch (Throwable throwable) {
            Log.w(TAG, "doCancel: " + Utils.getThrowableMessage(throwable));
            if (callOnError) {
                onPushError(baseController, throwable);
            }
        }
    }

    /**
     * First step of a face push: the compatibility info chooses between the legacy room-based flow
     * and the newer single-request flow, and is stored on the controller so pushFlash can later
     * decide whether to switch dials.
     */
    private void preparingGetCompatInfo(final BleWatchFacePushController controller) {
        FunDo.with(this).customClockDialGetCompatInfo().on(conn).callbackOnMainThread(false).enqueue(new Callback<CustomClockDial.DialCompatInfo>() {
            @Override
            public void onDone(BluetoothLeDevice dev, Conn conn, Cmd cmd, List<Pkt> vals, CustomClockDial.DialCompatInfo compatInfo) {
                Log.i(TAG, "preparingGetCompatInfo: customClockDialGetCompatInfo: " + compatInfo);
                if (compatInfo == null) {
                    Log.w(TAG, "preparingGetCompatInfo: customClockDialGetCompatInfo: device invalid response");
                    onPushError(controller, new Exception("invalid response from device"));
                } else {
                    controller.dialCompatInfo = compatInfo;
                    // The legacy flow starts with a null requirePushThrowable, because no push
                    // request has been refused yet.
                    if (compatInfo.isLegacyProtocol()) {
                        preparingGetStatus(controller, null);
                    } else { // new protocol
                        // The newer protocol skips the status, id list and space checks and leaves
                        // it to the watch to accept or reject the size in one reply.
                        preparingRequestPushFace(controller);
                    }
                }
            }

            @Override
            public void onUnsupported(BluetoothLeDevice dev, Conn conn, Cmd cmd, List<Pkt> vals) {
                Log.w(TAG, "preparingGetCompatInfo: customClockDialGetCompatInfo: onUnsupported");
                onPushError(controller, new UnsupportedOperationException("this device unsupported"));
            }

            @Override
            public void onFailure(BluetoothLeDevice dev, Conn conn, Cmd cmd, Throwable ex) {
                Log.w(TAG, "preparingGetCompatInfo: customClockDialGetCompatInfo: onFailure: " + com.valbelia.bluetooth.utils.Utils.getThrowableMessage(ex));
                onPushError(controller, ex);
            }
        });
    }

    /**
     * Newer-protocol request: the watch only gets the face size, and there is no room choice,
     * delete or switch; a reply of 1 streams the file, 0 is a rejection, and any other value is an
     * unknown error.
     */
    private void preparingRequestPushFace(final BleWatchFacePushController controller) {
        if (!isWorkingController(controller)) {
            return;
        }
        // Set before the request so a cancel from here on also tells the watch to abort.
        controller.cancelOnError = true;
        FunDo.with(this).customClockDialRequirePushFace(controller.faceFileInfo.faceSize).on(conn).callbackOnMainThread(false).enqueue(new Callback<Integer>() {
                @Override
                public void onDone(BluetoothLeDevice dev, Conn conn, Cmd cmd, List<Pkt> vals, Integer ret) {
                    Log.i(TAG, "preparingRequestPushFace: customClockDialRequirePushFace: " + ret);
                    if (ret == null) {
                        Log.w(TAG, "preparingRequestPushFace: customClockDialRequirePushFace: device invalid response");
                        onPushError(controller, new Exception("invalid response from device"));
                    } else if (ret == 0) {
                        Log.w(TAG, "preparingRequestPushFace: customClockDialRequirePushFace: device reject");
                        onPushError(controller, new Exception("device reject"));
                    } else if (ret == 1) {
                        // Passing the face id makes pushFlash treat this as a face push, and 0
                        // means no dial is deleted afterwards.
                        pushFlash(controller, controller.faceFileInfo.faceId, 0);
                    } else {
                        onPushError(controller, new Exception("unknown error"));
                    }
                }

                @Override
                public void onUnsupported(BluetoothLeDevice dev, Conn conn, Cmd cmd, List<Pkt> vals) {
                    Log.w(TAG, "preparingRequestPushFace: customClockDialRequirePushFace: onUnsupported");
                    onPushError(controller, new UnsupportedOperationException("this device unsupported"));
                }

                @Override
                public void onFailure(BluetoothLeDevice dev, Conn conn, Cmd cmd, Throwable ex) {
                    Log.w(TAG, "preparingRequestPushFace: customClockDialRequirePushFace: onFailure: " + Utils.getThrowableMessage(ex));
                    onPushError(controller, ex);
                }
            });
    }

    /**
     * Start of the legacy flow, and also its restart point after a dial is deleted, so each pass
     * works from fresh status and id lists. requirePushThrowable is non-null only when the watch
     * refused a push for lack of space, and it travels down the chain so it can be reported if no
     * space can be freed.
     */
    private void preparingGetStatus(final BleWatchFacePushController controller, final Throwable requirePushThrowable) {
        if (!isWorkingController(controller)) {
            return;
        }
        Log.i(TAG, "preparingGetStatus: faceId=" + controller.faceFileInfo.faceId + " faceSize=" + controller.faceFileInfo.faceSize + ", requirePushThrowable=" + requirePushThrowable);

        FunDo.with(this).customClockDialGetStatus().on(conn).callbackOnMainThread(false).enqueue(new Callback<CustomClockDial.Status>() {
            @Override
            public void onDone(BluetoothLeDevice dev, Conn conn, Cmd cmd, List<Pkt> vals, CustomClockDial.Status status) {
                Log.i(TAG, "preparingGetStatus: customClockDialGetStatus: " + status);
                if (status == null) {
                    Log.w(TAG, "preparingGetStatus: customClockDialGetStatus: device invalid response");
                    onPushError(controller, new Exception("invalid response from device"));
                } else if (!status.supportCustom) {
                    Log.i(TAG, "preparingGetStatus: customClockDialGetStatus: device response unsupported");
                    onPushError(controller, new UnsupportedOperationException("device response unsupported"));
                } else {
                    // The status is passed along so later steps know which dial is on screen.
                    preparingGetFaceIdList(controller, requirePushThrowable, status);
                }
            }

            @Override
            public void onUnsupported(BluetoothLeDevice dev, Conn conn, Cmd cmd, List<Pkt> vals) {
                Log.w(TAG, "preparingGetStatus: customClockDialGetStatus: onUnsupported");
                onPushError(controller, new UnsupportedOperationException("this device unsupported"));
            }

            @Override
            public void onFailure(BluetoothLeDevice dev, Conn conn, Cmd cmd, Throwable ex) {
                Log.w(TAG, "preparingGetStatus: customClockDialGetStatus: onFailure: " + Utils.getThrowableMessage(ex));
                onPushError(controller, ex);
            }
        });
    }

    /**
     * Reads which dial ids occupy the preset and custom slots; the list feeds the space check, the
     * choice of room and the duplicate-id check.
     */
    private void preparingGetFaceIdList(final BleWatchFacePushController controller, final Throwable requirePushThrowable, final CustomClockDial.Status status) {
        if (!isWorkingController(controller)) {
            return;
        }
        FunDo.with(this).customClockDialGetDialIdList().on(conn).callbackOnMainThread(false).enqueue(new Callback<CustomClockDial.DialIdList>() {
            @Override
            public void onDone(BluetoothLeDevice dev, Conn conn, Cmd cmd, List<Pkt> vals, CustomClockDial.DialIdList idList) {
                Log.i(TAG, "preparingGetFaceIdList: customClockDialGetDialIdList: " + idList);
                if (idList == null) {
                    Log.w(TAG, "preparingGetFaceIdList: customClockDialGetDialIdList: device invalid response");
                    onPushError(controller, new Exception("invalid response from device"));
                } else {
                    preparingCheckSpaceGetCompatInfo(controller, requirePushThrowable, status, idList);
                }
            }

            @Override
            public void onUnsupported(BluetoothLeDevice dev, Conn conn, Cmd cmd, List<Pkt> vals) {
                Log.w(TAG, "preparingGetFaceIdList: customClockDialGetDialIdList: onUnsupported");
                onPushError(controller, new UnsupportedOperationException("this device unsupported"));
            }

            @Override
            public void onFailure(BluetoothLeDevice dev, Conn conn, Cmd cmd, Throwable ex) {
                Log.w(TAG, "preparingGetFaceIdList: customClockDialGetDialIdList: onFailure: " + com.valbelia.bluetooth.utils.Utils.getThrowableMessage(ex));
                onPushError(controller, ex);
            }
        });
    }
    /**
     * pushFace indexes custom[0] and custom[1], so fewer than two custom slots ends the push here.
     * The compatibility info is read again rather than reused, because after a delete and restart
     * the free space has changed.
     */
    private void preparingCheckSpaceGetCompatInfo(final BleWatchFacePushController controller, final Throwable requirePushThrowable, final CustomClockDial.Status status, final CustomClockDial.DialIdList idList) {
        if (!isWorkingController(controller)) {
            return;
        }
        Log.d(TAG, "preparingCheckSpaceGetCompatInfo: current faceId=" + status.currentDialId + " push faceId=" + controller.faceFileInfo.faceId);
        Log.d(TAG, "preparingCheckSpaceGetCompatInfo: faceIdList: " + idList);
        // A null list cannot arrive from preparingGetFaceIdList, which stops on null, but the
        // check also keeps the length access from throwing.
        if (idList == null || idList.custom.length < 2) {
            Log.w(TAG, "preparingCheckSpaceGetCompatInfo: watch face room not enough");
            onPushError(controller, new Exception("watch face room not enough"));
        } else {
            FunDo.with(this).customClockDialGetCompatInfo().on(conn).callbackOnMainThread(false).enqueue(new Callback<CustomClockDial.DialCompatInfo>() {
                @Override
                public void onDone(BluetoothLeDevice dev, Conn conn, Cmd cmd, List<Pkt> vals, CustomClockDial.DialCompatInfo compatInfo) {
                    Log.i(TAG, "preparingCheckSpaceGetCompatInfo: customClockDialGetCompatInfo: " + compatInfo);
                    if (compatInfo == null) {
                        Log.w(TAG, "preparingCheckSpaceGetCompatInfo: customClockDialGetCompatInfo: device invalid response");
                        onPushError(controller, new Exception("invalid response from device"));
                    } else {
                        preparingCheckSpace(controller, requirePushThrowable, status, idList, compatInfo);
                    }
                }

                @Override
                public void onUnsupported(BluetoothLeDevice dev, Conn conn, Cmd cmd, List<Pkt> vals) {
                    Log.w(TAG, "preparingCheckSpaceGetCompatInfo: customClockDialGetCompatInfo: onUnsupported");
                    onPushError(controller, new UnsupportedOperationException("this device unsupported"));
                }

                @Override
                public void onFailure(BluetoothLeDevice dev, Conn conn, Cmd cmd, Throwable ex) {
                    Log.w(TAG, "preparingCheckSpaceGetCompatInfo: customClockDialGetCompatInfo: onFailure: " + com.valbelia.bluetooth.utils.Utils.getThrowableMessage(ex));
                    onPushError(controller, ex);
                }
            });
        }
    }

    /**
     * Decides whether a stored custom dial must be removed before pushing. Example: freeSpace
     * 100000 and faceSize 150000 with custom ids {12, 0} goes to deletion; freeSpace 200000 with
     * no earlier refusal goes straight to pushFace.
     */
    private void preparingCheckSpace(final BleWatchFacePushController controller, final Throwable requirePushThrowable, final CustomClockDial.Status status, final CustomClockDial.DialIdList idList, final CustomClockDial.DialCompatInfo compatInfo) {
        if (!isWorkingController(controller)) {
            return;
        }
        // A refusal from the watch forces the delete path even when the reported free space looks
        // large enough.
        if (compatInfo.freeSpace < controller.faceFileInfo.faceSize || requirePushThrowable != null) {
            if (requirePushThrowable != null) {
                Log.i(TAG, "preparingCheckSpace: requirePushDial not enough storage space");
            } else {
                Log.i(TAG, "preparingCheckSpace: device free space less than this watch face");
            }
            // Any non-zero custom id means there is a stored custom dial that could be deleted;
            // zero marks an empty slot.
            boolean hasCustom = false;
            for (int customDialId : idList.custom) {
                if (customDialId != 0) {
                    hasCustom = true;
                    break;
                }
            }
            // With nothing to delete, the watch's own refusal is preferred over the generic
            // storage error, so the caller sees the original cause.
            if (!hasCustom) {
                Log.w(TAG, "preparingCheckSpace: device space too small");
                if (requirePushThrowable != null) {
                    onPushError(controller, requirePushThrowable);
                } else {
                    onPushError(controller, new IOException("device not enough storage space"));
                }
            } else {
                preparingCheckSpaceDelete(controller, requirePushThrowable, status, idList);
            }
        } else {
            // Enough room and no refusal, so the push goes ahead with the lists just read.
            pushFace(controller, status, idList);
        }
    }

    /**
     * Picks which custom dial to delete so that the dial on screen is not removed while shown.
     * faceIdToDeleteBeforePush ends up as the first non-zero custom id, and
     * faceIdToSwitchToBeforeDelete as the first non-zero one that is not current; when that one
     * exists it is deleted directly. Example: custom {3, 8} with current 3 gives 3 and 8, and 8 is
     * deleted; custom {3, 0} with current 3 gives 3 and 0, so the watch switches to preset[0] and
     * then 3 is deleted.
     */
    private void preparingCheckSpaceDelete(final BleWatchFacePushController controller, final Throwable requirePushThrowable, final CustomClockDial.Status status, final CustomClockDial.DialIdList idList) {
        if (!isWorkingController(controller)) {
            return;
        }
        int faceIdToDeleteBeforePush = 0;
        int faceIdToSwitchToBeforeDelete = 0;
        for (int customDialId : idList.custom) {
            if (customDialId == 0) continue;
            if (faceIdToDeleteBeforePush == 0) {
                faceIdToDeleteBeforePush = customDialId;
            }
            if (status.currentDialId != customDialId) {
                faceIdToSwitchToBeforeDelete = customDialId;
                break;
            }
        }
        // Reachable only when the custom list has no non-zero id, which preparingCheckSpace has
        // already ruled out before calling here.
        if (faceIdToDeleteBeforePush == 0) {
            Log.w(TAG, "preparingCheckSpaceDelete: device space too small");
            onPushError(controller, new IOException("device not enough storage space"));
        } else if (faceIdToSwitchToBeforeDelete == 0) {
            // switch to preset[0], then delete
            final int finalCustomDialId = faceIdToDeleteBeforePush;
            // Moving the display to the first preset dial takes the current custom dial off screen
            // before it is deleted.
            FunDo.with(this).customClockDialSwitchTo(idList.preset[0]).on(conn).callbackOnMainThread(false).enqueue(new Callback<Integer>() {
                @Override
                public void onDone(BluetoothLeDevice dev, Conn conn, Cmd cmd, List<Pkt> vals, Integer ret) {
                    Log.i(TAG, "preparingCheckSpaceDelete: customClockDialSwitchTo preset[0]=" + idList.preset[0] + ": " + ret);
                    if (ret == null) {
                        onPushError(controller, new Exception("invalid response from device"));
                    } else {
                        if (ret != 1) { // fail, but we continue
                            Log.w(TAG, "preparingCheckSpaceDelete: customClockDialSwitchTo preset[0]=" + idList.preset[0] + ": fail, try delete force");
                        }
                        // A non-1 reply still goes on to delete; only a missing reply, an
                        // unsupported command or a failure ends the push.
                        preparingCheckSpaceDelete(controller, requirePushThrowable, finalCustomDialId);
                    }
                }

                @Override
                public void onUnsupported(BluetoothLeDevice dev, Conn conn, Cmd cmd, List<Pkt> vals) {
                    Log.w(TAG, "preparingCheckSpaceDelete: customClockDialSwitchTo preset[0]=" + idList.preset[0] + ": onUnsupported");
                    onPushError(controller, new UnsupportedOperationException("this device unsupported"));
                }

                @Override
                public void onFailure(BluetoothLeDevice dev, Conn conn, Cmd cmd, Throwable ex) {
                    Log.w(TAG, "preparingCheckSpaceDelete: customClockDialSwitchTo preset[0]=" + idList.preset[0] + ": onFailure: " + com.valbelia.bluetooth.utils.Utils.getThrowableMessage(ex));
                    onPushError(controller, ex);
                }
            });
        } else {
            // The non-current custom dial is deleted without switching, since it is not on screen.
            preparingCheckSpaceDelete(controller, requirePushThrowable, faceIdToSwitchToBeforeDelete);
        }
    }

    /**
     * Deletes one dial and, on a reply of 1, restarts the legacy flow from preparingGetStatus with
     * no refusal recorded, so status, ids and free space are all read again before the next
     * attempt; this delete-and-restart cycle can repeat.
     */
    private void preparingCheckSpaceDelete(final BleWatchFacePushController controller, final Throwable requirePushThrowable, final int dialIdToDelete) {
        if (!isWorkingController(controller)) {
            return;
        }
        FunDo.with(this).customClockDialDeleteDial(dialIdToDelete).on(conn).callbackOnMainThread(false).enqueue(new Callback<Integer>() {
            @Override
            public void onDone(BluetoothLeDevice dev, Conn conn, Cmd cmd, List<Pkt> vals, Integer ret) {
                Log.i(TAG, "preparingCheckSpaceDelete: customClockDialDeleteDial(" + dialIdToDelete + "): " + ret);
                if (ret == null) {
                    onPushError(controller, new Exception("invalid response from device"));
                } else if (ret == 1) {
                    preparingGetStatus(controller, null);
                } else {
                    // Any other reply ends the push with the earlier refusal if there was one,
                    // otherwise with the generic storage error.
                    if (requirePushThrowable != null) {
                        onPushError(controller, requirePushThrowable);
                    } else {
                        onPushError(controller, new IOException("device not enough storage space"));
                    }
                }
            }

            @Override
            public void onUnsupported(BluetoothLeDevice dev, Conn conn, Cmd cmd, List<Pkt> vals) {
                Log.w(TAG, "preparingCheckSpaceDelete: customClockDialDeleteDial(" + dialIdToDelete + "): onUnsupported");
                onPushError(controller, new UnsupportedOperationException("this device unsupported"));
            }

            @Override
            public void onFailure(BluetoothLeDevice dev, Conn conn, Cmd cmd, Throwable ex) {
                Log.w(TAG, "preparingCheckSpaceDelete: customClockDialDeleteDial(" + dialIdToDelete + "): onFailure: " + com.valbelia.bluetooth.utils.Utils.getThrowableMessage(ex));
                onPushError(controller, ex);
            }
        });
    }

    /**
     * Chooses one of the two custom rooms for the new face: an empty room first, else the room not
     * holding the dial now shown. The dial in the chosen room is deleted before the push, the one
     * in the other room after it. Example: custom {0, 5} gives room 0, nothing deleted first and 5
     * after; custom {7, 9} with 7 current gives room 1, 9 deleted first and 7 after.
     */
    private void pushFace(final BleWatchFacePushController controller, final CustomClockDial.Status status, final CustomClockDial.DialIdList idList) {
        if (!isWorkingController(controller)) {
            return;
        }
        int faceRoom;
        if (idList.custom[0] == 0) {
            faceRoom = 0;
        } else if (idList.custom[1] == 0) {
            faceRoom = 1;
        } else if (idList.custom[0] != status.currentDialId) {
            faceRoom = 0;
        } else {
            faceRoom = 1;
        }
        final int faceIdToDeleteBeforePush = idList.custom[faceRoom];
        // When the other room is empty this is 0, which later means no delete after the push.
        final int faceIdToDeleteAfterPush = idList.custom[1 - faceRoom];
        // check already in custom
        for (int faceId : idList.custom) {
            // If the face id being pushed already sits in a custom slot, the file gets a new id
            // first so the pushed face does not carry an id already stored on the watch.
            if (faceId == controller.faceFileInfo.faceId) {
                changeFaceIdBeforePush(controller, faceRoom, faceIdToDeleteBeforePush, faceIdToDeleteAfterPush);
                return;
            }
        }
        beginPushFace(controller, faceRoom, faceIdToDeleteBeforePush, faceIdToDeleteAfterPush);
    }

    /**
     * Rewrites the face id inside controller.file on the executor thread, recomputes the file's
     * checksum, updates faceFileInfo.faceId, then continues with beginPushFace; any failure is
     * posted through runOnOther as a push error.
     */
    private void changeFaceIdBeforePush(final BleWatchFacePushController controller, final int faceRoomOfPush, final int faceIdOfDeleteBeforePush, final int faceIdOfDeleteAfterPush) {
        final int faceIdOfPush = controller.faceFileInfo.faceId;
        ExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                // toggle the top bit of the face id
                int faceId = faceIdOfPush ^ 0x80000000;
                // Together with the XOR above this flips the top bit. Example: 0x00001234 XORs to
                // 0x80001234 and masks back to 0x00001234, equal to the input, so the top bit is
                // set giving 0x80001234; 0x80001234 XORs to 0x00001234, which differs from the
                // input and is kept.
                faceId &= 0x7fff_ffff;
                if (faceId == faceIdOfPush) { // it's also 0 before
                    faceId |= 0x80000000;
                }
                RandomAccessFile rf = null;
                Throwable throwable;
                try {
                    // "rwd" opens the file for reading and writing with content changes written
                    // synchronously to the storage device.
                    rf = new RandomAccessFile(controller.file, "rwd");
                    byte[] buffer = new byte[8192];
                    int count;
                    // The new id is stored little-endian at byte offset 40 of the file, using the
                    // start of the buffer as scratch space.
                    Endian.Little.putUint32(buffer, faceId);
                    rf.seek(40);
                    rf.write(buffer, 0, 4);
                    // The checksum covers everything from byte 4 to the end, so it is computed
                    // only after the id has been written and includes the new id.
                    rf.seek(4);
                    Crc32 crc32 = new Crc32();
                    while ((count = rf.read(buffer)) > 0) {
                        crc32.update(buffer, 0, count);
                    }
                    // The CRC32 result is written little-endian into bytes 0 to 3, the range the
                    // checksum skipped.
                    Endian.Little.putUint32(buffer, crc32.getCrc());
                    rf.seek(0);
                    rf.write(buffer, 0, 4);
                    // Closed and nulled before continuing so the file is complete before the push
                    // reads it and the finally block does not close it again.
                    rf.close();
                    rf = null;
                    // Updated only after the file is written, so later steps such as
                    // requirePushFace and pushFlash use the id the file now holds.
                    controller.faceFileInfo.faceId = faceId;
                    // Continues the chain on the executor thread; an exception thrown from here is
                    // also caught below and reported as a file preparation failure.
                    beginPushFace(controller, faceRoomOfPush, faceIdOfDeleteBeforePush, faceIdOfDeleteAfterPush);
                    throwable = null;
                } catch (Throwable throwable1) {
                    throwable = throwable1;
                } finally {
                    FileUtils.close(rf);
                }
                // throwable stays null only when every step in the try block completed.
                if (throwable != null) {
                    final Throwable throwable1 = throwable;
                    runOnOther(new Runnable() {
                        @Override
                        public void run() {
                            Log.w(TAG, "changeFaceIdBeforePush: preparing watch face file exception: " + com.valbelia.bluetooth.utils.Utils.getThrowableMessage(throwable1), throwable1);
                            onPushError(controller, new Exception("prepare watch face file fail", throwable1));
                        }
                    });
                }
            }
        });
    }

    /**
     * A zero id in the chosen room means it is empty and the push can be requested; otherwise that
     * dial is deleted first.
     */
    private void beginPushFace(final BleWatchFacePushController controller, final int room, final int faceIdOfDeleteBeforePush, final int faceIdOfDeleteAfterPush) {
        if (!isWorkingController(controller)) {
            return;
        }
        if (faceIdOfDeleteBeforePush == 0) {
            Log.i(TAG, "pushFace: begin push " + controller.faceFileInfo.faceId + " to room " + room);
            requirePushFace(controller, room, faceIdOfDeleteBeforePush, faceIdOfDeleteAfterPush);
        } else {
            Log.i(TAG, "pushFace: room(" + room + ") already used by " + faceIdOfDeleteBeforePush + ", need delete first");
            // This branch ends with a restart from preparingGetStatus rather than a direct push,
            // so the push request is sent only from the branch above.
            deleteFaceBeforePush(controller, room, faceIdOfDeleteBeforePush, faceIdOfDeleteAfterPush);
        }
    }

    /**
     * Removes the dial in the chosen room. On a reply of 1 the flow goes back to
     * preparingGetStatus, so the room is chosen again from fresh lists; 2 and 3 map to the in-use
     * and storage errors. The room parameter is not used.
     */
    private void deleteFaceBeforePush(final BleWatchFacePushController controller, int room, final int faceIdOfDeleteBeforePush, final int faceIdOfDeleteAfterPush) {
        if (!isWorkingController(controller)) {
            return;
        }
        FunDo.with(this).customClockDialDeleteDial(faceIdOfDeleteBeforePush).on(conn).callbackOnMainThread(false).enqueue(new Callback<Integer>() {
            @Override
            public void onDone(BluetoothLeDevice dev, Conn conn, Cmd cmd, List<Pkt> vals, Integer ret) {
                Log.i(TAG, "deleteFaceBeforePush: customClockDialDeleteDial: " + ret);
                if (ret == null) {
                    onPushError(controller, new Exception("invalid response from device"));
                } else {
                    switch (ret) {
                        case 1:
                            preparingGetStatus(controller, null);
                            break;
                        case 2:
                            onPushError(controller, new Exception("this watch face already in use"));
                            break;
                        case 3:
                            onPushError(controller, new Exception("device not enough storage space"));
                            break;
                        default:
                            onPushError(controller, new Exception("unknown error"));
                            break;
                    }
                }
            }

            @Override
            public void onUnsupported(BluetoothLeDevice dev, Conn conn, Cmd cmd, List<Pkt> vals) {
                Log.w(TAG, "deleteFaceBeforePush: customClockDialDeleteDial: onUnsupported");
                onPushError(controller, new UnsupportedOperationException("this device unsupported"));
            }

            @Override
            public void onFailure(BluetoothLeDevice dev, Conn conn, Cmd cmd, Throwable ex) {
                Log.w(TAG, "deleteFaceBeforePush: customClockDialDeleteDial: onFailure: " + com.valbelia.bluetooth.utils.Utils.getThrowableMessage(ex));
                onPushError(controller, ex);
            }
        });
    }

    /**
     * Removes the old dial after the new one is on screen; the push has already succeeded, so a
     * reply, an unsupported command and a failure all report success.
     */
    private void deleteFaceAfterPush(final BleWatchFacePushController controller, int faceId) {
        if (!isWorkingController(controller)) {
            return;
        }
        FunDo.with(this).customClockDialDeleteDial(faceId).on(conn).callbackOnMainThread(false).enqueue(new Callback<Integer>() {
            @Override
            public void onDone(BluetoothLeDevice dev, Conn conn, Cmd cmd, List<Pkt> vals, Integer ret) {
                Log.i(TAG, "deleteFaceAfterPush: customClockDialDeleteDial: " + ret);
                onPushSuccess(controller);
            }

            @Override
            public void onUnsupported(BluetoothLeDevice dev, Conn conn, Cmd cmd, List<Pkt> vals) {
                Log.i(TAG, "deleteFaceAfterPush: customClockDialDeleteDial: onUnsupported");
                onPushSuccess(controller);
            }

            @Override
            public void onFailure(BluetoothLeDevice dev, Conn conn, Cmd cmd, Throwable ex) {
                Log.i(TAG, "deleteFaceAfterPush: customClockDialDeleteDial: onFailure: " + com.valbelia.bluetooth.utils.Utils.getThrowableMessage(ex));
                onPushSuccess(controller);
            }
        });
    }

    /**
     * Makes the watch show the newly pushed dial; only after a reply of 1 does the push complete,
     * with progress set to 100 and the cleanup deletes started.
     */
    private void switchToDialToShow(final BleWatchFacePushController controller, final int faceIdOfPush, final int faceIdOfDeleteAfterPush) {
        if (!isWorkingController(controller)) {
            return;
        }
        FunDo.with(this).customClockDialSwitchTo(faceIdOfPush).on(conn).callbackOnMainThread(false).enqueue(new Callback<Integer>() {
            @Override
            public void onDone(BluetoothLeDevice dev, Conn conn, Cmd cmd, List<Pkt> vals, Integer ret) {
                Log.i(TAG, "switchToDialToShow: customClockDialSwitchTo: " + ret);
                if (ret == null) {
                    onPushError(controller, new Exception("invalid response from device"));
                } else {
                    // notifySuccess keeps onPushSuccess to one caller only. Example: with an old
                    // dial and a background to delete, deleteFaceAfterPush reports success and
                    // deleteBackgroundAfterFacePush gets false; with no old dial, the background
                    // delete gets true and reports it; with neither, it is reported right here.
                    boolean notifySuccess = true;
                    switch (ret) {
                        case 1:
                            // In the legacy face flow progress reaches 100 only here, after the
                            // switch succeeds.
                            onPushProgress(controller, 100);
                            if (faceIdOfDeleteAfterPush != 0) {
                                notifySuccess = false;
                                deleteFaceAfterPush(controller, faceIdOfDeleteAfterPush);
                            }
                            // notifySuccess is read before it is cleared, so the background delete
                            // reports success only when no dial delete was started.
                            if (controller.deleteBackgroundAfterFacePush) {
                                deleteBackgroundAfterFacePush(controller, notifySuccess);
                                notifySuccess = false;
                            }
                            if (notifySuccess) {
                                onPushSuccess(controller);
                            }
                            break;
                        case 2:
                            onPushError(controller, new Exception("this watch face already in use"));
                            break;
                        case 3:
                            onPushError(controller, new Exception("device not enough storage space"));
                            break;
                        case 0:
                        default:
                            onPushError(controller, new Exception("unknown error"));
                            break;
                    }
                }
            }

            @Override
            public void onUnsupported(BluetoothLeDevice dev, Conn conn, Cmd cmd, List<Pkt> vals) {
                Log.w(TAG, "switchToDialToShow: customClockDialSwitchTo: onUnsupported");
                onPushError(controller, new UnsupportedOperationException("this device unsupported"));
            }

            @Override
            public void onFailure(BluetoothLeDevice dev, Conn conn, Cmd cmd, Throwable ex) {
                Log.w(TAG, "switchToDialToShow: customClockDialSwitchTo: onFailure: " + com.valbelia.bluetooth.utils.Utils.getThrowableMessage(ex));
                onPushError(controller, ex);
            }
        });
    }

    /**
     * Asks the watch to accept the face in the given room, passing size and controller.feature. 1
     * streams the file, 2 is the in-use error, and 3 restarts the legacy flow with a storage
     * refusal recorded so preparingCheckSpace deletes a dial before retrying.
     */
    private void requirePushFace(final BleWatchFacePushController controller, final int room, final int faceIdOfDeleteBeforePush, final int faceIdOfDeleteAfterPush) {
        if (!isWorkingController(controller)) {
            return;
        }
        // Set before the request so a cancel from this point also tells the watch to stop the
        // push.
        controller.cancelOnError = true;
        FunDo.with(this).customClockDialRequirePushDial(room, controller.faceFileInfo.faceSize, controller.feature).on(conn).callbackOnMainThread(false).enqueue(new Callback<Integer>() {
            @Override
            public void onDone(BluetoothLeDevice dev, Conn conn, Cmd cmd, List<Pkt> vals, Integer ret) {
                Log.i(TAG, "requirePushFace: customClockDialRequirePushDial: " + ret);
                if (ret == null) {
                    onPushError(controller, new Exception("invalid response from device"));
                } else {
                    switch (ret) {
                        case 1:
                            pushFlash(controller, controller.faceFileInfo.faceId, faceIdOfDeleteAfterPush);
                            break;
                        case 2:
                            onPushError(controller, new Exception("this watch face already in use"));
                            break;
                        case 3:
                            Log.i(TAG, "requirePushFace: customClockDialRequirePushDial: device not enough storage space");
                            // The exception is not reported now; preparingCheckSpace uses it to
                            // force a delete and reports it only if nothing can be deleted.
                            preparingGetStatus(controller, new Exception("device not enough storage space"));
                            break;
                        case 0:
                        default:
                            onPushError(controller, new Exception("unknown error"));
                            break;
                    }
                }
            }

            @Override
            public void onUnsupported(BluetoothLeDevice dev, Conn conn, Cmd cmd, List<Pkt> vals) {
                Log.w(TAG, "requirePushFace: customClockDialRequirePushDial: onUnsupported");
                onPushError(controller, new UnsupportedOperationException("this device unsupported"));
            }

            @Override
            public void onFailure(BluetoothLeDevice dev, Conn conn, Cmd cmd, Throwable ex) {
                Log.w(TAG, "requirePushFace: customClockDialRequirePushDial: onFailure: " + com.valbelia.bluetooth.utils.Utils.getThrowableMessage(ex));
                onPushError(controller, ex);
            }
        });
    }

    /**
     * Removes the watch's background after a face push; as with deleteFaceAfterPush its result
     * never fails the push, and callOnSuccessAtDone says whether this call or another one reports
     * success.
     */
    private void deleteBackgroundAfterFacePush(final BleWatchFacePushController controller, final boolean callOnSuccessAtDone) {
        if (!isWorkingController(controller)) {
            return;
        }
        FunDo.with(this).customClockDialDeleteBackground().on(conn).callbackOnMainThread(false).enqueue(new Callback<Integer>() {
            @Override
            public void onDone(BluetoothLeDevice dev, Conn conn, Cmd cmd, List<Pkt> vals, Integer ret) {
                Log.i(TAG, "deleteBackgroundAfterFacePush: customClockDialDeleteBackground: " + ret);
                if (callOnSuccessAtDone) {
                    onPushSuccess(controller);
                }
            }

            @Override
            public void onUnsupported(BluetoothLeDevice dev, Conn conn, Cmd cmd, List<Pkt> vals) {
                Log.i(TAG, "deleteBackgroundAfterFacePush: customClockDialDeleteBackground: onUnsupported");
                if (callOnSuccessAtDone) {
                    onPushSuccess(controller);
                }
            }

            @Override
            public void onFailure(BluetoothLeDevice dev, Conn conn, Cmd cmd, Throwable ex) {
                Log.i(TAG, "deleteBackgroundAfterFacePush: customClockDialDeleteBackground: onFailure: " + com.valbelia.bluetooth.utils.Utils.getThrowableMessage(ex));
                if (callOnSuccessAtDone) {
                    onPushSuccess(controller);
                }
            }
        });
    }


    /**
     * 设置背景
     */
    private void pushBackground(final BleWatchFacePushController controller, final Bitmap bg, final CustomClockDial.Status status) {
        // First background step after the status check: reads the background compatibility info,
        // which gives the screen size, color mode and maximum size used by the next two steps.
        if (!isWorkingController(controller)) {
            return;
        }
        FunDo.with(this).customClockDialGetBackgroundCompatInfo().on(conn).callbackOnMainThread(false).enqueue(new Callback<CustomClockDial.BackgroundCompatInfo>() {
            @Override
            public void onDone(BluetoothLeDevice dev, Conn conn, Cmd cmd, List<Pkt> vals, CustomClockDial.BackgroundCompatInfo compatInfo) {
                Log.i(TAG, "pushBackground: customClockDialGetBackgroundCompatInfo: " + compatInfo);
                if (compatInfo == null) {
                    Log.w(TAG, "pushBackground: customClockDialGetBackgroundCompatInfo: device invalid response");
                    onPushError(controller, new Exception("invalid response from device"));
                } else {
                    pushBackground(controller, bg, status, compatInfo);
                }
            }

            @Override
            public void onUnsupported(BluetoothLeDevice dev, Conn conn, Cmd cmd, List<Pkt> vals) {
                Log.w(TAG, "pushBackground: customClockDialGetBackgroundCompatInfo: onUnsupported");
                onPushError(controller, new UnsupportedOperationException("this device unsupported"));
            }

            @Override
            public void onFailure(BluetoothLeDevice dev, Conn conn, Cmd cmd, Throwable ex) {
                Log.w(TAG, "pushBackground: customClockDialGetBackgroundCompatInfo: onFailure: " + com.valbelia.bluetooth.utils.Utils.getThrowableMessage(ex));
                onPushError(controller, ex);
            }
        });
    }

    /**
     * 准备背景设置
     */
    private void pushBackground(final BleWatchFacePushController controller, final Bitmap bg, final CustomClockDial.Status status, final CustomClockDial.BackgroundCompatInfo compatInfo) {
        // Encoding and writing the file run on the executor thread, off the caller's thread; the
        // result is handed back through runOnOther to the size check and push request.
        if (!isWorkingController(controller)) {
            return;
        }
        final File dir = conn.getContext().getCacheDir();
        ExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                FileOutputStream os = null;
                try {
                    Bitmap source;
                    // A bitmap of another size is stretched to exactly lcdW by lcdH, keeping its
                    // config; one of the right size is used as is. Example: a 360x360 image for a
                    // 240x280 screen is drawn into a new 240x280 bitmap, changing its aspect
                    // ratio.
                    if (bg.getWidth() != compatInfo.lcdW || bg.getHeight() != compatInfo.lcdH) {
                        source = Bitmap.createBitmap(compatInfo.lcdW, compatInfo.lcdH, bg.getConfig());
                        Canvas canvas = new Canvas(source);
                        canvas.drawBitmap(bg, null, new Rect(0, 0, source.getWidth(), source.getHeight()), null);
                    } else {
                        source = bg;
                    }
                    ColorMode colorMode = ColorMode.from(compatInfo.colorMode);
                    ImageConverter converter = new ImageConverter(source, true, 20);
                    // setBackgroundHeader writes fields into bytes 0 through 19 of the array
                    // returned here, so the array must be at least 20 bytes long.
                    byte[] data = converter.convert(colorMode);
                    // Dial ids below 65536 are replaced with -1, written below as all bits set;
                    // larger ids are kept. Example: current dial 300 gives -1, current dial 70000
                    // gives 70000.
                    int dialId = status.currentDialId < 65536 ? -1 : status.currentDialId;
                    setBackgroundHeader(data, dialId);
                    // The controller's string form plus the current time makes the name distinct
                    // per controller and per call; the same field is what pushFlash later streams.
                    controller.file = new File(dir, "flashData" + controller + System.currentTimeMillis());
                    os = new FileOutputStream(controller.file);
                    os.write(data);
                    // The next step is posted through runOnOther rather than called here, so it
                    // leaves the executor thread.
                    runOnOther(new Runnable() {
                        @Override
                        public void run() {
                            pushBackground(controller, compatInfo);
                        }
                    });
                } catch (final Throwable throwable) {
                    runOnOther(new Runnable() {
                        @Override
                        public void run() {
                            // Checked here because the controller may have stopped while encoding
                            // ran.
                            if (!isWorkingController(controller)) {
                                return;
                            }
                            Log.w(TAG, "pushBackground: preparing background exception: " + com.valbelia.bluetooth.utils.Utils.getThrowableMessage(throwable), throwable);
                            onPushError(controller, new Exception("prepare background fail", throwable));
                        }
                    });
                } finally {
                    FileUtils.close(os);
                }
            }

            // Fills the fixed header in place and must finish with the checksum, because the CRC32
            // in bytes 0 to 3 covers bytes 4 through the end of the array, including the other
            // header fields.
            private void setBackgroundHeader(byte[] buffer, int relationDialId) {
                // The length field counts the whole array, header included. Example: a 20-byte
                // header plus 115200 further bytes stores 115220.
                Endian.Little.putUint32(buffer, 4, buffer.length);
                Endian.Little.putUint16(buffer, 8, 20);
                Endian.Little.putUint16(buffer, 10, 1);
                Endian.Little.putUint32(buffer, 12, relationDialId);
                Endian.Little.putUint16(buffer, 16, 0);
                Endian.Little.putUint16(buffer, 18, 0);
                Crc32 crc32 = new Crc32(buffer, 4, buffer.length - 4);
                Endian.Little.putUint32(buffer, 0, crc32.getCrc());
            }
        });
    }

    /**
     * 准备好后开始推送背景
     */
    private void pushBackground(final BleWatchFacePushController controller, final CustomClockDial.BackgroundCompatInfo compatInfo) {
        // Final background step: checks the encoded file size, asks the watch to accept it with
        // the screen size, then streams it through pushFlash with both ids 0.
        if (!isWorkingController(controller)) {
            return;
        }
        // The limit comes from the background compatibility info; a file over maxSize ends the
        // push before the watch is contacted and before cancelOnError is set.
        if (controller.file.length() > compatInfo.maxSize) {
            Log.w(TAG, "the background length=" + controller.file.length() + " > compatInfo.maxSize=" + compatInfo.maxSize + ", cannot push");
            onPushError(controller, new UnsupportedOperationException("the background too large"));
            return;
        }
        controller.cancelOnError = true;
        FunDo.with(this).customClockDialRequirePushBackground(controller.file.length(), compatInfo.lcdW, compatInfo.lcdH).on(conn).callbackOnMainThread(false).enqueue(new Callback<Integer>() {
            @Override
            public void onDone(BluetoothLeDevice dev, Conn conn, Cmd cmd, List<Pkt> vals, Integer ret) {
                Log.i(TAG, "pushBackground: customClockDialRequirePushBackground: " + ret);
                if (ret == null) {
                    onPushError(controller, new Exception("invalid response from device"));
                } else {
                    switch (ret) {
                        case 1:
                            // Both ids 0 tell pushFlash this is a background, so its success goes
                            // straight to onPushSuccess.
                            pushFlash(controller, 0, 0);
                            break;
                        case 2:
                            onPushError(controller, new Exception("this watch face already in use"));
                            break;
                        case 3:
                            onPushError(controller, new Exception("device not enough storage space"));
                            break;
                        case 0:
                        default:
                            onPushError(controller, new Exception("unknown error"));
                            break;
                    }
                }
            }

            @Override
            public void onUnsupported(BluetoothLeDevice dev, Conn conn, Cmd cmd, List<Pkt> vals) {
                Log.w(TAG, "pushBackground: customClockDialRequirePushBackground: onUnsupported");
                onPushError(controller, new UnsupportedOperationException("this device unsupported"));
            }

            @Override
            public void onFailure(BluetoothLeDevice dev, Conn conn, Cmd cmd, Throwable ex) {
                Log.w(TAG, "pushBackground: customClockDialRequirePushBackground: onFailure: " + com.valbelia.bluetooth.utils.Utils.getThrowableMessage(ex));
                onPushError(controller, ex);
            }
        });
    }

    /**
     * Streams controller.file to the watch through conn.pushFlashData and keeps the returned
     * transfer in flashDataController so doCancel and destroy can stop it. faceIdOfPush of 0 marks
     * a background push, which ends in onPushSuccess directly; a face push may go on to
     * switchToDialToShow.
     */
    private void pushFlash(final BleWatchFacePushController controller, final int faceIdOfPush, final int faceIdOfDeleteAfterPush) {
        if (!isWorkingController(controller)) {
            return;
        }
        // Used only in log lines, to tell face and background transfers apart.
        final String logTag = faceIdOfPush != 0 ? "pushFace" : "pushBackground";
        FileInputStream is = null;
        Throwable throwable;
        try {
            is = new FileInputStream(controller.file);
            PushFlashDataCallback callback = new PushFlashDataCallback() {
                // Last percent reported, so onPushProgress fires only when the integer percent
                // changes.
                int mPercent;

                @Override
                public void onPrePush(PushFlashDataController pusher, long oldSize, long newSize) {
                    Log.v(TAG, logTag + ": pushFlash: onPrePush: push data size: " + oldSize + " -> " + newSize);
                }

                @Override
                public void onProgress(PushFlashDataController pusher, int divisor, int step, long oldSize, long newSize) {
                    // Face streams are scaled to 99 so 100 is left for the end. Example: step 150
                    // of divisor 200 gives 150*99/200 = 74 for a face and 150*100/200 = 75 for a
                    // background.
                    if (faceIdOfPush != 0 && backgroundChangedOnFaceFile) {
                        step = (step * 99) / divisor;
                    } else {
                        step = (step * 100) / divisor;
                    }
                    if (step != mPercent) {
                        mPercent = step;
                        onPushProgress(controller, step);
                    }
                }

                @Override
                public void onCancelled(PushFlashDataController pusher) {
                    // Events for a controller that is no longer working are ignored.
                    if (!isWorkingController(controller)) {
                        return;
                    }
                    // doCancel clears the field before cancelling, so a null here means the cancel
                    // came from doCancel; only other cancels are logged and cleared.
                    if (controller.flashDataController != null) {
                        Log.v(TAG, logTag + ": pushFlash: onCancelled");
                        controller.flashDataController = null;
                    }
                }

                @Override
                public void onSuccess(PushFlashDataController pusher) {
                    if (!isWorkingController(controller)) {
                        return;
                    }
                    // Cleared first so a later cancel or destroy does not try to stop a finished
                    // transfer.
                    controller.flashDataController = null;
                    Log.i(TAG, logTag + ": pushFlash: onSuccess");
                    if (faceIdOfPush != 0) { // push face
                        // Only the legacy protocol, or a push with no compatibility info on the
                        // controller, switches the watch to the new dial; the newer protocol
                        // finishes as soon as the data is sent, as does a push with
                        // switchToNewAfterFacePush off.
                        if (controller.switchToNewAfterFacePush && (controller.dialCompatInfo == null || controller.dialCompatInfo.isLegacyProtocol())) {
                            switchToDialToShow(controller, faceIdOfPush, faceIdOfDeleteAfterPush);
                        } else {
                            onPushSuccess(controller);
                        }
                    } else { // push background
                        onPushSuccess(controller);
                    }
                }

                @Override
                public void onError(PushFlashDataController pusher, Throwable ex) {
                    if (!isWorkingController(controller)) {
                        return;
                    }
                    controller.flashDataController = null;
                    Log.w(TAG, logTag + ": pushFlash: onError: " + com.valbelia.bluetooth.utils.Utils.getThrowableMessage(ex));
                    onPushError(controller, ex);
                }
            };
            // The stream is handed over here and is not closed on this path; it is closed below
            // only when starting the transfer throws.
            controller.flashDataController = conn.pushFlashData(3, 1, is, true, 0, null, null, callback, false);
            // Returning here skips the error handling below, which runs only when opening the file
            // or starting the transfer threw.
            return;
        } catch (Throwable tr) {
            throwable = tr;
        }

        // Only the failure path closes the stream and reports the error.
        Log.w(TAG, logTag + ": pushFlash: " + throwable, throwable);
        FileUtils.close(is);
        onPushError(controller, throwable);
    }


    /**
     * Holds the per-push state this class adds to the base controller; destroy stops any flash
     * transfer still running before the base cleanup.
     */
    private static class BleWatchFacePushController extends AbsWatchFacePushController {
        /**
         * Set by preparingGetCompatInfo on face pushes and read by pushFlash's success callback;
         * background pushes do not set it.
         */
        private CustomClockDial.DialCompatInfo dialCompatInfo;
        /**
         * Non-null only while a transfer runs; doCancel, the transfer callbacks and destroy clear
         * it.
         */
        private PushFlashDataController flashDataController;
        /**
         * Becomes true just before a require-push request is sent and tells doCancel to send the
         * watch a cancel-push command.
         */
        private boolean cancelOnError;

        protected BleWatchFacePushController(WatchFacePusher pusher, boolean upgrade, boolean full, WatchFacePushCallback callback, boolean background) {
            super(pusher, upgrade, full, callback, background);
        }

        @Override
        protected void destroy() {
            // Cancels the transfer before the base class tears down, so a stream in progress is
            // stopped along with the controller.
            if (flashDataController != null) {
                flashDataController.cancel();
                flashDataController = null;
            }
            super.destroy();
        }
    }
}
