/*
 * Turns comma-separated text packets into typed MtkPkt subclasses and holds the request and
 * response pairing logic they share. Factory.valueOf strips an optional header that ends in an
 * integer protocol token and sends WEATHER; lines to WeatherPkt. Other lines are matched against a
 * nested key map using up to three leading fields, and the chosen subclass is built by reflection
 * through its (byte[], String, String[]) constructor. Each packet works out its list of request
 * classes from makeReqRspClassArray once and caches it, and both needResponse and isResponseBy
 * read that cache. waitResponseTimeout grows with the encoded length.
 */
package com.valbelia.bluetooth.pkt.mtk;

import com.obvelio.fundo.Utils;
import com.valbelia.bluetooth.pkt.Pkt;
import com.valbelia.bluetooth.utils.Log;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

public class MtkPkt extends Pkt {
    /**
     * Prefix that Factory.valueOf looks for and removes, together with the protocol token after
     * it, before it splits the fields.
     */
    public static final String CMD_REQ_HEAD_STR = "KCT_PEDOMETER kct_pedometer 0 0 ";


    public static final byte[] CMD_MARK = {0x4b, 0x43, 0x54, 0x5f, 0x50, 0x45, 0x44, 0x4f, 0x4d, 0x45, 0x54, 0x45, 0x52, };
    public static final byte[] CMD_RECEIVER = {0x6b, 0x63, 0x74, 0x5f, 0x70, 0x65, 0x64, 0x6f, 0x6d, 0x65, 0x74, 0x65, 0x72, };
    public static final byte[] CMD_RSP_HEAD = { 0x4b, 0x43, 0x54, 0x5f, 0x50, 0x45, 0x44, 0x4f, 0x4d, 0x45, 0x54, 0x45, 0x52, 0x20, 0x6b, 0x63, 0x74, 0x5f, 0x70, 0x65, 0x64, 0x6f, 0x6d, 0x65, 0x74, 0x65, 0x72, 0x20, 0x30, 0x20, };
    public static final byte[] CMD_REQ_HEAD = { 0x4b, 0x43, 0x54, 0x5f, 0x50, 0x45, 0x44, 0x4f, 0x4d, 0x45, 0x54, 0x45, 0x52, 0x20, 0x6b, 0x63, 0x74, 0x5f, 0x70, 0x65, 0x64, 0x6f, 0x6d, 0x65, 0x74, 0x65, 0x72, 0x20, 0x30, 0x20, 0x30, 0x20, };

    /**
     * Text form of the packet; when Factory builds it, this is only the text left after any header
     * was removed.
     */
    public final String string;

    /**
     * Comma split of the text with limit -1, so empty and trailing fields are kept: "GET,11,"
     * gives three entries, the last one empty. Subclasses index into it directly, so they must
     * check its length first.
     */
    public final String[] fields;

    /**
     * The whole received frame (header and payload) this packet was parsed from; set by the
     * receiver, null for packets built to send.
     */
    public byte[] recvData;

    /**
     * The base returns an empty string; subclasses may override it.
     */
    public String packetCurrent() {
        return "";
    }

    /**
     * The base returns an empty string; subclasses may override it.
     */
    public String  packetTotal() {
        return "";
    }

    /**
     * Decodes the bytes as UTF-8 to get the text form, then splits it as the two-argument
     * constructor does.
     */
    protected MtkPkt(byte[] array_data) {
        this(array_data, new String(array_data, Utils.UTF_8));
    }

    /**
     * Encodes the text as UTF-8 to get the byte form.
     */
    protected MtkPkt(String string) {
        this(string.getBytes(Utils.UTF_8), string);
    }

    /**
     * Limit -1 keeps trailing empty fields: "A,," gives ["A", "", ""].
     */
    protected MtkPkt(byte[] array_data, String string) {
        this(array_data, string, string.split(",", -1));
    }

    /**
     * Every other constructor ends here; the bytes go to Pkt, and the text and fields are stored
     * as given, with no check that the three agree.
     */
    protected MtkPkt(byte[] array_data, String string, String[] fields) {
        super(array_data);
        this.string = string;
        this.fields = fields;
    }

    /**
     * Cache behind reqRspClassArray(); null means not yet computed, and once filled it is never
     * null again.
     */
    private Class<? extends MtkPkt>[] reqRspClassArray;

    @Override
    public synchronized boolean needResponse() {
        // Worked out once and stored in the inherited needResponse field: true only when this
        // packet lists at least one request class.
        if (this.needResponse == null) {
            Class<? extends MtkPkt>[] ret_classes = reqRspClassArray();
            this.needResponse = ret_classes != null && ret_classes.length > 0;
        }
        return this.needResponse;
    }

