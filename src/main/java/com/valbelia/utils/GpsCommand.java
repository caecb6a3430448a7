/*
 * Builds the byte frames sent over BLE for the GPS interconnect messages: the answer to a require
 * request, a location report and a sport-info report. Each core packer writes a fixed-size
 * big-endian payload, wraps it with L2Pack under group 0x19 and a message key, builds a leading
 * block from that result and a shared sequence number, and returns the two joined. The overloads
 * convert a Date, Calendar, epoch milliseconds or an Android Location into the arguments of the
 * core packers.
 */
package com.valbelia.utils;

import android.location.Location;
import android.os.Build;

import com.pelrinor.bluetoothgyl.L1Bean;
import com.pelrinor.bluetoothgyl.L2Bean;
import com.valbelia.bluetooth.utils.Endian;
import com.pelrinor.weloopbtsmartdevice.util.Utils;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

public class GpsCommand {
    /**
     * Shared by every packer: getAndIncrement gives each frame the next number, starting at 0, and
     * stays atomic across threads.
     */
    private static AtomicInteger sequenceId = new AtomicInteger();

    public static byte[] BLE_COMMAND_a2d_GPSInterconnAnswerRequire_pack(int requestId, int enable) {
        // Payload of 3 bytes: a 16-bit requestId followed by the enable flag at index 2.
        byte[] data = new byte[3];
        Endian.Big.putUint16(data, requestId);
        // The mask keeps only the low 8 bits, so enable 257 is sent as 1.
        data[2] = (byte) (enable & 0xFF);

        // Key 2 under group 0x19; location uses key 3 and sport info key 6.
        byte[] l2 = new L2Bean().L2Pack((byte) 0x19, (byte) 2, data);
        // This leading block is built with L1Pack(1, 1, ...), while the location packer uses
        // MessagePack.
        byte[] l1 = new L1Bean().L1Pack(1, 1, sequenceId.getAndIncrement(), l2);

        return Utils.arraycat(l1, l2);
    }

    public static byte[] BLE_COMMAND_a2d_GPSInterconnTellLocation_pack(int requestId, long time, double latitude,
                                                                       double longitude, double altitude,
                                                                       float speed, float bearing, float horizontalAccuracy,
                                                                       float verticalAccuracy, float speedAccuracy,
                                                                       float bearingAccuracy ) {
        // Layout of 16 bytes: requestId at 0-1, timestamp at 2-5, latitude at 6-9, longitude at
        // 10-13 and altitude at 14-15.
        byte[] data = new byte[16];
        int idx = 0;

        Endian.Big.putUint16(data, 0, requestId);
        idx = 2;

        // time is in milliseconds; integer division truncates it to whole seconds before
        // toSince2000Timestamp, and the result fills bytes 2-5.
        Endian.Big.putUint32(data, idx, com.obvelio.fundo.Utils.toSince2000Timestamp(time/1000));
        idx += 4;

        // Degrees are scaled to millionths and truncated toward zero, so latitude 31.5 becomes
        // 31500000 and longitude 121.25 becomes 121250000.
        Endian.Big.putUint32(data, idx, (long) (latitude * 1e6));
        idx += 4;

        Endian.Big.putUint32(data, idx, (long) (longitude * 1e6));
        idx += 4;

        // Altitude is sent in tenths of a metre and truncated, so 12.34 m becomes 123.
        Endian.Big.putUint16(data, idx, (int) (altitude * 10));

        byte[] l2 = new L2Bean().L2Pack((byte) 0x19, (byte) 3, data);
        byte[] l1 = new L1Bean().MessagePack(sequenceId.getAndIncrement(), l2);

        return Utils.arraycat(l1, l2);
    }

    /**
     * time must not be null, since getTime is called on it; all six extra values are passed as
     * zero.
     */
    public static byte[] BLE_COMMAND_a2d_GPSInterconnTellLocation_pack(int requestId, Date time, double latitude, double longitude, double altitude) {
        return BLE_COMMAND_a2d_GPSInterconnTellLocation_pack(requestId, time.getTime(), latitude, longitude, altitude,
                0, 0, 0, 0, 0, 0);
    }

    /**
     * Stamps the location with the current time.
     */
    public static byte[] BLE_COMMAND_a2d_GPSInterconnTellLocation_pack(int requestId, double latitude, double longitude, double altitude) {
        return BLE_COMMAND_a2d_GPSInterconnTellLocation_pack(requestId, Calendar.getInstance().getTime(), latitude, longitude, altitude);
    }


