/*
 * Builds HotIssueActivity2 from an explicit Intent, as the Mine tab starts it, and checks that its
 * WebView requests the issue list under the LocalServer rule's base URL with the platform query.
 * The same URL is then loaded twice through LocalServer.load: with the server up, the cover and
 * error views stay hidden; after the server is closed, both become visible.
 */
package com.valbelia.fundo.btnotification.newui2.hotissue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.jinyichen.healthday.R;
import com.valbelia.fundo.btnotification.newui2.LocalServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The hot issues page, opened as the Mine tab opens it, comes from the local server. */
@RunWith(RobolectricTestRunner.class)
public class HotIssueActivity2Test {
    @Rule public final LocalServer local = new LocalServer();

    @Test
    public void thePageComesFromTheLocalServerAndAFailedLoadShowsTheError() {
        HotIssueActivity2 screen = Robolectric.buildActivity(HotIssueActivity2.class,
                new Intent(RuntimeEnvironment.getApplication(), HotIssueActivity2.class)).setup().get();
        WebView web = screen.findViewById(R.id.web_view);
        String url = shadowOf(web).getLastLoadedUrl();
        // The host and path follow the local server's base URL directly, so a request made
        // straight to that host would fail this check.
        assertTrue(url, url.startsWith(local.server.baseUrl() + "api.hotissue.example/uniapi/hotIssue/issueList?"));
        assertTrue(url, url.contains("platform=Android"));

        LocalServer.load(web, url);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.cover_view).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.ll_error).getVisibility());

        // Closing the server makes the second load fail, which is what should bring up the cover
        // and error views.
        local.server.close();
        LocalServer.load(web, url);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.cover_view).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_error).getVisibility());
    }
}
