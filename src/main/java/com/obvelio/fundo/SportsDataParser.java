/*
 * Turns sports-history packets (cmd 0x07 key 0x71, and cmd 0x0A keys 0xA5, 0xB6, 0xB7 and 0xBA)
 * into SportsHistory.Item objects. addPktParse routes each packet by cmd and key to one parser,
 * and every parser first calls processResidual, which finishes any pending work that the new
 * packet's cmd, key or seq cannot continue. Finished items collect in mItemList, which the parsers
 * return, which addPktParse replaces after a non-empty hand-out, and which end() flushes. Records
 * that span packets carry over between calls as the half-built mItem (0xA5 GPS points, 0xB6 swim
 * pose and turn records) or as raw 0xBA packets buffered in originDataOf0ABA, later joined and
 * parsed as a run of id-tagged records. Packets must therefore reach one instance in arrival
 * order.
 */
package com.obvelio.fundo;

import com.obvelio.fundo.bean.SportsHistory;
import com.valbelia.bluetooth.pkt.FunDo.FunDoPkt;
import com.valbelia.bluetooth.utils.Endian;
import com.valbelia.bluetooth.utils.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * One instance keeps parse state across packets: a pending item and buffered 0xBA packets survive
 * from one addPktParse call to the next, so results depend on call order.
 */
public class SportsDataParser {

    private static final String TAG = "SportsDataParser";

    /**
     * Set once at construction and only read back by getCmdSeq; the seq checks in processResidual
     * compare against the pending item and the buffered packets, not against this value.
     */
    private final int mCmdSeq;
    /**
     * Item whose data goes on in later packets: a 0xA5 record with fewer GPS points than
     * announced, or a 0xB6 swim record with unread pose or turn records; null when nothing is
     * pending.
     */
    private SportsHistory.Item mItem;
    /**
     * Finished items gathered since the last non-empty hand-out; the parsers return this same list
     * object rather than a copy.
     */
    private List<SportsHistory.Item> mItemList;
    /**
     * Outer instance needed to create the inner Item objects through mHistoryContext.new
     * Item(...).
     */
    private SportsHistory mHistoryContext;
    /**
     * Raw 0xBA packets of one record set, held until its last packet arrives; the first element's
     * cmd, key and seq identify the stream in processResidual.
     */
    private List<FunDoPkt> originDataOf0ABA;
    // pose records of the pending 0xB6 item read so far
    private int mSwimPoseRead;

    public SportsDataParser(int cmdSeq, SportsHistory historyContext) {
        this.mItemList = new ArrayList<>();
        this.originDataOf0ABA = new ArrayList<>();
        this.mCmdSeq = cmdSeq;
        mHistoryContext = historyContext;
    }

    public int getCmdSeq() {
        return mCmdSeq;
    }

    /**
     * Returns the items finished by this packet together with any earlier ones flushed along with
     * it, or null when the cmd/key pair is not handled or the packet only feeds a record still
     * being assembled.
     */
    public List<SportsHistory.Item> addPktParse(FunDoPkt pkt) {
        List<SportsHistory.Item> result = null;

        switch (pkt.getCmd()) {
            case 0x07:
                // Under cmd 0x07 only key 0x71 is parsed; other keys leave result null.
                if (pkt.getKey() == 0x71)
                    result = parse0771(pkt);
                break;
            case 0x0A:
                switch (pkt.getKey()) {
                    case 0xA5:
                        result = parse0AA5(pkt);
                        break;
                    case 0xB6:
                        result = parse0AB6(pkt);
                        break;
                    case 0xB7:
                        result = parse0AB7(pkt);
                        break;
                    case 0xBA:
                        result = parse0ABA(pkt);
                        break;
                }
                break;
        }

        // After a non-empty list has gone to the caller, later items go into a fresh list so the
        // returned one is not changed afterwards; an empty or null result keeps the current list,
        // which may already hold flushed items.
        if (result != null && !result.isEmpty()) {
            // pass new item list to next parsing
            mItemList = new ArrayList<>();
        }

        return result;
    }

