/*
 * Callers choose one of the four ways to get images, may turn on compression first, and must
 * forward every activity result to onActivityResult. The outcome then arrives through the
 * TakeResultListener.
 */
package com.pelrinor.takephoto.app;

import android.content.Intent;
import android.net.Uri;

import com.pelrinor.takephoto.compress.CompressConfig;
import com.pelrinor.takephoto.model.CropOptions;
import com.pelrinor.takephoto.model.TResult;

/**
 * Takes a photo with the camera or picks images from the gallery, crops and compresses them if
 * asked, and hands the result to its {@link TakeResultListener}. The activity that uses it passes
 * its onActivityResult on to {@link #onActivityResult}.
 */
public interface TakePhoto {

    /** Picks up to limit images from the gallery. */
    void onPickMultiple(int limit);

    /** Takes a photo with the camera into outPutUri. */
    void onPickFromCapture(Uri outPutUri);

    /** Takes a photo with the camera and crops it into outPutUri. */
    void onPickFromCaptureWithCrop(Uri outPutUri, CropOptions options);

    /** Picks an image from the gallery and crops it into outPutUri. */
    void onPickFromGalleryWithCrop(Uri outPutUri, CropOptions options);

    /** Compresses the images before they are handed on (config null: no compression). */
    void onEnableCompress(CompressConfig config, boolean showCompressDialog);

    /**
     * Must receive every result of the host activity; TakePhotoImpl ignores request codes it did
     * not start.
     */
    void onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * TakePhotoImpl passes null to takeFail when nothing was produced, and the images finished so
     * far when compression fails.
     */
    interface TakeResultListener {
        void takeSuccess(TResult result);

        void takeFail(TResult result, String msg);

        void takeCancel();
    }
}
