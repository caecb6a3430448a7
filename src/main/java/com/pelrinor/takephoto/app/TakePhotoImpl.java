/*
 * Runs photo capture, gallery picking, cropping and optional compression as chains of activity
 * results. Each entry method stores its target Uri, crop options or pick limit in fields, then
 * starts an activity with one of its own request codes. The host activity must forward its results
 * to onActivityResult, which may start the next step (a capture or a gallery pick goes on to a
 * crop) or reach handOn. handOn either calls takeSuccess directly or compresses the images one at
 * a time and then calls it. The fields are shared by every flow and overwritten by each new start,
 * so only one flow can be in progress at a time.
 */
package com.pelrinor.takephoto.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.pelrinor.takephoto.compress.CompressConfig;
import com.pelrinor.takephoto.model.CropOptions;
import com.pelrinor.takephoto.model.TImage;
import com.pelrinor.takephoto.model.TResult;
import com.valbelia.bluetooth.utils.Log;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import me.shaohui.advancedluban.Luban;
import me.shaohui.advancedluban.OnCompressListener;

/**
 * TakePhoto through Android's intents: the camera (ACTION_IMAGE_CAPTURE), the gallery
 * (ACTION_GET_CONTENT, images copied into the app's cache), the system cropper or uCrop, and Luban
 * for compression. Each result is handed to the listener once.
 */
public class TakePhotoImpl implements TakePhoto {
    private static final String TAG = "TakePhotoImpl";

    /**
     * onActivityResult acts only on these codes, plus UCrop.REQUEST_CROP while ownCropping is set;
     * every other result is ignored, so the host activity must not use these values for its own
     * requests.
     */
    private static final int REQUEST_CAPTURE = 1001;
    private static final int REQUEST_CAPTURE_THEN_CROP = 1002;
    private static final int REQUEST_GALLERY_THEN_CROP = 1003;
    private static final int REQUEST_PICK_MULTIPLE = 1004;
    private static final int REQUEST_SYSTEM_CROP = 1005;

    private final Activity activity;
    private final TakeResultListener listener;
    private CompressConfig compressConfig;
    private CropOptions cropOptions;
    /**
     * Final destination, taken as a file path: the camera writes here directly when there is no
     * crop, and both croppers write here; its getPath() is what gets reported.
     */
    private Uri outPutUri;
    /**
     * Content Uri of the temporary capture file that a later crop reads from; it is only set by
     * onPickFromCaptureWithCrop.
     */
    private Uri captureUri;
    /**
     * Upper bound on kept picks; picked treats any value below 1 as 1.
     */
    private int pickLimit;
    /** True while uCrop, started here, has not answered (its request code is shared with the activity's own crops). */
    private boolean ownCropping;

    public TakePhotoImpl(Activity activity, TakeResultListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void onPickMultiple(int limit) {
        // A limit of 3 allows multi-select and keeps at most three images; a limit of 0 or 1 asks
        // for a single image.
        pickLimit = limit;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, limit > 1);
        activity.startActivityForResult(intent, REQUEST_PICK_MULTIPLE);
    }

    @Override
    public void onPickFromCapture(Uri outPutUri) {
        this.outPutUri = outPutUri;
        // The camera app gets a FileProvider content Uri for the same file; the authority is
        // packageName + ".fileprovider", and getUriForFile throws IllegalArgumentException if that
        // provider's configured paths do not cover the file.
        capture(FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", new File(outPutUri.getPath())), REQUEST_CAPTURE);
    }

    @Override
    public void onPickFromCaptureWithCrop(Uri outPutUri, CropOptions options) {
        this.outPutUri = outPutUri;
        this.cropOptions = options;
        // The camera writes to a new cache file rather than outPutUri, because the crop writes
        // outPutUri afterwards.
        captureUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", cacheFile("capture"));
        capture(captureUri, REQUEST_CAPTURE_THEN_CROP);
    }

    @Override
    public void onPickFromGalleryWithCrop(Uri outPutUri, CropOptions options) {
        this.outPutUri = outPutUri;
        this.cropOptions = options;
        activity.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_GALLERY_THEN_CROP);
    }

    @Override
    public void onEnableCompress(CompressConfig config, boolean showCompressDialog) {
        // A null config turns compression off, because handOn only checks for null; the setting
        // stays in force for later results.
        compressConfig = config;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean ours = requestCode == REQUEST_CAPTURE || requestCode == REQUEST_CAPTURE_THEN_CROP
                || requestCode == REQUEST_GALLERY_THEN_CROP || requestCode == REQUEST_PICK_MULTIPLE
                || requestCode == REQUEST_SYSTEM_CROP || (requestCode == UCrop.REQUEST_CROP && ownCropping);
        if (!ours) {
            return;
        }
        // ownCropping is cleared before the result code is checked, so a cancelled or failed uCrop
        // run still releases the shared request code.
        if (requestCode == UCrop.REQUEST_CROP) {
            ownCropping = false;
        }
        if (resultCode == UCrop.RESULT_ERROR && requestCode == UCrop.REQUEST_CROP) {
            // String.valueOf turns a null error into the text "null", so the message is never
            // null.
            listener.takeFail(null, String.valueOf(UCrop.getError(data)));
            return;
        }
        // Any other result that is not OK is reported as a cancel, including a system crop that
        // fails.
        if (resultCode != Activity.RESULT_OK) {
            listener.takeCancel();
            return;
        }
        try {
            switch (requestCode) {
                case REQUEST_CAPTURE:
                    // The camera wrote straight into outPutUri's file, so that path is the result.
                    handOn(pathsOf(outPutUri));
                    break;
                case REQUEST_CAPTURE_THEN_CROP:
                    crop(captureUri);
                    break;
                case REQUEST_GALLERY_THEN_CROP:
                    // The gallery returns a single image in getData(); a null Uri fails inside
                    // crop and ends up in the catch below.
                    crop(data.getData());
                    break;
                case REQUEST_PICK_MULTIPLE:
                    handOn(picked(data));
                    break;
                default: // a crop, own or the system's
                    handOn(pathsOf(outPutUri));
                    break;
            }
        } catch (IOException | RuntimeException e) {
            // IOExceptions come from copying a pick into the cache, and RuntimeExceptions from
            // missing intent data or FileProvider paths; both are reported with a null result.
            Log.w(TAG, "onActivityResult(" + requestCode + "): " + e, e);
            listener.takeFail(null, e.getMessage());
        }
    }

