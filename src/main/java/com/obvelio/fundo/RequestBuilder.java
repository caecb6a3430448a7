/*
 * Every public method builds the packet for one watch command and pairs it with a Parser that
 * holds the expected reply key and a Decoder for the reply payload; the request helpers wrap both
 * into a Request bound to this builder. Parser takes the last FunDoPkt received, turns a wrong key
 * or a clear ok flag into onUnsupported, and otherwise decodes the payload into the result it
 * passes to onDone. The dial helpers inquireClockDial and clockDialOperation add an echo check
 * before the specific decoder runs, and SUCCESS and FIRST_BYTE cover replies that carry only a
 * status.
 */
package com.obvelio.fundo;

import android.app.Activity;

import com.obvelio.fundo.bean.CustomClockDial;
import com.obvelio.fundo.bean.FirmwareCompatInfo;
import com.obvelio.fundo.bean.FirmwareInfo;
import com.obvelio.fundo.bean.FlashData;
import com.valbelia.bluetooth.bean.BluetoothLeDevice;
import com.valbelia.bluetooth.pkt.FunDo.ClockDialPkt;
import com.valbelia.bluetooth.pkt.FunDo.DevicePkt;
import com.valbelia.bluetooth.pkt.FunDo.FirmwarePkt;
import com.valbelia.bluetooth.pkt.FunDo.FlashDataPkt;
import com.valbelia.bluetooth.pkt.FunDo.FunDoPkt;
import com.valbelia.bluetooth.pkt.FunDo.HeartRatePkt;
import com.valbelia.bluetooth.pkt.FunDo.SettingPkt;
import com.valbelia.bluetooth.pkt.FunDo.SportAssistPkt;
import com.valbelia.bluetooth.pkt.FunDo.TemperaturePkt;
import com.valbelia.bluetooth.pkt.FunDo.WeatherPkt;
import com.valbelia.bluetooth.pkt.Pkt;
import com.valbelia.bluetooth.pkt.mtk.MtkPkt;
import com.valbelia.bluetooth.utils.Endian;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Builds the requests of FunDo.with(object): each method makes the request packet and the parser
 * of its reply. Replies are read by one rule: the reply is the last packet received for the
 * request; one whose key is not the request's reply key (the watch echoes the request key when it
 * does not know the request) or whose "ok" flag is clear means unsupported. Requests that have no
 * reply key of their own are answered by that echo. Results are handed on only while the object
 * is still associated: an Activity until it is destroyed, anything else always. Multi-byte values
 * are big-endian, as in the packet head; a reply too short for its fields gives a null result.
 */
public class RequestBuilder {
    /**
     * The caller that the requests belong to; stillAssociated can only become false when this is
     * an Activity.
     */
    private final Object object;

    RequestBuilder(FunDo funDo, Object object) {
        this.object = object;
    }

    boolean stillAssociated() {
        // For a non-Activity the first operand is true and the Activity is never checked; for an
        // Activity the result turns false once isDestroyed reports true.
        return !(object instanceof Activity) || !((Activity) object).isDestroyed();
    }

    /**
     * Decoders see only the reply payload and must check its length themselves before indexing,
     * since Parser passes it on unchecked.
     */
    private interface Decoder<T> {
        /**
         * null when the payload is too short or malformed.
         */
        T decode(byte[] payload);
    }

    private static final Decoder<Boolean> SUCCESS = new Decoder<Boolean>() {
        @Override
        public Boolean decode(byte[] payload) {
            // An empty payload counts as success; otherwise only a first byte of exactly 0x01
            // does, so {0x00} or {0x02} yields false rather than null.
            return payload.length == 0 || payload[0] == 0x01;
        }
    };

    private static final Decoder<Integer> FIRST_BYTE = new Decoder<Integer>() {
        @Override
        public Integer decode(byte[] payload) {
            // Read unsigned, so a byte 0xFF gives 255; an empty payload gives null.
            return payload.length >= 1 ? payload[0] & 0xFF : null;
        }
    };