    @SuppressWarnings("unchecked")
    protected final Class<? extends MtkPkt>[] genReqRspClassArray(Class<? extends MtkPkt>... classes) {
        return classes;
    }

    @Override
    public Long waitResponseTimeout() {
        // Length divided by 0.48, truncated, plus 10000. A 48-byte packet gives 100 + 10000 =
        // 10100, and an empty one gives 10000. Getnew3Pkt overrides this to return 0.
        return (long)((double)getBytes().length / (12 * 0.04d)) + 10000L;
    }

    /**
     * 此Pkt是否是req的pkt的response
     */
    @Override
    public boolean isResponseBy(Pkt req) {
        if (req instanceof MtkPkt) {
            // A request that is not an MtkPkt is never matched.
            return isResponseCmdKeyBy((MtkPkt) req);
        } else {
            return false;
        }
    }


    /**
     * 此Pkt是否是req的pkt的response
     */
    protected boolean isResponseCmdKeyBy(MtkPkt req) {
        // Reads the cached array, so makeReqRspClassArray runs at most once for each instance.
        Class<? extends MtkPkt>[] ret_classes = reqRspClassArray();
        if (ret_classes == null || ret_classes.length == 0) {
            // With no classes listed, this packet answers no request.
            return false;
        }

        for (Class<? extends MtkPkt> ret_class : ret_classes) {
            // Exact class match with equals, so a subclass of a listed class does not match. The
            // list comes from this packet, and the class tested is the request's.
            if (req.getClass().equals(ret_class)) return true;
        }
        return false;
    }

    /**
     * Subclasses override this to return the request classes they pair with; the base null becomes
     * an empty array in reqRspClassArray.
     */
    protected Class<? extends MtkPkt>[] makeReqRspClassArray() {
        return null;
    }

    /**
     * Shared zero-length array cached when a packet lists no classes.
     */
    private static final Class<? extends MtkPkt>[] EMPTY_ARR = new Class[0];
    public synchronized Class<? extends MtkPkt>[] reqRspClassArray() {
        // Fills the cache under this instance's lock; a null from makeReqRspClassArray becomes
        // EMPTY_ARR, so callers never get null and the method is not called again.
        if (this.reqRspClassArray == null) {
            this.reqRspClassArray = this.makeReqRspClassArray();
            if (this.reqRspClassArray == null) this.reqRspClassArray = EMPTY_ARR;
        }
        return this.reqRspClassArray;
    }

    public String logString() {
        // Returns the stored text unchanged.
        return this.string;
    }

    public boolean shouldWaitOfferRetCmdOnDone() {
        // The base answer is false; RetGet11Pkt and RetGet13Pkt return true when their fourth and
        // fifth fields differ.
        return false;
    }

    public Integer priority() {
        // Null means no priority is set; RetGet11Pkt and RetGet13Pkt return 10000.
        return null;
    }

