/*
 * Decodes the weather server's protobuf reply by hand with CodedInputStream rather than through
 * generated classes. Message is the entry point: PARSER builds it from the reply's bytes. Its
 * constructor, like the constructor of every nested type, loops over tags until readTag returns 0,
 * acts on the field number and skips anything unknown. Nested messages are read through
 * readMessage with each type's CodedInputStream constructor, so parsing runs from Message into
 * UniWeather and on into Current, Daily, Hourly, Weather and Temperature. No type has setters, and
 * getters of absent message fields return fresh empty instances instead of null.
 */
package com.obvelio.fundo.proto.weather;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.Parser;
import com.obvelio.fundo.proto.ProtoMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static com.obvelio.fundo.proto.ProtoMessage.readMessage;

/**
 * The weather server's reply (protobuf). Schema, with the field numbers a server must use:
 * <pre>
 * message Message     { int32 errCode = 1; string errMessage = 2; oneof data { UniWeather uniWeather = 3; } }
 * message UniWeather  { string county = 1; string parentCity = 2; string adminArea = 3; string location = 4;
 *                       Current current = 5; repeated Daily daily = 6; repeated Hourly hourly = 7; }
 * message Weather     { int32 type = 1; int32 originType = 2; }
 * message Temperature { float min = 1; float max = 2; }
 * message Current     { int64 datetime = 1; float temperature = 2; float feelsLike = 3; float uvi = 4;
 *                       int32 pressure = 5; int32 humidity = 6; float windSpeed = 7; int32 windDeg = 8;
 *                       repeated Weather weather = 9; }
 * message Daily       { int64 datetime = 1; Temperature temperature = 2; float uvi = 3; int32 pressure = 4;
 *                       int32 humidity = 5; float windSpeed = 6; int32 windDeg = 7; repeated Weather weather = 8; }
 * message Hourly      { int64 datetime = 1; float temperature = 2; float feelsLike = 3; float uvi = 4;
 *                       int32 pressure = 5; int32 humidity = 6; float windSpeed = 7; int32 windDeg = 8;
 *                       repeated Weather weather = 9; }
 * </pre>
 * datetime is in seconds since 1970. As in protobuf, an absent field reads as 0, "" or an empty
 * message, and unknown fields are skipped.
 */
public final class UniWeatherApi {
    /**
     * Holds only the nested types, so the class itself has no instances.
     */
    private UniWeatherApi() {
    }

    public static final class Message extends ProtoMessage {
        /**
         * Built from Message::new, which is the private ByteString constructor, so a Message only
         * ever comes from parsing bytes.
         */
        public static final Parser<Message> PARSER = newParser(Message::new);

        /**
         * getDataCase derives this from whether field 3 set uniWeather, not from a stored case
         * value.
         */
        public enum DataCase {
            UNIWEATHER, DATA_NOT_SET
        }

        private int errCode;
        private String errMessage = "";
        /**
         * Stays null when field 3 is absent, and getDataCase tests exactly that null, so
         * getUniWeather must not store the empty substitute it returns.
         */
        private UniWeather uniWeather;

        private Message(ByteString bytes) throws IOException {
            super(bytes);
            CodedInputStream in = bytes.newCodedInput();
            int tag;
            // readTag returns 0 at the end of the input, which ends the loop. The field number is
            // the tag shifted right by three, and the low three bits are the wire type: tag 26
            // gives 26 >>> 3 = 3, the uniWeather field, with wire type 2, length-delimited.
            while ((tag = in.readTag()) != 0) {
                switch (tag >>> 3) {
                    // A field sent twice keeps the later value, because each case simply assigns.
                    case 1: errCode = in.readInt32(); break;
                    case 2: errMessage = in.readString(); break;
                    case 3: uniWeather = readMessage(in, UniWeather::new); break;
                    // skipField uses the wire type in the tag's low bits to step over a field of
                    // any number not listed, so extra fields from the server do not stop parsing.
                    default: in.skipField(tag);
                }
            }
        }

        public int getErrCode() {
            return errCode;
        }

        public String getErrMessage() {
            return errMessage;
        }

