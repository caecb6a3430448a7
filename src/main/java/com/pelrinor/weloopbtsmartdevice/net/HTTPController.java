/*
 * Fetches a URL's body as a string on a new thread per call, through one shared OkHttp client
 * whose interceptor applies the base-URL rewrite. It posts the text, or null on any failure, to
 * the caller's Handler under the given what. Until open() has supplied a Context the connectivity
 * check is skipped, and every call goes to the network.
 */
package com.pelrinor.weloopbtsmartdevice.net;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.valbelia.bluetooth.utils.Log;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Fetches a page as text off the main thread and hands it to a Handler.
 */
public class HTTPController {
    private static final String TAG = "HTTPController";
    private static HTTPController instance;

    /**
     * Shared by all calls of the singleton; the 15 s limits bound both connecting and each read,
     * so a stalled server ends in an IOException and a null result.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .addInterceptor(BaseUrlSetting.interceptor())
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build();
    private Context context;

    /**
     * Creates the one instance lazily; synchronized so concurrent first calls all get the same
     * object.
     */
    public static synchronized HTTPController getInstance() {
        if (instance == null) {
            instance = new HTTPController();
        }
        return instance;
    }

    /** Binds the controller to the app; requests are only sent while a network is connected. */
    public void open(Context context) {
        // The application context is kept so the long-lived singleton holds no reference to an
        // activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Sends message what to the handler with the page text as obj, or null when the page could
     * not be fetched.
     */
    public void getNetworkStringData(final String url, final Handler handler, final int what) {
        // With no network the handler is told at once, from the caller's thread, with obj null,
        // the same message a failed fetch produces.
        if (context != null && !NetWorkUtils.isNetConnected(context)) {
            handler.obtainMessage(what, null).sendToTarget();
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                String text = null;
                // try-with-resources closes the response, and with it the body, on every path.
                try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
                    ResponseBody body = response.body();
                    // A non-2xx status or a missing body leaves text null, just as an IOException
                    // does.
                    if (response.isSuccessful() && body != null) {
                        text = body.string();
                    }
                } catch (IOException e) {
                    Log.w(TAG, "getNetworkStringData: " + url + ": " + e);
                }
                // Sent from the worker thread and delivered on the handler's own looper, so a
                // main-thread handler may touch views when it receives it.
                Message message = handler.obtainMessage(what, text);
                message.sendToTarget();
            }
        }, TAG).start();
    }
}
