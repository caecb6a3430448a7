// Stand-in for advancedluban (me.shaohui.advancedluban.Luban): a small working image compressor
// that meets a target size. The image is written as a JPEG (Bitmap.compress) into the cache dir,
// with the quality lowered step by step until the file is at most the max size (KB; 0 means no
// limit) or the quality can go no lower. The stand-in has this one way of compressing, whatever the
// gear. The work runs in the background; the listener is called on the main thread.
package me.shaohui.advancedluban;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Luban {
    private static final int FIRST_QUALITY = 90;
    private static final int QUALITY_STEP = 10;

    private final File cacheDir;
    private final File source;
    private int maxSizeKb;

    private Luban(Context context, File source) {
        this.cacheDir = new File(context.getCacheDir(), "advancedluban");
        this.source = source;
    }

    public static Luban compress(Context context, File file) {
        return new Luban(context, file);
    }

    public Luban putGear(int gear) {
        return this;
    }

    public Luban setMaxSize(int maxSizeKb) {
        this.maxSizeKb = maxSizeKb;
        return this;
    }

    public void launch(final OnCompressListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        listener.onStart();
        new Thread(() -> {
            try {
                final File file = compress();
                main.post(() -> listener.onSuccess(file));
            } catch (IOException | RuntimeException e) {
                main.post(() -> listener.onError(e));
            }
        }, "Luban").start();
    }

    private File compress() throws IOException {
        Bitmap bitmap;
        try (InputStream in = new FileInputStream(source)) {
            bitmap = BitmapFactory.decodeStream(in);
        }
        if (bitmap == null) {
            throw new IOException("not an image: " + source);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            int quality = FIRST_QUALITY;
            do {
                bytes.reset();
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bytes);
                quality -= QUALITY_STEP;
            } while (maxSizeKb > 0 && bytes.size() > maxSizeKb * 1024L && quality > 0);
        } finally {
            bitmap.recycle();
        }
        if (!cacheDir.isDirectory() && !cacheDir.mkdirs()) {
            throw new IOException("mkdirs failed: " + cacheDir);
        }
        File target = new File(cacheDir, System.nanoTime() + ".jpg");
        try (OutputStream out = new FileOutputStream(target)) {
            bytes.writeTo(out);
        }
        return target;
    }
}
