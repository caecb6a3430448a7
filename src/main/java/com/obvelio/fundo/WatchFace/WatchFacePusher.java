/*
 * The caller's stream or downloaded bytes go to an executor thread, which writes a checked copy to
 * the cache directory and patches in backgrounds. The result hops back to the other looper, which
 * hands the copy to the platform part. The platform part reports back through onPushProgress,
 * onPushSuccess or onPushError. mController is the one piece of shared state: push claims it, and
 * success, error, cancel or disconnect release it. Every result hopping back from the executor is
 * compared with mController, so a push that ended meanwhile is released and ignored.
 */
package com.obvelio.fundo.WatchFace;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;

import com.obvelio.fundo.ApiUrl;
import com.obvelio.fundo.Utils;
import com.obvelio.utils.ExecutorService;
import com.obvelio.utils.FileUtils;
import com.obvelio.watchFace.ColorMode;
import com.obvelio.watchFace.Magic;
import com.obvelio.watchFace.exception.InvalidFormatException;
import com.valbelia.bluetooth.HandlerBase;
import com.valbelia.bluetooth.HandlerMain;
import com.valbelia.bluetooth.ResourceTooLargeException;
import com.valbelia.bluetooth.conn.ImageConverter;
import com.valbelia.bluetooth.utils.Crc32;
import com.valbelia.bluetooth.utils.Endian;
import com.valbelia.bluetooth.utils.HTTPUtil;
import com.valbelia.bluetooth.utils.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * Runs one watch face push at a time. This part copies and checks the face file, puts the given
 * backgrounds into it and reports the steps; the platform part (BLE or MTK) talks to the watch.
 * Every step runs on the other looper and first checks that its controller is still the working
 * one, so results that arrive after a cancel or an error are dropped.
 */
public abstract class WatchFacePusher {
    private static final String TAG = "WatchFacePusher";
    /**
     * Face file header: crc(4) magic(4) size(4) head size(2) version(2), four item offsets(16),
     * two counts(4), lcd size(4), face id(4) at 40, flags(1), color mode(1) at 45, reserved.
     */
    private static final int HEAD_LENGTH = 64;
    /**
     * Bytes after the face file are its features; more than this rejects the file.
     */
    private static final int MAX_FEATURE_LENGTH = 200;

    private final Context context;
    /**
     * Used with appSecret only to build the download URL when a push gives a face id but no stream
     * and no background.
     */
    private final String appKey;
    private final String appSecret;
    /**
     * Callbacks go through this handler when callbackOnMainThread is true; otherwise they go
     * through mOtherHandler.
     */
    private final HandlerBase<WatchFacePusher> mMainHandler = new HandlerMain<>(this);
    /**
     * Bound to the looper given to the constructor. All reads and writes of mController are meant
     * to happen on this looper, reached through runOnOther.
     */
    private final HandlerBase<WatchFacePusher> mOtherHandler;

    /**
     * The push that is running, or null when idle. A second push is refused while it is set, and
     * results from any other controller are dropped.
     */
    private AbsWatchFacePushController mController;

    public WatchFacePusher(Context context, String appKey, String appSecret, Looper looper) {
        this.context = context;
        this.appKey = appKey;
        this.appSecret = appSecret;
        this.mOtherHandler = new HandlerBase<>(looper, this);
    }

    /**
     * What the face file header tells; faceId may be changed before the push.
     */
    public static class FaceFileInfo {
        public int faceId;
        /**
         * Read as unsigned 32 bits into a long, so a large size is never negative.
         */
        public long faceSize;
        /**
         * The offsets index into the face file copy and are used only by putBackgrounds to find
         * the preview and background items.
         */
        private long previewItemOffset;
        private long backgroundItemOffset;
        private int colorMode;
    }

    /**
     * Made by the platform part for each push. It carries the callback, where to deliver it, and
     * what validateFace learned about the face.
     */
    protected abstract static class AbsWatchFacePushController implements WatchFacePushController {
        private final WatchFacePusher pusher;
        private final WatchFacePushCallback callback;
        private final boolean callbackOnMainThread;
        public final boolean switchToNewAfterFacePush;
        public final boolean deleteBackgroundAfterFacePush;

