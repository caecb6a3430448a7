/*
 * Pushes a clock dial file, a background image, or a dial with replaced background and preview
 * images to a connected device, reporting each stage and one outcome through
 * ClockDialPushCallback. push hands the work to the other looper. File copying, downloading, image
 * conversion and ID patching run on ExecutorService threads and post their results back with
 * runOnOther, while device commands go through FunDo. mController names the single active task,
 * most stages drop a controller that no longer matches it, and the success, cancel and error
 * notifiers clear it. The dial chain is: validate, optional image patch, status, dial list, space
 * check and deletions, room request, flash transfer and optional switch.
 */
package com.valbelia.bluetooth.conn;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.ThumbnailUtils;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.Size;

import com.obvelio.fundo.ApiUrl;
import com.obvelio.fundo.Callback;
import com.obvelio.fundo.FunDo;
import com.obvelio.fundo.bean.CustomClockDial;
import com.obvelio.utils.ExecutorService;
import com.obvelio.watchFace.ColorMode;
import com.valbelia.bluetooth.HandlerBase;
import com.valbelia.bluetooth.HandlerMain;
import com.valbelia.bluetooth.ResourceTooLargeException;
import com.valbelia.bluetooth.bean.BluetoothLeDevice;
import com.valbelia.bluetooth.callback.ClockDialPushCallback;
import com.valbelia.bluetooth.callback.PushFlashDataCallback;
import com.valbelia.bluetooth.pkt.Pkt;
import com.valbelia.bluetooth.utils.Crc32;
import com.valbelia.bluetooth.utils.Endian;
import com.obvelio.utils.FileUtils;
import com.valbelia.bluetooth.utils.HTTPUtil;
import com.valbelia.bluetooth.utils.Log;
import com.valbelia.bluetooth.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidObjectException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.List;

/**
 * Holds at most one active push through mController. A second push requested while one is active
 * is not queued; its controller gets an error callback and the first task goes on untouched.
 */
public class ClockDialPush {

    private static final String TAG = "ClockDialPush";
    private static final boolean backgroundChangedOnDialFile = true;

    /**
     * Supplies the cache directory and Context, is the target of every FunDo command, and runs the
     * flash-data transfer for both dial and background pushes.
     */
    private final Conn mConn;
    /**
     * Delivers user callbacks for controllers created with callbackOnMainThread set; stage logic
     * itself does not run here.
     */
    private final HandlerBase<ClockDialPush> mMainHandler = new HandlerMain<>(this);
    /**
     * Handler on the looper passed to the constructor. Worker threads post their results back
     * through it with runOnOther, so stage transitions and mController updates happen on that
     * looper rather than on executor threads.
     */
    private final HandlerBase mOtherHandler;

    /**
     * Controller of the task in progress, or null when idle. It is set only in the admission step
     * of pushInternal and cleared only by onPushSuccess, onPushCancelled and onPushError; any
     * other controller that reaches isWorkingController is treated as stale and destroyed.
     */
    private ClockDialPushController mController;

    /**
     * The other looper must outlive the pushes started here, since every stage and, unless
     * callbackOnMainThread is set, every user callback is posted to it.
     */
    ClockDialPush(@NonNull Conn conn, @NonNull Looper other) {
        mConn = conn;
        mOtherHandler = new HandlerBase<>(other, this);
    }

    /**
     * Returns at once with a controller; admission and all later work happen on the other looper,
     * so a busy rejection arrives as callback.onError, not as a thrown exception. dialId is used
     * only when something must be downloaded, and appKey and appSecret only to build that download
     * URL.
     */
    ClockDialPushController push(@Size(min = 0, max = 0x7FFFFFFF) @Nullable final Integer dialId,
                                 @Nullable final InputStream dial, final boolean autoCloseDialInputStream,
                                 @Nullable final Bitmap background, @Nullable final Bitmap previewForeground,
                                 final boolean switchToNewAfterDialPush, final boolean deleteBackgroundAfterDialPush,
                                 @Nullable final ClockDialPushCallback callback, final boolean callbackOnMainThread,
                                 final String appKey, final String appSecret
    ) throws IllegalStateException {
        // The controller is created before scheduling so the caller receives it right away and can
        // later pass it to cancel.
        final ClockDialPushController c = new ClockDialPushController(this, callback, callbackOnMainThread);
        // runOnOther runs the task inline when already on the other looper; otherwise it posts it,
        // so push itself never blocks.
        runOnOther(new Runnable() {
            @Override
            public void run() {
                pushInternal(c, dialId, dial, autoCloseDialInputStream,
                        switchToNewAfterDialPush, deleteBackgroundAfterDialPush, background, previewForeground, appKey, appSecret);
            }
        });
        return c;
    }

    /**
     * Admission step for a new task. It either rejects the controller because another task holds
     * mController, or claims mController for it and starts validation.
     */
    private void pushInternal(ClockDialPushController controller,
                              Integer dialId, @Nullable InputStream dial, boolean autoCloseDialInputStream,
                              boolean switchToNewAfterDialPush, boolean deleteBackgroundAfterDialPush,
                              Bitmap background, Bitmap previewForeground, String appKey, String appSecret) {
        // The busy controller never becomes mController, so stage notifiers would ignore it; the
        // report below goes straight to its callback on the thread it asked for.
        if (mController != null) {
            final Throwable busy = new IllegalStateException("already an other ClockDialPush task, please wait complete or cancel it.");
            // onPushError reports only for the working controller, so the new one is told here.
            Runnable report = new Runnable() {
                @Override
                public void run() {
                    controller.callback.onError(controller, busy);
                }
            };
            // With no callback the rejection is silent apart from closing the stream below.
            if (controller.callback != null) {
                if (controller.callbackOnMainThread) postOnMain(report); else postOnOther(report);
            }
            // The caller handed the stream over with autoCloseDialInputStream, and no later stage
            // will read it, so it is closed here.
            if (dial != null && autoCloseDialInputStream) {
                try {
                    dial.close();
                } catch (Throwable ignore) {}
            }
            return;
        }
        // Must come before onPushValidating, which drops any controller that is not mController.
        mController = controller;

        onPushValidating(controller);

        // From here on, failures are reported through onPushError, which also releases
        // mController.
        pushValidating(controller, dialId, dial, autoCloseDialInputStream,
                switchToNewAfterDialPush, deleteBackgroundAfterDialPush, background, previewForeground, appKey, appSecret);
    }

    /**
     * Decides whether a download must happen first. Example: dialId 5 with dial null downloads the
     * "dial" file, then re-enters here with that data as the stream. dialId 5 with a dial, a
     * background and no previewForeground downloads a "transPreview" image to use as the preview.
     * With dialId null, nothing is downloaded and the inputs go straight to dispatch.
     */
    private void pushValidating(ClockDialPushController controller,
                                Integer dialId, @Nullable InputStream dial, boolean autoCloseDialInputStream,
                                boolean switchToNewAfterDialPush, boolean deleteBackgroundAfterDialPush,
                                Bitmap background, Bitmap previewForeground, String appKey, String appSecret) {
        // Once a downloaded dial re-enters, dial is non-null, so this is true again only if a
        // background still lacks its preview; that case then triggers a second, preview download.
        if (dialId != null && (dial == null ||
                (background != null && previewForeground == null)
        )) {
            pushDialDownload(controller, dialId, dial, autoCloseDialInputStream,
                    switchToNewAfterDialPush, deleteBackgroundAfterDialPush, background, previewForeground, appKey, appSecret);
        } else {
            // Dispatch with the inputs as they stand; the overload without a dialId chooses the
            // kind of push.
            pushInternal(controller, dial, autoCloseDialInputStream,
                    switchToNewAfterDialPush, deleteBackgroundAfterDialPush, background, previewForeground);

        }
    }

    /**
     * Picks the push kind from which inputs are present. Dial, background and preview together
     * patch the dial's images. A dial alone, or a dial with a background but no preview, pushes
     * the dial unchanged and ignores the background. A background alone goes to pushBackground.
     * Nothing at all is an error that releases mController.
     */
    private void pushInternal(ClockDialPushController controller,
                              @Nullable InputStream dial, boolean autoCloseDialInputStream,
                              boolean switchToNewAfterDialPush, boolean deleteBackgroundAfterDialPush,
                              @Nullable Bitmap background, @Nullable Bitmap previewForeground) {
        if (dial != null && background != null && previewForeground != null) {
            pushDialWithBackground(controller, dial, autoCloseDialInputStream,
                    background, previewForeground,
                    switchToNewAfterDialPush, deleteBackgroundAfterDialPush);
        } else if (dial != null) {
            pushDial(controller, dial, autoCloseDialInputStream,
                    switchToNewAfterDialPush, deleteBackgroundAfterDialPush);
        } else if (background != null) {
            pushBackground(controller, background);
        } else {
            onPushError(controller, new IllegalArgumentException("no dial or background"));
        }
    }

