/*
 * A JUnit rule that, before each test, resets ProcessState, starts a VendorServer on its default
 * data and points BaseUrlSetting's system property at it. After the test it closes the server,
 * clears the property and resets again. Its static helpers bridge the app's background network
 * threads and Robolectric's paused main looper: waitFor polls, load plays the WebView engine's
 * part, and tap clears the double-tap guard before clicking.
 */
package com.valbelia.fundo.btnotification.newui2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelrinor.weloopbtsmartdevice.net.BaseUrlSetting;

import org.junit.rules.ExternalResource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.server.VendorServer;

/**
 * Test support, not a test: the local vendor server the app is pointed at during a test (a test
 * with this rule is also one with ProcessState), the waits the screens need (network threads), and
 * the web engine's part in loading a page.
 */
public class LocalServer extends ExternalResource {
    /**
     * The field is public so tests can stub replies, read received requests, or close the server
     * to make it unreachable.
     */
    public VendorServer server;

    @Override
    protected void before() throws IOException {
        // Resetting first means the test starts without subscribers, sticky events or rows left by
        // earlier tests.
        ProcessState.reset();
        server = VendorServer.start(new File(VendorServer.DEFAULT_DATA));
        // The property is set after start because the base URL is known only once the server is
        // up.
        System.setProperty(BaseUrlSetting.PROPERTY, server.baseUrl());
    }

    @Override
    protected void after() {
        server.close();
        System.clearProperty(BaseUrlSetting.PROPERTY);
        ProcessState.reset();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Turning an interrupt into an AssertionError fails the test instead of letting it
            // continue with a shortened wait.
            throw new AssertionError(e);
        }
    }

    /** Lets the network threads answer and the main looper run what they hand back, until done (3 s at most). */
    public static void waitFor(BooleanSupplier done) {
        // Up to 300 rounds of 10 ms looper time plus 10 ms of real sleep bound the wait near 3 s.
        // If done never turns true, waitFor just returns, so callers assert the outcome
        // afterwards.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            sleep(10);
        }
        // A last 200 ms lets the looper run whatever the final callbacks posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /**
     * Robolectric's WebView renders nothing, so this plays its engine for one load of the URL: it
     * tells the page's client the load started, fetches the page, then reports it finished or failed.
     */
    public static void load(WebView web, String url) {
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, url, null);
        try (InputStream page = new URL(url).openStream()) {
            // A fetch that succeeds must return HTML, so a wrong URL that still answers fails
            // here.
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("<html"));
        } catch (IOException unreachable) {
            // On an unreachable URL the client gets a connect error, and onPageFinished still
            // follows as it does on success.
            client.onReceivedError(web, WebViewClient.ERROR_CONNECT, unreachable.toString(), url);
        }
        client.onPageFinished(web, url);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** Taps the view as a tap of its own (not a double tap), and runs what the tap posts. */
    public static void tap(View view) {
        // Clearing the guard first means taps made in quick succession, or soon after another
        // test's taps, are not dropped.
        ProcessState.clearTapGuard();
        view.performClick();
        // One second of looper time runs handlers the click posted with short delays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