    /**
     * Parses a complete single-packet record: 6-byte start time, type at 6, duration, distance,
     * steps, calories, pause figures and strides at 7 to 29, then three counted sections of detail
     * records.
     */
    private List<SportsHistory.Item> parse0771(FunDoPkt pkt) {
        processResidual(pkt);

        // A pending item is finished before the new record is read, so it lands in the list ahead
        // of this one.
        if (mItem != null) {
            mItemList.add(mItem);
            mItem = null;
        }

        byte[] payload = pkt.getPayload();
        // The fresh empty list is returned instead of mItemList, so an item flushed just above
        // stays in mItemList until a later call hands it out.
        if (payload.length == 0)
            return new ArrayList<>();

        try {
            Calendar startTime = Utils.makeCalendarBySince2000(payload, 0);
            // Type byte follows the 6-byte start time.
            int type = payload[6] & 0xFF;
            SportsHistory.Item item = mHistoryContext.new Item(pkt.getKey(), type, startTime.getTime());
            item.addOriginData(pkt.getBytes());
            item.duration = Endian.Big.toUint32(payload, 7);
            // Distance and calories arrive as IEEE floats in little-endian order, while the
            // integer fields around them are big-endian.
            item.distance = (double) Float.intBitsToFloat(Endian.Little.toInt32(payload, 11));
            item.steps = Endian.Big.toUint32(payload, 15);
            // Float scaled by 1000, e.g. 0.25 becomes 250.0.
            item.calories = Float.intBitsToFloat(Endian.Little.toInt32(payload, 19)) * 1000.0;
            item.pauseDuration = (long) Endian.Big.toUint16(payload, 23);
            item.pauseCount = (long) Endian.Big.toUint16(payload, 25);
            // Stride bytes are hundredths, e.g. 150 becomes 1.5.
            item.strideMax = (double) (payload[27] & 0xFF) / 100.0D;
            item.strideAvg = (double) (payload[28] & 0xFF) / 100.0D;
            item.strideMin = (double) (payload[29] & 0xFF) / 100.0D;
            // One count covers heart rate, cadence and speed because each detail record carries
            // all three values.
            item.numOfHeartRateDetail = (long) Endian.Big.toUint16(payload, 30);
            item.numOfCadenceDetail = item.numOfHeartRateDetail;
            item.numOfSpeedDetail = item.numOfHeartRateDetail;
            // Detail records begin right after the 32-byte fixed part.
            int bytesOffset = 32;
            // Each record is 7 bytes: heart-rate byte, u16 cadence, 4-byte little-endian float
            // speed; with 3 records the pace count is read at 32 + 21 = 53.
            for (int i = 0; i < item.numOfHeartRateDetail; i++, bytesOffset += 7) {
                int hr = payload[bytesOffset] & 0xFF;
                long cadence = Endian.Big.toUint16(payload, bytesOffset + 1);
                double speed = Float.intBitsToFloat(Endian.Little.toInt32(payload, bytesOffset + 3));

                // Lists are created lazily, so with a zero count they stay null.
                if (item.heartRateDetailList == null)
                    item.heartRateDetailList = new ArrayList<>();
                // These details carry no timestamp, hence the null time.
                item.heartRateDetailList.add(item.new HeartRateDetail(null, hr));

                if (item.cadenceDetailList == null)
                    item.cadenceDetailList = new ArrayList<>();
                item.cadenceDetailList.add(item.new CadenceDetail(null, cadence));

                if (item.speedDetailList == null)
                    item.speedDetailList = new ArrayList<>();
                item.speedDetailList.add(item.new SpeedDetail(null, speed));
            }
            // Pace section: u16 count, then one u16 pace per entry, 2 bytes each.
            item.numOfPaceDetail = (long) Endian.Big.toUint16(payload, bytesOffset);
            bytesOffset += 2;
            for (int i = 0; i < item.numOfPaceDetail; i++, bytesOffset += 2) {
                long pace = Endian.Big.toUint16(payload, bytesOffset);

                if (item.paceDetailList == null)
                    item.paceDetailList = new ArrayList<>();
                item.paceDetailList.add(item.new PaceDetail(null, pace));
            }
            // GPS section: u16 count, then 10-byte entries of i32 latitude, i32 longitude and i16
            // altitude; the one count also sets numOfAltitude since each entry yields both.
            item.numOfGPS = (long) Endian.Big.toUint16(payload, bytesOffset);
            bytesOffset += 2;
            item.numOfAltitude = item.numOfGPS;
            for (int i = 0; i < item.numOfGPS; i++, bytesOffset += 10) {
                // Coordinates are millionths of a degree, e.g. 31234567 becomes 31.234567.
                double lat = (double) Endian.Big.toInt32(payload, bytesOffset) / 1000000.0;
                double lon = (double) Endian.Big.toInt32(payload, bytesOffset + 4) / 1000000.0;
                // Altitude is in tenths, e.g. 125 becomes 12.5.
                double alt = (double) Endian.Big.toInt16(payload, bytesOffset + 8) / 10.0;

                if (item.GPSList == null)
                    item.GPSList = new ArrayList<>();
                item.GPSList.add(Utils.makeLocation(null, lat, lon, alt));

                if (item.altitudeList == null)
                    item.altitudeList = new ArrayList<>();
                item.altitudeList.add(item.new AltitudeDetail(null, alt));
            }

            mItemList.add(item);
        } catch (Throwable t) {
            Log.w(TAG, "parse 0771", t);
        }

        return mItemList;
    }

    /**
     * Called once input is over: finishes the pending item and parses buffered 0xBA packets even
     * if their last packet never came, then hands out the list and starts a new one regardless of
     * whether it is empty.
     */
    List<SportsHistory.Item> end() {
        if (mItem != null) {
            mItemList.add(mItem);
            mItem = null;
        }

        if (!originDataOf0ABA.isEmpty()) {
            SportsHistory.Item item = parse0ABAData();
            if (item != null)
                mItemList.add(item);
            originDataOf0ABA.clear();
        }

        List<SportsHistory.Item> result = mItemList;
        mItemList = new ArrayList<>();
        return result;
    }

    /**
     * A pending item or buffered 0xBA set can only be continued by a packet with cmd 0x0A and the
     * same key and seq; any other packet means that data is over, so it is finished as it stands,
     * possibly with fewer details than announced.
     */
    private void processResidual(FunDoPkt pkt) {
        if (mItem != null) {
            if (mItem.getCmd() != 0x0A
                    || mItem.getCmdKey() != pkt.getKey()
                    || mItem.getCmdSeq() != pkt.getSeq()) {
                mItemList.add(mItem);
                mItem = null;
            }
        }

        if (!originDataOf0ABA.isEmpty()) {
            FunDoPkt residualPkt = originDataOf0ABA.get(0);
            if (residualPkt.getCmd() != 0x0A
                    || residualPkt.getKey() != pkt.getKey()
                    || residualPkt.getSeq() != pkt.getSeq()) {
                // The buffered packets are parsed before the current packet is handled, so their
                // item precedes any item this packet produces.
                SportsHistory.Item item = parse0ABAData();
                if (item != null)
                    mItemList.add(item);
                originDataOf0ABA.clear();
            }
        }
    }

