package com.lorvevel.liblinker.physical;

import com.lorvevel.liblinker.model.LinkParam;
import com.lorvevel.liblogger.LorvevelLogger;

/**
 * Base class for one transport. The int results of init, open, write and close are status codes
 * defined by each subclass.
 */
public abstract class AbstractPhysical {

    static final String TAG = "AbstractPhysical";
    protected LorvevelLogger gLogger = LorvevelLogger.getInstance();

    // init physical layer local data(structure)
    public abstract int init();
    // open physical layer with (linkParam)
    public abstract int open(LinkParam linkParam);
    // write packet from main host
    public abstract int write(byte[] data);
    // close physical layer
    public abstract int close();
    // check it is opened
    public abstract boolean isOpened();

    // start to check it is connectable
    public abstract void startCheckConnectable();
    // stop to check it is connectable
    public abstract void stopCheckConnectable();
}