    /**
     * One Parser per request, with its reply key and decoder fixed; doParse comes from
     * ResponseParser.
     */
    private static class Parser<T> extends ResponseParser<T> {
        private final int rspKey;
        private final Decoder<T> decoder;

        Parser(RequestBuilder requestBuilder, int rspKey, Decoder<T> decoder) {
            super(requestBuilder);
            this.rspKey = rspKey;
            this.decoder = decoder;
        }

        @Override
        void parse(Callback<T> callback, BluetoothLeDevice leDevice, com.valbelia.bluetooth.conn.Conn conn, com.valbelia.bluetooth.conn.Cmd cmd, List<Pkt> pkts, Pkt deviceLogoPkt) {
            // Packets of other types are skipped, and when several FunDoPkt arrive each overwrites
            // the one before, so only the last is checked and decoded.
            FunDoPkt rsp = null;
            if (pkts != null) {
                for (Pkt pkt : pkts) {
                    if (pkt instanceof FunDoPkt) {
                        rsp = (FunDoPkt) pkt;
                    }
                }
            }
            // A null rsp skips this check, so a request that got no FunDoPkt still ends in onDone,
            // with a null value.
            if (rsp != null && (rsp.getKey() != rspKey || !rsp.isOk())) {
                onUnsupported(callback, leDevice, conn, cmd, pkts);
                return;
            }
            // No reply (not awaited) or no parsing asked: the result is null.
            T value = (doParse && rsp != null) ? decoder.decode(rsp.getPayload()) : null;
            // Because of the return above, exactly one of onUnsupported and onDone runs per parse
            // call.
            onDone(callback, leDevice, conn, cmd, pkts, value);
        }
    }

    /**
     * The overloads differ only in taking a packet builder or a finished packet;
     * requireWriteFlashData supplies the latter.
     */
    private <T> Request<T> request(FunDoPkt.Builder pkt, int rspKey, Decoder<T> decoder) {
        return new Request<>(this, pkt, null, new Parser<>(this, rspKey, decoder));
    }

    private <T> Request<T> request(FunDoPkt pkt, int rspKey, Decoder<T> decoder) {
        return new Request<>(this, pkt, null, new Parser<>(this, rspKey, decoder));
    }

    /**
     * An MTK packet gets no Parser here, unlike every other request in this class.
     */
    public <T> Request<T> buildRequestMtk(MtkPkt mtkPkt) {
        return new Request<>(this, mtkPkt);
    }

    /**
     * Reply payload: versionCode[4] (x.y.z in its low three bytes), braceletType, platformCode[2],
     * then the protocol version as text (e.g. "V1.1.60") when the watch has one.
     */
    public Request<FirmwareInfo> getFirmwareInfo() {
        return request(FirmwarePkt.newBuilder().setKey(FirmwarePkt.KEY_FIRMWARE_INFO_REQ),
                FirmwarePkt.KEY_FIRMWARE_INFO_RSP, new Decoder<FirmwareInfo>() {
                    @Override
                    public FirmwareInfo decode(byte[] p) {
                        // Seven bytes hold the fixed fields; a longer payload carries the text
                        // from byte 7, and trim also strips surrounding spaces and zero bytes,
                        // while exactly seven bytes leave it null.
                        if (p.length < 7) return null;
                        String protocolVersion = p.length > 7 ? new String(p, 7, p.length - 7, Utils.UTF_8).trim() : null;
                        // versionCode is read signed from bytes 0-3, braceletType from byte 4 and
                        // platformCode unsigned from bytes 5-6.
                        return new FirmwareInfo(Endian.Big.toInt32(p, 0), p[4] & 0xFF, Endian.Big.toUint16(p, 5), protocolVersion);
                    }
                });
    }