    /**
     * Picks the layout by payload length: a multiple of 16 is either more GPS points for the
     * pending item or a run of 16-byte summary records; otherwise at least 49 bytes is a detailed
     * record header with optional GPS points; any other length returns null and is ignored.
     */
    private List<SportsHistory.Item> parse0AA5(FunDoPkt pkt) {
        processResidual(pkt);

        byte[] payload = pkt.getPayload();
        // An empty payload ends the stream, so a pending item is finished even if points are
        // missing.
        if (payload.length <= 0) {
            if (mItem != null) {
                mItemList.add(mItem);
                mItem = null;
            }

            return mItemList;
        }

        // Checked first, so a 64-byte payload with nothing pending is read as four 16-byte
        // summaries, not as a 49-byte header.
        if (payload.length % 16 == 0) {
            // The non-null numOfGPS and GPSList of a pending item mark it as a record waiting for
            // more points.
            if (mItem != null && mItem.numOfGPS != null && mItem.GPSList != null) {
                // continuation of the GPS points of the pending item
                mItem.addOriginData(pkt.getBytes());
                // Each 16-byte point: 6-byte time, i16 altitude at 6, i32 latitude at 8, i32
                // longitude at 12.
                int num = payload.length / 16;
                for (int i = 0; i < num; i++) {
                    Calendar time = Utils.makeCalendarBySince2000(payload, i * 16);
                    double alt = (double) Endian.Big.toInt16(payload, i * 16 + 6) / 10.0;
                    double lat = (double) Endian.Big.toInt32(payload, i * 16 + 8) / 1000000.0;
                    double lon = (double) Endian.Big.toInt32(payload, i * 16 + 12) / 1000000.0;
                    mItem.GPSList.add(Utils.makeLocation(time, lat, lon, alt));
                    if (mItem.altitudeList != null)
                        mItem.altitudeList.add(mItem.new AltitudeDetail(time.getTime(), alt));
                }
                // The item is finished only when the points received equal the announced count;
                // otherwise it stays pending and the method falls through to return null.
                if (mItem.numOfGPS.equals((long) mItem.GPSList.size())) {
                    mItemList.add(mItem);
                    mItem = null;
                    return mItemList;
                }
            } else {
                if (mItem != null) {
                    mItemList.add(mItem);
                    mItem = null;
                }

                // Summary records have no pending item to continue, so any pending one was flushed
                // above and each 16-byte record becomes its own item.
                int num = payload.length / 16;
                for (int i = 0; i < num; i++) {
                    // Start time comes from the record's first 5 bytes; end hour and minute follow
                    // at 5 and 6.
                    Calendar time = Utils.makeCalendarBySince2000(payload, i * 16, 5);
                    int endHour = payload[i * 16 + 5] & 0xFF;
                    int endMinute = payload[i * 16 + 6] & 0xFF;
                    Calendar endTime = (Calendar) time.clone();
                    endTime.set(Calendar.HOUR_OF_DAY, endHour);
                    // An end hour below the start hour means the record crossed midnight, e.g.
                    // start 23:40 and end 00:15 moves the end time to the next day.
                    if (endHour < time.get(Calendar.HOUR_OF_DAY))
                        endTime.add(Calendar.DAY_OF_MONTH, 1);
                    endTime.set(Calendar.MINUTE, endMinute);

                    int type = payload[i * 16 + 7] & 0xFF;
                    SportsHistory.Item item = mHistoryContext.new Item(pkt.getKey(), type, time.getTime());
                    item.addOriginData(pkt.getBytes());
                    item.endTime = endTime.getTime();
                    item.steps = Endian.Big.toUint32(payload, i * 16 + 8);
                    item.calories = (double) Float.intBitsToFloat(Endian.Little.toInt32(payload, i * 16 + 12))
                            * 1000D;
                    mItemList.add(item);
                }

                return mItemList;
            }
        } else if (payload.length >= 49) {
            if (mItem != null) {
                mItemList.add(mItem);
                mItem = null;
            }

            int type = payload[0] & 0xFF;
            Calendar time = Utils.makeCalendarBySince2000(payload, 1);
            SportsHistory.Item item = mHistoryContext.new Item(pkt.getKey(), type, time.getTime());
            item.addOriginData(pkt.getBytes());
            item.duration = Endian.Big.toUint32(payload, 7);
            // Here distance and calories are plain unsigned integers, not the floats of the 0x0771
            // layout.
            item.distance = Endian.Big.toUint32(payload, 11) * 1D;
            item.calories = Endian.Big.toUint32(payload, 15) * 1D;
            item.steps = Endian.Big.toUint32(payload, 19);
            // Type 18 records also store the step count as strokes and the average pace as the
            // swim turn count.
            if (type == 18)
                item.strokes = item.steps;
            item.heartRateMax = (int) payload[23] & 0xFF;
            item.heartRateAvg = (int) payload[24] & 0xFF;
            item.heartRateMin = (int) payload[25] & 0xFF;
            item.cadenceMax = (long) Endian.Big.toUint16(payload, 26);
            item.cadenceAvg = (long) Endian.Big.toUint16(payload, 28);
            item.cadenceMin = (long) Endian.Big.toUint16(payload, 30);
            item.paceMax = (long) Endian.Big.toUint16(payload, 32);
            item.paceAvg = (long) Endian.Big.toUint16(payload, 34);
            if (type == 18)
                item.numOfSwimTurnDetail = item.paceAvg;
            item.paceMin = (long) Endian.Big.toUint16(payload, 36);
            item.numOfGPS = Endian.Big.toUint32(payload, 38);
            // Both lists exist even for zero points, so a pending item passes the continuation
            // test when its next 16-byte packet comes.
            item.GPSList = new ArrayList<>();
            item.altitudeList = new ArrayList<>();
            if (item.numOfGPS > 0) {
                // Whole 16-byte points only, e.g. a 113-byte payload gives (113 - 49) / 16 = 4
                // points.
                int num = (payload.length - 49) / 16;
                for (int i = 0; i < num; i++) {
                    Calendar gpsTime = Utils.makeCalendarBySince2000(payload, i * 16 + 49);
                    double alt = (double) Endian.Big.toInt16(payload, i * 16 + 49 + 6) / 10.0;
                    double lat = (double) Endian.Big.toInt32(payload, i * 16 + 49 + 8) / 1000000.0;
                    double lon = (double) Endian.Big.toInt32(payload, i * 16 + 49 + 12) / 1000000.0;
                    item.GPSList.add(Utils.makeLocation(gpsTime, lat, lon, alt));
                    if (item.altitudeList != null)
                        item.altitudeList.add(item.new AltitudeDetail(gpsTime.getTime(), alt));
                }

                // Fewer points than announced keep the item pending instead of listing it now.
                if (item.GPSList.size() < item.numOfGPS)
                    mItem = item;
            }

            // mItem was cleared above, so a non-null value here can only be this item waiting for
            // more points.
            if (mItem == null)
                mItemList.add(item);
            // With the item pending and no earlier items flushed, the list is empty and null is
            // returned.
            if (!mItemList.isEmpty())
                return mItemList;
        }
        return null;
    }

