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
import com.valbelia.fundo.btnotification.newui2.LocalServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * The hot issues page, opened as the Mine tab opens it. Robolectric's WebView renders nothing, so
 * the test plays its engine: it fetches the URL the page asked for and reports how that went.
 */
@RunWith(RobolectricTestRunner.class)
public class HotIssueActivity2Test {
    @Rule public final LocalServer local = new LocalServer();

    /** The engine's load of the URL: started, fetched, then finished or failed. */
    private static void load(WebView web, String url) {
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, url, null);
        try (InputStream page = new URL(url).openStream()) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("<html"));
        } catch (IOException unreachable) {
            client.onReceivedError(web, WebViewClient.ERROR_CONNECT, unreachable.toString(), url);
        }
        client.onPageFinished(web, url);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    @Test
    public void thePageComesFromTheLocalServerAndAFailedLoadShowsTheError() {
        HotIssueActivity2 screen = Robolectric.buildActivity(HotIssueActivity2.class,
                new Intent(RuntimeEnvironment.getApplication(), HotIssueActivity2.class)).setup().get();
        WebView web = screen.findViewById(R.id.web_view);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith(local.server.baseUrl() + "api.hotissue.example/uniapi/hotIssue/issueList?"));
        assertTrue(url, url.contains("platform=Android"));

        load(web, url);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.cover_view).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.ll_error).getVisibility());

        local.server.close();
        web.reload();
        load(web, url);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.cover_view).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_error).getVisibility());
    }
}
