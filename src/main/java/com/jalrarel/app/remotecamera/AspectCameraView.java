/*
 * Opens the camera chosen by mCameraId, reads its preview size to fix mAspectRatio, and sizes the
 * view in onMeasure to that ratio. The preview starts only when both a camera is open and the
 * surface exists, so openCamera and surfaceCreated each start it when the other came first.
 * Pausing, destroying or losing the surface releases the camera; onResume or a new surface opens
 * it again. takePicture hands the JPEG bytes to savePicture, which writes them through MediaStore.
 */
package com.jalrarel.app.remotecamera;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.valbelia.bluetooth.utils.Log;

import java.io.OutputStream;

/**
 * Camera preview (android.hardware.Camera on a SurfaceView) that keeps the preview's aspect ratio.
 * The camera is open between onResume and onPause; a picture taken is saved as a JPEG in the
 * phone's gallery (DCIM/Camera).
 */
public class AspectCameraView extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = AspectCameraView.class.getSimpleName();

    private Camera mCamera;
    /**
     * Index for Camera.open, from 0 to getNumberOfCameras() - 1; kept across a pause, so resume
     * reopens the same camera.
     */
    private int mCameraId = 0;
    /**
     * True between surfaceCreated and surfaceDestroyed; a preview can only be started while it
     * holds.
     */
    private boolean mSurfaceReady;
    /** Preview height / width in portrait, 0 until a camera is open. */
    private float mAspectRatio;

    public AspectCameraView(Context context) {
        this(context, null);
    }

    public AspectCameraView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectCameraView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Surface callbacks, together with onResume, are what open the camera and start the
        // preview.
        getHolder().addCallback(this);
    }

    public void onResume() {
        openCamera();
    }

    public void onPause() {
        releaseCamera();
    }

    public void onDestroy() {
        releaseCamera();
        // Without this the holder would keep calling back into a view that is gone.
        getHolder().removeCallback(this);
    }

    /**
     * Goes to the next camera (back, front...), when the phone has more than one.
     */
    public void switchCamera() {
        int count = Camera.getNumberOfCameras();
        if (count < 2) {
            return;
        }
        releaseCamera();
        // E.g. with 2 cameras the index goes 0, 1, 0; with 3 it goes 0, 1, 2, 0.
        mCameraId = (mCameraId + 1) % count;
        openCamera();
    }

    public void takePicture() {
        if (mCamera == null) {
            Log.w(TAG, "takePicture: no camera open");
            return;
        }
        // Only the JPEG callback is given; shutter and raw callbacks are null.
        mCamera.takePicture(null, null, (data, camera) -> {
            savePicture(data);
            // The preview stops with each picture.
            if (mCamera != null) {
                mCamera.startPreview();
            }
        });
    }

    private void openCamera() {
        // Calling it twice is harmless, so onResume and surfaceCreated may both open.
        if (mCamera != null) {
            return;
        }
        try {
            mCamera = Camera.open(mCameraId);
            // Turns the preview to portrait for display only; saved pictures are not rotated here.
            mCamera.setDisplayOrientation(90);
            Camera.Size size = mCamera.getParameters().getPreviewSize();
            if (size != null && size.height > 0) {
                // The sensor is landscape, the preview is turned to portrait.
                mAspectRatio = (float) size.width / size.height;
                requestLayout();
            }
            // With no surface yet the preview waits for surfaceCreated.
            if (mSurfaceReady) {
                startPreview();
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "openCamera " + mCameraId + ": " + e);
            // Camera.open throws RuntimeException when the camera is busy or missing; leaving null
            // makes takePicture and releaseCamera do nothing.
            mCamera = null;
        }
    }

    private void startPreview() {
        try {
            // The display must be set before startPreview, or no frames are shown.
            mCamera.setPreviewDisplay(getHolder());
            mCamera.startPreview();
        } catch (Exception e) {
            Log.w(TAG, "startPreview: " + e);
        }
    }

    private void releaseCamera() {
        if (mCamera != null) {
            // Preview is stopped before release, and the field is cleared so a second release does
            // nothing.
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    private void savePicture(byte[] data) {
        ContentValues values = new ContentValues();
        // The name comes from the current time in ms, so two pictures in the same ms share a name.
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_" + System.currentTimeMillis() + ".jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The RELATIVE_PATH column exists only from Android Q on; earlier versions skip it.
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/Camera");
        }
        ContentResolver resolver = getContext().getContentResolver();
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // insert returns null when no entry could be made, and then nothing is written.
        if (uri == null) {
            Log.w(TAG, "savePicture: no media entry");
            return;
        }
        try (OutputStream out = resolver.openOutputStream(uri)) {
            out.write(data);
            Log.i(TAG, "savePicture: " + uri);
        } catch (Exception e) {
            Log.w(TAG, "savePicture: " + e);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (mAspectRatio > 0 && width > 0) {
            // E.g. ratio 1.78 and width 1080 want height 1920: a height of 0 or 1920 or more takes
            // 1920; with only 1500 the width shrinks to (int) (1500 / 1.78) = 843 instead.
            int wanted = (int) (width * mAspectRatio);
            if (height == 0 || wanted <= height) {
                height = wanted;
            } else {
                width = (int) (height / mAspectRatio);
            }
        }
        // Before a camera is open the ratio is 0 and the spec sizes are used unchanged.
        setMeasuredDimension(width, height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceReady = true;
        if (mCamera == null) {
            // After surfaceDestroyed released the camera, a new surface reopens it here.
            openCamera();
        } else {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceReady = false;
        // The camera cannot keep previewing without a surface, so it is released, not just
        // stopped.
        releaseCamera();
    }
}
