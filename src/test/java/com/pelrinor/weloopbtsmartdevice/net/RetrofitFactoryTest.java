/*
 * Runs the protobuf-backed Retrofit services against a local VendorServer and checks the decoded
 * messages field by field, then checks how retries behave when the server has nothing to serve.
 * Before each test a server starts on the default data and the base-URL property points at it. The
 * retry test repoints the property at a second server rooted in an empty temporary folder and
 * closes that server itself. The after-method still closes the first server and clears the
 * property.
 */
package com.pelrinor.weloopbtsmartdevice.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.obvelio.fundo.proto.series.SeriesNumberAdapt;
import com.obvelio.fundo.proto.weather.UniWeatherApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import standin.server.VendorServer;

/**
 * The protobuf services of RetrofitFactory (weather, series adaption), with the base-URL setting
 * on, read the local server's replies into their messages.
 */
@RunWith(RobolectricTestRunner.class)
public class RetrofitFactoryTest {
    /**
     * Gives each test a fresh empty folder, used as the data root of a server with no replies.
     */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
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
    public void protobufRepliesReadIntoTheirMessages() {
        Map<String, String> query = new HashMap<>();
        query.put("latitude", "30.25");
        // blockingFirst() waits for the first emitted message, so the assertions run on the
        // decoded result without any looper pumping.
        UniWeatherApi.Message weather = RetrofitFactory.weatherApi.weather(query).blockingFirst();

        // The message holds a oneof; checking its case first is what makes the getUniWeather()
        // reads below meaningful.
        assertEquals(UniWeatherApi.Message.DataCase.UNIWEATHER, weather.getDataCase());
        UniWeatherApi.UniWeather uniWeather = weather.getUniWeather();
        assertEquals("Hangzhou", uniWeather.getParentCity());
        // Delta 0 means the decoded floats must equal the expected values exactly.
        assertEquals(26.5f, uniWeather.getCurrent().getTemperature(), 0);
        assertEquals(30f, uniWeather.getDaily(1).getTemperature().getMax(), 0);
        assertEquals(2, uniWeather.getHourly(1).getWeather(0).getType());
        assertEquals("latitude=30.25", server.received("weather.vendor.example/weather/cityWeather").get(0).query);

        // seriesNumberAdapt is reached through getInstance(), while weatherApi is a static field;
        // both follow the base-URL setting.
        SeriesNumberAdapt.Message series = RetrofitFactory.getInstance().seriesNumberAdapt(new HashMap<>()).blockingFirst();

        assertEquals(SeriesNumberAdapt.Message.DataCase.TAB, series.getDataCase());
        assertEquals(1, series.getTab().getItemsCount());
        assertEquals("564", series.getTab().getItemsList().get(0).getNumber());
        assertEquals("1", series.getTab().getItemsList().get(0).getDialPush());
    }

    /** Each request the server fails is sent again up to five times, however many failed before it. */
    @Test
    public void everyFailingRequestIsRetried() throws IOException {
        // Repoints the setting for this test only; this server's root is empty, so every request
        // to it fails.
        VendorServer empty = VendorServer.start(folder.getRoot());
        try {
            System.setProperty(BaseUrlSetting.PROPERTY, empty.baseUrl());
            // Two separate calls, each expected to throw once its retries run out. fail() throws
            // an AssertionError, which is not a RuntimeException, so the catch does not swallow
            // it.
            for (int i = 0; i < 2; i++) {
                try {
                    RetrofitFactory.weatherApi.weather(new HashMap<>()).blockingFirst();
                    fail();
                } catch (RuntimeException expected) {
                }
            }
            // 12 = 2 calls × (1 first try + 5 retries), so the retry budget starts over for the
            // second call rather than being used up by the first.
            assertEquals(12, empty.received("weather.vendor.example/weather/cityWeather").size());
        } finally {
            empty.close();
        }
    }
}