    /**
     * Builds packets from received text. The static block fills the key map once, and lookups only
     * read it afterwards.
     */
    public static class Factory {
        /**
         * The top level maps the first comma field to a sub-map. Inside it a key maps either to a
         * packet Class or, under RET, to a further map keyed by the third field, for example RET
         * to GET to 11 gives RetGet11Pkt.
         */
        private static volatile Map<String, Object> pktClassMap = new HashMap<>();
        static {
            Map<String, Object> mSubMap;
            mSubMap = new HashMap<>();
            // Second-field codes for lines that start with GET.
            pktClassMap.put("GET", mSubMap);

            mSubMap.put("0", Get0Pkt.class);
            mSubMap.put("1", Get1Pkt.class);
            mSubMap.put("2", Get2Pkt.class);
            mSubMap.put("3", Get3Pkt.class);
            mSubMap.put("4", Get4Pkt.class);
            mSubMap.put("9", Get9Pkt.class);
            mSubMap.put("10", Get10Pkt.class);
            mSubMap.put("11", Get11Pkt.class);
            mSubMap.put("12", Get12Pkt.class);
            mSubMap.put("13", Get13Pkt.class);
            mSubMap.put("14", Get14Pkt.class);
            mSubMap.put("15", Get15Pkt.class);
            mSubMap.put("16", Get16Pkt.class);
            mSubMap.put("17", Get17Pkt.class);
            mSubMap.put("18", Get18Pkt.class);
            mSubMap.put("19", Get19Pkt.class);
            mSubMap.put("20", Get20Pkt.class);
            mSubMap.put("21", Get21Pkt.class);
            mSubMap.put("30", Get30Pkt.class);
            mSubMap.put("35", Get35Pkt.class);
            mSubMap.put("51", Get51Pkt.class);
            mSubMap.put("52", Get52Pkt.class);
            mSubMap.put("60", Get60Pkt.class);
            mSubMap.put("63", Get63Pkt.class);
            mSubMap.put("64", Get64Pkt.class);
            mSubMap.put("65", Get65Pkt.class);
            mSubMap.put("66", Get66Pkt.class);
            mSubMap.put("69", Get69Pkt.class);
            mSubMap.put("100", Get100Pkt.class);

            mSubMap = new HashMap<>();
            // Second-field codes for lines that start with GETNEW.
            pktClassMap.put("GETNEW", mSubMap);
            mSubMap.put("1", Getnew1Pkt.class);
            mSubMap.put("3", Getnew3Pkt.class);

            mSubMap = new HashMap<>();
            pktClassMap.put("SET", mSubMap);

            mSubMap.put("0", Set0Pkt.class);
            mSubMap.put("1", Set1Pkt.class);
            mSubMap.put("2", Set2Pkt.class);
            mSubMap.put("6", Set6Pkt.class);
            mSubMap.put("10", Set10Pkt.class);
            mSubMap.put("11", Set11Pkt.class);
            mSubMap.put("12", Set12Pkt.class);
            mSubMap.put("13", Set13Pkt.class);
            mSubMap.put("14", Set14Pkt.class);
            mSubMap.put("15", Set15Pkt.class);
            mSubMap.put("16", Set16Pkt.class);
            mSubMap.put("17", Set17Pkt.class);
            mSubMap.put("18", Set18Pkt.class);
            mSubMap.put("19", Set19Pkt.class);
            mSubMap.put("20", Set20Pkt.class);
            mSubMap.put("21", Set21Pkt.class);
            mSubMap.put("22", Set22Pkt.class);
            mSubMap.put("23", Set23Pkt.class);
            mSubMap.put("24", Set24Pkt.class);
            mSubMap.put("25", Set25Pkt.class);
            mSubMap.put("26", Set26Pkt.class);
            mSubMap.put("30", Set30Pkt.class);
            mSubMap.put("31", Set31Pkt.class);
            mSubMap.put("32", Set32Pkt.class);
            mSubMap.put("35", Set35Pkt.class);
            mSubMap.put("40", Set40Pkt.class);
            mSubMap.put("42", Set42Pkt.class);
            mSubMap.put("43", Set43Pkt.class);
            mSubMap.put("44", Set44Pkt.class);
            mSubMap.put("45", Set45Pkt.class);
            mSubMap.put("46", Set46Pkt.class);
            mSubMap.put("47", Set47Pkt.class);
            mSubMap.put("48", Set48Pkt.class);
            mSubMap.put("52", Set52Pkt.class);
            mSubMap.put("61", Set61Pkt.class);
            mSubMap.put("62", Set62Pkt.class);
            mSubMap.put("67", Set67Pkt.class);
            mSubMap.put("68", Set68Pkt.class);
            mSubMap.put("70", Set70Pkt.class);

            mSubMap = new HashMap<>();
            pktClassMap.put("SETNEW", mSubMap);
            mSubMap.put("1", Setnew1Pkt.class);
            mSubMap.put("2", Setnew2Pkt.class);
            mSubMap.put("3", Setnew3Pkt.class);
            mSubMap.put("4", Setnew4Pkt.class);
            mSubMap.put("5", Setnew5Pkt.class);
            mSubMap.put("11", Setnew11Pkt.class);
            mSubMap.put("15", Setnew15Pkt.class);

            mSubMap = new HashMap<>();
            pktClassMap.put("SEND", mSubMap);
            mSubMap.put("5", Send5Pkt.class);
            mSubMap.put("10", Send10Pkt.class);
            mSubMap.put("11", Send11Pkt.class);
            mSubMap.put("12", Send12Pkt.class);
            mSubMap.put("13", Send13Pkt.class);
            mSubMap.put("20", Send20Pkt.class);
            mSubMap.put("100", Send100Pkt.class);
            mSubMap.put("101", Send101Pkt.class);
            mSubMap.put("102", Send102Pkt.class);

            mSubMap = new HashMap<>();
            pktClassMap.put("SENDNEW", mSubMap);
            mSubMap.put("15", Sendnew15Pkt.class);

            mSubMap = new HashMap<>();
            // The RET sub-map mixes plain classes such as RET,1 with nested maps such as RET,GET,
            // which is why lookup walks up to three fields.
            pktClassMap.put("RET", mSubMap);
            mSubMap.put("1", Ret1Pkt.class);
            mSubMap.put("2", Ret2Pkt.class);
            mSubMap.put("3", Ret3Pkt.class);
            mSubMap.put("9", Ret9Pkt.class);

            Map<String, Object> retGetMap = new HashMap<>();
            mSubMap.put("GET", retGetMap);
            retGetMap.put("10", RetGet10Pkt.class);
            retGetMap.put("11", RetGet11Pkt.class);
            retGetMap.put("12", RetGet12Pkt.class);
            retGetMap.put("13", RetGet13Pkt.class);
            retGetMap.put("14", RetGet14Pkt.class);
            retGetMap.put("15", RetGet15Pkt.class);
            retGetMap.put("16", RetGet16Pkt.class);
            retGetMap.put("18", RetGet18Pkt.class);
            retGetMap.put("19", RetGet19Pkt.class);
            retGetMap.put("20", RetGet20Pkt.class);
            retGetMap.put("21", RetGet21Pkt.class);
            retGetMap.put("30", RetGet30Pkt.class);
            retGetMap.put("35", RetGet35Pkt.class);
            retGetMap.put("51", RetGet51Pkt.class);
            retGetMap.put("52", RetGet52Pkt.class);
            retGetMap.put("60", RetGet60Pkt.class);
            retGetMap.put("63", RetGet63Pkt.class);
            retGetMap.put("64", RetGet64Pkt.class);
            retGetMap.put("65", RetGet65Pkt.class);
            retGetMap.put("66", RetGet66Pkt.class);
            retGetMap.put("69", RetGet69Pkt.class);
            retGetMap.put("100", RetGet100Pkt.class);

            Map<String, Object> retSetMap = new HashMap<>();
            mSubMap.put("SET", retSetMap);
            retSetMap.put("10", RetSet10Pkt.class);
            retSetMap.put("11", RetSet11Pkt.class);
            retSetMap.put("12", RetSet12Pkt.class);
            retSetMap.put("13", RetSet13Pkt.class);
            retSetMap.put("14", RetSet14Pkt.class);
            retSetMap.put("15", RetSet15Pkt.class);
            retSetMap.put("16", RetSet16Pkt.class);
            retSetMap.put("17", RetSet17Pkt.class);
            retSetMap.put("18", RetSet18Pkt.class);
            retSetMap.put("19", RetSet19Pkt.class);
            retSetMap.put("20", RetSet20Pkt.class);
            retSetMap.put("21", RetSet21Pkt.class);
            retSetMap.put("22", RetSet22Pkt.class);
            retSetMap.put("23", RetSet23Pkt.class);
            retSetMap.put("24", RetSet24Pkt.class);
            retSetMap.put("25", RetSet25Pkt.class);
            retSetMap.put("26", RetSet26Pkt.class);
            retSetMap.put("30", RetSet30Pkt.class);
            retSetMap.put("31", RetSet31Pkt.class);
            retSetMap.put("32", RetSet32Pkt.class);
            retSetMap.put("35", RetSet35Pkt.class);
            retSetMap.put("40", RetSet40Pkt.class);
            retSetMap.put("42", RetSet42Pkt.class);
            retSetMap.put("43", RetSet43Pkt.class);
            retSetMap.put("44", RetSet44Pkt.class);
            retSetMap.put("45", RetSet45Pkt.class);
            retSetMap.put("46", RetSet46Pkt.class);
            retSetMap.put("47", RetSet47Pkt.class);
            retSetMap.put("48", RetSet48Pkt.class);
            retSetMap.put("52", RetSet52Pkt.class);
            retSetMap.put("61", RetSet61Pkt.class);
            retSetMap.put("62", RetSet62Pkt.class);
            retSetMap.put("67", RetSet67Pkt.class);
            retSetMap.put("68", RetSet68Pkt.class);
            retSetMap.put("70", RetSet70Pkt.class);

            Map<String, Object> retSetnewMap = new HashMap<>();
            mSubMap.put("SETNEW", retSetnewMap);
            retSetnewMap.put("1", RetSetnew1Pkt.class);
            retSetnewMap.put("2", RetSetnew2Pkt.class);
            retSetnewMap.put("11", RetSetnew11Pkt.class);
            retSetnewMap.put("15", RetSetnew15Pkt.class);

            mSubMap = new HashMap<>();
            // PS entries map the second field straight to a class, so PS,GET resolves after two
            // fields.
            pktClassMap.put("PS", mSubMap);
            mSubMap.put("GET", PsGetPkt.class);
            mSubMap.put("SET", PsSetPkt.class);
            mSubMap.put("RET", PsRetPkt.class);

            mSubMap = new HashMap<>();
            pktClassMap.put("GETC", mSubMap);
            mSubMap.put("20", Getc20Pkt.class);

            mSubMap = new HashMap<>();
            pktClassMap.put("SETC", mSubMap);
            mSubMap.put("20", Setc20Pkt.class);

            // The RET map is fetched again by key to attach the GETC branch; the cast is unchecked
            // because the top map holds Object values.
            Map<String, Object> retGetcMap = new HashMap<>();
            ((Map<String, Object>) pktClassMap.get("RET")).put("GETC", retGetcMap);
            retGetcMap.put("20", RetGetc20Pkt.class);
        }

