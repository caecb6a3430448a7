/*
 * Collects ECG lead data for one recording in a lazily created byte buffer, with the start time
 * kept both as a Date and in seconds. Callers append chunks, set secondCount themselves and check
 * isValid before saving. reset empties the buffer so the same object can take the next recording.
 */
package com.obvelio.fundo.bean;

import android.content.Context;

import com.valbelia.bluetooth.utils.Log;
import com.obvelio.utils.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LifeonEcg {
    private static final String TAG = LifeonEcg.class.getSimpleName();

	/** 时间戳，单位秒 */
	public long timestampSeconds;
    public int secondCount;
	private Date date;
	private ByteArrayOutputStream leadData;

	public LifeonEcg(long timestampSeconds) {
        this(new Date(timestampSeconds * 1000));
	}

	public LifeonEcg(Date date) {
        reset(date);
	}

    public void reset(Date date) {
        this.secondCount = 0;
        // A null date gives a timestamp of 0; the existing buffer is emptied but kept, so its
        // capacity is reused.
        this.timestampSeconds = date == null ? 0 : date.getTime() / 1000;
        this.date = date;
        if (leadData != null) {
            leadData.reset();
        }
    }

	public void append(byte[] data) {
        ensureCapacity();
		try {
			leadData.write(data);
		} catch (Throwable ignore) {}
	}

    public void append(byte[] data, int headerSize) {
        ensureCapacity();
        try {
            // Skips the first headerSize bytes of the chunk. A headerSize larger than the array
            // makes the write throw, and the catch discards it, so nothing is appended.
            leadData.write(data, headerSize, data.length-headerSize);
        } catch (Throwable ignore) {}
    }

    private void ensureCapacity() {
        if(leadData == null)
            leadData = new ByteArrayOutputStream(7500);
    }

    public void append(byte[] data, int offset, int len) {
        ensureCapacity();
        try {
            leadData.write(data, offset, len);
        } catch (Throwable ignore) {}
    }

    public boolean isValid() {
        // Needs at least 30 seconds with exactly 250 bytes for each one; for example, 40 seconds
        // needs 10000 bytes.
        if(secondCount < 30 || leadData == null)
            return  false;
        else
            return leadData.size()==secondCount*250;
    }

    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
	public File saveToFile(final Context context) throws IOException {
		// Named ecgData_ followed by the start time as fourteen local digits, with no extension,
		// in the app's external ECG folder.
		File dir = context.getExternalFilesDir("ECG");
		File file = new File(dir, "ecgData_" + sdf.format(date));
		FileUtils.saveTo(file, leadData.toByteArray());
		return file;
	}

    /** saveToFile() but log the exception instead of throwing it */
    public void save(Context context) {
        try {
            saveToFile(context);
        } catch (Throwable e) {
            Log.w(TAG, "save: saveToFile: "+e, e);
        }
    }
}