    /**
     * Reply payload: defaultMtu[2], reserved, GPSChipType, weatherProto, flashTransmitMode, then
     * when present supportLongNotification (1 = yes), maxLengthOfPkt[2], alarmClockVersion.
     */
    public Request<FirmwareCompatInfo> getFirmwareCompatInfo() {
        return request(FirmwarePkt.newBuilder().setKey(FirmwarePkt.KEY_COMPAT_INFO_REQ),
                FirmwarePkt.KEY_COMPAT_INFO_RSP, new Decoder<FirmwareCompatInfo>() {
                    @Override
                    public FirmwareCompatInfo decode(byte[] p) {
                        // Six bytes reach flashTransmitMode; byte 2 is the reserved one and is
                        // never read.
                        if (p.length < 6) return null;
                        // Each optional field needs its own last byte: a 7- or 8-byte reply gives
                        // only supportLongNotification, 9 bytes add maxLengthOfPkt and 10 add
                        // alarmClockVersion, and any field not reached stays null.
                        return new FirmwareCompatInfo(Endian.Big.toUint16(p, 0), p[3] & 0xFF, p[4] & 0xFF, p[5] & 0xFF,
                                p.length >= 7 ? (p[6] & 0xFF) == 1 : null,
                                p.length >= 9 ? Endian.Big.toUint16(p, 7) : null,
                                p.length >= 10 ? p[9] & 0xFF : null);
                    }
                });
    }

    /**
     * Asks one part of the dial information; the reply payload starts with the same part byte.
     */
    private <T> Request<T> inquireClockDial(final int part, final int minLength, final Decoder<T> decoder) {
        // The part number is cut to one byte in the request and compared unsigned in the reply.
        return request(ClockDialPkt.newBuilder().setKey(ClockDialPkt.KEY_INQUIRE_INFO_REQ).setValue(new byte[]{(byte) part}),
                ClockDialPkt.KEY_INQUIRE_INFO_RSP, new Decoder<T>() {
                    @Override
                    public T decode(byte[] p) {
                        // The outer check lets each inner decoder index up to minLength - 1
                        // without its own length test; a reply for another part, or one that is
                        // too short, gives null.
                        return (p.length >= minLength && (p[0] & 0xFF) == part) ? decoder.decode(p) : null;
                    }
                });
    }

    /**
     * Reply payload: 0x00, flags (bit 0 custom dials, bit 1 switching, bit 2 backgrounds), currentDialId[4].
     */
    public Request<CustomClockDial.Status> customClockDialGetStatus() {
        // 6 covers the part byte, the flags and the 4-byte dial id.
        return inquireClockDial(ClockDialPkt.KEY_INQUIRE_INFO_DATA_ID_STATUS, 6, new Decoder<CustomClockDial.Status>() {
            @Override
            public CustomClockDial.Status decode(byte[] p) {
                // p[1] is sign-extended, but the masks test only bits 0-2, so e.g. 0x05 reads as
                // custom dials and backgrounds on and switching off.
                int flags = p[1];
                return new CustomClockDial.Status((flags & 1) != 0, (flags & 2) != 0, (flags & 4) != 0, Endian.Big.toInt32(p, 2), null);
            }
        });
    }

    /**
     * Reply payload: 0x01, presetCount, presetIds[4 each], customCount, customIds[4 each].
     */
    public Request<CustomClockDial.DialIdList> customClockDialGetDialIdList() {
        // 3 only promises the part, the preset count and one more byte; where the custom count
        // sits depends on the preset count and is checked below.
        return inquireClockDial(ClockDialPkt.KEY_INQUIRE_INFO_LIST, 3, new Decoder<CustomClockDial.DialIdList>() {
            @Override
            public CustomClockDial.DialIdList decode(byte[] p) {
                int presetCount = p[1] & 0xFF;
                // Two presets put customCount at byte 10, so the reply needs at least 11 bytes,
                // then 11 + 4 * customCount once that count is known.
                int customOffset = 2 + presetCount * 4;
                if (p.length < customOffset + 1) return null;
                int customCount = p[customOffset] & 0xFF;
                if (p.length < customOffset + 1 + customCount * 4) return null;
                int[] preset = new int[presetCount];
                int[] custom = new int[customCount];
                // Both id lists are read as signed four-byte values, in the order the watch sends
                // them.
                for (int i = 0; i < presetCount; i++) preset[i] = Endian.Big.toInt32(p, 2 + i * 4);
                for (int i = 0; i < customCount; i++) custom[i] = Endian.Big.toInt32(p, customOffset + 1 + i * 4);
                return new CustomClockDial.DialIdList(preset, custom, null);
            }
        });
    }