    /**
     * The vertical, speed and bearing accuracy getters exist only from API 26 (O), so older
     * devices pass zeros for them.
     */
    public static byte[] BLE_COMMAND_a2d_GPSInterconnTellLocation_pack(int requestId, long time, Location location) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return BLE_COMMAND_a2d_GPSInterconnTellLocation_pack(requestId, time,
                    location.getLatitude(), location.getLongitude(), location.getAltitude(),
                    location.getSpeed(), location.getBearing(), location.getAccuracy(),
                    location.getVerticalAccuracyMeters(), location.getSpeedAccuracyMetersPerSecond(), location.getBearingAccuracyDegrees());
        } else {
            return BLE_COMMAND_a2d_GPSInterconnTellLocation_pack(requestId, time,
                    location.getLatitude(), location.getLongitude(), location.getAltitude(),
                    location.getSpeed(), location.getBearing(), location.getAccuracy(),
                    0, 0, 0);
        }
    }

    public static byte[] BLE_COMMAND_a2d_GPSInterconnTellLocation_pack(int requestId, Date time, Location location) {
        return BLE_COMMAND_a2d_GPSInterconnTellLocation_pack(requestId, time.getTime(), location);
    }

    /**
     * Uses the fix time recorded in the Location, in UTC milliseconds.
     */
    public static byte[] BLE_COMMAND_a2d_GPSInterconnTellLocation_pack(int requestId, Location location) {
        return BLE_COMMAND_a2d_GPSInterconnTellLocation_pack(requestId, location.getTime(), location);
    }


    /**
     * A null start_time falls back to the current time, because the fresh Calendar already holds
     * now.
     */
    public static byte[] BLE_COMMAND_a2d_GPSInterconnTellSportInfo_pack(Date start_time, int inTimeSteps, int heartbeat) {
        Calendar calendar = Calendar.getInstance();
        if (null != start_time) {
            calendar.setTime(start_time);
        }
        return BLE_COMMAND_a2d_GPSInterconnTellSportInfo_pack(calendar, inTimeSteps, heartbeat);
    }


    public static byte[] BLE_COMMAND_a2d_GPSInterconnTellSportInfo_pack(Calendar start_time, int inTimeSteps, int heartbeat) {
        // Calendar.MONTH is zero-based, hence the +1; HOUR_OF_DAY gives 0-23.
        return BLE_COMMAND_a2d_GPSInterconnTellSportInfo_pack(
                start_time.get(Calendar.YEAR),
                start_time.get(Calendar.MONTH) + 1,
                start_time.get(Calendar.DAY_OF_MONTH),
                start_time.get(Calendar.HOUR_OF_DAY),
                start_time.get(Calendar.MINUTE),
                start_time.get(Calendar.SECOND),
                inTimeSteps,
                heartbeat
        );
    }

    /**
     * The epoch milliseconds are split into fields in the default time zone.
     */
    public static byte[] BLE_COMMAND_a2d_GPSInterconnTellSportInfo_pack(long time, int inTimeSteps, int heartbeat) {
        Calendar startTime = Calendar.getInstance();
        startTime.setTimeInMillis(time);
        return BLE_COMMAND_a2d_GPSInterconnTellSportInfo_pack(startTime, inTimeSteps, heartbeat);
    }

    public static byte[] BLE_COMMAND_a2d_GPSInterconnTellSportInfo_pack(int year, int month, int day,
                                                                        int hour, int minute, int second,
                                                                        int inTimeSteps, int heartbeat) {
        // Layout of 12 bytes: year offset, month, day, hour, minute and second at one byte each,
        // steps at 6-9, heartbeat at 10-11.
        byte[] resp = new byte[12];
        // The year is stored as an offset from 2000 in one byte, so 2024 becomes 24, while 1999
        // becomes -1 & 0xFF = 255.
        resp[0] = (byte) ((year-2000) & 0xFF);
        resp[1] = (byte) (month & 0xFF);
        resp[2] = (byte) (day & 0xFF);
        resp[3] = (byte) (hour & 0xFF);
        resp[4] = (byte) (minute & 0xFF);
        resp[5] = (byte) (second & 0xFF);

        Endian.Big.putUint32(resp, 6, inTimeSteps);
        Endian.Big.putUint16(resp, 10, heartbeat);

        byte[] l2 = new L2Bean().L2Pack((byte) 0x19, (byte) 6, resp);
        byte[] l1 = new L1Bean().L1Pack(1, 1, sequenceId.getAndIncrement(), l2);
        return Utils.arraycat(l1, l2);
    }
}