        public static MtkPkt valueOf(byte[] array_data) {
            // Decodes the bytes as UTF-8 and delegates.
            return valueOf(array_data, new String(array_data, Utils.UTF_8));
        }

        public static MtkPkt valueOf(String string) {
            // Encodes the text as UTF-8 and delegates.
            return valueOf(string.getBytes(Utils.UTF_8), string);
        }

        private static MtkPkt valueOf(byte[] array_data, String string) {
            // Both stay null unless a header followed by a valid protocol token is found.
            byte[] arrData = null;
            String substr = null;
            if (string.startsWith(CMD_REQ_HEAD_STR)) {
                // Finds the space that ends the protocol token after the prefix; if there is none,
                // the text is kept whole.
                int i = string.indexOf((int) ' ', CMD_REQ_HEAD_STR.length());
                if (i >= 0) {
                    String substr_protocol = string.substring(CMD_REQ_HEAD_STR.length(), i);
                    Integer protocolVersion = null;
                    try {
                        // Only an integer token counts: "1.0" or an empty token fails here, and
                        // the header is left in place. The parsed value serves only as this check.
                        protocolVersion = Integer.parseInt(substr_protocol);
                    } catch (Throwable tr) {}
                    if (protocolVersion != null) {
                        // The payload is the text after that space. For example, "KCT_PEDOMETER
                        // kct_pedometer 0 0 1 GET,11" leaves "GET,11".
                        substr = string.substring(i + 1);
                        // The payload bytes are re-encoded from the payload text, not sliced from
                        // the input bytes.
                        arrData = substr.getBytes(Utils.UTF_8);
                    }
                }
            }

            if (substr != null) {
                string = substr;
                array_data = arrData;
            }

            // WEATHER; lines go to WeatherPkt with no comma split.
            if (string.startsWith("WEATHER;")) {
                return new WeatherPkt(array_data, string);
            } else {
                // Limit -1 keeps trailing empty fields, the same as the MtkPkt constructors.
                return valueOf(array_data, string, string.split(",", -1));
            }
        }