    /**
     * Reply payload: 0x03, supportVersion, lcdW[2], lcdH[2], colorMode, maxSize[4].
     */
    public Request<CustomClockDial.BackgroundCompatInfo> customClockDialGetBackgroundCompatInfo() {
        // 11 covers the part, the version, the two 2-byte sizes, colorMode and the 4-byte maxSize.
        return inquireClockDial(ClockDialPkt.KEY_INQUIRE_INFO_BACKGROUND, 11, new Decoder<CustomClockDial.BackgroundCompatInfo>() {
            @Override
            public CustomClockDial.BackgroundCompatInfo decode(byte[] p) {
                return new CustomClockDial.BackgroundCompatInfo(p[1] & 0xFF, Endian.Big.toUint16(p, 2), Endian.Big.toUint16(p, 4),
                        p[6] & 0xFF, Endian.Big.toUint32(p, 7), null);
            }
        });
    }

    /**
     * The reply payload is the dial feature block, kept whole as feature: magic[4],
     * supportVersion[2], lcdW[2], lcdH[2], colorMode, freeSpace[4], then flags.
     */
    public Request<CustomClockDial.DialCompatInfo> customClockDialGetCompatInfo() {
        return request(ClockDialPkt.newBuilder().setKey(ClockDialPkt.KEY_GET_COMPAT_INFO_REQ),
                ClockDialPkt.KEY_GET_COMPAT_INFO_RSP, new Decoder<CustomClockDial.DialCompatInfo>() {
                    @Override
                    public CustomClockDial.DialCompatInfo decode(byte[] p) {
                        // 15 bytes reach the end of freeSpace; the flags after it are not decoded
                        // but stay inside the feature array.
                        if (p.length < 15) return null;
                        // The payload array itself is passed as feature, with the magic and the
                        // sizes still in it.
                        return new CustomClockDial.DialCompatInfo(Endian.Big.toInt32(p, 0), Endian.Big.toUint16(p, 4),
                                Endian.Big.toUint16(p, 6), Endian.Big.toUint16(p, 8), p[10] & 0xFF, Endian.Big.toUint32(p, 11), p, null);
                    }
                });
    }

    /**
     * An operation on the dials: payload 0x00, the operation, its arguments. The reply payload is
     * 0x00, the operation, a result (1 success; for pushes 2 already in use, 3 not enough space).
     */
    private Request<Integer> clockDialOperation(final int operation, byte[] args) {
        // value[0] is never written, so the 0x00 lead byte comes from array initialisation;
        // switching to a dial gives 0x00, the operation and four id bytes, six bytes in all.
        byte[] value = new byte[2 + args.length];
        value[1] = (byte) operation;
        System.arraycopy(args, 0, value, 2, args.length);
        return request(ClockDialPkt.newBuilder().setKey(ClockDialPkt.KEY_OPT_REQ).setValue(value),
                ClockDialPkt.KEY_OPT_RSP, new Decoder<Integer>() {
                    @Override
                    public Integer decode(byte[] p) {
                        // The reply must echo the operation at byte 1 (byte 0 is not checked); the
                        // result byte is returned unsigned, or null when it is missing or the echo
                        // differs.
                        return (p.length >= 3 && (p[1] & 0xFF) == operation) ? p[2] & 0xFF : null;
                    }
                });
    }

    /**
     * Big-endian, so 0x01020304 becomes the bytes 01 02 03 04.
     */
    private static byte[] int32(int value) {
        byte[] bytes = new byte[4];
        Endian.Big.putInt32(bytes, 0, value);
        return bytes;
    }

    public Request<Integer> customClockDialSwitchTo(int dialId) {
        return clockDialOperation(ClockDialPkt.KEY_OPT_DATA_ID_SWITCH_TO, int32(dialId));
    }

    public Request<Integer> customClockDialDeleteDial(int dialId) {
        return clockDialOperation(ClockDialPkt.KEY_OPT_DATA_ID_DELETE, int32(dialId));
    }

