/*
 * Runs the vendor API classes through NetManager against a VendorServer started from its default
 * data. The server's base URL is set as the BaseUrlSetting system property so that requests reach
 * it. For each call, run() sets the parameters, starts the request and then polls and idles the
 * main looper until the listener's onFinally fires. Each test checks the parsed reply and the
 * query or form body the server recorded. A final test checks that with the server down the error
 * path runs instead.
 */
package com.valbelia.fundo.net.subapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pelrinor.weloopbtsmartdevice.net.BaseUrlSetting;
import com.valbelia.fundo.entity.BaseDialResponse;
import com.valbelia.fundo.entity.DialModel;
import com.valbelia.fundo.netmanager.BaseApi;
import com.valbelia.fundo.netmanager.NetManager;
import com.valbelia.fundo.netmanager.interfaces.NetWorkInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.server.VendorServer;

/**
 * The vendor API classes run through NetManager, with the base-URL setting on, against the local
 * server: each reply comes back into its model, and with the server down the listener's error path
 * runs.
 */
@RunWith(RobolectricTestRunner.class)
public class VendorApiTest {
    /**
     * Started fresh before every test and closed after it, so requests recorded by one test never
     * appear in another.
     */
    private VendorServer server;

    /** What NetManager handed the listener on the main thread. */
    private static final class Result<T> implements NetWorkInterface<T> {
        T success;
        Throwable error;
        boolean finished;

        @Override public void onPrepare() { }
        @Override public void onSuccess(T t) { success = t; }
        @Override public void onError(Throwable e) { error = e; }
        @Override public void onCancel(Exception e) { }
        @Override public void onComplete() { }
        @Override public void onFinally() { finished = true; }
    }

    @Before
    public void startServer() throws IOException {
        server = VendorServer.start(new File(VendorServer.DEFAULT_DATA));
        System.setProperty(BaseUrlSetting.PROPERTY, server.baseUrl());
    }

    @After
    public void stopServer() {
        server.close();
        // The property is process-wide, so clearing it keeps later tests from being routed to a
        // server that has already stopped.
        System.clearProperty(BaseUrlSetting.PROPERTY);
    }

    private static <T> Result<T> run(BaseApi<T> api, Map<String, String> params) throws InterruptedException {
        api.setParamsMap(params);
        Result<T> result = new Result<>();
        NetManager.doHttp(api, result);
        // The loop polls at most 500 times with a 10 ms sleep each time, about five seconds in
        // total, and idles the main looper so posted callbacks get to run.
        for (int i = 0; i < 500 && !result.finished; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // onFinally is the only callback that sets finished, so a request that never completes
        // fails here instead of returning nulls.
        assertTrue("no answer from NetManager", result.finished);
        return result;
    }

    @Test
    public void dialListComesBackAsDialModels() throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("adaptiveNumber", "564");

        BaseDialResponse<List<DialModel>> reply = run(new GetDialListApi(), params).success;

        assertTrue(reply.getSuccess());
        assertEquals(2, reply.getData().size());
        assertEquals(Integer.valueOf(240), reply.getData().get(0).getWidth());
        // The server records each request under its host and path, and the query shows the
        // parameter map sent as a query string.
        assertEquals("adaptiveNumber=564", server.received("api.vendor.example/uniapi/dial/getDialAdaptives").get(0).query);
    }

    @Test
    public void dialDetailComesBackAsADialModel() throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("dialPanelId", "1001");

        BaseDialResponse<DialModel> reply = run(new GetDialDetailApi(), params).success;

        assertEquals("1001", reply.getData().getDialPanelId());
        assertEquals("dialPanelId=1001", server.received("api.vendor.example/uniapi/dial/getDialPanel").get(0).query);
    }

    @Test
    public void deviceInfoUploadPostsTheForm() throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("deviceMac", "AA:BB:CC:DD:EE:FF");

        BaseDialResponse<String> reply = run(new UploadDeviceInfoApi(), params).success;

        assertEquals("saved", reply.getData());
        VendorServer.Received upload = server.received("api.vendor.example/uniapi/manage/uploadDeviceInfo").get(0);
        assertEquals("POST", upload.method);
        // The form body is URL-encoded, so every ":" in the MAC address becomes %3A.
        assertEquals("deviceMac=AA%3ABB%3ACC%3ADD%3AEE%3AFF", upload.bodyText());
    }

    @Test
    public void serverDownRunsTheErrorPath() throws Exception {
        // Closed before the call, so the connection fails and only onError receives a value.
        server.close();

        Result<BaseDialResponse<List<DialModel>>> result = run(new GetDialListApi(), new HashMap<>());

        assertTrue(result.error instanceof IOException);
        assertEquals(null, result.success);
    }
}
