// Stand-in for the vendor's servers: encodes a JSON reply as the protobuf message its "$message"
// key names, to the field numbers of the app's read-only reply classes (com.obvelio.fundo.proto:
// UniWeatherApi for the weather, SeriesNumberAdapt for the series adaption table). Each schema
// lists a message's fields in field-number order (1, 2, ...) as name:type; a JSON array gives a
// repeated field.
package standin.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.protobuf.CodedOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

final class ProtoReplies {
    static final String MESSAGE_KEY = "$message";

    private static final String CONDITIONS = "datetime:int64 temperature:float feelsLike:float uvi:float"
            + " pressure:int32 humidity:int32 windSpeed:float windDeg:int32 weather:Weather";
    private static final Map<String, String> SCHEMAS = new HashMap<>();

    static {
        SCHEMAS.put("UniWeatherApi.Message", "errCode:int32 errMessage:string uniWeather:UniWeather");
        SCHEMAS.put("UniWeather", "county:string parentCity:string adminArea:string location:string current:Current"
                + " daily:Daily hourly:Hourly");
        SCHEMAS.put("Weather", "type:int32 originType:int32");
        SCHEMAS.put("Temperature", "min:float max:float");
        SCHEMAS.put("Current", CONDITIONS);
        SCHEMAS.put("Hourly", CONDITIONS);
        SCHEMAS.put("Daily", "datetime:int64 temperature:Temperature uvi:float pressure:int32 humidity:int32"
                + " windSpeed:float windDeg:int32 weather:Weather");
        SCHEMAS.put("SeriesNumberAdapt.Message", "errcode:int32 errmsg:string tab:Tab");
        SCHEMAS.put("Tab", "items:Item");
        SCHEMAS.put("Item", ("qrcodenotice wechatSport autoheart appnotice callnotice platform smartphoto number"
                + " weathernotice remindMode model oxygen smartalarm smsnotice sports meteorology firware longsit blood"
                + " heart watchnotice drinknotice nodisturb raisingbright btcall board updateTimes createTimes unitSetup"
                + " pointerCalibration sleeps sos assistInput invoiceTitle receiptCode bluetoothMusic ecg bodyTemperature"
                + " bpCorrection bluetoothHID dialPush eSIM gpsInterconnection appAdaptation bindingAuthorization stress"
                + " syncFrequentlyUsedContacts limitConnection menstrualCycle bloodPressureHistory bloodOxygenHistory"
                + " menstrualRemind showSmartPhoto initHrMonDisabled supportContRtHrMon assistedPositioning bpCalibration"
                + " supportWechatQRcode autoPairHfpBt supportAlarmLabel sportsAssistance").replace(" ", ":string ") + ":string");
    }

    private ProtoReplies() {
    }

    /** The bytes of the top-level message, whose type the object's "$message" names. */
    static byte[] encode(JsonObject reply) throws IOException {
        return encode(reply.get(MESSAGE_KEY).getAsString(), reply);
    }

    private static byte[] encode(String type, JsonObject object) throws IOException {
        String schema = SCHEMAS.get(type);
        if (schema == null) {
            throw new IllegalArgumentException("unknown message " + type);
        }
        String[] fields = schema.split(" ");
        for (String key : object.keySet()) {
            if (!key.equals(MESSAGE_KEY) && !(" " + schema).contains(" " + key + ":")) {
                throw new IllegalArgumentException("unknown field " + type + "." + key);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CodedOutputStream out = CodedOutputStream.newInstance(bytes);
        for (int i = 0; i < fields.length; i++) {
            String name = fields[i].substring(0, fields[i].indexOf(':'));
            String fieldType = fields[i].substring(name.length() + 1);
            JsonElement value = object.get(name);
            if (value == null) {
                continue;
            }
            // Each array element goes out as its own field record, unpacked; protobuf parsers
            // accept this for repeated scalars as well as the packed form that proto3 writers use
            // by default.
            for (JsonElement element : value.isJsonArray() ? value.getAsJsonArray() : Collections.singletonList(value)) {
                write(out, i + 1, fieldType, element);
            }
        }
        out.flush();
        return bytes.toByteArray();
    }

    private static void write(CodedOutputStream out, int number, String type, JsonElement value) throws IOException {
        switch (type) {
            case "int32": out.writeInt32(number, value.getAsInt()); break;
            case "int64": out.writeInt64(number, value.getAsLong()); break;
            case "float": out.writeFloat(number, value.getAsFloat()); break;
            case "string": out.writeString(number, value.getAsString()); break;
            default: out.writeByteArray(number, encode(type, value.getAsJsonObject()));
        }
    }
}