    /**
     * No arguments, so the payload is just 0x00 and the operation.
     */
    public Request<Integer> customClockDialDeleteBackground() {
        return clockDialOperation(ClockDialPkt.KEY_OPT_DATA_ID_DELETE_BACKGROUND, new byte[0]);
    }

    /**
     * Arguments: size[4], width[2], height[2].
     */
    public Request<Integer> customClockDialRequirePushBackground(long size, int width, int height) {
        byte[] args = new byte[8];
        Endian.Big.putUint32(args, 0, size);
        Endian.Big.putUint16(args, 4, width);
        Endian.Big.putUint16(args, 6, height);
        return clockDialOperation(ClockDialPkt.KEY_OPT_DATA_ID_PUSH_BACKGROUND, args);
    }

    /**
     * Arguments: dialId[4], size[4], then the dial's feature bytes if any.
     */
    public Request<Integer> customClockDialRequirePushDial(int dialId, long size, byte[] features) {
        // A null or empty features array adds nothing; with three feature bytes args is 11 bytes
        // and the payload 13.
        int featuresLength = features != null ? features.length : 0;
        byte[] args = new byte[8 + featuresLength];
        Endian.Big.putInt32(args, 0, dialId);
        Endian.Big.putUint32(args, 4, size);
        if (featuresLength > 0) System.arraycopy(features, 0, args, 8, featuresLength);
        return clockDialOperation(ClockDialPkt.KEY_OPT_DATA_ID_PUSH_DIAL, args);
    }

    /**
     * Payload size[4]; the reply payload is the result byte (1 ready).
     */
    public Request<Integer> customClockDialRequirePushFace(long size) {
        byte[] value = new byte[4];
        Endian.Big.putUint32(value, 0, size);
        // FIRST_BYTE returns the result byte unsigned, or null for an empty reply.
        return request(ClockDialPkt.newBuilder().setKey(ClockDialPkt.KEY_REQUEST_PUSH_FACE_REQ).setValue(value),
                ClockDialPkt.KEY_REQUEST_PUSH_FACE_RSP, FIRST_BYTE);
    }

    public Request<Boolean> customClockDialCancelPush() {
        // The reply key is the request key, so the watch's echo is the expected answer; its first
        // byte, or an empty payload, decides the Boolean.
        return request(ClockDialPkt.newBuilder().setKey(ClockDialPkt.KEY_CANCEL_REQ), ClockDialPkt.KEY_CANCEL_REQ, SUCCESS);
    }

    /**
     * The request is FlashDataPkt's start packet (category, version as its id, offset as its
     * address, compress mode, block size, transmit size, valueVer). Reply payload: category,
     * version[4], success (1), then when present offset[4], compressMode, compressBlockSize[3],
     * windowSize[2].
     */
    public Request<FlashData.RequireWriteResponse> requireWriteFlashData(int category, int version, Long offset, Integer compressMode,
                                                                          Integer compressBlockSize, Long transmitSize, Long valueVer) {
        // FlashDataPkt builds the packet whole, so this uses the request overload that takes a
        // finished FunDoPkt.
        return request(FlashDataPkt.makeStartWriteFlashDataPkt(category, version, offset, compressMode, compressBlockSize, transmitSize, valueVer),
                FlashDataPkt.KEY_START_RSP, new Decoder<FlashData.RequireWriteResponse>() {
                    @Override
                    public FlashData.RequireWriteResponse decode(byte[] p) {
                        // Six bytes cover category, version and the success flag; success is true
                        // only for exactly 0x01.
                        if (p.length < 6) return null;
                        // Optional tail: 10 bytes add offset, 14 add compressMode and
                        // compressBlockSize together, and 16 add windowSize, so a reply of 11 to
                        // 13 bytes gives only the offset.
                        return new FlashData.RequireWriteResponse(p[0] & 0xFF, Endian.Big.toInt32(p, 1), p[5] == 0x01,
                                p.length >= 10 ? Endian.Big.toUint32(p, 6) : null,
                                p.length >= 14 ? p[10] & 0xFF : null,
                                p.length >= 14 ? Endian.Big.toUint24(p, 11) : null,
                                p.length >= 16 ? Endian.Big.toUint16(p, 14) : null);
                    }
                });
    }

