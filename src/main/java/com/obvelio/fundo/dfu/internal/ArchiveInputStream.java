/*
 * Unpacks a whole firmware zip into memory in the constructor and sorts each entry by its file
 * name. userdata_ entries become UserData records with a parsed burn address, and every other
 * entry goes into a name-keyed map that the getters read. The application image is also wrapped so
 * the object itself reads as that image.
 */
package com.obvelio.fundo.dfu.internal;

import com.obvelio.utils.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The firmware zip. Each image is an entry named after its kind (application.bin, configuration.bin,
 * patch.bin, hcpu.bin, lcpu.bin, res.bin, font.bin), init packets are application.dat and system.dat,
 * and data to burn at an address is userdata_ADDR.bin with ADDR in hex. Folders in entry names are
 * ignored. Read as a stream it gives the application image.
 */
public class ArchiveInputStream extends InputStream {

    /**
     * One userdata entry: the address parsed from its name and its full bytes, in zip order.
     */
    public static class UserData {
        public final long burnAddr;
        public final byte[] data;

        UserData(final long burnAddr, final byte[] data) {
            this.burnAddr = burnAddr;
            this.data = data;
        }
    }

    private final Map<String, byte[]> mEntries = new HashMap<>();
    private final List<UserData> mUserData = new ArrayList<>();
    private final ByteArrayInputStream mApplicationStream;

    public ArchiveInputStream(final InputStream zipStream) throws IOException {
        final ZipInputStream zis = new ZipInputStream(zipStream);
        try {
            ZipEntry entry;
            // Directory entries are skipped, and every file entry is read to its end before the
            // next getNextEntry.
            while ((entry = zis.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }
                String name = entry.getName();
                // Only the part after the last slash counts, in lower case. So FW/Application.BIN
                // and application.bin both map to application.bin, and the later one replaces the
                // earlier.
                name = name.substring(name.lastIndexOf('/') + 1).toLowerCase(Locale.US);
                final byte[] data = FileUtils.read(zis);
                if (name.startsWith("userdata_") && name.endsWith(".bin")) {
                    try {
                        // Index 9 is just past userdata_ and the last four characters are .bin. So
                        // userdata_1a000.bin parses as hex 1a000, address 106496.
                        mUserData.add(new UserData(Long.parseLong(name.substring(9, name.length() - 4), 16), data));
                    } catch (NumberFormatException e) {
                        // A bad address fails the whole archive rather than dropping the entry.
                        throw new IOException("Invalid user data address: " + entry.getName());
                    }
                } else {
                    mEntries.put(name, data);
                }
            }
        } finally {
            // Closing the ZipInputStream also closes the stream passed in.
            zis.close();
        }
        final byte[] application = getApplication();
        // With no application.bin the object reads as an empty stream.
        mApplicationStream = new ByteArrayInputStream(application != null ? application : new byte[0]);
    }

    /**
     * @return true if the zip holds at least one image
     */
    public boolean hasImage() {
        // The .dat init packets do not count as images.
        return !mUserData.isEmpty() || getApplication() != null || getConfiguration() != null || getPatch() != null
                || getHcpu() != null || getLcpu() != null || getRes() != null || getFont() != null;
    }

    public byte[] getApplication() {
        return mEntries.get("application.bin");
    }

    public byte[] getApplicationInit() {
        return mEntries.get("application.dat");
    }

    public byte[] getSystemInit() {
        return mEntries.get("system.dat");
    }

    public byte[] getConfiguration() {
        return mEntries.get("configuration.bin");
    }

    public byte[] getPatch() {
        return mEntries.get("patch.bin");
    }

    public byte[] getHcpu() {
        return mEntries.get("hcpu.bin");
    }

    public byte[] getLcpu() {
        return mEntries.get("lcpu.bin");
    }

    public byte[] getRes() {
        return mEntries.get("res.bin");
    }

    public byte[] getFont() {
        return mEntries.get("font.bin");
    }

    /**
     * @return the user data entries in zip order, or null if there are none
     */
    public UserData[] getUserData() {
        // Null, not an empty array, when the zip has no userdata entries.
        return mUserData.isEmpty() ? null : mUserData.toArray(new UserData[0]);
    }

    @Override
    public int read() {
        return mApplicationStream.read();
    }

    @Override
    public int read(final byte[] b, final int off, final int len) {
        return mApplicationStream.read(b, off, len);
    }

    @Override
    public int available() {
        return mApplicationStream.available();
    }
}
