package com.valbelia.fundo.btnotification.newui2.hotissue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jinyichen.healthday.R;
import com.pelrinor.weloopbtsmartdevice.net.BaseUrlSetting;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import standin.server.VendorServer;

/**
 * The hot issues page, opened as the Mine tab opens it: the WebView asks the local server for it,
 * and a load that fails shows the error view. Robolectric's WebView renders nothing, so the test
 * plays its engine: it fetches the URL asked for and reports the result to the page's client.
 */
@RunWith(RobolectricTestRunner.class)
public class HotIssueActivity2Test {
    private VendorServer server;

    @Before
    public void setUp() throws IOException {
        server = VendorServer.start(new File(VendorServer.DEFAULT_DATA));
        System.setProperty(BaseUrlSetting.PROPERTY, server.baseUrl());
    }

    @After
    public void tearDown() {
        server.close();
        System.clearProperty(BaseUrlSetting.PROPERTY);
    }

    @Test
    public void thePageComesFromTheLocalServerAndAFailedLoadShowsTheError() throws IOException {
        HotIssueActivity2 screen = Robolectric.buildActivity(HotIssueActivity2.class,
                new Intent(RuntimeEnvironment.getApplication(), HotIssueActivity2.class)).setup().get();
        WebView web = screen.findViewById(R.id.web_view);
        WebViewClient client = shadowOf(web).getWebViewClient();
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith(server.baseUrl() + "api.hotissue.example/uniapi/hotIssue/issueList?"));
        assertTrue(url, url.contains("platform=Android"));

        client.onPageStarted(web, url, null);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.cover_view).getVisibility());
        try (InputStream page = new URL(url).openStream()) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("<html"));
        }
        client.onPageFinished(web, url);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.cover_view).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.ll_error).getVisibility());

        server.close();
        web.reload();
        client.onPageStarted(web, url, null);
        try (InputStream page = new URL(url).openStream()) {
            throw new AssertionError("the server still answers");
        } catch (IOException unreachable) {
            client.onReceivedError(web, WebViewClient.ERROR_CONNECT, unreachable.toString(), url);
        }
        client.onPageFinished(web, url);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_error).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.cover_view).getVisibility());
    }
}
