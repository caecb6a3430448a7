/*
 * Holds parsed records of sports sessions. The outer object carries a list of Item, and each Item
 * describes one session with summary values, optional per-time detail lists and the raw packets it
 * was built from. Item and all detail classes are inner (non-static) classes, so an Item needs an
 * enclosing SportsHistory instance and each detail record needs an enclosing Item, created for
 * example as item.new SpeedDetail(time, speed). The command header fields are filled by
 * addOriginData from the first packet only, so packets must be added in arrival order. All boxed
 * summary and list fields start as null, meaning the value was not reported.
 */
package com.obvelio.fundo.bean;

import android.location.Location;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SportsHistory extends HistoryData {
    /**
     * Starts empty and is never null; entries are appended by callers, not by this class.
     */
    public List<Item> items = new ArrayList<>();

    public class Item {
        /**
         * Raw packets in the order they were added; whether this list is empty decides if the next
         * packet is parsed as a header.
         */
        private List<byte[]> originData = new ArrayList<>();
        private int cmd;
        private int cmdKey;
        private int cmdSeq;
        public int type;
        public Date startTime;
        public Date endTime;
        public Long duration;
        public Double distance;
        public Long steps;
        public Long strokes;
        public Double calories;

        public Double strideMin;
        public Double strideMax;
        public Double strideAvg;


        public Double altitudeMin;
        public Double altitudeMax;
        public Double altitudeAvg;
        public Double altitudeStart;
        public Double altitudeEnd;

        public Double speedMin;
        public Double speedMax;
        public Double speedAvg;

        public Long cadenceMin;
        public Long cadenceMax;
        public Long cadenceAvg;

        public Long paceMin;
        public Long paceMax;
        public Long paceAvg;

        public Long pauseCount;
        public Long pauseDuration;

        public Integer heartRateMin;
        public Integer heartRateMax;
        public Integer heartRateAvg;
        public Date heartRateMinTime;
        public Date heartRateMaxTime;

        // 游泳
        public Long poolLength;
        public Long swimPosture;

        public List<SwimPoseDetail> swimPoseDetailList;
        public List<SwimTurnDetail> swimTurnDetailList;
        public Long SWOLF;

        //数据详细
        public List<AltitudeDetail> altitudeList;
        public List<SpeedDetail> speedDetailList;
        public List<CadenceDetail> cadenceDetailList;
        public List<PaceDetail> paceDetailList;
        public List<StepsDetail> stepsDetailList;
        public List<HeartRateDetail> heartRateDetailList;
        public List<KilometerPlate> kilometerPlateList;

        public List<Location> GPSList;

        public Item() {
        }

        public Item(int type, Date startTime) {
            this.type = type;
            this.startTime = startTime;
        }

        /**
         * A cmdKey set here is overwritten when the first packet is added through addOriginData.
         */
        public Item(int cmdKey, int type, Date startTime) {
            this(type, startTime);
            this.cmdKey = cmdKey;
        }

        /**
         * The first packet must be at least 11 bytes long, or reading index 10 throws
         * ArrayIndexOutOfBoundsException; later packets are stored without inspection.
         */
        public void addOriginData(byte[] data) {
            // the first packet carries the command header
            if (originData.isEmpty()) {
                // The & 0xff masks read bytes as unsigned, so a byte of -1 yields 255 rather than
                // -1.
                cmd = data[8] & 0xff;
                cmdKey = data[10] & 0xff;
                // Bytes 6 and 7 form a big-endian 16-bit value in the range 0 to 65535: 0x01
                // followed by 0x02 gives 0x0102 = 258.
                cmdSeq = (data[6] & 0xff) << 8 | data[7] & 0xff;
            }
            originData.add(data);
        }

        /**
         * Returns the live list, so changes the caller makes also change this Item's stored
         * packets.
         */
        public List<byte[]> getOriginData() {
            return originData;
        }

        public int getCmd() {
            return cmd;
        }

        public int getCmdKey() {
            return cmdKey;
        }

        public int getCmdSeq() {
            return cmdSeq;
        }

        public class AltitudeDetail {
            public Double altitude;
            public Date time;

            public AltitudeDetail(Date time, Double altitude) {
                this.time = time;
                this.altitude = altitude;
            }
        }

        public class StepsDetail {
            public Date time;
            public Long steps;
            public Double distance;

            public StepsDetail(Date time, Long steps, Double distance) {
                this.time = time;
                this.steps = steps;
                this.distance = distance;
            }
        }

        public class SpeedDetail {
            public Date time;
            public Double speed;

            public SpeedDetail(Date time, Double speed) {
                this.time = time;
                this.speed = speed;
            }
        }

        public class CadenceDetail {
            public Date time;
            public Long cadence;

            public CadenceDetail(Date time, Long cadence) {
                this.time = time;
                this.cadence = cadence;
            }
        }

        public class PaceDetail {
            public Date time;
            public Long pace;

            public PaceDetail(Date time, Long pace) {
                this.time = time;
                this.pace = pace;
            }
        }

        public class HeartRateDetail {
            public Date time;
            public Integer heartRate;

            public HeartRateDetail(Date time, Integer heartRate) {
                this.time = time;
                this.heartRate = heartRate;
            }
        }

        public class SwimPoseDetail {
            public Date time;
            public Long unknownPoseStrokes;
            public Long backstrokes;
            public Long butterflyStrokes;
            public Long freestyleStrokes;
            public Long breaststrokes;
            public Long medleyStrokes;
            public SwimPoseDetail(Date time) {
                this.time = time;
            }
        }

        public class SwimTurnDetail {
            public Date time;
            public Long duration;

            public SwimTurnDetail(Date time, Long duration) {
                this.time = time;
                this.duration = duration;
            }
        }

        public class KilometerPlate {
            public Date time;
            public Long steps;
            public Location location;

            public KilometerPlate(Date time, Location location, Long steps) {
                this.time = time;
                this.location = location;
                this.steps = steps;
            }
        }
        /**
         * These counts are held separately from the detail lists; nothing in this class sets them
         * or checks them against the list sizes.
         */
        public Long numOfAltitude;
        public Long numOfSpeedDetail;
        public Long numOfCadenceDetail;
        public Long numOfPaceDetail;
        public Long numOfStepsDetail;
        public Long numOfHeartRateDetail;
        public Long numOfSwimPoseDetail;
        public Long numOfSwimTurnDetail;
        public Long numOfKilometerPlate;
        public Long numOfGPS;

    }
}