        /**
         * The checked copy of the face file (or the background data) that is sent to the watch.
         */
        public File file;
        public FaceFileInfo faceFileInfo;
        /**
         * The bytes after the face file, null when there are none.
         */
        public byte[] feature;

        protected AbsWatchFacePushController(WatchFacePusher pusher, boolean switchToNewAfterFacePush, boolean deleteBackgroundAfterFacePush,
                                             WatchFacePushCallback callback, boolean callbackOnMainThread) {
            this.pusher = pusher;
            this.switchToNewAfterFacePush = switchToNewAfterFacePush;
            this.deleteBackgroundAfterFacePush = deleteBackgroundAfterFacePush;
            this.callback = callback;
            this.callbackOnMainThread = callbackOnMainThread;
        }

        @Override
        public void cancel() {
            pusher.cancel(this);
        }

        /**
         * Frees what the push holds; called once the push has ended, and may be called again.
         */
        protected void destroy() {
            // Clearing the field after deleting it makes a repeated destroy do nothing.
            if (file != null) {
                file.delete();
                file = null;
            }
        }
    }

    /**
     * Called on the caller's thread inside push, before any work is queued, so the handle can be
     * returned at once.
     */
    protected abstract AbsWatchFacePushController newWatchFacePushController(boolean switchToNewAfterFacePush, boolean deleteBackgroundAfterFacePush,
                                                                             WatchFacePushCallback callback, boolean callbackOnMainThread);

    /**
     * Sends controller.file (checked, faceFileInfo and feature set) to the watch.
     */
    protected abstract void platformPushFace(AbsWatchFacePushController controller, Bitmap[] backgrounds, Bitmap previewForeground);

    /**
     * Sets a custom background without a face file.
     */
    protected abstract void platformPushFaceBackground(AbsWatchFacePushController controller, Integer faceId, Bitmap background);

    protected abstract void onUserCancel(AbsWatchFacePushController controller);

    protected abstract void onErrorCancel(AbsWatchFacePushController controller);

    /**
     * Returns the controller at once; the work runs on the other looper and every result, a push
     * already running included, reaches the caller through the callback. With a face stream the
     * face is pushed, with the backgrounds (and preview foreground) put into it; without one the
     * first background is pushed alone; with neither, the face is downloaded by faceId.
     */
    public WatchFacePushController push(final Integer faceId, final InputStream face, final boolean autoCloseFaceInputStream,
                                        final Bitmap[] backgrounds, final Bitmap previewForeground,
                                        boolean switchToNewAfterFacePush, boolean deleteBackgroundAfterFacePush,
                                        WatchFacePushCallback callback, boolean callbackOnMainThread) {
        // A controller is made even when the push will be refused. The refusal is then reported
        // through its callback, and it never becomes mController.
        final AbsWatchFacePushController controller = newWatchFacePushController(switchToNewAfterFacePush, deleteBackgroundAfterFacePush, callback, callbackOnMainThread);
        runOnOther(new Runnable() {
            @Override
            public void run() {
                // Only one push may run. The stream is closed here when the caller gave up
                // ownership, because nothing else will read it.
                if (mController != null) {
                    if (face != null && autoCloseFaceInputStream) {
                        FileUtils.close(face);
                    }
                    postCallback(controller, new Runnable() {
                        @Override
                        public void run() {
                            controller.callback.onError(controller, new IllegalStateException("already an other watch face push task, please wait complete or cancel it."));
                        }
                    });
                    return;
                }
                // Claimed before any asynchronous step, so a push queued right behind this one
                // already sees it as running.
                mController = controller;
                // Posted on every path, the background-only one included, so onValidating always
                // comes first.
                onPushValidating(controller);
                // The background-only path is taken only when there is no face stream and the
                // array has at least one entry. Only that first entry is used.
                Bitmap background = backgrounds != null && backgrounds.length > 0 ? backgrounds[0] : null;
                if (face != null) {
                    validateFace(controller, face, autoCloseFaceInputStream, backgrounds, previewForeground);
                } else if (background != null) {
                    onPushPreparing(controller);
                    // Skips validation entirely. The platform part gets the possibly null faceId
                    // and the bitmap.
                    platformPushFaceBackground(controller, faceId, background);
                } else if (faceId != null) {
                    // faceId is known non-null here, so unboxing it for downloadFace cannot fail.
                    downloadFace(controller, faceId);
                } else {
                    onPushError(controller, new IllegalArgumentException("no watch face or background"));
                }
            }
        });
        return controller;
    }

