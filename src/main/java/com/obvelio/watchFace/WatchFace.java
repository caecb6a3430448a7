/*
 * Holds a parsed watch face: the head, a preview and a background item, and the static and dynamic
 * item arrays, which Loader fills after construction. The static load methods delegate to Loader,
 * with strict defaulting to false.
 */
package com.obvelio.watchFace;

import com.obvelio.watchFace.exception.InvalidFormatException;
import com.obvelio.watchFace.exception.UnsupportedException;
import com.obvelio.watchFace.head.Head;
import com.obvelio.watchFace.item.Item;

import java.io.File;
import java.io.IOException;

public class WatchFace {

    public final Head head;

    public Item preview;
    public Item background;
    public Item[] staticItems;
    public Item[] dynamicItems;

    public WatchFace(Head head) {
        this.head = head;
    }

    /**
     * Width and height come from the head, or -1 when the face was built without one.
     */
    public int getW() { return head != null ? head.getWidth() : -1; }
    public int getH() { return head != null ? head.getHeight() : -1; }

    public static WatchFace load(File f) throws IOException, InvalidFormatException, UnsupportedException {
        return load(f, false);
    }
    public static WatchFace load(File f, boolean strict) throws IOException, InvalidFormatException, UnsupportedException {
        return Loader.load(f, strict);
    }

    public static WatchFace load(byte[] bytes) throws InvalidFormatException, UnsupportedException {
        return load(bytes, false);
    }
    public static WatchFace load(byte[] bytes, boolean strict) throws InvalidFormatException, UnsupportedException {
        return Loader.load(bytes, strict);
    }
}