    /**
     * Payload: year-2000, month (1-12), day of the last period's start, day of the period so far,
     * cycle length, period length, remind (1 on), remind offset in minutes[2, signed].
     */
    public Request<Boolean> setMenstrualCycle(Date lastPeriod, int daySequence, int cycleLength, int periodLength, boolean remind, int diffMinutes) {
        // Calendar.getInstance uses the default time zone, so the fields of lastPeriod are read in
        // local time.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(lastPeriod);
        // MONTH is zero-based, hence the + 1 (March is 2 and is sent as 3); each int is cut to its
        // low byte.
        byte[] value = new byte[]{(byte) (calendar.get(Calendar.YEAR) - 2000), (byte) (calendar.get(Calendar.MONTH) + 1),
                (byte) calendar.get(Calendar.DAY_OF_MONTH), (byte) daySequence, (byte) cycleLength, (byte) periodLength,
                (byte) (remind ? 1 : 0), 0, 0};
        // Bytes 7-8 start as 0 and are filled here with diffMinutes, big-endian.
        Endian.Big.putUint16(value, 7, diffMinutes);
        return request(SettingPkt.newBuilder().setKey(SettingPkt.KEY_SET_MENSTRUAL_REQ).setValue(value),
                SettingPkt.KEY_SET_MENSTRUAL_RSP, SUCCESS);
    }

    /**
     * Payload: type, then the text in UTF-8.
     */
    public Request<Boolean> setAdditionalText(int type, String content) {
        // A null content sends the type byte alone; otherwise the UTF-8 bytes follow it, with no
        // length or terminator.
        byte[] text = content != null ? content.getBytes(Utils.UTF_8) : new byte[0];
        byte[] value = new byte[1 + text.length];
        value[0] = (byte) type;
        System.arraycopy(text, 0, value, 1, text.length);
        return request(SettingPkt.newBuilder().setKey(SettingPkt.KEY_SET_ADDITIONAL_TEXT_REQ).setValue(value),
                SettingPkt.KEY_SET_ADDITIONAL_TEXT_RSP, SUCCESS);
    }

    /**
     * Monitoring payload: on (1), start hour, start minute, end hour, end minute, interval in
     * minutes[2].
     */
    private static byte[] monitoring(boolean on, int startHour, int startMin, int endHour, int endMin, int frequency) {
        // Bytes 5-6 stay 0 until the interval is written next; an interval of 30 fills them with
        // 00 1E.
        byte[] value = new byte[]{(byte) (on ? 1 : 0), (byte) startHour, (byte) startMin, (byte) endHour, (byte) endMin, 0, 0};
        Endian.Big.putUint16(value, 5, frequency);
        return value;
    }

    /**
     * Uses the same seven-byte layout as heart rate monitoring; only the packet type and the keys
     * differ.
     */
    public Request<Boolean> setBodyTemperatureMonitoring(boolean on, int startHour, int startMin, int endHour, int endMin, int frequency) {
        return request(TemperaturePkt.newBuilder().setKey(TemperaturePkt.KEY_SET_MONITORING_CONF_REQ)
                        .setValue(monitoring(on, startHour, startMin, endHour, endMin, frequency)),
                TemperaturePkt.KEY_SET_MONITORING_CONF_RSP, SUCCESS);
    }

    public Request<Boolean> setHeartRateMonitoring(boolean on, int startHour, int startMin, int endHour, int endMin, int frequency) {
        // The request key is also the reply key, so the echo counts as the answer.
        return request(HeartRatePkt.newBuilder().setKey(HeartRatePkt.KEY_CONF_AUTO_HEART_RATE_MONITOR)
                        .setValue(monitoring(on, startHour, startMin, endHour, endMin, frequency)),
                HeartRatePkt.KEY_CONF_AUTO_HEART_RATE_MONITOR, SUCCESS);
    }