    /**
     * Ends the running push with IOException("disconnected").
     */
    public void onDisconnected() {
        runOnOther(new Runnable() {
            @Override
            public void run() {
                // Does nothing when idle. Otherwise the running push ends as an error, so the
                // platform part's onErrorCancel runs too.
                if (mController != null) {
                    onPushError(mController, new IOException("disconnected"));
                }
            }
        });
    }

    private void downloadFace(final AbsWatchFacePushController controller, final int faceId) {
        // The network call runs on the shared executor, not on the other looper, so the looper
        // stays free for cancel and other events.
        ExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.i(TAG, "downloadFace: " + faceId);
                    String url = ApiUrl.getInstance(context).getClockDialItemDownloadUrl(appKey, appSecret, faceId, "dial");
                    final ByteArrayOutputStream out = new ByteArrayOutputStream();
                    // The whole face is held in memory before validation starts.
                    HTTPUtil.download(url, out, true);
                    // Returns to the other looper because mController may only be checked there.
                    // If the push was cancelled during the download, the stale controller is
                    // destroyed and nothing more happens.
                    runOnOther(new Runnable() {
                        @Override
                        public void run() {
                            if (isWorkingController(controller)) {
                                // The in-memory stream is owned here, so autoClose is true. No
                                // backgrounds are patched into a downloaded face.
                                validateFace(controller, new ByteArrayInputStream(out.toByteArray()), true, null, null);
                            }
                        }
                    });
                } catch (Throwable t) {
                    // Any failure on the executor thread is handed back to the other looper, where
                    // it counts only if this push is still the working one.
                    onPushErrorOnOther(controller, t);
                }
            }
        });
    }

    /**
     * Copies the face stream into a cache file while checking its size, magic and crc, keeps the
     * bytes after it as the feature, puts the backgrounds in, then hands the file to the platform.
     */
    private void validateFace(final AbsWatchFacePushController controller, final InputStream face, final boolean autoCloseFaceInputStream,
                              final Bitmap[] backgrounds, final Bitmap previewForeground) {
        // Looked up on the other looper before the copy moves to the executor thread.
        final File dir = context.getCacheDir();
        ExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                FileOutputStream out = null;
                try {
                    // The controller's text plus the time keeps the copies of different pushes
                    // apart in the cache directory.
                    controller.file = new File(dir, "watchFace" + controller + System.currentTimeMillis());
                    out = new FileOutputStream(controller.file);
                    byte[] buf = new byte[8192];
                    int n = 0;
                    // Fills exactly HEAD_LENGTH bytes across short reads. read returns -1 at end
                    // of stream, which stops the loop with n below 64.
                    for (int count; n < HEAD_LENGTH && (count = face.read(buf, n, HEAD_LENGTH - n)) > 0; ) {
                        n += count;
                    }
                    if (n < HEAD_LENGTH) {
                        throw new InvalidFormatException("Face size too short (" + n + " < " + HEAD_LENGTH + ")");
                    }
                    try {
                        // The magic at offset 4 must be one Magic knows. The
                        // IllegalArgumentException it throws otherwise becomes an
                        // InvalidFormatException.
                        Magic.from(Endian.Little.toInt32(buf, 4));
                    } catch (IllegalArgumentException e) {
                        throw new InvalidFormatException("Invalid magic", e);
                    }
                    FaceFileInfo info = new FaceFileInfo();
                    int crc = Endian.Little.toInt32(buf, 0);
                    info.faceSize = Endian.Little.toUint32(buf, 8);
                    info.previewItemOffset = Endian.Little.toUint32(buf, 16);
                    info.backgroundItemOffset = Endian.Little.toUint32(buf, 20);
                    info.faceId = Endian.Little.toInt32(buf, 40);
                    info.colorMode = buf[45] & 0xFF;
                    // A size below the header would make the body length negative. For example,
                    // faceSize 40 would give left = -24.
                    if (info.faceSize < HEAD_LENGTH) {
                        throw new InvalidFormatException("Face size invalid (" + info.faceSize + " < " + HEAD_LENGTH + ")");
                    }
                    // The checksum covers everything in the face from byte 4 onward: header bytes
                    // 4 to 63 here, then each body chunk as it is copied. The stored crc itself at
                    // bytes 0 to 3 is left out.
                    Crc32 crc32 = new Crc32(buf, 4, HEAD_LENGTH - 4);
                    out.write(buf, 0, HEAD_LENGTH);
                    long left = info.faceSize - HEAD_LENGTH;
                    // Reads at most what remains of faceSize, so bytes past the face stay in the
                    // stream for the feature step. The cast is safe because the value never
                    // exceeds 8192.
                    while (left > 0 && (n = face.read(buf, 0, (int) Math.min(buf.length, left))) > 0) {
                        out.write(buf, 0, n);
                        crc32.update(buf, 0, n);
                        left -= n;
                    }
                    // The stream ended early. For example, faceSize 1000 with only 900 bytes
                    // available reports 900 < 1000.
                    if (left > 0) {
                        throw new InvalidFormatException("Face size invalid (" + (info.faceSize - left) + " < " + info.faceSize + ")");
                    }
                    if (crc32.getCrc() != crc) {
                        throw new InvalidFormatException("Face crc check failed (read=" + crc + " != calc=" + crc32.getCrc() + ")");
                    }
                    ByteArrayOutputStream tail = new ByteArrayOutputStream();
                    // Stops as soon as more than 200 bytes have been collected, so an oversized
                    // tail is not read to its end. A tail of 150 bytes becomes the feature; one of
                    // 300 bytes is rejected.
                    while (tail.size() <= MAX_FEATURE_LENGTH && (n = face.read(buf)) > 0) {
                        tail.write(buf, 0, n);
                    }
                    if (tail.size() > MAX_FEATURE_LENGTH) {
                        throw new InvalidFormatException("Face features too long (" + tail.size() + " > " + MAX_FEATURE_LENGTH + ")");
                    }
                    // Closed before putBackgrounds opens the same file, so every copied byte is on
                    // disk first. Nulling it keeps the finally block from closing it twice.
                    out.close();
                    out = null;
                    controller.faceFileInfo = info;
                    controller.feature = tail.size() > 0 ? tail.toByteArray() : null;
                    // Runs on the executor thread and rewrites the crc. Without backgrounds, the
                    // copy is byte for byte the face read from the stream.
                    if (backgrounds != null && backgrounds.length > 0) {
                        putBackgrounds(controller.file, info, backgrounds, previewForeground);
                    }
                    // Back on the other looper, a push that ended meanwhile is destroyed by the
                    // check, which deletes this copy.
                    runOnOther(new Runnable() {
                        @Override
                        public void run() {
                            if (isWorkingController(controller)) {
                                Log.i(TAG, "validateFace: faceId=" + controller.faceFileInfo.faceId + " faceSize=" + controller.faceFileInfo.faceSize);
                                onPushPreparing(controller);
                                platformPushFace(controller, backgrounds, previewForeground);
                            }
                        }
                    });
                } catch (Throwable t) {
                    onPushErrorOnOther(controller, t);
                } finally {
                    FileUtils.close(out);
                    if (autoCloseFaceInputStream) {
                        FileUtils.close(face);
                    }
                }
            }
        });
    }

    /**
     * Writes background i over icon i of the background item (one icon per background, at a fixed
     * stride), the first background under the foreground over the preview icon, then the new crc.
     */
    private static void putBackgrounds(File file, FaceFileInfo info, Bitmap[] backgrounds, Bitmap previewForeground) throws Exception {
        // Uses the face's own color mode from header byte 45, so every icon is converted to the
        // format the face already uses.
        ColorMode colorMode = ColorMode.from(info.colorMode);
        // In "rwd" mode each change to the file content is written to the device synchronously.
        RandomAccessFile raf = new RandomAccessFile(file, "rwd");
        try {
            byte[] buf = new byte[8192];
            // item: type(2) style(2) x(2) y(2) w(2) h(2) resOffset(4) transparent color(4) perResLength(4) resCount(2)
            raf.seek(info.backgroundItemOffset);
            // Reads the 26-byte background item described above, giving the first icon's offset,
            // the stride between icons and the number of icons.
            raf.readFully(buf, 0, 26);
            long resOffset = Endian.Little.toUint32(buf, 12);
            long perResLength = Endian.Little.toUint32(buf, 20);
            int resCount = Endian.Little.toUint16(buf, 24);
            // Extra backgrounds are ignored, and icons without a background keep their old image.
            // For example, resCount 3 with 2 backgrounds replaces the icons at resOffset and
            // resOffset + perResLength only.
            for (int i = 0; i < resCount && i < backgrounds.length; i++) {
                putIcon(raf, resOffset + perResLength * i, backgrounds[i], colorMode);
            }

            // backgrounds[0] is always present, because validateFace calls this only for a
            // non-empty array.
            Bitmap preview = backgrounds[0];
            if (previewForeground != null) {
                // A mutable copy is drawn on, so the caller's bitmap is left untouched. The null
                // source rect with this destination stretches the whole foreground over the whole
                // preview.
                preview = preview.copy(Bitmap.Config.ARGB_8888, true);
                new Canvas(preview).drawBitmap(previewForeground, null, new Rect(0, 0, preview.getWidth(), preview.getHeight()), null);
            }
            raf.seek(info.previewItemOffset);
            // The preview item shares the item layout, so its icon offset is also at byte 12.
            raf.readFully(buf, 0, 16);
            putIcon(raf, Endian.Little.toUint32(buf, 12), preview, colorMode);

            // Rebuilds the crc over the same span validateFace checked, from byte 4 to the end of
            // the copy, which holds only the face because the feature was never written to it.
            raf.seek(4);
            Crc32 crc = new Crc32();
            int n;
            while ((n = raf.read(buf)) > 0) {
                crc.update(buf, 0, n);
            }
            // The first four bytes of buf are reused to hold the new crc, little-endian, which
            // then goes back to offset 0.
            Endian.Little.putUint32(buf, crc.getCrc());
            raf.seek(0);
            raf.write(buf, 0, 4);
        } finally {
            raf.close();
        }
    }

    /**
     * An icon is w(2) h(2) length(4) and its data; the image is scaled to w x h and must not take
     * more than the length already there.
     */
    private static void putIcon(RandomAccessFile raf, long offset, Bitmap image, ColorMode colorMode) throws Exception {
        byte[] head = new byte[8];
        raf.seek(offset);
        raf.readFully(head);
        // The icon's stored size decides the output size, so backgrounds of any size are accepted
        // and scaled.
        int w = Endian.Little.toUint16(head, 0);
        int h = Endian.Little.toUint16(head, 2);
        long length = Endian.Little.toUint32(head, 4);
        byte[] data = new ImageConverter(Bitmap.createScaledBitmap(image, w, h, true), true, 0).convert(colorMode);
        // The comparison treats the first 8 converted bytes as an icon head. Only the data after
        // them must fit the old length, so neighbouring resources are never overwritten.
        if (data.length - 8 > length) {
            throw new ResourceTooLargeException("background data too large (" + (data.length - 8) + " > " + length + ")");
        }
        raf.seek(offset);
        // Overwrites the old head and data in place. The file never grows.
        raf.write(data);
    }

    private void cancel(final AbsWatchFacePushController controller) {
        runOnOther(new Runnable() {
            @Override
            public void run() {
                // Only the working push is stopped on the watch. Cancelling a stale or refused
                // controller just releases its file.
                if (isWorkingController(controller, false)) {
                    onUserCancel(controller);
                }
                controller.destroy();
                // A push that already ended, or a second cancel, gets no onCancelled, so each push
                // reports exactly one final step.
                if (!isWorkingController(controller, false)) {
                    return;
                }
                // Cleared before the callback is posted, so a new push started from onCancelled is
                // accepted.
                mController = null;
                postCallback(controller, new Runnable() {
                    @Override
                    public void run() {
                        controller.callback.onCancelled(controller);
                    }
                });
            }
        });
    }

    /**
     * Used by the asynchronous hops and by progress, where a stale controller should also be
     * released.
     */
    protected boolean isWorkingController(AbsWatchFacePushController controller) {
        return isWorkingController(controller, true);
    }

    /**
     * A stale controller is destroyed by default; the end paths pass false as they destroy it.
     */
    private boolean isWorkingController(AbsWatchFacePushController controller, boolean destroyIfNotWorking) {
        if (controller != mController) {
            if (destroyIfNotWorking) {
                controller.destroy();
            }
            return false;
        }
        return true;
    }

    private void onPushValidating(final AbsWatchFacePushController controller) {
        postCallback(controller, new Runnable() {
            @Override
            public void run() {
                controller.callback.onValidating(controller);
            }
        });
    }

    private void onPushPreparing(final AbsWatchFacePushController controller) {
        postCallback(controller, new Runnable() {
            @Override
            public void run() {
                controller.callback.onPreparing(controller);
            }
        });
    }

    /**
     * Progress from a push that already ended is dropped, and that controller is released.
     */
    protected void onPushProgress(final AbsWatchFacePushController controller, final int percent) {
        if (!isWorkingController(controller)) {
            return;
        }
        postCallback(controller, new Runnable() {
            @Override
            public void run() {
                controller.callback.onProgress(controller, percent);
            }
        });
    }

    protected void onPushSuccess(final AbsWatchFacePushController controller) {
        Log.v(TAG, "onSuccess");
        // Released before the check, so even a stale controller loses its file.
        controller.destroy();
        if (!isWorkingController(controller, false)) {
            return;
        }
        // Cleared before onSuccess is posted, so a push started from the callback is not refused.
        mController = null;
        postCallback(controller, new Runnable() {
            @Override
            public void run() {
                controller.callback.onSuccess(controller);
            }
        });
    }

    /**
     * The watch is told to drop the push (onErrorCancel) before the controller lets go.
     */
    protected void onPushError(final AbsWatchFacePushController controller, final Throwable t) {
        Log.w(TAG, "onError: " + Utils.getThrowableMessage(t));
        controller.destroy();
        if (!isWorkingController(controller, false)) {
            return;
        }
        // Runs while the controller is still mController and only for the working push. A stale
        // error triggers no platform cancel and no callback.
        onErrorCancel(controller);
        mController = null;
        postCallback(controller, new Runnable() {
            @Override
            public void run() {
                controller.callback.onError(controller, t);
            }
        });
    }

    private void onPushErrorOnOther(final AbsWatchFacePushController controller, final Throwable t) {
        runOnOther(new Runnable() {
            @Override
            public void run() {
                if (isWorkingController(controller)) {
                    onPushError(controller, t);
                }
            }
        });
    }

    /**
     * Callbacks are always posted, so they never re-enter the push on the same call stack.
     */
    private void postCallback(AbsWatchFacePushController controller, Runnable r) {
        // With a null callback nothing is reported, but the push still runs and is still released.
        if (controller.callback != null) {
            (controller.callbackOnMainThread ? mMainHandler : mOtherHandler).post(r);
        }
    }

    /**
     * Runs inline when already on the other looper, else posts.
     */
    protected void runOnOther(Runnable r) {
        // Inline execution on the looper keeps the steps in order when a step on the looper calls
        // back into the pusher. From any other thread the step is queued.
        if (Looper.myLooper() != mOtherHandler.getLooper()) {
            mOtherHandler.post(r);
        } else {
            r.run();
        }
    }
}