    /**
     * Each 18-byte record becomes one item: 6-byte start time, end hour, minute and second at 6 to
     * 8, type at 9, u32 steps at 10, little-endian float calories at 14.
     */
    private List<SportsHistory.Item> parse0AB7(FunDoPkt pkt) {
        processResidual(pkt);

        byte[] payload = pkt.getPayload();
        if (payload.length <= 0) {
            if (mItem != null) {
                mItemList.add(mItem);
                mItem = null;
            }

            return mItemList;
        }

        // Whole records only, e.g. 40 bytes give 2 records and the last 4 bytes are skipped.
        int num = payload.length / 18;
        for (int i = 0; i < num; i++) {
            Calendar time = Utils.makeCalendarBySince2000(payload, i * 18, 6);
            int endHour = payload[i * 18 + 6] & 0xFF;
            int endMinute = payload[i * 18 + 7] & 0xFF;
            int endSecond = payload[i * 18 + 8] & 0xFF;
            Calendar endTime = (Calendar) time.clone();
            endTime.set(Calendar.HOUR_OF_DAY, endHour);
            // Same midnight rule as the 0xA5 summaries: an end hour below the start hour moves the
            // end to the next day.
            if (endHour < time.get(Calendar.HOUR_OF_DAY))
                endTime.add(Calendar.DAY_OF_MONTH, 1);
            endTime.set(Calendar.MINUTE, endMinute);
            endTime.set(Calendar.SECOND, endSecond);

            int type = payload[i * 18 + 9] & 0xFF;
            SportsHistory.Item item = mHistoryContext.new Item(pkt.getKey(), type, time.getTime());
            item.addOriginData(pkt.getBytes());
            item.endTime = endTime.getTime();
            item.steps = Endian.Big.toUint32(payload, i * 18 + 10);
            item.calories = (double) Float.intBitsToFloat(Endian.Little.toInt32(payload, i * 18 + 14))
                    * 1000D;
            mItemList.add(item);
        }

        return mItemList;
    }

    /**
     * Swim record that may span packets: the first packet carries the summary and the start of the
     * pose and turn records, later packets carry only records.
     */
    private List<SportsHistory.Item> parse0AB6(FunDoPkt pkt) {
        processResidual(pkt);

        byte[] payload = pkt.getPayload();
        if (payload.length <= 0) {
            if (mItem != null) {
                mItemList.add(mItem);
                mItem = null;
            }

            return mItemList;
        }

        // With nothing pending, this packet must begin a new record and needs at least the 30-byte
        // summary.
        if (mItem == null) {
            if (payload.length < 30) {
                Log.w(TAG, "parse 0AB6: invalid length");
                // A short first packet is dropped and nothing becomes pending.
                return null;
            }
            // Summary layout: type at 0, start time 1 to 6, u32 duration 7, u32 calories 11, u16
            // pool length 15, u16 turn count 17, u32 SWOLF 19, u16 pace max/avg/min 23 to 28, u8
            // pose count 29.
            byte type = payload[0];
            Calendar time = Utils.makeCalendarBySince2000(payload, 1);
            SportsHistory.Item item = mHistoryContext.new Item(pkt.getKey(), type, time.getTime());
            item.addOriginData(pkt.getBytes());
            item.duration = Endian.Big.toUint32(payload, 7);
            // Calories are scaled by 1000 here, e.g. 3 becomes 3000.0.
            item.calories = Endian.Big.toUint32(payload, 11) * 1000D;
            item.poolLength = (long) Endian.Big.toUint16(payload, 15);
            item.numOfSwimTurnDetail = (long) Endian.Big.toUint16(payload, 17);
            item.SWOLF = Endian.Big.toUint32(payload, 19);
            item.paceMax = (long) Endian.Big.toUint16(payload, 23);
            item.paceAvg = (long) Endian.Big.toUint16(payload, 25);
            item.paceMin = (long) Endian.Big.toUint16(payload, 27);
            item.numOfSwimPoseDetail = (long) Endian.Big.toUint8(payload, 29);

            mItem = item;
            // Reset because the pose loop resumes from this counter; the turn loop resumes from
            // its list size instead.
            mSwimPoseRead = 0;
            // Records start at offset 34, so bytes 30 to 33 of the first packet are not read.
            return parseB6Remaining(payload, 34);
        }
        // A pending item means this packet continues the pose and turn records from its first
        // byte. The loops resume after the records already read.
        return parseB6Remaining(payload, 0);
    }

