/*
 * Tests the keep-alive guide web screen. A @Before method builds the activity and keeps its
 * WebView, and each test then drives the page the way its script would. The tests call the
 * "android_run" JavaScript bridge by reflection, sometimes on a separate thread. Afterwards they
 * check the loaded URL, the error layout, the maker dialog, the picture preview Intent and the
 * confirmation dialogs. The sticky EventBus events that these flows post are removed after every
 * test, so no later test receives them.
 */
package com.valbelia.fundo.btnotification.newui2.protectionsettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jinyichen.healthday.R;
import com.pelrinor.weloopbtsmartdevice.util.MessageEvent;
import com.valbelia.fundo.btnotification.newui2.LocalServer;
import com.valbelia.fundo.btnotification.newui2.protectionsettings.dialog.ProtectionVendorDialog;
import com.valbelia.fundo.btnotification.newui2.protectionsettings.preview.ProtectionImagePreviewActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The keep-alive guide, opened as the home screen's keep-alive prompt opens it: it comes from the
 * local server, and its script uses the app's maker list and picture preview.
 */
@RunWith(RobolectricTestRunner.class)
public class ProtectionSettingsWebActivityTest {
    @Rule public final LocalServer local = new LocalServer();

    /**
     * Rebuilt for every test by open(), so no test sees another test's page state.
     */
    private ProtectionSettingsWebActivity screen;
    private WebView web;

    @Before
    public void open() {
        screen = Robolectric.buildActivity(ProtectionSettingsWebActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ProtectionSettingsWebActivity.class)).setup().get();
        web = screen.findViewById(R.id.web_view);
    }

    @After
    public void tearDown() {
        // The events are sticky and EventBus is process-wide, so without this step the next
        // activity that registers would receive them immediately.
        EventBus.getDefault().removeStickyEvent(MessageEvent.ProtectionVendorEvent.class);
        EventBus.getDefault().removeStickyEvent(MessageEvent.ProtectionCarouselEvent.class);
    }

    /** The page calls the app's bridge, as its script does. */
    private void call(String method, String json) throws Exception {
        // The bridge object's class is not referenced here, so its methods are looked up by name,
        // with one String parameter carrying the JSON the page would pass.
        Object bridge = shadowOf(web).getJavascriptInterface("android_run");
        bridge.getClass().getMethod(method, String.class).invoke(bridge, json);
        // Bridge work that is posted to the main looper only runs once the looper is idled, so the
        // assertions after each call depend on this step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theGuideComesFromTheLocalServerAndAFailedLoadShowsTheError() {
        String url = shadowOf(web).getLastLoadedUrl();
        // The guide URL is the local server's base URL followed by the vendor host and path, with
        // the query string after the "?".
        assertTrue(url, url.startsWith(local.server.baseUrl() + "api.vendor.example/uniapi/appIntegrated/appProtection?"));
        assertTrue(url, url.contains("firstEnter=false"));

        LocalServer.load(web, url);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.ll_error).getVisibility());

        // Closing the server makes the second load fail, which must hide the WebView and show
        // ll_error instead.
        local.server.close();
        LocalServer.load(web, url);
        assertEquals(View.GONE, web.getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_error).getVisibility());
    }

    @Test
    public void thePageSwitchesTheMakerThroughTheAppsListAndPreviewsItsPictures() throws Exception {
        // Two makers in the JSON array should produce two rows in the vendor dialog, as the next
        // assertions check.
        call("showManufacturerSwitcher", "[{\"name\": \"Maker A\", \"value\": \"a\"}, {\"name\": \"Maker B\", \"value\": \"b\"}]");
        ProtectionVendorDialog vendors = (ProtectionVendorDialog) screen.getSupportFragmentManager().findFragmentByTag("vendor dialog");
        RecyclerView list = vendors.getDialog().findViewById(R.id.rv_vendor);
        assertEquals(2, list.getAdapter().getItemCount());
        // Without measuring and laying out the list, findViewHolderForAdapterPosition returns null
        // because no view holders are bound yet.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1000);
        // Position 1 is the second maker, whose value is "b", so the page must reload with
        // manufacturer=b.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("manufacturer=b"));

        // currentSelected is zero-based, so index 1 of the two pictures is shown as "2/2" in the
        // preview title.
        call("showCarouselModal", "{\"currentSelected\": 1, \"srcArr\": [\"" + local.server.baseUrl() + "a.png\", \""
                + local.server.baseUrl() + "b.png\"]}");
        Intent preview = shadowOf(screen).getNextStartedActivity();
        ProtectionImagePreviewActivity pictures = Robolectric.buildActivity(ProtectionImagePreviewActivity.class, preview).setup().get();
        assertEquals("2/2", ((TextView) pictures.findViewById(R.id.tv_title)).getText().toString());
    }

    /** The page's finish and skip calls come on the web view's bridge thread, not the UI thread. */
    private static void callFromBridgeThread(WebView view, String method) throws Exception {
        Object bridge = shadowOf(view).getJavascriptInterface("android_run");
        // A one-element array lets the lambda hand its failure back to the test thread, since
        // captured locals must be effectively final.
        Throwable[] failure = new Throwable[1];
        Thread thread = new Thread(() -> {
            try {
                bridge.getClass().getMethod(method).invoke(bridge);
            } catch (java.lang.reflect.InvocationTargetException e) {
                // The bridge's own exception is unwrapped so the assertion message names the real
                // cause rather than the reflection wrapper.
                failure[0] = e.getCause();
            } catch (ReflectiveOperationException e) {
                failure[0] = e;
            }
        });
        thread.start();
        // Joining before the assertion makes the failure slot's value visible and ensures the call
        // has finished.
        thread.join();
        assertNull(String.valueOf(failure[0]), failure[0]);
        // The bridge call runs off the UI thread, so the dialog only appears after the work it
        // posts to the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void finishingOrSkippingFromThePageAsksForConfirmation() throws Exception {
        callFromBridgeThread(web, "finishSetting");
        assertEquals(screen.getString(R.string.protection_complete_tips),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_message)).getText().toString());

        // The second activity is built without an Intent, and its bridge must ask to confirm
        // skipping rather than finishing.
        ProtectionSettingsWebActivity2 fromDevicePage = Robolectric.buildActivity(ProtectionSettingsWebActivity2.class).setup().get();
        callFromBridgeThread(fromDevicePage.findViewById(R.id.web_view), "skipSetting");
        assertEquals(screen.getString(R.string.protection_skip_tips),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_message)).getText().toString());
    }
}