        /**
         * Walks the key map with at most the first three fields and stops at the first missing key
         * or the first value that is not a map.
         */
        private static MtkPkt valueOf(byte[] array_data, String string, String[] fields) {
            Class<? extends MtkPkt> clazz = null;
            Map<String, Object> mClassMap = pktClassMap;
            int word_index = 0;
            Object mTemp;
            for (; word_index < 3 && word_index < fields.length; word_index++) {
                mTemp = mClassMap.get(fields[word_index]);
                // Unknown key: clazz stays null and a plain MtkPkt is returned, as for GET,7,
                // which has no entry.
                if (mTemp == null) break;

                // True exactly when the entry is a Class object, because MtkPkt.class is an
                // instance of Class; a HashMap entry tests false here.
                if (mTemp.getClass().isInstance(MtkPkt.class)) {
                    clazz = (Class<? extends MtkPkt>) mTemp;
                    break;
                } else
                if (mTemp instanceof HashMap) {
                    // Moves down one level and tries the next field.
                    mClassMap = (Map<String, Object>) mTemp;
                } else {
                    break;
                }
            }

            if (clazz != null) {
                try {
                    // Needs the (byte[], String, String[]) constructor declared on that class
                    // itself; setAccessible lets it call the protected constructors the subclasses
                    // declare.
                    Constructor<? extends MtkPkt> con = clazz.getDeclaredConstructor(byte[].class, String.class, String[].class);
                    con.setAccessible(true);
                    return con.newInstance(array_data, string, fields);
                } catch (Exception e) {
                    // Any reflection failure is logged and falls through to a plain MtkPkt, so the
                    // caller still gets a packet.
                    Log.w("Pkt", String.format("newInstance: %s", clazz.getSimpleName()), e);
                }
            }

            // Fallback when no class matched, when the fields ran out (for example RET alone or
            // RET,GET), or when construction failed.
            return new MtkPkt(array_data, string, fields);
        }
    }



}
