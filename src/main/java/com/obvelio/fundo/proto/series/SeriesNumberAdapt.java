/*
 * Decodes the series table reply by hand from protobuf wire format. Message.PARSER hands the whole
 * body to the Message constructor, which reads the top-level fields and reads a Tab for field 3
 * through readMessage; each Tab reads its repeated Item entries the same way. An Item keeps its 61
 * string fields in an array indexed by field number, and each getter reads one slot. Nothing is
 * written back, and the message keeps its original bytes.
 */
package com.obvelio.fundo.proto.series;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.Parser;
import com.google.protobuf.WireFormat;
import com.obvelio.fundo.proto.ProtoMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.obvelio.fundo.proto.ProtoMessage.readMessage;

/**
 * The server's table of what each watch series (adaptive number) supports (protobuf). Schema, with
 * the field numbers a server must use; an Item's fields are numbered as the WatchInfoData columns
 * they fill:
 * <pre>
 * message Message { int32 errcode = 1; string errmsg = 2; oneof data { Tab tab = 3; } }
 * message Tab     { repeated Item items = 1; }
 * message Item    {
 *     string qrcodenotice = 1; string wechatSport = 2; string autoheart = 3; string appnotice = 4;
 *     string callnotice = 5; string platform = 6; string smartphoto = 7; string number = 8;
 *     string weathernotice = 9; string remindMode = 10; string model = 11; string oxygen = 12;
 *     string smartalarm = 13; string smsnotice = 14; string sports = 15; string meteorology = 16;
 *     string firware = 17; string longsit = 18; string blood = 19; string heart = 20;
 *     string watchnotice = 21; string drinknotice = 22; string nodisturb = 23;
 *     string raisingbright = 24; string btcall = 25; string board = 26; string updateTimes = 27;
 *     string createTimes = 28; string unitSetup = 29; string pointerCalibration = 30;
 *     string sleeps = 31; string sos = 32; string assistInput = 33; string invoiceTitle = 34;
 *     string receiptCode = 35; string bluetoothMusic = 36; string ecg = 37;
 *     string bodyTemperature = 38; string bpCorrection = 39; string bluetoothHID = 40;
 *     string dialPush = 41; string eSIM = 42; string gpsInterconnection = 43;
 *     string appAdaptation = 44; string bindingAuthorization = 45; string stress = 46;
 *     string syncFrequentlyUsedContacts = 47; string limitConnection = 48;
 *     string menstrualCycle = 49; string bloodPressureHistory = 50;
 *     string bloodOxygenHistory = 51; string menstrualRemind = 52; string showSmartPhoto = 53;
 *     string initHrMonDisabled = 54; string supportContRtHrMon = 55;
 *     string assistedPositioning = 56; string bpCalibration = 57; string supportWechatQRcode = 58;
 *     string autoPairHfpBt = 59; string supportAlarmLabel = 60; string sportsAssistance = 61; }
 * </pre>
 * As in protobuf, an absent field reads as 0, "" or an empty message, and unknown fields are
 * skipped.
 */
public final class SeriesNumberAdapt {
    private SeriesNumberAdapt() {
    }

    /**
     * The top-level reply: an error code and message plus the optional table.
     */
    public static final class Message extends ProtoMessage {
        /**
         * Each parse copies the whole input before decoding, so a reply is held both as bytes and
         * as parsed strings.
         */
        public static final Parser<Message> PARSER = newParser(Message::new);

        /**
         * TAB when field 3 was present, even as an empty message, and DATA_NOT_SET otherwise.
         */
        public enum DataCase {
            TAB, DATA_NOT_SET
        }

        /**
         * Defaults as in protobuf: 0, an empty string and no tab until fields are read.
         */
        private int errcode;
        private String errmsg = "";
        private Tab tab;

        private Message(ByteString bytes) throws IOException {
            super(bytes);
            CodedInputStream in = bytes.newCodedInput();
            int tag;
            while ((tag = in.readTag()) != 0) {
                // Shifting the tag right by 3 drops the wire-type bits to give the field number.
                // For example, tag 0x1A is field 3 and tag 0x08 is field 1.
                switch (tag >>> 3) {
                    case 1: errcode = in.readInt32(); break;
                    case 2: errmsg = in.readString(); break;
                    // A repeated field 3 replaces the earlier tab rather than merging with it.
                    case 3: tab = readMessage(in, Tab::new); break;
                    // Other field numbers are skipped by their wire type, so extra fields do not
                    // stop parsing.
                    default: in.skipField(tag);
                }
            }
        }

        public int getErrcode() {
            return errcode;
        }

        public String getErrmsg() {
            return errmsg;
        }

        public DataCase getDataCase() {
            return tab != null ? DataCase.TAB : DataCase.DATA_NOT_SET;
        }

        public Tab getTab() {
            // Returns a new empty Tab on each call when field 3 is absent, never null, so callers
            // can read getItemsCount without a check.
            return tab != null ? tab : new Tab();
        }

        @Override
        public Parser<Message> getParserForType() {
            return PARSER;
        }

