/*
 * Rewrites outgoing http(s) URLs so every host is reached under one base URL taken from a system
 * property, and refuses raw socket connections while that rewriting is on. base() reads the
 * property on every call, so setting or clearing it takes effect from the next request. url() does
 * the rewriting, while interceptor() and socket() apply the setting to OkHttp requests and plain
 * sockets.
 */
package com.pelrinor.weloopbtsmartdevice.net;

import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;

/**
 * The one setting that points the app's servers at a local server: the system property
 * "healthday.server" holds that server's base URL (e.g. "http://127.0.0.1:8080/"); unset, the default,
 * leaves every URL as the code names it. When it is set, "https://host[:port]/path?query" becomes
 * "base/host[:port]/path?query", so one local server answers for every host and keeps them apart by
 * the first path segment. The requests pass through here at their joints: the OkHttp clients (as an
 * interceptor), the plain HTTP helpers, the web pages and images.
 */
public final class BaseUrlSetting {
    public static final String PROPERTY = "healthday.server";

    private BaseUrlSetting() {
    }

    /** The local server's base URL, ending in "/", or null while the setting is off. */
    public static String base() {
        String base = System.getProperty(PROPERTY);
        if (base == null || base.isEmpty()) {
            return null;
        }
        // Appending "/" lets url() join base and host with no further check; a property of "b" and
        // one of "b/" give the same result.
        return base.endsWith("/") ? base : base + "/";
    }

    /** The URL to use for an http(s) URL the code names: unchanged while the setting is off. */
    public static String url(String url) {
        String base = base();
        // A URL already under the base is left alone, so passing it through twice (a helper, then
        // the interceptor) does not nest the prefix. The case-insensitive "http" test also matches
        // "https".
        if (base == null || url == null || url.startsWith(base) || !url.regionMatches(true, 0, "http", 0, 4)) {
            return url;
        }
        int start = url.indexOf("://");
        return start < 0 ? url : base + url.substring(start + 3);
    }

    /** The OkHttp joint: sends each request to url(request's URL). */
    public static Interceptor interceptor() {
        return chain -> {
            Request request = chain.request();
            String to = url(request.url().toString());
            // Requests whose URL is unchanged go on as they are, so no new Request is built while
            // the setting is off.
            if (to.equals(request.url().toString())) {
                return chain.proceed(request);
            }
            return chain.proceed(request.newBuilder().url(HttpUrl.get(to)).build());
        };
    }

    /**
     * The raw-socket joint: a connection to the host, or, while the setting is on, a refused one,
     * since the local server answers HTTP only.
     */
    public static Socket socket(String host, int port) throws IOException {
        if (base() != null) {
            throw new ConnectException(host + ":" + port + " is not served by the local server");
        }
        return new Socket(host, port);
    }
}
