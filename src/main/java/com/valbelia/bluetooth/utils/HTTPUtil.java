/*
 * Every public method ends up in download, which opens one connection, checks the status, then
 * copies the body into an OutputStream. The wrappers differ only in where the bytes go: a
 * ByteArrayOutputStream for text or byte arrays, or a temporary file that is renamed into place
 * once it is complete. Every call blocks the calling thread until the whole body is read or a
 * timeout fires.
 */
package com.valbelia.bluetooth.utils;

import android.content.Context;

import com.obvelio.fundo.Utils;
import com.obvelio.utils.FileUtils;
import com.pelrinor.weloopbtsmartdevice.net.BaseUrlSetting;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain blocking HTTP GETs for the SDK's server calls: a text reply, or a file into memory, a stream
 * or a local file. A reply status other than 2xx throws an IOException.
 */
public class HTTPUtil {
    private static final String TAG = "HTTPUtil";
    /**
     * Both timeouts are in milliseconds, as HttpURLConnection expects: 15 s to connect, and 30 s
     * of silence while reading.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    public static String sendGet(String url) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The whole body is buffered in memory before it is decoded, so the method suits short
        // replies only.
        download(url, out, true);
        return new String(out.toByteArray(), Utils.UTF_8);
    }

    public static byte[] downFile(String url) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        download(url, out, true);
        return out.toByteArray();
    }

    /**
     * Downloads into the app's cache dir and returns the local path.
     */
    public static String downFileForBK(Context context, String url) throws IOException {
        // The name is fixed, so each call replaces the file left by the last one.
        File dst = new File(context.getCacheDir(), "FunDoSDK/BK.bin");
        downloadToFile(url, dst);
        return dst.getAbsolutePath();
    }

    /**
     * Writes to a ".tmp" file beside dst and renames it, so a failed download leaves no partial
     * dst behind.
     */
    public static void downloadToFile(String url, File dst) throws IOException {
        File dir = dst.getParentFile();
        // mkdirs failing counts as an error only when the directory is still missing afterwards.
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("mkdirs failed: " + dir);
        }
        File tmp = new File(dst.getPath() + ".tmp");
        // closeOut is true, so download closes this FileOutputStream before the rename below.
        download(url, new FileOutputStream(tmp), true);
        // && binds tighter than ||, so this reads (exists && !delete) || !renameTo: the rename
        // runs only after any old dst has been deleted.
        if (dst.exists() && !dst.delete() || !tmp.renameTo(dst)) {
            tmp.delete();
            throw new IOException("rename failed: " + tmp + " to " + dst);
        }
    }

    public static void download(String url, OutputStream out, boolean closeOut) throws IOException {
        HttpURLConnection conn = null;
        InputStream in = null;
        try {
            Log.d(TAG, "GET " + url);
            // The connection opens BaseUrlSetting.url(url), not url itself, while the log line and
            // the error message show the url as passed in.
            conn = (HttpURLConnection) new URL(BaseUrlSetting.url(url)).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            // getResponseCode sends the request and waits for the status, so the connect and read
            // timeouts both apply here.
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + conn.getResponseMessage() + ": " + url);
            }
            in = conn.getInputStream();
            byte[] buf = new byte[8192];
            int n;
            // read returns -1 at the end of the stream, which ends the loop; a buffer that is not
            // empty never gets 0.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            out.flush();
        } finally {
            // The finally block runs on success and on every throw; with closeOut false the caller
            // keeps ownership of out and must close it.
            FileUtils.close(in);
            if (closeOut) {
                FileUtils.close(out);
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