        @Override
        public Message getDefaultInstanceForType() {
            // Empty input reads tag 0 at once, so the constructor cannot fail here. The exception
            // is wrapped only because the constructor declares IOException.
            try {
                return new Message(ByteString.EMPTY);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * The table of items, read from field 3 of Message.
     */
    public static final class Tab {
        private final List<Item> items = new ArrayList<>();

        /**
         * Used for the empty Tab returned when the message has none.
         */
        private Tab() {
        }

        private Tab(CodedInputStream in) throws IOException {
            int tag;
            // Reads until readTag returns 0 at the limit set by readMessage, and adds field 1
            // entries in the order received.
            while ((tag = in.readTag()) != 0) {
                if ((tag >>> 3) == 1) {
                    items.add(readMessage(in, Item::new));
                } else {
                    in.skipField(tag);
                }
            }
        }

        public int getItemsCount() {
            return items.size();
        }

        public List<Item> getItemsList() {
            // A read-only view. Items are never added after parsing, so the view stays as parsed.
            return Collections.unmodifiableList(items);
        }
    }

    /**
     * One series' support row, where every field is a string.
     */
    public static final class Item {
        /**
         * The highest field number in the schema. It must be raised along with the schema, or
         * fields above it are skipped.
         */
        private static final int FIELD_COUNT = 61;

        /**
         * Indexed by field number; index 0 is unused.
         */
        private final String[] values = new String[FIELD_COUNT + 1];

        private Item(CodedInputStream in) throws IOException {
            // Prefilled with empty strings so that absent fields read as "" and never as null.
            Arrays.fill(values, "");
            int tag;
            while ((tag = in.readTag()) != 0) {
                int field = tag >>> 3;
                // Only length-delimited values in 1..61 are kept. Model sent as tag 0x5A (field
                // 11, wire type 2) is stored. Field 8 sent as a varint, or any field 62, is
                // skipped and reads as an empty string.
                if (field >= 1 && field <= FIELD_COUNT && (tag & 7) == WireFormat.WIRETYPE_LENGTH_DELIMITED) {
                    // readString decodes UTF-8, and a field sent twice keeps its last value.
                    values[field] = in.readString();
                } else {
                    in.skipField(tag);
                }
            }
        }

        /**
         * Each getter returns the slot of its schema field number, so an index that differs from
         * the schema would return another column's value.
         */
        public String getQrcodenotice() {
            return values[1];
        }

        public String getWechatSport() {
            return values[2];
        }

        public String getAutoheart() {
            return values[3];
        }

        public String getAppnotice() {
            return values[4];
        }

        public String getCallnotice() {
            return values[5];
        }

        public String getPlatform() {
            return values[6];
        }

        public String getSmartphoto() {
            return values[7];
        }

        public String getNumber() {
            return values[8];
        }

        public String getWeathernotice() {
            return values[9];
        }

        public String getRemindMode() {
            return values[10];
        }

        public String getModel() {
            return values[11];
        }

        public String getOxygen() {
            return values[12];
        }

        public String getSmartalarm() {
            return values[13];
        }

        public String getSmsnotice() {
            return values[14];
        }

        public String getSports() {
            return values[15];
        }

        public String getMeteorology() {
            return values[16];
        }

        public String getFirware() {
            return values[17];
        }

        public String getLongsit() {
            return values[18];
        }

        public String getBlood() {
            return values[19];
        }

        public String getHeart() {
            return values[20];
        }

        public String getWatchnotice() {
            return values[21];
        }

        public String getDrinknotice() {
            return values[22];
        }

        public String getNodisturb() {
            return values[23];
        }

        public String getRaisingbright() {
            return values[24];
        }

        public String getBtcall() {
            return values[25];
        }

        public String getBoard() {
            return values[26];
        }

        /**
         * Times are returned as the raw strings sent, with no parsing.
         */
        public String getUpdateTimes() {
            return values[27];
        }

        public String getCreateTimes() {
            return values[28];
        }

        public String getUnitSetup() {
            return values[29];
        }

        public String getPointerCalibration() {
            return values[30];
        }

        public String getSleeps() {
            return values[31];
        }

        public String getSos() {
            return values[32];
        }

        public String getAssistInput() {
            return values[33];
        }

        public String getInvoiceTitle() {
            return values[34];
        }

        public String getReceiptCode() {
            return values[35];
        }

        public String getBluetoothMusic() {
            return values[36];
        }

        public String getEcg() {
            return values[37];
        }

        public String getBodyTemperature() {
            return values[38];
        }

        public String getBpCorrection() {
            return values[39];
        }

        public String getBluetoothHID() {
            return values[40];
        }

        public String getDialPush() {
            return values[41];
        }

        public String getESIM() {
            return values[42];
        }

        public String getGpsInterconnection() {
            return values[43];
        }

        public String getAppAdaptation() {
            return values[44];
        }

        public String getBindingAuthorization() {
            return values[45];
        }

        public String getStress() {
            return values[46];
        }

        public String getSyncFrequentlyUsedContacts() {
            return values[47];
        }

        public String getLimitConnection() {
            return values[48];
        }

        public String getMenstrualCycle() {
            return values[49];
        }

        public String getBloodPressureHistory() {
            return values[50];
        }

        public String getBloodOxygenHistory() {
            return values[51];
        }

        public String getMenstrualRemind() {
            return values[52];
        }

        public String getShowSmartPhoto() {
            return values[53];
        }

        public String getInitHrMonDisabled() {
            return values[54];
        }

        public String getSupportContRtHrMon() {
            return values[55];
        }

        public String getAssistedPositioning() {
            return values[56];
        }

        public String getBpCalibration() {
            return values[57];
        }

        public String getSupportWechatQRcode() {
            return values[58];
        }

        public String getAutoPairHfpBt() {
            return values[59];
        }

        public String getSupportAlarmLabel() {
            return values[60];
        }

        /**
         * Field 61 is the last slot, equal to FIELD_COUNT. A getter for a field 62 needs
         * FIELD_COUNT raised first.
         */
        public String getSportsAssistance() {
            return values[61];
        }
    }
}