    /**
     * The watch leaves the camera; nothing is awaited. The newer form (protocol V1.1.36 on) carries
     * one byte, 0: the app left the camera.
     */
    public Request<Boolean> exitImageCamera() {
        // No reply is asked for; if no FunDoPkt comes back, Parser ends with a null result rather
        // than true.
        return request(DevicePkt.newBuilder().setKey(DevicePkt.KEY_CAMERA_CLOSE).setNeedResponse(false),
                DevicePkt.KEY_CAMERA_CLOSE, SUCCESS);
    }

    public Request<Boolean> exitImageCameraNew() {
        // The same packet with the one 0 byte added.
        return request(DevicePkt.newBuilder().setKey(DevicePkt.KEY_CAMERA_CLOSE).setValue(new byte[]{0}).setNeedResponse(false),
                DevicePkt.KEY_CAMERA_CLOSE, SUCCESS);
    }

    /**
     * Payload: day count, then per day weather code, low, high (signed degrees), then the current
     * temperature (signed) if given, then the place name in UTF-8 if given (only after a current
     * temperature).
     */
    public Request<Boolean> pushWeather(int[] lowTemps, int[] highTemps, int[] weatherCodes, Integer currTemp, String geo) {
        // write(int) keeps only the low byte, so a low of -3 is sent as 0xFD and a day count over
        // 255 wraps.
        ByteArrayOutputStream value = new ByteArrayOutputStream();
        value.write(weatherCodes.length);
        // lowTemps and highTemps need at least as many entries as weatherCodes, or the loop throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < weatherCodes.length; i++) {
            value.write(weatherCodes[i]);
            value.write(lowTemps[i]);
            value.write(highTemps[i]);
        }
        if (currTemp != null) {
            value.write(currTemp);
            // The name is written raw, with no length byte, so it runs to the end of the payload.
            if (geo != null) {
                byte[] geoBytes = geo.getBytes(Utils.UTF_8);
                value.write(geoBytes, 0, geoBytes.length);
            }
        }
        // The reply key is the request key, read through SUCCESS.
        return request(WeatherPkt.newBuilder().setKey(WeatherPkt.KEY_SET_WEATHER_REQ).setValue(value.toByteArray()),
                WeatherPkt.KEY_SET_WEATHER_REQ, SUCCESS);
    }

    /**
     * Payload: the sport status (start, pause...).
     */
    public Request<Boolean> sportAssistRequest(int status) {
        // status is cut to its low byte, and the reply key is the request key.
        return request(SportAssistPkt.newBuilder().setKey(SportAssistPkt.KEY_REQUIRE_ASSIST).setValue(new byte[]{(byte) status}),
                SportAssistPkt.KEY_REQUIRE_ASSIST, SUCCESS);
    }

    /**
     * Payload: duration in seconds[4], distance in metres[4], pace in seconds per km[2].
     */
    public Request<Boolean> sportAssistSendData(int duration, int distance, int pace) {
        byte[] value = new byte[10];
        Endian.Big.putUint32(value, 0, duration);
        Endian.Big.putUint32(value, 4, distance);
        Endian.Big.putUint16(value, 8, pace);
        return request(SportAssistPkt.newBuilder().setKey(SportAssistPkt.KEY_PHONE_SEND_DATA).setValue(value),
                SportAssistPkt.KEY_PHONE_SEND_DATA, SUCCESS);
    }

    /**
     * Answers the watch's GPS assist request. Payload: the sport's start time (year-2000, month
     * 1-12, day, hour, minute, second) and the result.
     */
    public Request<Boolean> sportAssistGpsResponse(int year, int month, int day, int hour, int minute, int second, int result) {
        // month is sent as given, 1-12, with no Calendar conversion as in setMenstrualCycle; every
        // field is cut to one byte.
        byte[] value = new byte[]{(byte) (year - 2000), (byte) month, (byte) day, (byte) hour, (byte) minute, (byte) second, (byte) result};
        return request(SportAssistPkt.newBuilder().setKey(SportAssistPkt.KEY_GPS_ASSIST_RSP).setDirection(true).setValue(value),
                SportAssistPkt.KEY_GPS_ASSIST_RSP, SUCCESS);
    }
}
