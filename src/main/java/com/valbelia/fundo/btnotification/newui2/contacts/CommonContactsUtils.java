/*
 * Loads the saved contacts from the greenDAO store, sorts them by surname pinyin, shortens each
 * name and phone, and packs them into a length-prefixed byte payload that is sent through
 * MainService.pushFlashData. The static fields mIsPush and mPushFlashDataController track one push
 * at a time. pushContactsData cancels a running push through reset before it starts a new one. The
 * onCall consumer stores the controller so that reset can cancel it, and the success, cancel,
 * error and call-exception paths all call reset to clear both fields.
 */
package com.valbelia.fundo.btnotification.newui2.contacts;

import android.text.TextUtils;

import androidx.core.util.Consumer;

import com.valbelia.bluetooth.utils.Log;
import com.valbelia.bluetooth.callback.PushFlashDataCallback;
import com.valbelia.bluetooth.conn.PushFlashDataController;
import com.valbelia.utils.PinyinUtils;
import com.pelrinor.weloopbtsmartdevice.data.greendao.ContactsData;
import com.pelrinor.weloopbtsmartdevice.data.greendao.dao.ContactsDataDao;
import com.pelrinor.weloopbtsmartdevice.main.BTNotificationApplication;
import com.pelrinor.weloopbtsmartdevice.main.MainService;
import com.pelrinor.weloopbtsmartdevice.util.DBHelper;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CommonContactsUtils {

    private static final String TAG = CommonContactsUtils.class.getSimpleName();


    /**
     * Set to true when pushContactsData starts and cleared only by reset; it is read only to
     * decide whether a running push must be cancelled first.
     */
    private static boolean mIsPush = false;

    /**
     * Filled in by the onCall consumer; if the call fails before onCall runs, it stays null and
     * reset only clears the flag.
     */
    private static PushFlashDataController mPushFlashDataController;


    public static ContactsDataDao getContactsDataDao() {
        return DBHelper.getInstance(BTNotificationApplication.getInstance()).getContactsDataDao();
    }

    /**
     * The database orders rows by Name, then the rows are re-sorted in memory by surname pinyin;
     * Collections.sort is stable, so rows with equal pinyin keys keep the database name order.
     */
    public static List<ContactsData> queryContacts() {
        List<ContactsData> contacts = getContactsDataDao().
                queryBuilder().orderAsc(ContactsDataDao.Properties.Name).build().list();
        if (contacts == null) {
            contacts = new ArrayList<>();
        }
        Collections.sort(contacts, new MyComparator());
        return contacts;
    }

    private static class MyComparator implements Comparator<ContactsData> {
        @Override
        public int compare(ContactsData arg0, ContactsData arg1) {
            // A null contact or name sorts before every named row; such rows compare equal to
            // each other, so the stable sort keeps their order.
            if (arg0 == null || arg1 == null
                    || arg0.getName() == null || arg1.getName() == null) {
                boolean n0 = arg0 == null || arg0.getName() == null;
                boolean n1 = arg1 == null || arg1.getName() == null;
                return n0 == n1 ? 0 : (n0 ? -1 : 1);
            }

            // Both names are non-null here; the pinyin keys are compared with String.compareTo,
            // which is UTF-16 code-unit order and case-sensitive.
            String s0 = PinyinUtils.getSurnamePinyin(arg0.getName());
            String s1 = PinyinUtils.getSurnamePinyin(arg1.getName());

            return s0.compareTo(s1);
        }

    }


    /**
     * These limits are character counts, because packPushData passes them to the char-length
     * overload.
     */
    public static final int LIMIT_NAME_LEN = 16;
    public static final int LIMIT_PHONE_LEN = 30;

    /**
     * Cuts one char at a time from the end of str until the encoded byte length fits. For example,
     * with maxLength 10, UTF-8, "abcdefghijkl" (12 bytes) and addEllipsis set, the limit becomes
     * 7, so the result is "abcdefg" plus "...", which is 10 bytes.
     */
    public static String getMaxLengthString(String str, int maxLength, Charset cs, boolean addEllipsis) {
        if (maxLength <= 0 || TextUtils.isEmpty(str) || cs == null) {
            return "";
        }
        String needStr = str;
        try {
            int len = str.length();
            int actualMaxLength = maxLength;
            boolean addSuffix = false;
            if (addEllipsis && str.getBytes(cs).length > actualMaxLength) {
                actualMaxLength -= 3; // 末尾添加"..."使用了三个字符
                // With maxLength of 3 or less there is no room for "...", so the reservation is
                // undone and the string is just cut to maxLength.
                if (actualMaxLength > 0) {
                    addSuffix = true;
                } else {
                    actualMaxLength += 3;
                }
            }
            int index = 0;
            // Each pass takes a new prefix of the original str; actualMaxLength is at least 1
            // here, so the loop stops at the latest when the prefix is empty.
            while (needStr.getBytes(cs).length > actualMaxLength) {
                index++;
                needStr = str.substring(0, len - index);
            }
            if (addSuffix) {
                needStr += "...";
            }
            return needStr;
        } catch (Exception e) {
            e.printStackTrace();
            return needStr;
        }
    }

    /**
     * Same as the overload above but counts chars instead of encoded bytes. For example, a 20-char
     * name with maxLength 16 becomes its first 16 chars, or its first 13 chars plus "..." when
     * addEllipsis is set.
     */
    public static String getMaxLengthString(String str, int maxLength, boolean addEllipsis) {
        if (maxLength <= 0 || TextUtils.isEmpty(str)) {
            return "";
        }
        String needStr = str;
        try {
            int len = str.length();
            int actualMaxLength = maxLength;
            boolean addSuffix = false;
            if (addEllipsis && str.length() > actualMaxLength) {
                actualMaxLength -= 3; // 末尾添加"..."使用了三个字符
                if (actualMaxLength > 0) {
                    addSuffix = true;
                } else {
                    actualMaxLength += 3;
                }
            }
            int index = 0;
            while (needStr.length() > actualMaxLength) {
                index++;
                needStr = str.substring(0, len - index);
            }
            if (addSuffix) {
                needStr += "...";
            }
            return needStr;
        } catch (Exception e) {
            e.printStackTrace();
            return needStr;
        }
    }

    /**
     * Each contact that has both a name and a phone becomes [name length byte][name UTF-8][phone
     * length byte][phone UTF-8]; contacts missing either are skipped. For example, "Tom" with
     * phone "123-456" gives 03 T o m 06 1 2 3 4 5 6, which is 11 bytes. Names of at most 16 chars
     * and phones of at most 30 chars encode to at most 48 and 90 UTF-8 bytes, so each length fits
     * in one byte.
     */
    private static byte[] packPushData(List<ContactsData> contactsList) {
        byte[] result = null;
        try {
            List<byte[]> nameList = new ArrayList<>();
            List<byte[]> phoneList = new ArrayList<>();
            int maxCapacity = 0;
            if (contactsList != null) {
                for (int i = 0; i < contactsList.size(); i++) {
                    ContactsData cd = contactsList.get(i);
                    if (cd != null) {
                        String name = cd.getName();
                        String phone = cd.getPhone();
                        if (name != null && phone != null) {
                            name = name.trim();
                            phone = phone.trim().replaceAll(" +", "").replaceAll("-+", "");
                            name = getMaxLengthString(name, LIMIT_NAME_LEN, false);
                            phone = getMaxLengthString(phone, LIMIT_PHONE_LEN, false);

                            byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
                            maxCapacity += nameBytes.length;
                            nameList.add(nameBytes);
                            byte[] phoneBytes = phone.getBytes(StandardCharsets.UTF_8);
                            maxCapacity += phoneBytes.length;
                            phoneList.add(phoneBytes);
                        }
                    }
                }
            }
            // Adds one prefix byte per name and per phone, so the buffer is filled exactly and
            // array() returns no unused tail.
            maxCapacity = maxCapacity + nameList.size() + phoneList.size();
            ByteBuffer buffer = ByteBuffer.allocate(maxCapacity);

            for (int i = 0; i < nameList.size() && i < phoneList.size(); i++) {
                byte[] nameBytes = nameList.get(i);
                if (nameBytes != null) {
                    buffer.put((byte) (nameBytes.length & 0xff));
                    buffer.put(nameBytes);
                }
                byte[] phoneBytes = phoneList.get(i);
                if (phoneBytes != null) {
                    buffer.put((byte) (phoneBytes.length & 0xff));
                    buffer.put(phoneBytes);
                }
            }

            result = buffer.array();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // An empty or null list gives a zero-length buffer; a failure while packing also yields an
        // empty array.
        if (result == null) {
            result = new byte[0];
        }
        return result;
    }

    /**
     * The payload is packed on the calling thread before pushFlashData is called.
     */
    public static void pushContactsDataInner(List<ContactsData> contactsList, PushFlashDataCallback callback,
                                              Consumer<PushFlashDataController> onCall,
                                              Consumer<Throwable> onException) {
        int dataId = 5;
        int serverDataId = 1;
        MainService.pushFlashData(dataId, serverDataId, packPushData(contactsList), callback, onCall, onException);
    }

    public static void pushContactsDataInner(PushFlashDataCallback callback,
                                              Consumer<PushFlashDataController> onCall,
                                              Consumer<Throwable> onException) {
        // Queries the database on the calling thread.
        pushContactsDataInner(queryContacts(), callback, onCall, onException);
    }

    /**
     * A null list means all stored contacts are sent.
     */
    public static void pushContactsData(List<ContactsData> contactsList) {
        // 如果正在同步，则取消当前同步，重新开始同步
        if (mIsPush) {
            reset();
        }
        mIsPush = true;
        pushContactsDataInner(contactsList == null ? queryContacts() : contactsList, new PushFlashDataCallback() {
                    // Kept per push, so progress is logged only when the integer percent changes,
                    // e.g. sentPacket 3 of 200 gives 1.
                    int lastPercent = 0;

                    @Override
                    public void onPrePush(PushFlashDataController controller, long sizeOrigin, long sizePush) {
                        Log.i(TAG, "pushFlashData: onPrePush: sizeOrigin=" + sizeOrigin + " sizePush=" + sizePush);
                    }

                    @Override
                    public void onProgress(PushFlashDataController controller, int totalPacket, int sentPacket,
                                           long speed, long speedBatch) {
                        int percent = sentPacket * 100 / totalPacket; //百分比
                        if (percent != lastPercent) {
                            Log.i(TAG, "pushFlashData: onProgress " + (lastPercent = percent));
                        }
                    }

                    @Override
                    public void onCancelled(PushFlashDataController controller) {
                        Log.i(TAG, "pushFlashData onCancelled");
                        // Clears the controller and flag so that the next push does not try to
                        // cancel a finished transfer.
                        reset();
                    }

                    @Override
                    public void onSuccess(PushFlashDataController controller) {
                        Log.i(TAG, "pushFlashData onSuccess");
                        reset();
                    }

                    @Override
                    public void onError(PushFlashDataController controller, Throwable e) {
                        Log.e(TAG, "pushFlashData onError", e);
                        reset();
                    }
                },

                // onCall: 接口调用后的回调
                controller -> {
                    // Stored so that reset, or a later pushContactsData, can cancel this transfer.
                    mPushFlashDataController = controller;
                },

                // onException: 接口调用异常
                exc -> {
                    Log.e(TAG, "call pushFlashData Exception: " + exc, exc);
                    reset();
                });
    }

    public static void pushContactsData() {
        pushContactsData(null);
    }

    /**
     * Cancels the stored controller, if any, before dropping it, and always clears the busy flag.
     */
    public static void reset() {
        if (mPushFlashDataController != null) {
            mPushFlashDataController.cancel();
            mPushFlashDataController = null;
        }
        mIsPush = false;
    }
}
