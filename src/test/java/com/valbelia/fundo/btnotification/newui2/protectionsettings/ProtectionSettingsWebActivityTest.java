package com.valbelia.fundo.btnotification.newui2.protectionsettings;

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

/** The keep-alive guide, opened as the home screen's keep-alive prompt opens it, comes from the local server. */
@RunWith(RobolectricTestRunner.class)
public class ProtectionSettingsWebActivityTest {
    @Rule public final LocalServer local = new LocalServer();

    @Test
    public void theGuideComesFromTheLocalServerAndAFailedLoadShowsTheError() {
        ProtectionSettingsWebActivity screen = Robolectric.buildActivity(ProtectionSettingsWebActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ProtectionSettingsWebActivity.class)).setup().get();
        WebView web = screen.findViewById(R.id.web_view);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith(local.server.baseUrl() + "api.vendor.example/uniapi/appIntegrated/appProtection?"));
        assertTrue(url, url.contains("firstEnter=false"));

        LocalServer.load(web, url);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.ll_error).getVisibility());

        local.server.close();
        LocalServer.load(web, url);
        assertEquals(View.GONE, web.getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_error).getVisibility());
    }
}