    /**
     * Reads the swim pose records (3 bytes each) and then the swim turn records (4 bytes each)
     * of the pending item. While the data runs short, the item stays pending for the next packet;
     * once every record is read, the item is finished and the list returned.
     */
    private List<SportsHistory.Item> parseB6Remaining(byte[] payload, int offset) {
        // Null mItem leaves nothing to continue, so null is returned.
        if (mItem != null) {
            if (mItem.numOfSwimPoseDetail != null) {
                // The counter is a field so a packet cut between records resumes at the next one,
                // e.g. 5 poses with 3 in the first packet leave mSwimPoseRead at 3 and the next
                // packet starts with the fourth at offset 0.
                for (; mSwimPoseRead < mItem.numOfSwimPoseDetail; mSwimPoseRead++) {
                    // Running out of data mid-records keeps the item pending for the next packet.
                    if (payload.length - offset < 3)
                        return null;
                    if (mItem.swimPoseDetailList == null)
                        mItem.swimPoseDetailList = new ArrayList<>();
                    int poseType = payload[offset] & 0xFF;
                    long poseStrokes = Endian.Big.toUint16(payload, offset + 1);

                    SportsHistory.Item.SwimPoseDetail poseDetail;
                    // Pose records are merged into the last detail, even one from an earlier
                    // packet; each pose type fills one field and a new detail starts only when
                    // that field is already set, e.g. poses 3, 1, 3 give one detail with freestyle
                    // and breaststrokes and a second with freestyle.
                    if (!mItem.swimPoseDetailList.isEmpty()) {
                        poseDetail = mItem.swimPoseDetailList.get(mItem.swimPoseDetailList.size() - 1);
                    } else {
                        poseDetail = mItem.new SwimPoseDetail(null);
                        mItem.swimPoseDetailList.add(poseDetail);
                    }
                    switch (poseType) {
                        case 0:
                            if (poseDetail.backstrokes != null) {
                                // this pose is already filled, start a new detail
                                poseDetail = mItem.new SwimPoseDetail(null);
                                mItem.swimPoseDetailList.add(poseDetail);
                            }
                            poseDetail.backstrokes = poseStrokes;
                            break;
                        case 1:
                            if (poseDetail.breaststrokes != null) {
                                // this pose is already filled, start a new detail
                                poseDetail = mItem.new SwimPoseDetail(null);
                                mItem.swimPoseDetailList.add(poseDetail);
                            }
                            poseDetail.breaststrokes = poseStrokes;
                            break;
                        case 2:
                            if (poseDetail.butterflyStrokes != null) {
                                // this pose is already filled, start a new detail
                                poseDetail = mItem.new SwimPoseDetail(null);
                                mItem.swimPoseDetailList.add(poseDetail);
                            }
                            poseDetail.butterflyStrokes = poseStrokes;
                            break;
                        case 3:
                            if (poseDetail.freestyleStrokes != null) {
                                // this pose is already filled, start a new detail
                                poseDetail = mItem.new SwimPoseDetail(null);
                                mItem.swimPoseDetailList.add(poseDetail);
                            }
                            poseDetail.freestyleStrokes = poseStrokes;
                            break;
                        case 4:
                            if (poseDetail.medleyStrokes != null) {
                                // this pose is already filled, start a new detail
                                poseDetail = mItem.new SwimPoseDetail(null);
                                mItem.swimPoseDetailList.add(poseDetail);
                            }
                            poseDetail.medleyStrokes = poseStrokes;
                            break;
                        // Pose types above 4 share the unknownPoseStrokes field.
                        default:
                            if (poseDetail.unknownPoseStrokes != null) {
                                // this pose is already filled, start a new detail
                                poseDetail = mItem.new SwimPoseDetail(null);
                                mItem.swimPoseDetailList.add(poseDetail);
                            }
                            poseDetail.unknownPoseStrokes = poseStrokes;
                            break;
                    }
                    offset += 3;
                }
            }
            if (mItem.numOfSwimTurnDetail != null) {
                // Resuming from the list size skips turns already read in earlier packets; each
                // turn is a u32 of 4 bytes.
                for (int i = mItem.swimTurnDetailList == null ? 0 : mItem.swimTurnDetailList.size(); i < mItem.numOfSwimTurnDetail; i++) {
                    if (payload.length - offset < 4)
                        return null;
                    if (mItem.swimTurnDetailList == null)
                        mItem.swimTurnDetailList = new ArrayList<>();
                    mItem.swimTurnDetailList.add(mItem.new SwimTurnDetail(null, Endian.Big.toUint32(payload, offset)));
                    offset += 4;
                }
            }
            // Reached only when every announced pose and turn record has been read, which finishes
            // the item.
            mItemList.add(mItem);
            mItem = null;
            return mItemList;
        }
        return null;
    }

    /**
     * 0xBA record sets can span packets: a first payload byte of 0xAA opens a new set, so any set
     * still buffered is parsed first; the packet is then buffered, and the set is parsed once a
     * packet has an empty payload or announces no next packet.
     */
    private List<SportsHistory.Item> parse0ABA(FunDoPkt pkt) {
        processResidual(pkt);

        byte[] payload = pkt.getPayload();
        if (payload.length > 0 && (payload[0] & 0xFF) == 0xAA) {
            SportsHistory.Item item = parse0ABAData();
            if (item != null)
                mItemList.add(item);
            originDataOf0ABA.clear();
        }
        originDataOf0ABA.add(pkt);
        if (payload.length > 0 && pkt.hasNextPkt())
            return null;
        SportsHistory.Item item = parse0ABAData();
        if (item != null)
            mItemList.add(item);
        originDataOf0ABA.clear();

        return mItemList;
    }

    /**
     * Joins the buffered payloads in arrival order into one array; any exception thrown while
     * parsing, such as reading past a truncated record, is logged and yields null.
     */
    private SportsHistory.Item parse0ABAData() {
        int bytesSize = 0;
        for (FunDoPkt pkt : originDataOf0ABA)
            bytesSize += pkt.getPayload().length;
        byte[] data = new byte[bytesSize];
        int offset = 0;
        for (int i = 0; i < originDataOf0ABA.size(); i++) {
            byte[] tPayload = originDataOf0ABA.get(i).getPayload();
            System.arraycopy(tPayload, 0, data, offset, tPayload.length);
            offset += tPayload.length;
        }
        try {
            return parse0ABAData(data);
        } catch (Exception e) {
            Log.w(TAG, "parse 0ABA", e);
        }
        return null;
    }

