// Stand-in for xUtils' HTTP module (com.lidroid.xutils.HttpUtils): a small working HTTP client on
// OkHttp. Requests run in the background and their callbacks on the main thread; the body text (or
// the downloaded file) is the result, a failed or non-2xx request calls onFailure. URLs pass
// through the app's base-URL setting, as every request of the app does.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.pelrinor.weloopbtsmartdevice.net.BaseUrlSetting;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class HttpUtils {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private int timeout = 15000;
    private int soTimeout = 15000;

    public HttpUtils configTimeout(int timeout) {
        this.timeout = timeout;
        return this;
    }

    public HttpUtils configSoTimeout(int soTimeout) {
        this.soTimeout = soTimeout;
        return this;
    }

    public <T> void send(HttpRequest.HttpMethod method, String url, RequestCallBack<T> callBack) {
        send(method, url, null, callBack);
    }

    /**
     * Nothing is returned, unlike xUtils, whose send gives back an HttpHandler that can cancel the
     * request, so a request here cannot be stopped once it is sent.
     */
    public <T> void send(HttpRequest.HttpMethod method, String url, RequestParams params, final RequestCallBack<T> callBack) {
        RequestBody body = params != null ? params.toRequestBody()
                : method == HttpRequest.HttpMethod.POST ? RequestBody.create(null, new byte[0]) : null;
        run(url, method.name(), body, callBack, new Reader<T>() {
            @SuppressWarnings("unchecked")
            @Override
            public T read(ResponseBody responseBody) throws IOException {
                return (T) responseBody.string();
            }
        });
    }

    public void download(String url, final String target, final RequestCallBack<File> callBack) {
        run(url, "GET", null, callBack, new Reader<File>() {
            @Override
            public File read(ResponseBody responseBody) throws IOException {
                File file = new File(target);
                File dir = file.getParentFile();
                if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("mkdirs failed: " + dir);
                }
                final long total = responseBody.contentLength();
                long current = 0;
                try (InputStream in = responseBody.byteStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                        current += n;
                        final long loaded = current;
                        // A progress call is posted for every buffer read, up to 8192 bytes each,
                        // while xUtils spaces these calls by the callback's rate.
                        MAIN.post(() -> callBack.onLoading(total, loaded, false));
                    }
                }
                return file;
            }
        });
    }

    private interface Reader<T> {
        T read(ResponseBody body) throws IOException;
    }

    private <T> void run(final String url, final String method, final RequestBody body,
                         final RequestCallBack<T> callBack, final Reader<T> reader) {
        final OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                .readTimeout(soTimeout, TimeUnit.MILLISECONDS)
                .build();
        MAIN.post(callBack::onStart);
        // Each request gets its own new thread and OkHttp client, so any number of requests run at
        // once, whereas xUtils queues them on a shared pool of a few threads.
        new Thread(() -> {
            try {
                Request request = new Request.Builder().url(BaseUrlSetting.url(url)).method(method, body).build();
                try (Response response = client.newCall(request).execute()) {
                    if (!response.isSuccessful()) {
                        String msg = response.code() + " " + response.message();
                        fail(callBack, new HttpException(msg, null), msg);
                        return;
                    }
                    final ResponseInfo<T> info = new ResponseInfo<>(reader.read(response.body()));
                    MAIN.post(() -> callBack.onSuccess(info));
                }
            } catch (IOException | RuntimeException e) {
                fail(callBack, new HttpException(e.toString(), e), e.toString());
            }
        }, "HttpUtils").start();
    }

    private static void fail(final RequestCallBack<?> callBack, final HttpException error, final String msg) {
        MAIN.post(() -> callBack.onFailure(error, msg));
    }
}
