/*
 * Builds protobuf replies by hand with CodedOutputStream, nesting each message as the bytes of a
 * length-delimited field. It then parses them through Retrofit's ProtoConverterFactory, as a
 * network reply body would be, and checks the generated accessors. encode turns a Fields lambda
 * into bytes, and convert asks the factory for a converter for the message class. The last test
 * feeds the parser a body that claims more bytes than it holds.
 */
package com.obvelio.fundo.proto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.WireFormat;
import com.obvelio.fundo.proto.series.SeriesNumberAdapt;
import com.obvelio.fundo.proto.weather.UniWeatherApi;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.annotation.Annotation;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.converter.protobuf.ProtoConverterFactory;

/**
 * The servers' protobuf replies, encoded here field by field from the schema in the classes'
 * comments, read back the way the app reads them (Retrofit's protobuf converter).
 */
public class ProtoMessageTest {

    private interface Fields {
        /**
         * Lets each message be written inline as a lambda; encode calls it once.
         */
        void write(CodedOutputStream out) throws IOException;
    }

    private static ByteString encode(Fields fields) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CodedOutputStream out = CodedOutputStream.newInstance(bytes);
        fields.write(out);
        // CodedOutputStream buffers its writes, so without the flush the returned bytes could be
        // short.
        out.flush();
        return ByteString.copyFrom(bytes.toByteArray());
    }

    @SuppressWarnings("unchecked")
    private static <T> T convert(Class<T> type, ByteString body) throws IOException {
        // The builder needs a base URL; the test never makes a request to it.
        Retrofit retrofit = new Retrofit.Builder().baseUrl("http://localhost/").build();
        Converter<ResponseBody, T> converter = (Converter<ResponseBody, T>) ProtoConverterFactory.create()
                .responseBodyConverter(type, new Annotation[0], retrofit);
        // The factory gives no converter for a type that is not a protobuf message, so a null here
        // fails the test before convert is called.
        assertNotNull(converter);
        return converter.convert(ResponseBody.create(MediaType.get("application/x-protobuf"), body.toByteArray()));
    }

    @Test
    public void weatherReply() throws IOException {
        final ByteString weather = encode(out -> { out.writeInt32(1, 800); out.writeInt32(2, 3); });
        final ByteString current = encode(out -> {
            out.writeInt64(1, 1700000000L);
            out.writeFloat(2, 21.6f);
            out.writeInt32(5, 1013);
            // The weather message is nested as the bytes of field 9, which the test reads back as
            // getWeather(0).
            out.writeBytes(9, weather);
        });
        final ByteString daily = encode(out -> {
            out.writeInt64(1, 1700006400L);
            out.writeBytes(2, encode(t -> { t.writeFloat(1, 12.4f); t.writeFloat(2, 23.5f); }));
            out.writeInt32(7, 270);
        });
        final ByteString uniWeather = encode(out -> {
            out.writeString(2, "Shenzhen");
            out.writeString(4, "Nanshan");
            out.writeBytes(5, current);
            out.writeBytes(6, daily);
            // Field 99 has no accessor the test checks; parsing must still pass over it without
            // failing.
            out.writeString(99, "unknown field, skipped");
        });
        // Field 1 carries the code 0 and field 3 the message that selects the UNIWEATHER case.
        ByteString body = encode(out -> { out.writeInt32(1, 0); out.writeBytes(3, uniWeather); });

        UniWeatherApi.Message message = convert(UniWeatherApi.Message.class, body);
        assertEquals(UniWeatherApi.Message.DataCase.UNIWEATHER, message.getDataCase());
        UniWeatherApi.UniWeather w = message.getUniWeather();
        assertEquals("Nanshan", w.getLocation());
        assertEquals("Shenzhen", w.getParentCity());
        assertEquals(1700000000L, w.getCurrent().getDatetime());
        // 21.6f rounds to 22, so the test avoids an exact float comparison.
        assertEquals(22, Math.round(w.getCurrent().getTemperature()));
        assertEquals(1013, w.getCurrent().getPressure());
        assertEquals(800, w.getCurrent().getWeather(0).getType());
        assertEquals(1, w.getDailyCount());
        // 23.5 is exact in binary floating point, so a delta of 0 is enough.
        assertEquals(23.5f, w.getDaily(0).getTemperature().getMax(), 0f);
        assertEquals(270, w.getDaily(0).getWindDeg());
        assertEquals(0, w.getHourlyCount());
        // Re-encoding gives the same bytes only because every level above writes its fields in
        // ascending field-number order.
        assertArrayEquals(body.toByteArray(), message.toByteArray());

        UniWeatherApi.Message error = convert(UniWeatherApi.Message.class,
                encode(out -> { out.writeInt32(1, 40001); out.writeString(2, "no city"); }));
        // With no field 3 present, no data case is selected, and only the code and message text
        // are set.
        assertEquals(UniWeatherApi.Message.DataCase.DATA_NOT_SET, error.getDataCase());
        assertEquals("no city", error.getErrMessage());
    }

    @Test
    public void seriesTableItemsByColumnNumber() throws IOException {
        final ByteString item = encode(out -> { out.writeString(6, "2"); out.writeString(8, "1701"); out.writeString(42, "1"); });
        // Field 1 is written twice, giving a repeated list of two items; the second is empty.
        ByteString body = encode(out -> { out.writeBytes(3, encode(tab -> { tab.writeBytes(1, item); tab.writeBytes(1, ByteString.EMPTY); })); });

        SeriesNumberAdapt.Message message = convert(SeriesNumberAdapt.Message.class, body);
        assertEquals(SeriesNumberAdapt.Message.DataCase.TAB, message.getDataCase());
        // The empty item still counts, so the list has 2 entries.
        assertEquals(2, message.getTab().getItemsCount());
        SeriesNumberAdapt.Item first = message.getTab().getItemsList().get(0);
        assertEquals("2", first.getPlatform());
        assertEquals("1701", first.getNumber());
        assertEquals("1", first.getESIM());
        // Field 6, 8 and 42 map to platform, number and ESIM; an unset string field reads back as
        // "".
        assertEquals("", first.getModel());
    }

    @Test(expected = InvalidProtocolBufferException.class)
    public void truncatedReplyIsRejected() throws IOException {
        // field 3, length-delimited, announcing 10 bytes with 1 present
        byte[] truncated = {(3 << 3) | WireFormat.WIRETYPE_LENGTH_DELIMITED, 10, 1};
        // The tag byte is (3 << 3) | 2 = 26, followed by a length of 10 and a single byte, so the
        // parser runs out of input.
        UniWeatherApi.Message.PARSER.parseFrom(truncated);
    }
}
