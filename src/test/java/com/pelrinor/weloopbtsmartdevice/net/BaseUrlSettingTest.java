package com.pelrinor.weloopbtsmartdevice.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valbelia.bluetooth.utils.HTTPUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;

import standin.server.VendorServer;

/**
 * The base-URL setting at its joints: with it on, a request to a host the code names reaches the
 * local server (and the links the server hands out lead back to it); with the server down, the
 * caller's error path runs.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseUrlSettingTest {
    private VendorServer server;

    @Before
    public void startServer() throws IOException {
        server = VendorServer.start(new File(VendorServer.DEFAULT_DATA));
        System.setProperty(BaseUrlSetting.PROPERTY, server.baseUrl());
    }

    @After
    public void stopServer() {
        server.close();
        System.clearProperty(BaseUrlSetting.PROPERTY);
    }

    @Test
    public void plainHttpHelperReachesTheLocalServer() throws Exception {
        JSONObject reply = new JSONObject(HTTPUtil.sendGet("https://api.vendor.example/uniapi/agps/uri?type=1"));

        assertTrue(reply.getBoolean("success"));
        assertEquals("type=1", server.received("api.vendor.example/uniapi/agps/uri").get(0).query);
        assertEquals("AGPS DATA FOR TESTS", new String(HTTPUtil.downFile(reply.getString("data")), "UTF-8"));
    }

    @Test
    public void serverDownFailsTheRequest() {
        server.close();
        try {
            HTTPUtil.sendGet("https://api.vendor.example/uniapi/agps/uri?type=1");
            fail("no server, but the request succeeded");
        } catch (IOException expected) {
        }
    }
}