    private void capture(Uri target, int requestCode) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, target);
        // The write grant lets the camera app write through the content Uri it receives.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, requestCode);
    }

    private void crop(Uri source) {
        if (cropOptions.isWithOwnCrop()) {
            UCrop crop = UCrop.of(source, outPutUri);
            // Aspect ratio and maximum size are applied only when both values are positive;
            // otherwise uCrop keeps its defaults.
            if (cropOptions.getAspectX() > 0 && cropOptions.getAspectY() > 0) {
                crop.withAspectRatio(cropOptions.getAspectX(), cropOptions.getAspectY());
            }
            if (cropOptions.getOutputX() > 0 && cropOptions.getOutputY() > 0) {
                crop.withMaxResultSize(cropOptions.getOutputX(), cropOptions.getOutputY());
            }
            // The flag must be set before start so that onActivityResult accepts the uCrop answer.
            ownCropping = true;
            crop.start(activity);
        } else {
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setDataAndType(source, "image/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.putExtra("crop", "true");
            intent.putExtra("aspectX", cropOptions.getAspectX());
            intent.putExtra("aspectY", cropOptions.getAspectY());
            intent.putExtra("outputX", cropOptions.getOutputX());
            intent.putExtra("outputY", cropOptions.getOutputY());
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outPutUri);
            // With return-data false, the system cropper writes to EXTRA_OUTPUT instead of putting
            // the bitmap into the result intent.
            intent.putExtra("return-data", false);
            activity.startActivityForResult(intent, REQUEST_SYSTEM_CROP);
        }
    }

    /** The images a gallery pick returned (at most pickLimit), each as a file of its own. */
    private List<String> picked(Intent data) throws IOException {
        List<Uri> uris = new ArrayList<>();
        // Multi-select answers arrive in ClipData and a single pick in getData(); if there are
        // neither, the list is empty and handOn reports an empty success.
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                uris.add(clip.getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        List<String> paths = new ArrayList<>();
        // With 5 picks and pickLimit 3, only the first three are copied; with pickLimit 0, only
        // the first one is.
        for (int i = 0; i < uris.size() && i < Math.max(1, pickLimit); i++) {
            paths.add(fileOf(uris.get(i)));
        }
        return paths;
    }

    private List<String> pathsOf(Uri uri) {
        List<String> paths = new ArrayList<>();
        paths.add(uri.getPath());
        return paths;
    }

    /** A file Uri's path; other Uris are copied into the cache first. */
    private String fileOf(Uri uri) throws IOException {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        // Each content Uri gets its own cache file, so later steps and the listener always receive
        // file paths.
        File file = cacheFile("pick");
        try (InputStream in = activity.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            // A null stream becomes an IOException, which onActivityResult reports through
            // takeFail.
            if (in == null) {
                throw new IOException("cannot read " + uri);
            }
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
        return file.getPath();
    }

    private File cacheFile(String prefix) {
        // The external cache is used when present, otherwise the internal one, always under a
        // "takephoto" subfolder.
        File dir = new File(activity.getExternalCacheDir() != null ? activity.getExternalCacheDir() : activity.getCacheDir(), "takephoto");
        dir.mkdirs();
        // nanoTime keeps successive names apart, giving for example capture_<nanos>.jpg and
        // pick_<nanos>.jpg.
        return new File(dir, prefix + "_" + System.nanoTime() + ".jpg");
    }

    /** Hands the images on, compressed first when compression is on. */
    private void handOn(List<String> paths) {
        List<TImage> images = new ArrayList<>();
        if (compressConfig == null) {
            for (String path : paths) {
                images.add(new TImage(path));
            }
            listener.takeSuccess(TResult.of(images));
            return;
        }
        compressNext(paths, images);
    }

    private void compressNext(final List<String> paths, final List<TImage> images) {
        // images.size() acts as the index of the next path. With three paths, the method runs four
        // times and the fourth call reports success; with an empty list, it succeeds at once.
        if (images.size() == paths.size()) {
            listener.takeSuccess(TResult.of(images));
            return;
        }
        Luban.compress(activity, new File(paths.get(images.size())))
                .setMaxSize(compressConfig.getMaxSize() / 1024)
                .launch(new OnCompressListener() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onSuccess(File file) {
                        images.add(new TImage(file.getPath()));
                        // The next image starts only after this one succeeds, which keeps the
                        // results in input order.
                        compressNext(paths, images);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.w(TAG, "compress: " + e, e);
                        // The first error stops the chain, and the listener receives the images
                        // finished so far.
                        listener.takeFail(TResult.of(images), e.getMessage());
                    }
                });
    }
}
