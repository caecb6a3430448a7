/*
 * Starts a local VendorServer before each test and points the base-URL system property at it, so
 * requests the app code addresses to its own hosts end up on that server. Each test then checks
 * both the reply and the server's record of the requests it received. The property is cleared
 * after the server closes, so later tests do not inherit the redirection. One test calls the
 * blocking plain-HTTP helper directly; the other goes through HTTPController, which answers on a
 * Handler, so that test must pump the main looper until the reply arrives.
 */
package com.pelrinor.weloopbtsmartdevice.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.valbelia.bluetooth.utils.HTTPUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;

import standin.server.VendorServer;

/**
 * The base-URL setting at its plain-HTTP joints: with it on, a request to a host or the fixed IP
 * address the code names reaches the local server, and the links the server hands out lead back
 * to it. (The OkHttp joints are exercised by the API tests.)
 */
@RunWith(RobolectricTestRunner.class)
public class BaseUrlSettingTest {
    private VendorServer server;

    @Before
    public void startServer() throws IOException {
        // Serves from the default data folder, which holds the replies the assertions compare
        // against.
        server = VendorServer.start(new File(VendorServer.DEFAULT_DATA));
        // The value comes from the running server, so it can only be set after start().
        System.setProperty(BaseUrlSetting.PROPERTY, server.baseUrl());
    }

    @After
    public void stopServer() {
        server.close();
        System.clearProperty(BaseUrlSetting.PROPERTY);
    }

    @Test
    public void plainHttpHelperReachesTheLocalServer() throws Exception {
        // The URL names the vendor host over https, yet the assertions below show the request
        // reached the local server.
        JSONObject reply = new JSONObject(HTTPUtil.sendGet("https://api.vendor.example/uniapi/agps/uri?type=1"));

        assertTrue(reply.getBoolean("success"));
        // received() is looked up by host plus path, so the query string is checked on its own;
        // index 0 is the first request to that path.
        assertEquals("type=1", server.received("api.vendor.example/uniapi/agps/uri").get(0).query);
        // The reply's data field is itself a link, and downloading it shows that links the server
        // hands out lead back to it.
        assertEquals("AGPS DATA FOR TESTS", new String(HTTPUtil.downFile(reply.getString("data")), "UTF-8"));
    }

    @Test
    public void fixedIpPageReachesTheLocalServer() throws Exception {
        // A one-element array lets the anonymous Handler hand the page back to the test method.
        final String[] page = new String[1];
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // String.valueOf turns a null obj into the text "null", so any message at all ends
                // the wait below.
                page[0] = String.valueOf(msg.obj);
            }
        };
        HTTPController controller = HTTPController.getInstance();
        controller.open(RuntimeEnvironment.getApplication());
        controller.getNetworkStringData("http://203.0.113.10:8080/app/content/activity/protal/guideType.do", handler, 1);
        // Polls for at most 500 × 10 ms = 5 s, letting real time pass for the request and then
        // running queued main-looper messages so handleMessage can fire; it stops as soon as
        // page[0] is set.
        for (int i = 0; i < 500 && page[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals("[]", page[0].trim());
        // A count of exactly one shows the controller sent the page request once, to the fixed
        // address.
        assertEquals(1, server.received("203.0.113.10:8080/app/content/activity/protal/guideType.do").size());
    }
}
