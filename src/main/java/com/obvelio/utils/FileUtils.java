/*
 * Reads whole files or streams into byte arrays, copies streams and files, and writes byte arrays
 * to files. The overloads that take a File open the streams themselves, delegate to the stream
 * overloads and close in finally through the quiet close helper. Every stream copy overload
 * funnels into the buffer-based loop, defaulting to an 8192-byte buffer and allowing empty reads.
 * FileInputStreams are read through their channel instead of being copied in chunks.
 */
package com.obvelio.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class FileUtils {
    /**
     * Buffer length for copy overloads that are given neither a buffer nor a size.
     */
    private static final int DEFAULT_BUFFER_SIZE = 8192;

    public static byte[] read(File file) throws IOException {
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            return FileUtils.read(inputStream);
        } finally {
            close(inputStream);
        }
    }

    /**
     * FileInputStreams are read in one call sized by the file; other streams are copied chunk by
     * chunk into a growable buffer whose starting capacity is the available() estimate.
     */
    public static byte[] read(InputStream inputStream) throws IOException {
        if (inputStream instanceof FileInputStream) {
            return read(((FileInputStream) inputStream).getChannel());
        } else {
            ByteArrayOutputStream bos = new ByteArrayOutputStream(inputStream.available());
            FileUtils.copy(inputStream, bos);
            return bos.toByteArray();
        }
    }

    public static byte[] read(FileChannel fileChannel) throws IOException {
        long origin = fileChannel.position();
        byte[] bytes = new byte[(int) fileChannel.size()];
        fileChannel.read(ByteBuffer.wrap(bytes));
        // Restoring the saved position leaves the caller's channel where it was before the read.
        fileChannel.position(origin);
        return bytes;
    }

    /**
     * Swallows anything close throws, so a finally block can close several streams in turn and an
     * earlier exception is not replaced; null is skipped for streams that never opened.
     */
    public static void close(Closeable o) {
        if (o != null) {
            try {
                o.close();
            } catch (Throwable ignore) { }
        }
    }

    public static void copy(File src, File dst) throws IOException {
        copy(src, dst, true);
    }

    /**
     * With allowEmptyRead false the copy ends at the first read that returns zero bytes.
     */
    public static void copy(File src, File dst, boolean allowEmptyRead) throws IOException {
        FileInputStream fin = null;
        FileOutputStream fout = null;
        try {
            fin = new FileInputStream(src);
            // Opening the destination this way replaces any existing content.
            fout = new FileOutputStream(dst);
            FileUtils.copy(fin, fout, allowEmptyRead);
        } finally {
            close(fin);
            close(fout);
        }
    }

    /**
     * Only the output file is closed here; the input stream stays open for the caller.
     */
    public static void copy(InputStream input, File dst) throws IOException {
        FileOutputStream fout = null;
        try {
            fout = new FileOutputStream(dst);
            copy(input, fout);
        } finally {
            close(fout);
        }
    }

    public static long copy(InputStream input, OutputStream output) throws IOException {
        return copy(input, output, true);
    }

    public static long copy(InputStream input, OutputStream output, boolean allowEmptyRead) throws IOException {
        return copy(input, output, DEFAULT_BUFFER_SIZE, allowEmptyRead);
    }

    public static long copy(InputStream input, OutputStream output, int bufferSize) throws IOException {
        return copy(input, output, bufferSize, true);
    }

    public static long copy(InputStream input, OutputStream output, int bufferSize, boolean allowEmptyRead) throws IOException {
        return copy(input, output, new byte[bufferSize], allowEmptyRead);
    }

    public static long copy(InputStream input, OutputStream output, byte[] buffer) throws IOException {
        return copy(input, output, buffer, true);
    }

    /**
     * Returns the number of bytes written; with an 8192-byte buffer and a 20000-byte stream read
     * in full chunks, the reads give 8192, 8192 and 3616, then -1, so 20000 is returned.
     */
    public static long copy(InputStream input, OutputStream output, byte[] buffer, boolean allowEmptyRead) throws IOException {
        long count = 0;
        int n;
        while (true) {
            n = input.read(buffer);
            // End of stream (-1) stops the loop; a zero-byte read loops again unless empty reads
            // are disallowed.
            if (n == -1 || (n == 0 && !allowEmptyRead))
                break;
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }

    /**
     * Writes data to the file, replacing its content; the file is closed even when writing throws.
     */
    public static void saveTo(File file, byte[] data) throws IOException {
        FileOutputStream fout = null;
        try {
            fout = new FileOutputStream(file);
            fout.write(data);
        } finally {
            close(fout);
        }
    }

    public static File dfuFile(Context c) {
        // Only builds the path of firmware.zip under FW in the app's external cache directory;
        // nothing is created on disk.
        return new File(c.getExternalCacheDir(), "/FW/firmware.zip");
    }
}