    /**
     * Downloads on an executor thread and buffers the whole response in memory before handing it
     * back to the other looper. A task cancelled or failed during the download is dropped there by
     * isWorkingController, and its controller is destroyed.
     */
    private void pushDialDownload(final ClockDialPushController controller,
                                  @Size(min = 0, max = 0x7FFFFFFF) final Integer dialId,
                                  @Nullable final InputStream dial, final boolean autoCloseDialInputStream,
                                  final boolean switchToNewAfterDialPush, final boolean deleteBackgroundAfterDialPush,
                                  @Nullable final Bitmap background, @Nullable final Bitmap previewForeground, final String appKey, final String appSecret
    ) {
        ExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.i(TAG, "pushDialDownload: download dial " + dialId);
                    // "dial" fetches the dial file itself; "transPreview" fetches a preview image
                    // for a dial the caller already supplied.
                    String fileType = dial == null ? "dial" : "transPreview";
                    String dialItemDownloadUrl = ApiUrl.getInstance(mConn.getContext()).getClockDialItemDownloadUrl(appKey, appSecret, dialId, fileType);
                    final ByteArrayOutputStream out = new ByteArrayOutputStream();
                    HTTPUtil.download(dialItemDownloadUrl, out, true);
                    final Bitmap transPreview;
                    // BitmapFactory.decodeByteArray returns null for undecodable data; a null
                    // transPreview then sends the dispatch below to pushDial, so the background is
                    // dropped rather than reported as an error.
                    if (dial != null) {
                        byte[] data = out.toByteArray();
                        transPreview = BitmapFactory.decodeByteArray(data, 0, data.length);
                    } else {
                        transPreview = null;
                    }
                    runOnOther(new Runnable() {
                        @Override
                        public void run() {
                            // The task may have been cancelled while the download ran; in that
                            // case nothing more happens.
                            if (!isWorkingController(controller)) {
                                return;
                            }
                            // The downloaded bytes are wrapped with autoClose true because this
                            // class owns that stream, and pushValidating runs again so the preview
                            // rule can still apply.
                            if (dial == null) {
                                // download dial, need continue push
                                pushValidating(controller, dialId, new ByteArrayInputStream(out.toByteArray()), true,
                                        switchToNewAfterDialPush, deleteBackgroundAfterDialPush, background, previewForeground, appKey, appSecret);
                            } else {
                                // This goes straight to the dispatching pushInternal, so the
                                // mController check does not run again. This controller already
                                // owns mController.
                                pushInternal(controller, dial, autoCloseDialInputStream,
                                        switchToNewAfterDialPush, deleteBackgroundAfterDialPush, background, transPreview);
                            }
                        }
                    });
                } catch (final Throwable t) {
                    // Download and decode failures are reported from the other looper, and only if
                    // this task is still the working one.
                    runOnOther(new Runnable() {
                        @Override
                        public void run() {
                            if (!isWorkingController(controller)) {
                                return;
                            }
                            Log.v(TAG, "pushDialDownload: exception: " + Utils.getThrowableMessage(t), t);
                            onPushError(controller, t);
                        }
                    });
                }
            }
        });
    }

    /**
     * After validation has copied the dial into controller.file, it locates the background and
     * preview items from the header addresses and converts the caller's images to each item's size
     * and color mode. It then overwrites those resources in place, recomputes the file CRC and
     * continues with the device checks. onValidated is invoked through runOnOther, so this
     * conversion and file writing run on the other looper, not on an executor thread.
     */
    private void pushDialWithBackground(final ClockDialPushController controller, @NonNull InputStream dial, boolean autoCloseDialInputStream,
                                        @NonNull final Bitmap background, @NonNull final Bitmap previewForeground,
                                        final boolean switchToNewAfterDialPush, final boolean deleteBackgroundAfterDialPush) {
        validationDialFile(controller, dial, autoCloseDialInputStream, new DialFileValidationCallback() {
            @Override
            public void onValidated(final ClockDialPushController controller, DialFileInfo dialInfo, byte[] features) {
                // modify dial background and preview
                final DialItemInfo backgroundItemInfo1;
                final byte[] background1ConvertedBytes;
                try {
                    // getDialItemInfo reads the 64-byte item record at the header address, then
                    // the 8-byte resource header at resStartAddr, which holds the slot's icon
                    // width, height and size.
                    DialItemInfo backgroundItemInfo = backgroundItemInfo1 = getDialItemInfo(controller.file, dialInfo.backgroundItemStartAddr);
                    Log.v(TAG, "pushDialWithBackground: backgroundItemInfo: WxH=" + backgroundItemInfo.iconW + "x" + backgroundItemInfo.iconH
                            + ", size=" + backgroundItemInfo.iconSize);
                    // The background is scaled and center-cropped to the slot's icon size and
                    // encoded in the dial's color mode taken from header byte 45.
                    background1ConvertedBytes = convertBitmap(background, backgroundItemInfo.iconW, backgroundItemInfo.iconH, dialInfo.colorMode);
                    // The first 8 converted bytes are set against the resource header and not
                    // counted. Example: iconSize 1000 accepts a 1008-byte result and rejects 1009,
                    // because a larger image would overrun the next resource in the file.
                    if ((background1ConvertedBytes.length - 8) > backgroundItemInfo.iconSize) {
                        // onValidated already runs on the other looper, so runOnOther executes
                        // this inline and the chain stops right away.
                        runOnOther(new Runnable() {
                            @Override
                            public void run() {
                                Log.w(TAG, "pushDialWithBackground: background data too large");
                                onPushError(controller, new ResourceTooLargeException("background data too large"));
                            }
                        });
                        return;
                    }
                } catch (final Throwable e) {
                    runOnOther(new Runnable() {
                        @Override
                        public void run() {
                            if (!isWorkingController(controller)) {
                                return;
                            }
                            Log.w(TAG, "pushDialWithBackground: preparing background exception: " + Utils.getThrowableMessage(e), e);
                            onPushError(controller, new Exception("prepare background fail", e));
                        }
                    });
                    return;
                }

                final DialItemInfo previewItemInfo1;
                final byte[] preview1ConvertedBytes;
                try {
                    // The preview slot is handled the same way, but its image is built from the
                    // background with the foreground drawn over it.
                    DialItemInfo previewItemInfo = previewItemInfo1 = getDialItemInfo(controller.file, dialInfo.previewItemStartAddr);
                    Log.v(TAG, "pushDialWithBackground: previewItemInfo: WxH=" + previewItemInfo.iconW + "x" + previewItemInfo.iconH
                            + ", size=" + previewItemInfo.iconSize);
                    // overlayLayer produces a bitmap at the background's size, with the foreground
                    // center-cropped to match.
                    Bitmap bitmap = overlayLayer(background, previewForeground);
                    // crop the preview to a circle unless the first feature bit is set
                    if (features == null || features.length == 0 || (features[0] & 1) == 0) {
                        // Example: features[0] = 0x03 has bit 0 set and keeps the square image;
                        // 0x02, an empty array or no features at all gets the circle crop.
                        bitmap = cropBitmap(bitmap);
                    }
                    // Same size limit as the background: the converted length minus 8 may not
                    // exceed the preview slot's iconSize.
                    preview1ConvertedBytes = convertBitmap(bitmap, previewItemInfo.iconW, previewItemInfo.iconH, dialInfo.colorMode);
                    if ((preview1ConvertedBytes.length - 8) > previewItemInfo.iconSize) {
                        runOnOther(new Runnable() {
                            @Override
                            public void run() {
                                Log.w(TAG, "pushDialWithBackground: preview data too large");
                                onPushError(controller, new ResourceTooLargeException("preview data too large"));
                            }
                        });
                        return;
                    }
                } catch (final Throwable e) {
                    runOnOther(new Runnable() {
                        @Override
                        public void run() {
                            if (!isWorkingController(controller)) {
                                return;
                            }
                            Log.w(TAG, "pushDialWithBackground: preparing preview exception: " + Utils.getThrowableMessage(e), e);
                            onPushError(controller, new Exception("prepare preview fail", e));
                        }
                    });
                    return;
                }

                // write converted bytes into the cached dial file and update its crc
                try {
                    // In "rwd" mode every write to the file content is flushed to storage before
                    // the call returns.
                    RandomAccessFile raf = new RandomAccessFile(controller.file, "rwd");
                    try {
                        // Writing at resStartAddr replaces the 8-byte resource header that
                        // getDialItemInfo read, along with the pixel data after it.
                        raf.seek(backgroundItemInfo1.resStartAddr);
                        raf.write(background1ConvertedBytes);

                        raf.seek(previewItemInfo1.resStartAddr);
                        raf.write(preview1ConvertedBytes);

                        // The stored CRC covers every byte from offset 4 to the end of the file,
                        // the same span validationDialFile checks, so it must be recomputed after
                        // any patch or the device would see a mismatch.
                        raf.seek(4);
                        Crc32 crc = new Crc32();
                        byte[] buf = new byte[8192];
                        int n;
                        // Reads from offset 4 to end of file in 8 KB chunks; read returns -1 at
                        // the end, which stops the loop.
                        while ((n = raf.read(buf)) > 0) {
                            crc.update(buf, 0, n);
                        }
                        // buf is reused for output: its first four bytes get the little-endian
                        // CRC, which is then written at file offset 0.
                        Endian.Little.putUint32(buf, crc.getCrc());
                        raf.seek(0);
                        raf.write(buf, 0, 4);
                    } finally {
                        raf.close();
                    }
                } catch (final Throwable e) {
                    runOnOther(new Runnable() {
                        @Override
                        public void run() {
                            if (!isWorkingController(controller)) {
                                return;
                            }
                            Log.w(TAG, "pushDialWithBackground: preparing dial file exception: " + Utils.getThrowableMessage(e), e);
                            onPushError(controller, new Exception("prepare dial file fail", e));
                        }
                    });
                    return;
                }

                // dialInfo.dialId is the ID parsed from header offset 40 during validation,
                // unchanged by the image patch.
                pushDialPreparing(controller, dialInfo.dialId, features, switchToNewAfterDialPush, deleteBackgroundAfterDialPush);
            }
        });
    }



    /**
     * Builds an ARGB_8888 bitmap of the background's size, draws the background across it, then
     * draws the foreground, scaled and center-cropped to the same size, on top with default alpha
     * blending. Transparent foreground pixels let the background show through.
     */
    public Bitmap overlayLayer(Bitmap background, Bitmap front) {
        Bitmap bmp = Bitmap.createBitmap(background.getWidth(), background.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawBitmap(background, null, new Rect(0, 0, bmp.getWidth(), bmp.getHeight()), null);
        Bitmap bmp2 = scaleBitmap(front,bmp.getWidth(), bmp.getHeight());
        canvas.drawBitmap(bmp2, null, new Rect(0, 0, bmp.getWidth(), bmp.getHeight()), null);
        return bmp;
    }
    /**
     * Scale the bitmap to the given size, or return it unchanged if it already has that size
     * @param in the original bitmap
     * @param width the output width
     * @param height the output height
     * @return the scaled bitmap
     */
    public Bitmap  scaleBitmap(Bitmap in, int width, int height){
        // Returning the same instance means callers may get their own input bitmap back rather
        // than a copy.
        if(in.getWidth()==width&&in.getHeight()==height){
            return in;
        }
        // extractThumbnail keeps the aspect ratio by scaling to cover the target and cutting the
        // centered overflow. Example: 400x300 to 240x240 scales by 0.8 to 320x240, then drops 40
        // px from each side.
        return ThumbnailUtils.extractThumbnail(in,width,height);
    }
    /*
    * @brief crop bitmap to a circle
    */
    public Bitmap cropBitmap(Bitmap bitmap) {
        // The output starts fully transparent; only pixels inside the circle drawn below receive
        // image data.
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        // Only the mask's opaque alpha matters: with SRC_IN the destination color is discarded and
        // its alpha gates the source.
        paint.setColor(0xff424242);
        // The radius is half the width. Example: 240x280 gives radius 120 centered at (120,140),
        // so 20 px rows at the top and bottom fall outside and become transparent.
        canvas.drawCircle(bitmap.getWidth() / 2.0f, bitmap.getHeight() / 2.0f, bitmap.getWidth()/2.0f, paint);
        // SRC_IN keeps source pixels only where the destination, the antialiased circle, has
        // alpha, scaled by that alpha at the soft edge.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    /**
     * Called on the other looper, and only after the magic, CRC and feature-length checks pass. At
     * that point controller.file holds exactly the dialSize bytes of the dial, and features holds
     * the trailing bytes or null.
     */
    private interface DialFileValidationCallback {
        void onValidated(ClockDialPushController controller, DialFileInfo dialInfo, byte[] features);
    }

    /**
     * Copies the first dialSize bytes of the stream into a new cache file while computing their
     * CRC, and keeps any bytes after them as features. Parsing and copying run on an executor
     * thread; every outcome is posted back through runOnOther and is dropped if the task is no
     * longer working.
     */
    private void validationDialFile(final ClockDialPushController controller, @NonNull final InputStream dial, final boolean autoCloseDialInputStream,
                                    final DialFileValidationCallback callback) {
        // The cache directory is looked up on the calling thread, before the executor task starts.
        final File dir = mConn.getContext().getCacheDir();
        ExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The name combines controller.toString() and the current time, so files of
                    // successive tasks do not collide; later stages read and rewrite this same
                    // file.
                    String name = "flashData" + controller + System.currentTimeMillis();
                    controller.file = new File(dir, name);
                    FileOutputStream clockDialFileOut = null;
                    try {
                        clockDialFileOut = new FileOutputStream(controller.file);

                        byte[] buf = new byte[8192];

                        // The header has to arrive in this single read: a read that returns fewer
                        // than 64 bytes is rejected as too short.
                        int n = dial.read(buf, 0, 64);
                        // Offset 4 must hold the expected magic value in little-endian order; both
                        // failures are reported as the same InvalidObjectException, with the
                        // reason only in the log.
                        if (n < 64 || Endian.Little.toInt32(buf, 4) != 0xE3FCFA6C) {
                            final String errMsg = n < 64? "clock dial data too short": "invalid clock dial magic";
                            runOnOther(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isWorkingController(controller)) {
                                        return;
                                    }
                                    Log.v(TAG, errMsg);
                                    onPushError(controller, new InvalidObjectException("invalid clock dial"));
                                }
                            });
                            return;
                        }

                        // Header layout, little-endian: CRC at 0, magic 4, dialSize 8, header size
                        // 12, version 14, preview, background, static and dynamic item addresses
                        // at 16, 20, 24 and 28, item counts 32 and 34, LCD width and height 36 and
                        // 38, dial ID 40, color mode byte 45.
                        DialFileInfo dialInfo = new DialFileInfo();
                        dialInfo.crc = Endian.Little.toInt32(buf);
                        dialInfo.magic = Endian.Little.toInt32(buf, 4);// 0xE3FCFA6C
                        dialInfo.dialSize = Endian.Little.toUint32(buf, 8);
                        dialInfo.fileInfoHeadSize = Endian.Little.toUint16(buf, 12);
                        dialInfo.version = Endian.Little.toUint16(buf, 14);
                        dialInfo.previewItemStartAddr = Endian.Little.toUint32(buf, 16);
                        dialInfo.backgroundItemStartAddr = Endian.Little.toUint32(buf, 20);
                        dialInfo.staticItemStartAddr = Endian.Little.toUint32(buf, 24);
                        dialInfo.dynamicItemStartAddr = Endian.Little.toUint32(buf, 28);
                        dialInfo.itemStaticCount = Endian.Little.toUint16(buf, 32);
                        dialInfo.itemDynamicCount = Endian.Little.toUint16(buf, 34);
                        dialInfo.lcdW = Endian.Little.toUint16(buf, 36);
                        dialInfo.lcdH = Endian.Little.toUint16(buf, 38);
                        dialInfo.dialId = Endian.Little.toInt32(buf, 40);
                        dialInfo.colorMode = buf[45] & 0xFF;

                        // The CRC starts at byte 4 of the header because bytes 0 to 3 hold the
                        // stored CRC itself.
                        Crc32 crc = new Crc32(buf, 4, n - 4);
                        clockDialFileOut.write(buf, 0, n);

                        // fileOffset counts dial bytes consumed so far and is compared with
                        // dialSize; written holds how much of the last chunk went into the file.
                        int fileOffset = n;
                        int written = n;
                        int readCount;
                        // Example: dialSize 10000 with 8192-byte reads. After the header,
                        // fileOffset is 64. The first chunk brings it to 8256, and the second is
                        // cut to 1744 bytes. Then written differs from readCount, the loop ends,
                        // and buf[1744..8191] starts the feature tail.
                        do {
                            readCount = dial.read(buf);
                            if (readCount <= 0) {
                                break;
                            }
                            // only the first dialSize bytes belong to the dial file
                            if ((int) Math.min(dialInfo.dialSize - fileOffset, readCount) <= 0) {
                                // Reached when a chunk arrives with fileOffset already at
                                // dialSize. Setting written to 0 makes the whole chunk part of the
                                // tail below.
                                written = 0;
                                break;
                            }
                            if ((fileOffset + readCount) > dialInfo.dialSize) {
                                written = (int) (dialInfo.dialSize - fileOffset);
                            } else {
                                written = readCount;
                            }
                            clockDialFileOut.write(buf, 0, written);
                            crc.update(buf, 0, written);
                            fileOffset += written;
                        } while (written == readCount);
                        // The stored CRC must equal the CRC of bytes 4 to dialSize-1; a truncated
                        // stream also fails here, since fewer bytes were hashed.
                        if (dialInfo.crc != crc.getCrc()) {
                            runOnOther(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isWorkingController(controller)) {
                                        return;
                                    }
                                    Log.v(TAG, "clock dial crc error");
                                    onPushError(controller, new InvalidObjectException("invalid clock dial"));
                                }
                            });
                            return;
                        }

                        // data after dialSize are the features
                        ByteArrayOutputStream bosTail = new ByteArrayOutputStream();
                        // readCount above zero means the loop stopped at the dialSize boundary
                        // with data left over rather than at end of stream. One further read is
                        // appended after the leftover part of the chunk.
                        if (readCount > 0) {
                            if (written != readCount) {
                                bosTail.write(buf, written, readCount - written);
                            }
                            if ((n = dial.read(buf)) > 0) {
                                bosTail.write(buf, 0, n);
                            }
                        }

                        // More than 200 trailing bytes rejects the whole dial.
                        if (bosTail.size() > 200) {
                            runOnOther(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isWorkingController(controller)) {
                                        return;
                                    }
                                    Log.v(TAG, "features too long");
                                    onPushError(controller, new InvalidObjectException("invalid clock dial"));
                                }
                            });
                            return;
                        }

                        // No trailing bytes gives null features; later stages treat null as "no
                        // feature bits", so the preview is cropped to a circle.
                        final byte[] features = bosTail.size() > 0? bosTail.toByteArray(): null;
                        if (callback != null) {
                            runOnOther(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isWorkingController(controller)) {
                                        return;
                                    }
                                    callback.onValidated(controller, dialInfo, features);
                                }
                            });
                        }
                    } finally {
                        try {
                            // The cache file is closed on every path, including the early returns
                            // after posting an error.
                            clockDialFileOut.close();
                        } catch (Exception ignore) {}
                    }
                } catch (final Throwable e) {
                    runOnOther(new Runnable() {
                        @Override
                        public void run() {
                            if (!isWorkingController(controller)) {
                                return;
                            }
                            Log.w(TAG, "pushDial: validating dial exception: " + Utils.getThrowableMessage(e), e);
                            onPushError(controller, new Exception("validate dial fail", e));
                        }
                    });
                } finally {
                    // With autoCloseDialInputStream set, the caller's stream is closed here on
                    // success, on rejection and on exceptions alike.
                    if (autoCloseDialInputStream) {
                        try {
                            dial.close();
                        } catch (Throwable ignore) {}
                    }
                }
            }
        });
    }

    /**
     * Fields of the 64-byte dial header. Unsigned 32-bit values are kept in long so sizes and
     * addresses above 0x7FFFFFFF stay positive.
     */
    private static class DialFileInfo {
        private int crc;
        private int magic;
        private long dialSize;
        private int fileInfoHeadSize;
        private int version;
        private long previewItemStartAddr;
        private long backgroundItemStartAddr;
        private long staticItemStartAddr;
        private long dynamicItemStartAddr;
        private int itemStaticCount;
        private int itemDynamicCount;
        private int lcdW;
        private int lcdH;

        private int dialId;
        private int colorMode;
    }

    /**
     * The first ten fields come from a 64-byte item record; iconW, iconH and iconSize come from
     * the 8-byte header at resStartAddr, which the image patch overwrites.
     */
    private static class DialItemInfo {
        private int type;
        private int style;
        private int x;
        private int y;
        private int w;
        private int h;
        private long resStartAddr;
        private long transparentColor;
        private long resSize;
        private int resCount;

        private int iconW;
        private int iconH;
        private long iconSize;
    }

    /**
     * Addresses are absolute offsets into the dial file. The method opens its own stream on each
     * call and closes it on every path. A short read at either position throws
     * InvalidObjectException, which pushDialWithBackground reports as a "prepare ... fail" error.
     */
    private DialItemInfo getDialItemInfo(@NonNull File clockDial, long address) throws IOException {
        FileInputStream in = null;
        try {
            in = new FileInputStream(clockDial);
            // Positioning the channel moves the stream's read position, so the following read
            // starts at the item record.
            in.getChannel().position(address);
            byte[] data = new byte[64];
            if (in.read(data) < 64) {
                throw new InvalidObjectException("invalid clock dial");
            }
            DialItemInfo info = new DialItemInfo();
            info.type = Endian.Little.toUint16(data);
            info.style = Endian.Little.toUint16(data, 2);
            info.x = Endian.Little.toUint16(data, 4);
            info.y = Endian.Little.toUint16(data, 6);
            info.w = Endian.Little.toUint16(data, 8);
            info.h = Endian.Little.toUint16(data, 10);
            info.resStartAddr = Endian.Little.toUint32(data, 12);
            info.transparentColor = Endian.Little.toUint32(data, 16);
            info.resSize = Endian.Little.toUint32(data, 20);
            info.resCount = Endian.Little.toUint16(data, 24);

            // Second jump, to the resource the record points at, whose first 8 bytes give the icon
            // dimensions and data size.
            in.getChannel().position(info.resStartAddr);
            if (in.read(data, 0, 8) < 8) {
                throw new InvalidObjectException("invalid clock dial");
            }
            info.iconW = Endian.Little.toUint16(data);
            info.iconH = Endian.Little.toUint16(data, 2);
            info.iconSize = Endian.Little.toUint32(data, 4);
            return info;
        } finally {
            FileUtils.close(in);
        }
    }

    /**
     * Scales with scaleBitmap, so a bitmap of another aspect ratio is center-cropped to w x h. It
     * then encodes in the color mode from the dial header. Any converter failure is thrown to the
     * caller, which reports it as a "prepare ... fail" error.
     */
    private byte[] convertBitmap(@NonNull Bitmap bitmap, int w, int h, int colorMode) throws Throwable {
        bitmap = scaleBitmap(bitmap,w,h);
        ColorMode cm = ColorMode.from(colorMode);
        ImageConverter converter = new ImageConverter(bitmap, true, 0);
        return converter.convert(cm);
    }

    /**
     * Dial pushed as given: once validation succeeds, the device checks start with the dial ID
     * from the file header.
     */
    private void pushDial(final ClockDialPushController controller, @NonNull InputStream dial, boolean autoCloseDialInputStream,
                          final boolean switchToNewAfterDialPush, final boolean deleteBackgroundAfterDialPush) {
        validationDialFile(controller, dial, autoCloseDialInputStream, new DialFileValidationCallback() {
            @Override
            public void onValidated(ClockDialPushController controller, DialFileInfo dialInfo, byte[] features) {
                pushDialPreparing(controller, dialInfo.dialId, features, switchToNewAfterDialPush, deleteBackgroundAfterDialPush);
            }
        });
    }

    /**
     * Reports onPreparing once per task. Later retries of the device checks re-enter at
     * pushDialPreparingGetStatus, so they do not repeat this notification.
     */
    private void pushDialPreparing(final ClockDialPushController controller,
                                   int dialId, final byte[] features, final boolean switchToNewAfterDialPush, final boolean deleteBackgroundAfterDialPush) {
        if (!isWorkingController(controller)) {
            return;
        }
        Log.i(TAG, "pushDial: pushDialPreparing: dialId=" + dialId + " dialSize=" + controller.file.length());
        onPushPreparing(controller);
        pushDialPreparingGetStatus(controller, dialId, features, switchToNewAfterDialPush, deleteBackgroundAfterDialPush, null);
    }

    /**
     * Start of the device-check loop. It is re-entered after a dial deletion, after a pre-push
     * deletion with a possibly changed ID, and after requirePushDial answers 3. In that last case
     * requirePushDialThrowable carries the storage error, which also forces a deletion attempt in
     * pushDialPreparingCheckSpace.
     */
    private void pushDialPreparingGetStatus(final ClockDialPushController controller,
                                            final int dialId, final byte[] features, final boolean switchToNewAfterDialPush, final boolean deleteBackgroundAfterDialPush, final Throwable requirePushDialThrowable) {
        if (!isWorkingController(controller)) {
            return;
        }
        Log.i(TAG, "pushDial: pushDialPreparingGetStatus: dialId=" + dialId + " dialSize=" + controller.file.length()
                + ", requirePushDialThrowable=" + requirePushDialThrowable);
        // Each device reply is checked for null and for custom-dial support before the dial list
        // is fetched; onUnsupported and onFailure both end the task through onPushError.
        FunDo.with(this).customClockDialGetStatus().on(mConn).callbackOnMainThread(false)
                .enqueue(new Callback<CustomClockDial.Status>() {
                    @Override
                    public void onDone(BluetoothLeDevice bluetoothLeDevice, Conn conn, Cmd cmd, List<Pkt> response, CustomClockDial.Status status) {
                        Log.i(TAG, "pushDial: pushDialPreparingGetStatus: customClockDialGetStatus: " + status);
                        if (status == null) {
                            Log.w(TAG, "pushDial: pushDialPreparingGetStatus: customClockDialGetStatus: device invalid response");
                            onPushError(controller, new Exception("invalid response from device"));
                            return;
                        }
                        if (!status.supportCustom) {
                            Log.i(TAG, "pushDial: pushDialPreparingGetStatus: customClockDialGetStatus: device response unsupported");
                            onPushError(controller, new UnsupportedOperationException("device response unsupported"));
                            return;
                        }
                        pushDialPreparingGetDialIdList(controller, dialId, features, switchToNewAfterDialPush, deleteBackgroundAfterDialPush, requirePushDialThrowable, status);
                    }

                    @Override
                    public void onUnsupported(BluetoothLeDevice bluetoothLeDevice, Conn conn, Cmd cmd, List<Pkt> response) {
                        Log.w(TAG, "pushDial: pushDialPreparingGetStatus: customClockDialGetStatus: onUnsupported");
                        onPushError(controller, new UnsupportedOperationException("this device unsupported"));
                    }

                    @Override
                    public void onFailure(BluetoothLeDevice bluetoothLeDevice, Conn conn, Cmd cmd, Throwable throwable) {
                        Log.w(TAG, "pushDial: pushDialPreparingGetStatus: customClockDialGetStatus: onFailure: " + Utils.getThrowableMessage(throwable));
                        onPushError(controller, throwable);
                    }
                });
    }

    /**
     * Second device query. It reads which custom and preset dial IDs the device holds; a custom ID
     * of 0 is treated throughout as an empty slot.
     */
    private void pushDialPreparingGetDialIdList(final ClockDialPushController controller,
                                                final int dialId, final byte[] features, final boolean switchToNewAfterDialPush, final boolean deleteBackgroundAfterDialPush,
                                                final Throwable requirePushDialThrowable, final CustomClockDial.Status status) {
        if (!isWorkingController(controller)) {
            return;
        }
        FunDo.with(this).customClockDialGetDialIdList().on(mConn).callbackOnMainThread(false)
                .enqueue(new Callback<CustomClockDial.DialIdList>() {
                    @Override
                    public void onDone(BluetoothLeDevice bluetoothLeDevice, Conn conn, Cmd cmd, List<Pkt> response, CustomClockDial.DialIdList dialIdList) {
                        Log.i(TAG, "pushDial: pushDialPreparingGetDialIdList: customClockDialGetDialIdList: " + dialIdList);
                        if (dialIdList == null) {
                            Log.w(TAG, "pushDial: pushDialPreparingGetDialIdList: customClockDialGetDialIdList: device invalid response");
                            onPushError(controller, new Exception("invalid response from device"));
                            return;
                        }
                        pushDialPreparingCheckSpaceGetCompatInfo(controller, dialId, features, switchToNewAfterDialPush, deleteBackgroundAfterDialPush, requirePushDialThrowable, status, dialIdList);
                    }

                    @Override
                    public void onUnsupported(BluetoothLeDevice bluetoothLeDevice, Conn conn, Cmd cmd, List<Pkt> response) {
                        Log.w(TAG, "pushDial: pushDialPreparingGetDialIdList: customClockDialGetDialIdList: onUnsupported");
                        onPushError(controller, new UnsupportedOperationException("this device unsupported"));
                    }

                    @Override
                    public void onFailure(BluetoothLeDevice bluetoothLeDevice, Conn conn, Cmd cmd, Throwable throwable) {
                        Log.w(TAG, "pushDial: pushDialPreparingGetDialIdList: customClockDialGetDialIdList: onFailure: " + Utils.getThrowableMessage(throwable));
                        onPushError(controller, throwable);
                    }
                });
    }

    /**
     * Third query, the compat info, whose freeSpace feeds the space check. It runs only when at
     * least two custom slots are reported, since room selection in pushDial indexes custom[0] and
     * custom[1] directly.
     */
    private void pushDialPreparingCheckSpaceGetCompatInfo(final ClockDialPushController controller,
                                                          final int dialId, final byte[] features, final boolean switchToNewAfterDialPush, final boolean deleteBackgroundAfterDialPush,
                                                          final Throwable requirePushDialThrowable, final CustomClockDial.Status status, final CustomClockDial.DialIdList dialIdList) {
        if (!isWorkingController(controller)) {
            return;
        }

        Log.d(TAG, "pushDial: pushDialPreparingCheckSpaceGetCompatInfo: current dialId=" + status.currentDialId + " push dialId=" + dialId);
        Log.d(TAG, "pushDial: pushDialPreparingCheckSpaceGetCompatInfo: dialIdList: " + dialIdList);

        if (dialIdList == null || dialIdList.custom.length < 2) {
            Log.w(TAG, "pushDial: pushDialPreparingCheckSpaceGetCompatInfo: dial room not enough");
            this.onPushError(controller, new Exception("dial room not enough"));
            return;
        }

        FunDo.with(this).customClockDialGetCompatInfo().on(mConn).callbackOnMainThread(false)
                .enqueue(new Callback<CustomClockDial.DialCompatInfo>() {
                    @Override
                    public void onDone(BluetoothLeDevice bluetoothLeDevice, Conn conn, Cmd cmd, List<Pkt> response, CustomClockDial.DialCompatInfo dialCompatInfo) {
                        Log.i(TAG, "pushDial: pushDialPreparingCheckSpaceGetCompatInfo: customClockDialGetCompatInfo: " + dialCompatInfo);
                        if (dialCompatInfo == null) {
                            Log.w(TAG, "pushDial: pushDialPreparingCheckSpaceGetCompatInfo: customClockDialGetCompatInfo: device invalid response");
                            onPushError(controller, new Exception("invalid response from device"));
                            return;
                        }
                        pushDialPreparingCheckSpace(controller, dialId, features, switchToNewAfterDialPush, deleteBackgroundAfterDialPush, requirePushDialThrowable, status, dialIdList, dialCompatInfo);
                    }

                    @Override
                    public void onUnsupported(BluetoothLeDevice bluetoothLeDevice, Conn conn, Cmd cmd, List<Pkt> response) {
                        Log.w(TAG, "pushDial: pushDialPreparingCheckSpaceGetCompatInfo: customClockDialGetCompatInfo: onUnsupported");
                        onPushError(controller, new UnsupportedOperationException("this device unsupported"));
                    }

                    @Override
                    public void onFailure(BluetoothLeDevice bluetoothLeDevice, Conn conn, Cmd cmd, Throwable throwable) {
                        Log.w(TAG, "pushDial: pushDialPreparingCheckSpaceGetCompatInfo: customClockDialGetCompatInfo: onFailure: " + Utils.getThrowableMessage(throwable));
                        onPushError(controller, throwable);
                    }
                });
    }

    /**
     * Frees space when the device reports less free space than the dial file's length, or when a
     * previous room request failed for storage. Example: freeSpace 50000 and a 60000-byte file
     * with custom {0,0} fails with "device not enough storage space"; with custom {7,0}, dial 7 is
     * deleted and the checks restart.
     */
    private void pushDialPreparingCheckSpace(ClockDialPushController controller,
                                             int dialId, byte[] features, boolean switchToNewAfterDialPush, boolean deleteBackgroundAfterDialPush,
                                             Throwable requirePushDialThrowable, CustomClockDial.Status status, CustomClockDial.DialIdList dialIdList,
                                             CustomClockDial.DialCompatInfo dialCompatInfo
    ) {
        if (dialCompatInfo.freeSpace < controller.file.length() || requirePushDialThrowable != null) {
            if (requirePushDialThrowable != null) {
                Log.i(TAG, "pushDial: pushDialPreparingCheckSpace: requirePushDial not enough storage space");
            } else {
                Log.i(TAG, "pushDial: pushDialPreparingCheckSpace: device free space less than dial");
            }
            // delete one dial
            boolean hasOtherDial = false;
            // Any non-zero custom ID counts as deletable, including the dial currently shown.
            for (int id : dialIdList.custom) {
                if (id != 0) {
                    hasOtherDial = true;
                    break;
                }
            }
            if (!hasOtherDial) {
                Log.w(TAG, "pushDial: pushDialPreparingCheckSpace: device space too small");
                // A storage failure from requirePushDial is reported as-is in preference to the
                // generic message.
                if (requirePushDialThrowable != null) {
                    onPushError(controller, requirePushDialThrowable);
                } else {
                    onPushError(controller, new IOException("device not enough storage space"));
                }
            } else {
                pushDialPreparingCheckSpaceDelete(controller,
                        dialId, features, switchToNewAfterDialPush, deleteBackgroundAfterDialPush,
                        requirePushDialThrowable, status, dialIdList
                );
            }
            return;
        }

        // room is enough
        pushDial(controller, dialId, features, switchToNewAfterDialPush, deleteBackgroundAfterDialPush, status, dialIdList);
    }

    /**
     * Picks a dial to remove. Example: custom {7,9} with current 7 deletes 9. With custom {7,0}
     * and current 7, only the shown dial exists, so the device is first switched to preset[0] and
     * then 7 is deleted.
     */
    private void pushDialPreparingCheckSpaceDelete(final ClockDialPushController controller, final int dialId, final byte[] features, final boolean switchToNewAfterDialPush, final boolean deleteBackgroundAfterDialPush,
                                                   final Throwable requirePushDialThrowable, final CustomClockDial.Status status, final CustomClockDial.DialIdList dialIdList) {
        // prefer deleting a custom dial that is not the current one
        int firstId = 0;
        // firstId records the first occupied slot as a fallback; deleteId is set only for an
        // occupied slot that is not the current dial.
        int deleteId = 0;
        for (int i : dialIdList.custom) {
            if (i != 0) {
                if (firstId == 0) {
                    firstId = i;
                }
                if (status.currentDialId != i) {
                    deleteId = i;
                    break;
                }
            }
        }
        // No occupied custom slot means nothing can be freed, so the task ends with a storage
        // error.
        if (firstId == 0) {
            Log.w(TAG, "pushDial: pushDialPreparingCheckSpaceDelete: device space too small");
            onPushError(controller, new IOException("device not enough storage space"));
            return;
        }

        if (deleteId == 0) {
            // only the current dial can be deleted, switch to preset dial first
            final int finalDeleteId = firstId;
            // The switch result only affects logging: any non-null result goes on to the delete,
            // because a failed switch is followed by the deletion anyway.
            FunDo.with(this).customClockDialSwitchTo(dialIdList.preset[0]).on(mConn).callbackOnMainThread(false)
                    .enqueue(new Callback<Integer>() {
                        @Override
                        public void onDone(BluetoothLeDevice bluetoothLeDevice, Conn conn, Cmd cmd, List<Pkt> response, Integer result) {
                            Log.i(TAG, "pushDial: pushDialPreparingCheckSpaceDelete: customClockDialSwitchTo preset[0]=" + dialIdList.preset[0] + ": " + result);
                            if (result == null) {
                                onPushError(controller, new Exception("invalid response from device"));
                            } else {
                                if (result != 1) {
                                    Log.w(TAG, "pushDial: pushDialPreparingCheckSpaceDelete: customClockDialSwitchTo preset[0]=" + dialIdList.preset[0] + ": fail, try delete force");
                                }
                                pushDialPreparingCheckSpaceDelete(controller, dialId, features, switchToNewAfterDialPush, deleteBackgroundAfterDialPush, requirePushDialThrowable, finalDeleteId);
                            }
                        }

                        @Override
                        public void onUnsupported(BluetoothLeDevice bluetoothLeDevice, Conn conn, Cmd cmd, List<Pkt> response) {
                            Log.w(TAG, "pushDial: pushDialPreparingCheckSpaceDelete: customClockDialSwitchTo preset[0]=" + dialIdList.preset[0] + ": onUnsupported");
                            onPushError(controller, new UnsupportedOperationException("this device unsupported"));
                        }

                        @Override
                        public void onFailure(BluetoothLeDevice bluetoothLeDevice, Conn conn, Cmd cmd, Throwable throwable) {
                            Log.w(TAG, "pushDial: pushDialPreparingCheckSpaceDelete: customClockDialSwitchTo preset[0]=" + dialIdList.preset[0] + ": onFailure: " + Utils.getThrowableMessage(throwable));
                            onPushError(controller, throwable);
                        }
                    });
            return;
        }

        pushDialPreparingCheckSpaceDelete(controller, dialId, features, switchToNewAfterDialPush, deleteBackgroundAfterDialPush, requirePushDialThrowable, deleteId);
    }

    /**
     * Deletes one dial. Result 1 restarts the checks from the status query with no carried error,
     * so free space is measured again. Any other result ends the task, preferring the carried
     * room-request error.
     */
    private void pushDialPreparingCheckSpaceDelete(final ClockDialPushController controller, final int dialId, final byte[] features, final boolean switchToNewAfterDialPush, final boolean deleteBackgroundAfterDialPush,
                                                   final Throwable requirePushDialThrowable, final int deleteId) {
        FunDo.with(this).customClockDialDeleteDial(deleteId).on(mConn).callbackOnMainThread(false)
                .enqueue(new Callback<Integer>() {
                    @Override
                    public void onDone(BluetoothLeDevice bluetoothLeDevice, Conn conn, Cmd cmd, List<Pkt> response, Integer result) {
                        Log.i(TAG, "pushDial: pushDialPreparingCheckSpaceDelete: customClockDialDeleteDial(" + deleteId + "): " + result);
                        if (result == null) {
                            onPushError(controller, new Exception("invalid response from device"));
                        } else if (result == 1) {
                            // success, try again
                            pushDialPreparingGetStatus(controller, dialId, features, switchToNewAfterDialPush, deleteBackgroundAfterDialPush, null);
                        } else {
                            if (requirePushDialThrowable != null) {
                                onPushError(controller, requirePushDialThrowable);
                            } else {
                                onPushError(controller, new IOException("device not enough storage space"));
                            }
                        }
                    }

                    @Override
                    public void onUnsupported(BluetoothLeDevice bluetoothLeDevice, Conn conn, Cmd cmd, List<Pkt> response) {
                        Log.w(TAG, "pushDial: pushDialPreparingCheckSpaceDelete: customClockDialDeleteDial(" + deleteId + "): onUnsupported");
                        onPushError(controller, new UnsupportedOperationException("this device unsupported"));
                    }

                    @Override
                    public void onFailure(BluetoothLeDevice bluetoothLeDevice, Conn conn, Cmd cmd, Throwable throwable) {
                        Log.w(TAG, "pushDial: pushDialPreparingCheckSpaceDelete: customClockDialDeleteDial(" + deleteId + "): onFailure: " + Utils.getThrowableMessage(throwable));
                        onPushError(controller, throwable);
                    }
                });
    }

    /**
     * Chooses the slot. Room 1 is used when slot 0 is taken and either slot 1 is free or slot 0
     * holds the current dial; otherwise room 0. Example: custom {7,9} with current 7 gives room 1,
     * deleting 9 first and 7 after the switch. With current 9 it gives room 0, deleting 7 first
     * and 9 after.
     */
    private void pushDial(ClockDialPushController controller, final int dialId, final byte[] features, final boolean switchToNewAfterDialPush, final boolean deleteBackgroundAfterDialPush, CustomClockDial.Status status, CustomClockDial.DialIdList list) {
        int dialRoom = 0;
        if (list.custom[0] != 0 && (list.custom[1] == 0 || list.custom[0] == status.currentDialId)) {
            dialRoom = 1;
        }
        // Occupant of the target room, which must go before the push, and occupant of the other
        // room, which deleteDialAfterPush removes only after a successful switch to the new dial.
        final int dialIdOfDeleteBeforePush = list.custom[dialRoom];
        final int dialIdOfDeleteAfterPush = list.custom[dialRoom ^ 1];
        final int finalDialRoomOfPush = dialRoom;
        // Example: dial 7 with custom {7,9} and current 7 becomes 0x80000007, then 9 is deleted
        // and the checks restart. The next round sees {7,0}, picks room 1 with nothing to delete,
        // and later removes 7.
        for (int id : list.custom) {
            if (id == dialId) {
                // the device already has this dialId, push with a changed one
                changeDialId(controller, dialId, new OnDialIdChangedCallback() {
                    @Override
                    public void onDialIdChanged(ClockDialPushController controller, int newDialId) {
                        if (dialIdOfDeleteBeforePush != 0) {
                            // already used, should delete first
                            Log.i(TAG, "pushDial: room(" + finalDialRoomOfPush + ") already used by " + dialIdOfDeleteBeforePush + ", need delete first");
                            // The restart uses the new ID, and the file already carries it, so the
                            // next round compares the device list against the patched ID.
                            deleteDialBeforePush(controller, dialIdOfDeleteBeforePush, newDialId, features, switchToNewAfterDialPush, deleteBackgroundAfterDialPush);
                        } else {
                            Log.i(TAG, "pushDial: begin push " + newDialId + "(" + (0x7FFFFFFF & newDialId) + ") to room " + finalDialRoomOfPush);
                            requirePushDial(controller, finalDialRoomOfPush, newDialId, features, dialIdOfDeleteAfterPush, switchToNewAfterDialPush, deleteBackgroundAfterDialPush);
                        }
                    }
                });
                return;
            }
        }
        if (dialIdOfDeleteBeforePush != 0) {
            // already used, should delete first
            Log.i(TAG, "pushDial: room(" + dialRoom + ") already used by " + dialIdOfDeleteBeforePush + ", need delete first");
            deleteDialBeforePush(controller, dialIdOfDeleteBeforePush, dialId, features, switchToNewAfterDialPush, deleteBackgroundAfterDialPush);
        } else {
            Log.i(TAG, "pushDial: begin push " + dialId + " to room " + dialRoom);
            requirePushDial(controller, dialRoom, dialId, features, dialIdOfDeleteAfterPush, switchToNewAfterDialPush, deleteBackgroundAfterDialPush);
        }
    }

    /**
     * Called on the other looper after the file's dial ID and CRC have been rewritten, and only
     * while the task is still working.
     */
    private interface OnDialIdChangedCallback {
        void onDialIdChanged(ClockDialPushController controller, int newDialId);
    }

    /**
     * Rewrites the dial ID at header offset 40 of the cached file on an executor thread, then
     * recomputes the CRC from offset 4 to the end of the file and stores it at offset 0, as the
     * device check requires.
     */
    private void changeDialId(final ClockDialPushController controller, final int oldDialId, final OnDialIdChangedCallback onDialIdChangedCallback) {
        ExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                // toggle the highest bit of dialId

                int newDialId = (0x7FFFFFFF & oldDialId);
                // Example: 7 masked stays 7, so the top bit is set, giving 0x80000007, a negative
                // int. 0x80000007 masked becomes 7, which differs, so 7 is used.
                if (newDialId == oldDialId) {
                    newDialId = (0x80000000 | oldDialId);
                }
                RandomAccessFile raf = null;
                try {
                    raf = new RandomAccessFile(controller.file, "rwd");

                    byte[] buf = new byte[8192];

                    // The new ID is encoded as four little-endian bytes at the front of buf, which
                    // is reused afterwards for the CRC pass.
                    Endian.Little.putUint32(buf, newDialId);
                    raf.seek(40);
                    raf.write(buf, 0, 4);

                    raf.seek(4);
                    Crc32 crc = new Crc32();
                    int n;
                    while ((n = raf.read(buf)) > 0) {
                        crc.update(buf, 0, n);
                    }
                    Endian.Little.putUint32(buf, crc.getCrc());
                    raf.seek(0);
                    raf.write(buf, 0, 4);
                    raf.close();

                    if (onDialIdChangedCallback != null) {
                        final int finalNewDialId = newDialId;
                        runOnOther(new Runnable() {
                            @Override
                            public void run() {
                                if (!isWorkingController(controller)) {
                                    return;
                                }
                                onDialIdChangedCallback.onDialIdChanged(controller, finalNewDialId);
                            }
                        });
                    }
                } catch (final Throwable e) {
                    runOnOther(new Runnable() {
                        @Override
                        public void run() {
                            if (!isWorkingController(controller)) {
                                return;
                            }
                            Log.w(TAG, "pushDial: preparing dial file exception: " + Utils.getThrowableMessage(e), e);
                            onPushError(controller, new Exception("prepare dial file fail", e));
                        }
                    });
                } finally {
                    FileUtils.close(raf);
                }
            }
        });
    }

    /**
     * Switches the device to the just-pushed dial. Result 1 reports 100% progress, then runs the
     * optional cleanups so that onPushSuccess is reached through exactly one of them. Results 2
     * and 3, or any other value, end the task with an error even though the dial was transferred.
     */
    private void switchToDialToShow(final ClockDialPushController controller, final int dialId, final int dialIdOfDeleteAfterPush, final boolean deleteBackgroundAfterDialPush) {
        if (!isWorkingController(controller)) {
            return;
        }
        FunDo.with(this).customClockDialSwitchTo(dialId).on(mConn).callbackOnMainThread(false)
                .enqueue(new Callback<Integer>() {
                    @Override
                    public void onDone(BluetoothLeDevice bluetoothLeDevice, Conn conn, Cmd cmd, List<Pkt> response, Integer result) {
                        Log.i(TAG, "pushDial: switchToDialDirectly: customClockDialSwitchTo: " + result);
                        if (result == null) {
                            onPushError(controller, new Exception("invalid response from device"));
                            return;
                        }
                        boolean needOnSuccess = true;
                        switch (result) {
                            case 1:
                                onPushProgress(controller, 100);
                                // When a dial is deleted after the push, that delete's callback
                                // reports success, so the background delete below is told not to
                                // report it again.
                                if (dialIdOfDeleteAfterPush != 0) {
                                    needOnSuccess = false;
                                    deleteDialAfterPush(controller, dialIdOfDeleteAfterPush);
                                }
                                // The flag is read by the background delete before it is cleared,
                                // so that delete reports success only when no dial delete was
                                // started.
                                if (deleteBackgroundAfterDialPush) {
                                    deleteBackgroundAfterDialPush(controller, needOnSuccess);
                                    needOnSuccess = false;
                                }
                                if (needOnSuccess) {
                                    onPushSuccess(controller);
                                }
                                return;
                            case 2:
                                onPushError(controller, new Exception("this clock dial already in use"));
                                break;
                            case 3:
                                onPushError(controller, new Exception("device not enough storage space"));
                                break;
                            default:
                                onPushError(controller, new Exception("unknown error"));
                                break;
                        }
                    }

                    @Override
                    public void onUnsupported(BluetoothLeDevice bluetoothLeDevice, Conn conn, Cmd cmd, List<Pkt> response) {
                        Log.w(TAG, "pushDial: switchToDialDirectly: customClockDialSwitchTo: onUnsupported");
                        onPushError(controller, new UnsupportedOperationException("this device unsupported"));
                    }

                    @Override
                    public void onFailure(BluetoothLeDevice bluetoothLeDevice, Conn conn, Cmd cmd, Throwable throwable) {
                        Log.w(TAG, "pushDial: switchToDialDirectly: customClockDialSwitchTo: onFailure: " + Utils.getThrowableMessage(throwable));
                        onPushError(controller, throwable);
                    }
                });
    }

    /**
     * Clears the target room before the push. Result 1 restarts the checks with newDialId, which
     * may already be the changed ID, so the room and duplicate checks run again against the
     * updated list.
     */
    private void deleteDialBeforePush(final ClockDialPushController controller, final int dialIdOfDeleteBeforePush, final int newDialId, final byte[] features, final boolean switchToNewAfterDialPush, final boolean deleteBackgroundAfterDialPush) {
        FunDo.with(this).customClockDialDeleteDial(dialIdOfDeleteBeforePush).on(mConn).callbackOnMainThread(false)
                .enqueue(new Callback<Integer>() {
                    @Override
                    public void onDone(BluetoothLeDevice bluetoothLeDevice, Conn conn, Cmd cmd, List<Pkt> response, Integer result) {
                        Log.i(TAG, "pushDial: deleteDialBeforePush: customClockDialDeleteDial: " + result);
                        if (result == null) {
                            onPushError(controller, new Exception("invalid response from device"));
                            return;
                        }
                        switch (result) {
                            // The restart passes a null error, so the space check uses only the
                            // reported free space again.
                            case 1:
                                // delete success, check again and push
                                pushDialPreparingGetStatus(controller, newDialId, features, switchToNewAfterDialPush, deleteBackgroundAfterDialPush, null);
                                break;
                            case 2:
                                onPushError(controller, new Exception("this clock dial already in use"));
                                break;
                            case 3:
                                onPushError(controller, new Exception("device not enough storage space"));
                                break;
                            default:
                                onPushError(controller, new Exception("unknown error"));
                                break;
                        }
                    }

                    @Override
                    public void onUnsupported(BluetoothLeDevice bluetoothLeDevice, Conn conn, Cmd cmd, List<Pkt> response) {
                        Log.w(TAG, "pushDial: deleteDialBeforePush: customClockDialDeleteDial: onUnsupported");
                        onPushError(controller, new UnsupportedOperationException("this device unsupported"));
                    }

                    @Override
                    public void onFailure(BluetoothLeDevice bluetoothLeDevice, Conn conn, Cmd cmd, Throwable throwable) {
                        Log.w(TAG, "pushDial: deleteDialBeforePush: customClockDialDeleteDial: onFailure: " + Utils.getThrowableMessage(throwable));
                        onPushError(controller, throwable);
                    }
                });
    }

    /**
     * Asks the device to reserve the room for the file's length and sends the feature bytes with
     * the request. Result 1 starts the flash transfer, and 3 restarts the checks with a storage
     * error so that a dial gets deleted even if the reported free space looked sufficient.
     */
    private void requirePushDial(final ClockDialPushController controller, int dialRoom, final int newDialId, final byte[] features, final int dialIdOfDeleteAfterPush, final boolean switchToNewAfterDialPush, final boolean deleteBackgroundAfterDialPush) {
        if (!isWorkingController(controller)) {
            return;
        }
        FunDo.with(this).customClockDialRequirePushDial(dialRoom, controller.file.length(), features).on(mConn).callbackOnMainThread(false)
                .enqueue(new Callback<Integer>() {
                    @Override
                    public void onDone(BluetoothLeDevice bluetoothLeDevice, Conn conn, Cmd cmd, List<Pkt> response, Integer result) {
                        Log.i(TAG, "pushDial: requirePushDial: customClockDialRequirePushDial: " + result);
                        if (result == null) {
                            onPushError(controller, new Exception("invalid response from device"));
                            return;
                        }
                        switch (result) {
                            // Only after the device accepts the room is the file transferred; the
                            // chosen room is not passed on, the transfer carries only the file.
                            case 1:
                                // pre push success, start push flash
                                pushFlash(controller, newDialId, dialIdOfDeleteAfterPush, switchToNewAfterDialPush, deleteBackgroundAfterDialPush);
                                break;
                            case 2:
                                // dial already used
                                onPushError(controller, new Exception("this clock dial already in use"));
                                break;
                            case 3:
                                // dial not enough storage space, check space again
                                Log.i(TAG, "pushDial: requirePushDial: customClockDialRequirePushDial: device not enough storage space");
                                // The carried exception makes pushDialPreparingCheckSpace take its
                                // deletion branch, and it is the error reported if nothing can be
                                // deleted.
                                pushDialPreparingGetStatus(controller, newDialId, features, switchToNewAfterDialPush, deleteBackgroundAfterDialPush, new Exception("device not enough storage space"));
                                break;
                            default:
                                onPushError(controller, new Exception("unknown error"));
                                break;
                        }
                    }

                    @Override
                    public void onUnsupported(BluetoothLeDevice bluetoothLeDevice, Conn conn, Cmd cmd, List<Pkt> response) {
                        Log.w(TAG, "pushDial: requirePushDial: customClockDialRequirePushDial: onUnsupported");
                        onPushError(controller, new UnsupportedOperationException("this device unsupported"));
                    }

                    @Override
                    public void onFailure(BluetoothLeDevice bluetoothLeDevice, Conn conn, Cmd cmd, Throwable throwable) {
                        Log.w(TAG, "pushDial: requirePushDial: customClockDialRequirePushDial: onFailure: " + Utils.getThrowableMessage(throwable));
                        onPushError(controller, throwable);
                    }
                });
    }

    /**
     * Removing the old dial is optional: success is reported whether the delete succeeds, is
     * unsupported or fails.
     */
    private void deleteDialAfterPush(final ClockDialPushController controller, final int dialIdOfDeleteAfterPush) {
        if (!isWorkingController(controller)) {
            return;
        }
        FunDo.with(this).customClockDialDeleteDial(dialIdOfDeleteAfterPush).on(mConn).callbackOnMainThread(false)
                .enqueue(new Callback<Integer>() {
                    @Override
                    public void onDone(BluetoothLeDevice bluetoothLeDevice, Conn conn, Cmd cmd, List<Pkt> response, Integer result) {
                        Log.i(TAG, "pushDial: deleteDialAfterPush: customClockDialDeleteDial: " + result);
                        onPushSuccess(controller);
                    }

                    @Override
                    public void onUnsupported(BluetoothLeDevice bluetoothLeDevice, Conn conn, Cmd cmd, List<Pkt> response) {
                        Log.i(TAG, "pushDial: deleteDialAfterPush: customClockDialDeleteDial: onUnsupported");
                        onPushSuccess(controller);
                    }

                    @Override
                    public void onFailure(BluetoothLeDevice bluetoothLeDevice, Conn conn, Cmd cmd, Throwable throwable) {
                        Log.i(TAG, "pushDial: deleteDialAfterPush: customClockDialDeleteDial: onFailure: " + Utils.getThrowableMessage(throwable));
                        onPushSuccess(controller);
                    }
                });
    }

    /**
     * Same as the dial cleanup: the outcome never turns into an error, and shouldCallOnSuccess
     * decides whether this callback or the dial delete reports success.
     */
    private void deleteBackgroundAfterDialPush(final ClockDialPushController controller, final boolean shouldCallOnSuccess) {
        if (!isWorkingController(controller)) {
            return;
        }
        FunDo.with(this).customClockDialDeleteBackground().on(mConn).callbackOnMainThread(false)
                .enqueue(new Callback<Integer>() {
                    @Override
                    public void onDone(BluetoothLeDevice bluetoothLeDevice, Conn conn, Cmd cmd, List<Pkt> response, Integer result) {
                        Log.i(TAG, "pushDial: deleteBackgroundAfterDialPush: customClockDialDeleteBackground: " + result);
                        if (shouldCallOnSuccess) {
                            onPushSuccess(controller);
                        }
                    }

                    @Override
                    public void onUnsupported(BluetoothLeDevice bluetoothLeDevice, Conn conn, Cmd cmd, List<Pkt> response) {
                        Log.i(TAG, "pushDial: deleteBackgroundAfterDialPush: customClockDialDeleteBackground: onUnsupported");
                        if (shouldCallOnSuccess) {
                            onPushSuccess(controller);
                        }
                    }

                    @Override
                    public void onFailure(BluetoothLeDevice bluetoothLeDevice, Conn conn, Cmd cmd, Throwable throwable) {
                        Log.i(TAG, "pushDial: deleteBackgroundAfterDialPush: customClockDialDeleteBackground: onFailure: " + Utils.getThrowableMessage(throwable));
                        if (shouldCallOnSuccess) {
                            onPushSuccess(controller);
                        }
                    }
                });
    }

    /**
     * Streams controller.file to the device as flash data for both push kinds. A dialId of 0 means
     * a background push: it picks the log tag, scales progress to 100 instead of 99, and ends with
     * success instead of the optional switch.
     */
    private void pushFlash(final ClockDialPushController controller, final int dialId, final int dialIdOfDeleteAfterPush, final boolean switchToNewAfterDialPush, final boolean deleteBackgroundAfterDialPush) {
        if (!isWorkingController(controller)) {
            return;
        }

        // A dial whose header ID is 0 would also be treated as a background here.
        final String tag = dialId != 0 ? "pushDial" : "pushBackground";
        InputStream in = null;
        try {
            in = new FileInputStream(controller.file);
            // The transfer's controller is kept on the ClockDialPushController while the transfer
            // runs and cleared by each terminal transfer callback below.
            controller.flashDataController = mConn.pushFlashData(3, 1, in, true, 0L, null, null, new PushFlashDataCallback() {

                // Starts at 0, so a first computed value of 0% is never reported; only changes are
                // forwarded.
                int mPercent;

                @Override
                public void onPrePush(PushFlashDataController pushFlashDataController, long from, long to) {
                    Log.v(TAG, tag + ": pushFlash: onPrePush: push data size: " + from + " -> " + to);
                }

                @Override
                public void onProgress(PushFlashDataController pushFlashDataController, int total, int cur, long from, long to) {
                    // Example: cur 50 of total 200 gives 24 for a dial (99 scale) and 25 for a
                    // background. A dial reaches 100 only after the switch in switchToDialToShow.
                    int curPercent = dialId != 0 ? (cur * 99 / total) : (cur * 100 / total);
                    if (curPercent != mPercent) {
                        mPercent = curPercent;
                        onPushProgress(controller, mPercent);
                    }
                }

                // Only drops the reference; the user's cancel notification comes from cancel,
                // which ran onPushCancelled.
                @Override
                public void onCancelled(PushFlashDataController pushFlashDataController) {
                    if (!isWorkingController(controller)) {
                        return;
                    }
                    Log.v(TAG, tag + ": pushFlash: onCancelled");
                    controller.flashDataController = null;
                }

                @Override
                public void onSuccess(PushFlashDataController pushFlashDataController) {
                    if (!isWorkingController(controller)) {
                        return;
                    }
                    controller.flashDataController = null;
                    Log.i(TAG, tag + ": pushFlash: onSuccess");
                    // Without switchToNewAfterDialPush, neither the old dial nor the background is
                    // deleted, since both cleanups run only after a successful switch.
                    if (dialId != 0) {
                        if (switchToNewAfterDialPush) {
                            switchToDialToShow(controller, dialId, dialIdOfDeleteAfterPush, deleteBackgroundAfterDialPush);
                        } else {
                            onPushSuccess(controller);
                        }
                    } else {
                        onPushSuccess(controller);
                    }
                }

                @Override
                public void onError(PushFlashDataController pushFlashDataController, Throwable throwable) {
                    if (!isWorkingController(controller)) {
                        return;
                    }
                    controller.flashDataController = null;
                    Log.w(TAG, tag + ": pushFlash: onError: " + Utils.getThrowableMessage(throwable));
                    onPushError(controller, throwable);
                }
            }, false);
        } catch (Throwable e) {
            Log.w(TAG, tag + ": pushFlash: " + e, e);
            if (in != null) {
                try { in.close(); } catch (Throwable ignore) {}
            }
            onPushError(controller, e);
        }
    }

    /**
     * Background-only path, first step. It reports onPreparing and requires the device's status to
     * allow background changes before asking for its background limits.
     */
    private void pushBackground(final ClockDialPushController controller, final Bitmap background) {
        if (!isWorkingController(controller)) {
            return;
        }

        onPushPreparing(controller);
        FunDo.with(this).customClockDialGetStatus().on(mConn).callbackOnMainThread(false)
                .enqueue(new Callback<CustomClockDial.Status>() {
                    @Override
                    public void onDone(BluetoothLeDevice bluetoothLeDevice, Conn conn, Cmd cmd, List<Pkt> response, CustomClockDial.Status status) {
                        Log.i(TAG, "pushBackground: customClockDialGetStatus: " + status);
                        if (status == null) {
                            Log.w(TAG, "pushBackground: customClockDialGetStatus: device invalid response");
                            onPushError(controller, new Exception("invalid response from device"));
                            return;
                        }
                        if (!status.supportChangeBackground) {
                            Log.i(TAG, "pushBackground: customClockDialGetStatus: device response unsupported");
                            onPushError(controller, new UnsupportedOperationException("device response unsupported"));
                            return;
                        }
                        pushBackground(controller, background, status);
                    }

                    @Override
                    public void onUnsupported(BluetoothLeDevice bluetoothLeDevice, Conn conn, Cmd cmd, List<Pkt> response) {
                        Log.w(TAG, "pushBackground: customClockDialGetStatus: onUnsupported");
                        onPushError(controller, new UnsupportedOperationException("this device unsupported"));
                    }

                    @Override
                    public void onFailure(BluetoothLeDevice bluetoothLeDevice, Conn conn, Cmd cmd, Throwable throwable) {
                        Log.w(TAG, "pushBackground: customClockDialGetStatus: onFailure: " + Utils.getThrowableMessage(throwable));
                        onPushError(controller, throwable);
                    }
                });
    }

    /**
     * Second step: the background compat info supplies the LCD size, the color mode and the
     * maximum file size used below.
     */
    private void pushBackground(final ClockDialPushController controller, final Bitmap background, final CustomClockDial.Status status) {
        if (!isWorkingController(controller)) {
            return;
        }
        FunDo.with(this).customClockDialGetBackgroundCompatInfo().on(mConn).callbackOnMainThread(false)
                .enqueue(new Callback<CustomClockDial.BackgroundCompatInfo>() {
                    @Override
                    public void onDone(BluetoothLeDevice bluetoothLeDevice, Conn conn, Cmd cmd, List<Pkt> response, CustomClockDial.BackgroundCompatInfo backgroundCompatInfo) {
                        Log.i(TAG, "pushBackground: customClockDialGetBackgroundCompatInfo: " + backgroundCompatInfo);
                        if (backgroundCompatInfo == null) {
                            Log.w(TAG, "pushBackground: customClockDialGetBackgroundCompatInfo: device invalid response");
                            onPushError(controller, new Exception("invalid response from device"));
                            return;
                        }
                        pushBackground(controller, background, status, backgroundCompatInfo);
                    }

                    @Override
                    public void onUnsupported(BluetoothLeDevice bluetoothLeDevice, Conn conn, Cmd cmd, List<Pkt> response) {
                        Log.w(TAG, "pushBackground: customClockDialGetBackgroundCompatInfo: onUnsupported");
                        onPushError(controller, new UnsupportedOperationException("this device unsupported"));
                    }

                    @Override
                    public void onFailure(BluetoothLeDevice bluetoothLeDevice, Conn conn, Cmd cmd, Throwable throwable) {
                        Log.w(TAG, "pushBackground: customClockDialGetBackgroundCompatInfo: onFailure: " + Utils.getThrowableMessage(throwable));
                        onPushError(controller, throwable);
                    }
                });
    }

    /**
     * Third step, on an executor thread: builds the background file that the device receives.
     */
    private void pushBackground(final ClockDialPushController controller, final Bitmap background, final CustomClockDial.Status status, final CustomClockDial.BackgroundCompatInfo compatInfo) {
        if (!isWorkingController(controller)) {
            return;
        }

        final File dir = mConn.getContext().getCacheDir();
        ExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                OutputStream out = null;
                try {
                    // convert background
                    Bitmap bitmap;
                    // A mismatched size is stretched into an LCD-sized bitmap with no cropping,
                    // unlike the dial path's center-cropping scaleBitmap.
                    if (background.getWidth() == compatInfo.lcdW
                            && background.getHeight() == compatInfo.lcdH) {
                        bitmap = background;
                    } else {
                        bitmap = Bitmap.createBitmap(compatInfo.lcdW, compatInfo.lcdH, background.getConfig());
                        Canvas canvas = new Canvas(bitmap);
                        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                        canvas.drawBitmap(background, null, rect, null);
                    }
                    ColorMode colorMode = ColorMode.from(compatInfo.colorMode);
                    ImageConverter converter = new ImageConverter(bitmap, true, 20);
                    // The converted bytes then get a 20-byte header whose dial ID is currentDialId
                    // when it is at least 0x10000, else -1, stored as 0xFFFFFFFF.
                    byte[] converted = converter.convert(colorMode);

                    // fill 20B ItemHead
                    setBackgroundHeader(converted, status.currentDialId >= 0x10000 ? status.currentDialId : -1);

                    // Same naming scheme as the dial path. controller.file is replaced by the
                    // converted background file, whose length the next step checks.
                    String name = "flashData" + controller + System.currentTimeMillis();
                    controller.file = new File(dir, name);
                    out = new FileOutputStream(controller.file);
                    out.write(converted);

                    // This post skips the working check; the next step performs it on the other
                    // looper.
                    runOnOther(new Runnable() {
                        @Override
                        public void run() {
                            pushBackground(controller, compatInfo);
                        }
                    });
                } catch (final Throwable e) {
                    runOnOther(new Runnable() {
                        @Override
                        public void run() {
                            if (!isWorkingController(controller)) {
                                return;
                            }
                            Log.w(TAG, "pushBackground: preparing background exception: " + Utils.getThrowableMessage(e), e);
                            onPushError(controller, new Exception("prepare background fail", e));
                        }
                    });
                } finally {
                    if (out != null) {
                        try { out.close(); } catch (Throwable ignore) {}
                    }
                }
            }

            // Overwrites bytes 0 to 19 of the converter output in place, little-endian: CRC at 0,
            // total length at 4, the value 20 at 8, 1 at 10, dial ID at 12, and zeros at 16 and
            // 18. The CRC is computed last because it covers bytes 4 to the end, including the
            // other header fields.
            private void setBackgroundHeader(byte[] converted, int dialId) {
                Endian.Little.putUint32(converted, 4, converted.length);
                Endian.Little.putUint16(converted, 8, 20);
                Endian.Little.putUint16(converted, 10, 1);
                Endian.Little.putUint32(converted, 12, dialId);
                Endian.Little.putUint16(converted, 16, 0);
                Endian.Little.putUint16(converted, 18, 0);
                int crc = new Crc32(converted, 4, converted.length - 4).getCrc();
                Endian.Little.putUint32(converted, 0, crc);
            }
        });
    }

    /**
     * Final background step: size check, then a push request carrying the file length and LCD
     * size.
     */
    private void pushBackground(final ClockDialPushController controller, final CustomClockDial.BackgroundCompatInfo compatInfo) {
        if (!isWorkingController(controller)) {
            return;
        }

        // check background length
        if (controller.file.length() > compatInfo.maxSize) {
            // finish, not support
            Log.w(TAG, "the background length=" + controller.file.length() + " > compatInfo.maxSize=" + compatInfo.maxSize + ", cannot push");
            // A file longer than compatInfo.maxSize is refused before any request reaches the
            // device.
            onPushError(controller, new UnsupportedOperationException("the background too large"));
            return;
        }

        // require push background
        FunDo.with(this).customClockDialRequirePushBackground(controller.file.length(), compatInfo.lcdW, compatInfo.lcdH).on(mConn).callbackOnMainThread(false)
                .enqueue(new Callback<Integer>() {
                    @Override
                    public void onDone(BluetoothLeDevice bluetoothLeDevice, Conn conn, Cmd cmd, List<Pkt> response, Integer result) {
                        Log.i(TAG, "pushBackground: customClockDialRequirePushBackground: " + result);
                        // Result 1 starts the flash transfer with dialId 0 and no switch or
                        // cleanup; 2 and 3 map to the same messages as the dial path.
                        if (result == null) {
                            onPushError(controller, new Exception("invalid response from device"));
                        } else if (result == 1) {
                            // device ready, start push flash
                            pushFlash(controller, 0, 0, false, false);
                        } else if (result == 2) {
                            onPushError(controller, new Exception("this clock dial already in use"));
                        } else if (result == 3) {
                            onPushError(controller, new Exception("device not enough storage space"));
                        } else {
                            onPushError(controller, new Exception("unknown error"));
                        }
                    }

                    @Override
                    public void onUnsupported(BluetoothLeDevice bluetoothLeDevice, Conn conn, Cmd cmd, List<Pkt> response) {
                        Log.w(TAG, "pushBackground: customClockDialRequirePushBackground: onUnsupported");
                        onPushError(controller, new UnsupportedOperationException("this device unsupported"));
                    }

                    @Override
                    public void onFailure(BluetoothLeDevice bluetoothLeDevice, Conn conn, Cmd cmd, Throwable throwable) {
                        Log.w(TAG, "pushBackground: customClockDialRequirePushBackground: onFailure: " + Utils.getThrowableMessage(throwable));
                        onPushError(controller, throwable);
                    }
                });
    }

    /**
     * Can be called from any thread. Both steps run on the other looper, in this order:
     * cancelInternal must see the controller as mController to send the device cancel, and
     * onPushCancelled then clears mController. For a stale controller, cancelInternal destroys it
     * and onPushCancelled returns without a callback.
     */
    public void cancel(final ClockDialPushController controller) {
        Log.d(TAG, "cancel");
        runOnOther(new Runnable() {
            @Override
            public void run() {
                // The device cancel is sent first; the user's onCancelled callback follows through
                // onPushCancelled.
                cancelInternal(controller);
                onPushCancelled(controller);
            }
        });
    }

    /**
     * Sends the device cancel only for the working controller; onPushError also calls it before
     * releasing mController.
     */
    private void cancelInternal(ClockDialPushController controller) {
        if (!isWorkingController(controller)) {
            return;
        }
        // The command is sent with waitResponse(false) and no callback, so its outcome never
        // affects the task state.
        FunDo.with(this).customClockDialCancelPush()
                .on(mConn)
                .waitResponse(false).callbackOnMainThread(false).enqueue();
    }

    /**
     * The default form destroys a stale controller, which is how late results of a cancelled or
     * failed task release its resources.
     */
    private boolean isWorkingController(ClockDialPushController controller) {
        return isWorkingController(controller, true);
    }

    /**
     * The terminal notifiers pass false because they have already called destroy themselves.
     */
    private boolean isWorkingController(ClockDialPushController controller, boolean destroyIfNotWorking) {
        if (controller != mController) {
            if (destroyIfNotWorking) {
                controller.destroy();
            }
            return false;
        }
        return true;
    }

    /**
     * Like the other notifiers, it always posts, even on the other looper, so user code runs after
     * the current stage step returns.
     */
    private void onPushValidating(final ClockDialPushController controller) {
        Log.v(TAG, "onValidating");
        if (!isWorkingController(controller)) {
            return;
        }
        if (controller.callback != null) {
            if (controller.callbackOnMainThread) {
                postOnMain(new Runnable() {
                    @Override
                    public void run() {
                        controller.callback.onValidating(controller);
                    }
                });
            } else {
                postOnOther(new Runnable() {
                    @Override
                    public void run() {
                        controller.callback.onValidating(controller);
                    }
                });
            }
        }
    }

    /**
     * Called once per task by each path, before the first device query.
     */
    private void onPushPreparing(final ClockDialPushController controller) {
        Log.v(TAG, "onPushPreparing");
        if (!isWorkingController(controller)) {
            return;
        }
        if (controller.callback != null) {
            if (controller.callbackOnMainThread) {
                postOnMain(new Runnable() {
                    @Override
                    public void run() {
                        controller.callback.onPreparing(controller);
                    }
                });
            } else {
                postOnOther(new Runnable() {
                    @Override
                    public void run() {
                        controller.callback.onPreparing(controller);
                    }
                });
            }
        }
    }

    /**
     * Progress for a stale controller is dropped; only changed percentages reach this point from
     * pushFlash, plus the final 100 after a switch.
     */
    private void onPushProgress(final ClockDialPushController controller, final int percent) {
        if (!isWorkingController(controller)) {
            return;
        }
        if (controller.callback != null) {
            if (controller.callbackOnMainThread) {
                postOnMain(new Runnable() {
                    @Override
                    public void run() {
                        controller.callback.onProgress(controller, percent);
                    }
                });
            } else {
                postOnOther(new Runnable() {
                    @Override
                    public void run() {
                        controller.callback.onProgress(controller, percent);
                    }
                });
            }
        }
    }

    /**
     * destroy runs for any controller, but only the working one clears mController and is
     * notified. After that mController no longer matches, so a second success for the same
     * controller is silent.
     */
    private void onPushSuccess(final ClockDialPushController controller) {
        Log.v(TAG, "onSuccess");
        controller.destroy();
        if (!isWorkingController(controller, false)) {
            return;
        }
        mController = null;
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
     * Clears mController only if the cancelled controller is still the working one; otherwise the
     * controller is just destroyed.
     */
    private void onPushCancelled(final ClockDialPushController controller) {
        Log.v(TAG, "onPushCancelled");
        controller.destroy();
        if (!isWorkingController(controller, false)) {
            return;
        }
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
     * For the working controller it sends the device cancel, releases mController, then notifies
     * once. Errors arriving later for the same controller, or for a stale one, only log and
     * destroy it.
     */
    private void onPushError(final ClockDialPushController controller, final Throwable t) {
        Log.w(TAG, "onError: " + Utils.getThrowableMessage(t));
        controller.destroy();
        if (!isWorkingController(controller, false)) {
            return;
        }
        // Must come before mController is cleared, since cancelInternal checks that the controller
        // is the working one.
        cancelInternal(controller);
        mController = null;
        if (controller.callback != null) {
            if (controller.callbackOnMainThread) {
                postOnMain(new Runnable() {
                    @Override
                    public void run() {
                        controller.callback.onError(controller, t);
                    }
                });
            } else {
                postOnOther(new Runnable() {
                    @Override
                    public void run() {
                        controller.callback.onError(controller, t);
                    }
                });
            }
        }
    }

    /**
     * Always posts, even when already on the main looper.
     */
    private void runOnMain(Runnable r) {
        if (r != null) {
            mMainHandler.post(r);
        }
    }

    /**
     * Runs inline only when there is no delay and the caller is already on the main looper;
     * otherwise it posts with the delay.
     */
    private void runOnMain(Runnable r, long delayMillis) {
        if (r != null) {
            if (delayMillis <= 0 && Looper.myLooper() == mMainHandler.getLooper()) {
                r.run();
            } else {
                mMainHandler.postDelayed(r, delayMillis);
            }
        }
    }

    /**
     * Always queues, so the runnable runs after the current message even on the main looper.
     */
    private void postOnMain(Runnable r) {
        if (r != null) {
            mMainHandler.post(r);
        }
    }

    private void postOnMain(Runnable r, long delayMillis) {
        if (r != null) {
            mMainHandler.postDelayed(r, delayMillis);
        }
    }

    /**
     * Removes only pending posts of this exact Runnable instance.
     */
    private void cancelOnMain(Runnable r) {
        if (r != null) {
            mMainHandler.removeCallbacks(r);
        }
    }

    /**
     * Inline when already on the other looper, so stage code calling it from there continues
     * synchronously; from any other thread it is posted.
     */
    private void runOnOther(Runnable r) {
        if (r != null) {
            if (Looper.myLooper() != mOtherHandler.getLooper()) {
                mOtherHandler.post(r);
            } else {
                r.run();
            }
        }
    }

    /**
     * A delay above zero always posts, even on the other looper.
     */
    private void runOnOther(Runnable r, long delayMillis) {
        if (r != null) {
            if (delayMillis <= 0 && Looper.myLooper() == mOtherHandler.getLooper()) {
                r.run();
            } else {
                mOtherHandler.postDelayed(r, delayMillis);
            }
        }
    }

    /**
     * Always queues, so user callbacks run after the current stage step returns.
     */
    private void postOnOther(Runnable r) {
        if (r != null) {
            mOtherHandler.post(r);
        }
    }

    private void postOnOther(Runnable r, long delayMillis) {
        if (r != null) {
            mOtherHandler.postDelayed(r, delayMillis);
        }
    }

    /**
     * Removes only queued posts of this exact Runnable instance from the other looper.
     */
    private void cancelOnOther(Runnable r) {
        if (r != null) {
            mOtherHandler.removeCallbacks(r);
        }
    }

}