        public DataCase getDataCase() {
            return uniWeather != null ? DataCase.UNIWEATHER : DataCase.DATA_NOT_SET;
        }

        public UniWeather getUniWeather() {
            // Never returns null: when the reply carries no data, each call returns a new
            // UniWeather with "" strings and empty lists. Check getDataCase to tell missing data
            // from empty data.
            return uniWeather != null ? uniWeather : new UniWeather();
        }

        @Override
        public Parser<Message> getParserForType() {
            return PARSER;
        }

        @Override
        public Message getDefaultInstanceForType() {
            // Parses empty bytes, so readTag returns 0 at once, every field keeps its default and
            // uniWeather stays null. The checked IOException is wrapped unchecked because this
            // signature cannot declare it.
            try {
                return new Message(ByteString.EMPTY);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * The no-argument constructor makes the empty instance that Message.getUniWeather returns when
     * field 3 is absent, and the stream constructor reads a present one.
     */
    public static final class UniWeather {
        private String county = "";
        private String parentCity = "";
        private String adminArea = "";
        private String location = "";
        private Current current;
        /**
         * One entry is appended for each occurrence of field 6, or field 7 for hourly, so the
         * lists keep wire order and index 0 is the first element sent.
         */
        private final List<Daily> daily = new ArrayList<>();
        private final List<Hourly> hourly = new ArrayList<>();

        private UniWeather() {
        }

        private UniWeather(CodedInputStream in) throws IOException {
            int tag;
            while ((tag = in.readTag()) != 0) {
                switch (tag >>> 3) {
                    case 1: county = in.readString(); break;
                    case 2: parentCity = in.readString(); break;
                    case 3: adminArea = in.readString(); break;
                    case 4: location = in.readString(); break;
                    case 5: current = readMessage(in, Current::new); break;
                    case 6: daily.add(readMessage(in, Daily::new)); break;
                    case 7: hourly.add(readMessage(in, Hourly::new)); break;
                    default: in.skipField(tag);
                }
            }
        }

        public String getCounty() {
            return county;
        }

        public String getParentCity() {
            return parentCity;
        }

        public String getAdminArea() {
            return adminArea;
        }

        public String getLocation() {
            return location;
        }

        public Current getCurrent() {
            // Returns a new empty Current, with zeros and no weather entries, when field 5 was
            // absent. There is no has-method, so an all-zero datetime is the only sign of that.
            return current != null ? current : new Current();
        }

        public int getDailyCount() {
            return daily.size();
        }

        /**
         * index must be in 0 to getDailyCount() - 1. ArrayList.get throws
         * IndexOutOfBoundsException otherwise, including on an empty forecast. getHourly follows
         * the same rule.
         */
        public Daily getDaily(int index) {
            return daily.get(index);
        }

        public int getHourlyCount() {
            return hourly.size();
        }

        public Hourly getHourly(int index) {
            return hourly.get(index);
        }
    }

    /**
     * Has only the stream constructor, because no getter ever returns a substitute Weather.
     */
    public static final class Weather {
        private int type;
        private int originType;

        private Weather(CodedInputStream in) throws IOException {
            int tag;
            while ((tag = in.readTag()) != 0) {
                switch (tag >>> 3) {
                    case 1: type = in.readInt32(); break;
                    case 2: originType = in.readInt32(); break;
                    default: in.skipField(tag);
                }
            }
        }

        public int getType() {
            return type;
        }

        public int getOriginType() {
            return originType;
        }
    }

    /**
     * The no-argument constructor gives the zero range that Daily.getTemperature returns when
     * Daily's field 2 was absent.
     */
    public static final class Temperature {
        private float min;
        private float max;

        private Temperature() {
        }

        private Temperature(CodedInputStream in) throws IOException {
            int tag;
            while ((tag = in.readTag()) != 0) {
                switch (tag >>> 3) {
                    case 1: min = in.readFloat(); break;
                    case 2: max = in.readFloat(); break;
                    default: in.skipField(tag);
                }
            }
        }

        public float getMin() {
            return min;
        }

        public float getMax() {
            return max;
        }
    }

    /**
     * The fields Current, Daily and Hourly share; each reads its own numbering into them.
     */
    abstract static class Conditions {
        /**
         * These fields are package-private so the subclasses' readers assign them directly. Daily
         * never writes temperature or feelsLike, so both stay 0 for it, and it exposes its range
         * through temperatureRange instead.
         */
        long datetime;
        float temperature;
        float feelsLike;
        float uvi;
        int pressure;
        int humidity;
        float windSpeed;
        int windDeg;
        final List<Weather> weather = new ArrayList<>();

        public long getDatetime() {
            return datetime;
        }

        public float getUvi() {
            return uvi;
        }

        public int getPressure() {
            return pressure;
        }

        public int getHumidity() {
            return humidity;
        }

        public float getWindSpeed() {
            return windSpeed;
        }

        public int getWindDeg() {
            return windDeg;
        }

        public int getWeatherCount() {
            return weather.size();
        }

        public Weather getWeather(int index) {
            return weather.get(index);
        }

        /**
         * Current's and Hourly's numbering.
         */
        void readCurrentOrHourly(CodedInputStream in) throws IOException {
            int tag;
            // Current and Hourly share fields 1 to 9, so one loop serves both. Daily cannot use
            // this loop, because its field 2 is a Temperature message and every later field is
            // numbered one lower.
            while ((tag = in.readTag()) != 0) {
                switch (tag >>> 3) {
                    case 1: datetime = in.readInt64(); break;
                    case 2: temperature = in.readFloat(); break;
                    case 3: feelsLike = in.readFloat(); break;
                    case 4: uvi = in.readFloat(); break;
                    case 5: pressure = in.readInt32(); break;
                    case 6: humidity = in.readInt32(); break;
                    case 7: windSpeed = in.readFloat(); break;
                    case 8: windDeg = in.readInt32(); break;
                    // Each occurrence of field 9 appends one Weather, so the list keeps wire order
                    // and any duplicates.
                    case 9: weather.add(readMessage(in, Weather::new)); break;
                    default: in.skipField(tag);
                }
            }
        }
    }

    public static final class Current extends Conditions {
        /**
         * Gives the empty instance that UniWeather.getCurrent returns when field 5 is absent.
         */
        private Current() {
        }

        private Current(CodedInputStream in) throws IOException {
            readCurrentOrHourly(in);
        }

        public float getTemperature() {
            return temperature;
        }

        public float getFeelsLike() {
            return feelsLike;
        }
    }

    /**
     * Unlike Current, Hourly has no no-argument constructor; it is only reached through getHourly
     * on parsed data.
     */
    public static final class Hourly extends Conditions {
        private Hourly(CodedInputStream in) throws IOException {
            readCurrentOrHourly(in);
        }

        public float getTemperature() {
            return temperature;
        }

        public float getFeelsLike() {
            return feelsLike;
        }
    }

    public static final class Daily extends Conditions {
        private Temperature temperatureRange;

        /**
         * Same tag loop as readCurrentOrHourly, but with Daily's numbering: field 2 is the min/max
         * Temperature message, and uvi through weather sit on fields 3 to 8 rather than 4 to 9.
         */
        private Daily(CodedInputStream in) throws IOException {
            int tag;
            while ((tag = in.readTag()) != 0) {
                switch (tag >>> 3) {
                    case 1: datetime = in.readInt64(); break;
                    case 2: temperatureRange = readMessage(in, Temperature::new); break;
                    case 3: uvi = in.readFloat(); break;
                    case 4: pressure = in.readInt32(); break;
                    case 5: humidity = in.readInt32(); break;
                    case 6: windSpeed = in.readFloat(); break;
                    case 7: windDeg = in.readInt32(); break;
                    case 8: weather.add(readMessage(in, Weather::new)); break;
                    default: in.skipField(tag);
                }
            }
        }

        /**
         * Returns the min/max range, not a single float as Current and Hourly do, and a new zero
         * Temperature when field 2 was absent.
         */
        public Temperature getTemperature() {
            return temperatureRange != null ? temperatureRange : new Temperature();
        }
    }
}
