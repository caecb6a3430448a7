/*
 * Keeps each string in its own file, named by the key's hash code, under the cache folder. The
 * file's first line is an expiry time in epoch milliseconds, or 0 for none. put writes that header
 * before the value; getAsString splits at the first newline, deletes an expired file and returns
 * the rest. One instance per process is built from the application context.
 */
package com.valbelia.utils;

import android.content.Context;

import com.obvelio.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * A small file cache of strings under the app's cache folder. An entry saved with a lifetime is
 * dropped once that time has passed.
 */
public class ACache {
    private static ACache instance;
    private final File dir;

    private ACache(File dir) {
        this.dir = dir;
        dir.mkdirs();
    }

    public static synchronized ACache get(Context context) {
        if (instance == null) {
            instance = new ACache(new File(context.getApplicationContext().getCacheDir(), "ACache"));
        }
        return instance;
    }

    private File file(String key) {
        // The file name is the hashCode as decimal text, which may begin with a minus sign.
        return new File(dir, String.valueOf(key.hashCode()));
    }

    /** Saves the value without a time limit. */
    public void put(String key, String value) {
        write(key, "0\n" + value);
    }

    /** Saves the value for saveTime seconds. */
    public void put(String key, String value, int saveTime) {
        // saveTime is widened to long before multiplying: 60 gives now + 60000 ms, with no int
        // overflow for long lifetimes.
        write(key, (System.currentTimeMillis() + saveTime * 1000L) + "\n" + value);
    }

    private void write(String key, String content) {
        try (FileOutputStream out = new FileOutputStream(file(key))) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // A failed write is only logged; the caller gets no signal.
            e.printStackTrace();
        }
    }

    /** The saved value, or null when there is none or it has expired. */
    public String getAsString(String key) {
        File file = file(key);
        if (!file.exists()) {
            return null;
        }
        String content;
        try {
            content = new String(FileUtils.read(file), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        // Only the first newline separates header from value, so a value may contain newlines
        // itself.
        int newline = content.indexOf('\n');
        long deadline = Long.parseLong(content.substring(0, newline));
        // A deadline of 0 never expires; any other deadline is checked on read and the file
        // deleted once passed.
        if (deadline != 0 && System.currentTimeMillis() > deadline) {
            file.delete();
            return null;
        }
        return content.substring(newline + 1);
    }
}