    /**
     * Reads a run of records, each starting with an id byte; the 0xAA header record sets the
     * version, which decides how later records are framed. Before version 2 a detail record is id,
     * count byte, 4 bytes, then count fixed-size entries, framed as a 6-byte header; from version
     * 2 on every record is id, u16 length, body.
     */
    private SportsHistory.Item parse0ABAData(byte[] data) {
        if (data.length <= 0)
            return null;

        // Every buffered packet is kept as origin data on the item, whatever the parse result.
        SportsHistory.Item item = mHistoryContext.new Item();
        for (int i = 0; i < originDataOf0ABA.size(); i++)
            item.addOriginData(originDataOf0ABA.get(i).getBytes());
        // -1 until a 0xAA record is read, so records before it use the pre-version-2 framing.
        int version = -1;

        // each record is an id, a 2-byte length from version 2 on, and the body;
        // the next record starts after header + length
        int detailLength;
        int headerSize;
        // Each case sets headerSize and detailLength before the step, e.g. in version 1 a header
        // at 0 spans 2 + 64 bytes, and a 0xB3 record with count 3 at 66 spans 6 + 6, so the next
        // starts at 78.
        for (int recordOffset = 0; recordOffset < data.length; recordOffset += headerSize + detailLength) {
            int detailId = data[recordOffset] & 0xFF;
            if (version >= 2) {
                detailLength = Endian.Big.toUint16(data, recordOffset + 1);
                headerSize = 3;
            } else {
                detailLength = 0;
                headerSize = 1;
            }
            int offset = recordOffset + headerSize;
            switch (detailId) {
                case 0xAA:
                    // The version byte follows the 0xAA id; version 0 and 1 bodies have fixed
                    // sizes of 56 and 64 bytes.
                    version = data[offset++] & 0xFF;
                    switch (version) {
                        case 0:
                            detailLength = 56;
                            headerSize = 2;
                            break;
                        case 1:
                            detailLength = 64;
                            headerSize = 2;
                            break;
                        default:
                            // From version 2 on the header carries its own u16 length at bytes 2
                            // and 3, so at least 4 bytes are needed to read it.
                            if (data.length < 4) {
                                Log.w(TAG, "parse 0ABA: invalid length");
                                return null;
                            }
                            detailLength = Endian.Big.toUint16(data, offset);
                            headerSize = 4;
                    }
                    // Only the header record's own bytes are checked; a later record running past
                    // the end throws and is caught by the caller.
                    if (data.length < headerSize + detailLength) {
                        Log.w(TAG, "parse 0ABA: invalid length");
                        return null;
                    }
                    offset = recordOffset + headerSize;
                    // The body fields up to the swim pose count occupy exactly 56 bytes; version 1
                    // and later add the u32 cadence and pace detail counts, filling 64.
                    item.type = data[offset++] & 0xFF;
                    item.startTime = Utils.makeCalendarBySince2000(data, offset).getTime();
                    offset += 6;
                    item.duration = Endian.Big.toUint32(data, offset);
                    offset += 4;
                    item.distance = Endian.Big.toUint32(data, offset) * 1D;
                    offset += 4;
                    item.calories = Endian.Big.toUint32(data, offset) * 1D;
                    offset += 4;
                    item.steps = Endian.Big.toUint32(data, offset);
                    offset += 4;
                    // Type 18 records reuse the steps and cadence slots for strokes, pool length,
                    // SWOLF and swim posture.
                    if (item.type == 18)
                        item.strokes = item.steps;
                    item.heartRateMax = (int) data[offset++] & 0xFF;
                    item.heartRateAvg = (int) data[offset++] & 0xFF;
                    item.heartRateMin = (int) data[offset++] & 0xFF;
                    item.cadenceMax = (long) Endian.Big.toUint16(data, offset);
                    offset += 2;
                    if (item.type == 18)
                        item.poolLength = item.cadenceMax;
                    item.cadenceAvg = (long) Endian.Big.toUint16(data, offset);
                    offset += 2;
                    if (item.type == 18)
                        item.SWOLF = item.cadenceAvg;
                    item.cadenceMin = (long) Endian.Big.toUint16(data, offset);
                    offset += 2;
                    if (item.type == 18)
                        item.swimPosture = item.cadenceMin;
                    item.paceMax = (long) Endian.Big.toUint16(data, offset);
                    offset += 2;
                    item.paceAvg = (long) Endian.Big.toUint16(data, offset);
                    offset += 2;
                    item.paceMin = (long) Endian.Big.toUint16(data, offset);
                    offset += 2;
                    item.altitudeStart = (double) Endian.Big.toInt16(data, offset) / 10D;
                    offset += 2;
                    item.altitudeEnd = (double) Endian.Big.toInt16(data, offset) / 10D;
                    offset += 2;
                    item.numOfGPS = Endian.Big.toUint32(data, offset);
                    offset += 4;
                    item.numOfKilometerPlate = (long) Endian.Big.toUint16(data, offset);
                    offset += 2;
                    item.numOfStepsDetail = (long) Endian.Big.toUint16(data, offset);
                    offset += 2;
                    item.numOfHeartRateDetail = Endian.Big.toUint32(data, offset);
                    offset += 4;
                    item.numOfSwimPoseDetail = (long) Endian.Big.toUint16(data, offset);
                    offset += 2;
                    if (version >= 1) {
                        item.numOfCadenceDetail = Endian.Big.toUint32(data, offset);
                        item.numOfPaceDetail = Endian.Big.toUint32(data, offset + 4);
                    }
                    break;
                // GPS entries are 11 bytes: a delta-seconds byte, i32 latitude, i32 longitude, i16
                // altitude; from version 2 the body opens with a 4-byte base time, so a 48-byte
                // body holds (48 - 4) / 11 = 4 entries.
                case 0xB0: {
                    int count;
                    long gpsBaseTime = 0L;
                    if (version >= 2) {
                        if (detailLength > 4) {
                            gpsBaseTime = Endian.Big.toUint32(data, offset);
                            offset += 4;
                            count = (detailLength - 4) / 11;
                        } else {
                            count = 0;
                        }
                    } else {
                        count = data[offset++] & 0xFF;
                        gpsBaseTime = Endian.Big.toUint32(data, offset);
                        offset += 4;
                        detailLength = count * 11;
                        headerSize = 6;
                    }
                    if (count > 0) {
                        // Each entry's first byte adds seconds to the previous entry's time, e.g.
                        // base T with deltas 5 and 10 gives T+5 and T+15.
                        Calendar gpsTime = Utils.makeCalendarBySince2000Timestamp(gpsBaseTime);
                        for (int i = 0; i < count; i++, offset += 11) {
                            int time = data[offset] & 0xFF;
                            double lat = (double) Endian.Big.toInt32(data, offset + 1) / 1000000D;
                            double lon = (double) Endian.Big.toInt32(data, offset + 5) / 1000000D;
                            double alt = (double) Endian.Big.toInt16(data, offset + 9) / 10D;
                            gpsTime.add(Calendar.SECOND, time);
                            if (item.GPSList == null)
                                item.GPSList = new ArrayList<>();
                            item.GPSList.add(Utils.makeLocation(gpsTime, lat, lon, alt));

                            if (item.altitudeList == null)
                                item.altitudeList = new ArrayList<>();
                            item.altitudeList.add(item.new AltitudeDetail(gpsTime.getTime(), alt));
                        }
                    }
                    break;
                }
                // Kilometer entries are 16 bytes, each with its own u32 time, i32 latitude, i32
                // longitude and u32 speed; before version 2 the 4 bytes after the count are
                // skipped unread.
                case 0xB1: {
                    int count;
                    if (version >= 2)
                        count = (detailLength - 4) / 16;
                    else {
                        count = data[offset++] & 0xFF;
                        offset += 4;
                        detailLength = count * 16;
                        headerSize = 6;
                    }
                    for (int i = 0; i < count; i++, offset += 16) {
                        long kilometerTime = Endian.Big.toUint32(data, offset);
                        double kilometerLat = (double) Endian.Big.toInt32(data, offset + 4) / 1000000D;
                        double kilometerLon = (double) Endian.Big.toInt32(data, offset + 8) / 1000000D;
                        long kilometerSpeed = Endian.Big.toUint32(data, offset + 12);
                        Calendar kilometerTimeCalendar = Utils.makeCalendarBySince2000Timestamp(kilometerTime);
                        if (item.kilometerPlateList == null)
                            item.kilometerPlateList = new ArrayList<>();
                        item.kilometerPlateList.add(item.new KilometerPlate(kilometerTimeCalendar.getTime(),
                                Utils.makeLocation(kilometerTimeCalendar, kilometerLat, kilometerLon),
                                kilometerSpeed));
                    }
                    break;
                }
                // Steps entries are 9 bytes: delta-seconds byte, u32 steps, u32 calories, timed
                // from the base timestamp like the GPS entries.
                case 0xB2: {
                    int count;
                    long stepsTimestamp = 0L;
                    if (version >= 2) {
                        if (detailLength > 4) {
                            stepsTimestamp = Endian.Big.toUint32(data, offset);
                            offset += 4;
                            count = (detailLength - 4) / 9;
                        } else {
                            count = 0;
                        }
                    } else {
                        count = data[offset++] & 0xFF;
                        stepsTimestamp = Endian.Big.toUint32(data, offset);
                        offset += 4;
                        detailLength = count * 9;
                        headerSize = 6;
                    }
                    if (count > 0) {
                        Calendar stepsTime = Utils.makeCalendarBySince2000Timestamp(stepsTimestamp);
                        for (int i = 0; i < count; i++, offset += 9) {
                            int time = data[offset] & 0xFF;
                            long steps = Endian.Big.toUint32(data, offset + 1);
                            long calories = Endian.Big.toUint32(data, offset + 5);
                            stepsTime.add(Calendar.SECOND, time);
                            if (item.stepsDetailList == null)
                                item.stepsDetailList = new ArrayList<>();
                            item.stepsDetailList.add(item.new StepsDetail(stepsTime.getTime(), steps, calories * 1D));
                        }
                    }
                    break;
                }
                // Heart-rate entries are 2 bytes: delta-seconds byte and heart rate, so a 24-byte
                // version-2 body holds (24 - 4) / 2 = 10 entries.
                case 0xB3: {
                    int count;
                    long hrTimestamp = 0L;
                    if (version >= 2) {
                        if (detailLength > 4) {
                            hrTimestamp = Endian.Big.toUint32(data, offset);
                            offset += 4;
                            count = (detailLength - 4) / 2;
                        } else {
                            count = 0;
                        }
                    } else {
                        count = data[offset++] & 0xFF;
                        hrTimestamp = Endian.Big.toUint32(data, offset);
                        offset += 4;
                        detailLength = count * 2;
                        headerSize = 6;
                    }
                    if (count > 0) {
                        Calendar hrTime = Utils.makeCalendarBySince2000Timestamp(hrTimestamp);
                        for (int i = 0; i < count; i++, offset += 2) {
                            int time = data[offset] & 0xFF;
                            int hr = data[offset + 1] & 0xFF;
                            hrTime.add(Calendar.SECOND, time);
                            if (item.heartRateDetailList == null)
                                item.heartRateDetailList = new ArrayList<>();
                            item.heartRateDetailList.add(item.new HeartRateDetail(hrTime.getTime(), hr));
                        }
                    }
                    break;
                }
                // Swim pose entries are 14 bytes: u32 time, then u16 back, breast, butterfly,
                // freestyle and medley stroke counts; from version 2 the whole body is entries,
                // with no base time.
                case 0xB4: {
                    int count;
                    if (version >= 2)
                        count = detailLength / 14;
                    else {
                        count = data[offset++] & 0xFF;
                        offset += 4;
                        detailLength = count * 14;
                        headerSize = 6;
                    }
                    for (int i = 0; i < count; i++, offset += 14) {
                        long poseTime = Endian.Big.toUint32(data, offset);
                        long back = Endian.Big.toUint16(data, offset + 4);
                        long breast = Endian.Big.toUint16(data, offset + 6);
                        long butterfly = Endian.Big.toUint16(data, offset + 8);
                        long freestyle = Endian.Big.toUint16(data, offset + 10);
                        long medley = Endian.Big.toUint16(data, offset + 12);
                        Calendar poseCalendar = Utils.makeCalendarBySince2000Timestamp(poseTime);
                        SportsHistory.Item.SwimPoseDetail swimPoseDetail = item.new SwimPoseDetail(poseCalendar.getTime());
                        swimPoseDetail.backstrokes = back;
                        swimPoseDetail.breaststrokes = breast;
                        swimPoseDetail.butterflyStrokes = butterfly;
                        swimPoseDetail.freestyleStrokes = freestyle;
                        swimPoseDetail.medleyStrokes = medley;
                        if (item.swimPoseDetailList == null)
                            item.swimPoseDetailList = new ArrayList<>();
                        item.swimPoseDetailList.add(swimPoseDetail);
                    }
                    break;
                }
                // Cadence entries are 3 bytes: delta-seconds byte and u16 cadence.
                case 0xB5: {
                    int count;
                    long cadenceTimestamp = 0L;
                    if (version >= 2) {
                        if (detailLength > 4) {
                            cadenceTimestamp = Endian.Big.toUint32(data, offset);
                            offset += 4;
                            count = (detailLength - 4) / 3;
                        } else {
                            count = 0;
                        }
                    } else {
                        count = data[offset++] & 0xFF;
                        cadenceTimestamp = Endian.Big.toUint32(data, offset);
                        offset += 4;
                        detailLength = count * 3;
                        headerSize = 6;
                    }
                    if (count > 0) {
                        Calendar cadenceTime = Utils.makeCalendarBySince2000Timestamp(cadenceTimestamp);
                        for (int i = 0; i < count; i++, offset += 3) {
                            int time = data[offset] & 0xFF;
                            long cadence = Endian.Big.toUint16(data, offset + 1);
                            cadenceTime.add(Calendar.SECOND, time);
                            if (item.cadenceDetailList == null)
                                item.cadenceDetailList = new ArrayList<>();
                            item.cadenceDetailList.add(item.new CadenceDetail(cadenceTime.getTime(), cadence));
                        }
                    }
                    break;
                }
                // In this record stream id 0xB6 holds pace entries of 3 bytes: delta-seconds byte
                // and u16 pace.
                case 0xB6: {
                    int count;
                    long paceTimestamp = 0L;
                    if (version >= 2) {
                        if (detailLength > 4) {
                            paceTimestamp = Endian.Big.toUint32(data, offset);
                            offset += 4;
                            count = (detailLength - 4) / 3;
                        } else {
                            count = 0;
                        }
                    } else {
                        count = data[offset++] & 0xFF;
                        paceTimestamp = Endian.Big.toUint32(data, offset);
                        offset += 4;
                        detailLength = count * 3;
                        headerSize = 6;
                    }
                    if (count > 0) {
                        Calendar paceTime = Utils.makeCalendarBySince2000Timestamp(paceTimestamp);
                        for (int i = 0; i < count; i++, offset += 3) {
                            int time = data[offset] & 0xFF;
                            long pace = Endian.Big.toUint16(data, offset + 1);
                            paceTime.add(Calendar.SECOND, time);
                            if (item.paceDetailList == null)
                                item.paceDetailList = new ArrayList<>();
                            item.paceDetailList.add(item.new PaceDetail(paceTime.getTime(), pace));
                        }
                    }
                    break;
                }
                // Before version 2 detailLength is 0 here, so the body is not read and the next
                // record is taken to start right after the id byte.
                case 0xB7:
                    if (detailLength > 0) {
                        // Body: u32 time of maximum, heart-rate byte, u32 time of minimum,
                        // heart-rate byte; values from the header record win, the times are taken
                        // from here.
                        long maxHrTimeStamp = Endian.Big.toUint32(data, offset);
                        offset += 4;
                        int maxHr = data[offset++] & 0xFF;
                        long minHrTimeStamp = Endian.Big.toUint32(data, offset);
                        offset += 4;
                        int minHr = data[offset] & 0xFF;
                        if (item.heartRateMax == null)
                            item.heartRateMax = maxHr;
                        item.heartRateMaxTime = Utils.makeCalendarBySince2000Timestamp(maxHrTimeStamp).getTime();
                        if (item.heartRateMin == null)
                            item.heartRateMin = minHr;
                        item.heartRateMinTime = Utils.makeCalendarBySince2000Timestamp(minHrTimeStamp).getTime();
                    }
                    break;
                default: {
                    // From version 2 an unknown record is skipped by its length; earlier framings
                    // have no length to skip by, so the whole set is dropped.
                    String error = String.format("parse 0ABA: invalid data id 0x%02x", detailId);
                    if (version >= 2) {
                        Log.i(TAG, error);
                        break;
                    }
                    Log.w(TAG, error);
                    return null;
                }
            }
        }
        // The item is returned even if some detail records were skipped, with fields left unset
        // where no record supplied them.
        return item;
    }

}
