/*
 * Holds a contact's name and number, and pack turns an array of them into one byte block. For each
 * contact it writes a length byte and the UTF-8 name, then a length byte and the number. Cleaning
 * and length limits happen only while packing; the stored fields are left unchanged.
 */
package com.valbelia.bluetooth.bean;

import com.valbelia.bluetooth.utils.Log;
import com.valbelia.bluetooth.utils.Utils;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class FavoriteContact {
    private static final String TAG = "FavoriteContact";
    protected String name;
    protected String number;

    public FavoriteContact() {
    }

    public FavoriteContact(String name, String number) {
        this.name = name;
        this.number = number;
    }

    public String getName() {
        return this.name;
    }

    public String getNumber() {
        return this.number;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public static byte[] pack(FavoriteContact... contacts) {
        byte[] packed = null;

        try {
            Charset charset = Charset.forName("UTF-8");
            List<byte[]> names = new ArrayList<>();
            List<byte[]> numbers = new ArrayList<>();
            int totalLength = 0;
            if (contacts != null) {
                // Only the first ten array slots are read. A null or incomplete contact among them
                // is skipped without letting an eleventh one in.
                int count = Math.min(10, contacts.length);

                for(int index = 0; index < count; ++index) {
                    FavoriteContact contact = contacts[index];
                    if (contact != null) {
                        String contactName = contact.getName();
                        String contactNumber = contact.getNumber();
                        if (contactName != null && contactNumber != null) {
                            String trimmedName = contactName.trim();
                            String cleanNumber = contactNumber.trim();
                            // Spaces and hyphens are stripped from the number, so '555-12 34'
                            // becomes '5551234'.
                            cleanNumber = cleanNumber.replaceAll(" ", "");
                            cleanNumber = cleanNumber.replaceAll("-", "");
                            // The 255 limit matches the single length byte written for each field
                            // below.
                            trimmedName = Utils.getMaxLengthString(trimmedName, 255, charset, false);
                            cleanNumber = Utils.getMaxLengthString(cleanNumber, 255, charset, false);
                            byte[] bytes = trimmedName.getBytes(charset);
                            totalLength += bytes.length;
                            names.add(bytes);
                            bytes = cleanNumber.getBytes(charset);
                            totalLength += bytes.length;
                            numbers.add(bytes);
                        }
                    }
                }
            }

            // Each entry is a length byte followed by the bytes
            ByteBuffer buffer = ByteBuffer.allocate(totalLength + names.size() + numbers.size());

            for(int index = 0; index < names.size() && index < numbers.size(); ++index) {
                byte[] entry = names.get(index);
                if (entry != null) {
                    buffer.put((byte)(entry.length & 255));
                    buffer.put(entry);
                }

                entry = numbers.get(index);
                if (entry != null) {
                    buffer.put((byte)(entry.length & 255));
                    buffer.put(entry);
                }
            }

            packed = buffer.array();
        } catch (Throwable e) {
            Log.w("FavoriteContact", "pack: " + e, e);
        }

        // Callers always get an array. A caught failure leaves packed null and it becomes empty
        // here; null input or no usable contacts already gives an empty buffer.
        if (packed == null) {
            packed = new byte[0];
        }

        return packed;
    }
}
