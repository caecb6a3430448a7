/*
 * Gives a file stream mark and reset by saving the channel position on mark and seeking back on
 * reset; the read limit is ignored. An error while marking is kept and rethrown by every later
 * reset.
 */
package com.obvelio.fundo.dfu.internal;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class MarkableFileInputStream extends FileInputStream {

    /**
     * Negative means no mark is set, which reset rejects.
     */
    private long markedPosition = -1;

    private IOException markException;

    private final File file;
    public MarkableFileInputStream(File file) throws FileNotFoundException {
        super(file);
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    @Override
    public synchronized void mark(int readlimit) {
        try {
            markedPosition = getChannel().position();
        } catch (IOException e) {
            markedPosition = -1;
            markException = e;
        }
    }

    @Override
    public synchronized void reset() throws IOException {
        if (markException != null) {
            throw markException;
        }

        if (markedPosition < 0) {
            throw new IOException("not marked");
        }

        // The channel shares its position with this stream, so the next read starts at the mark.
        getChannel().position(markedPosition);
    }

    @Override
    public boolean markSupported() {
        return true;
    }
}
