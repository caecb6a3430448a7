package com.mediatek.wearable;

import java.util.HashSet;

/**
 * Stand-in for MediaTek's wearable SDK (not served): a sender/receiver of one kind of data over
 * the link of WearableManager. send() writes the command head and the data to the link; each
 * chunk read from the link is handed to onReceive() of every added controller.
 */
public abstract class Controller {
    private final int cmdType;
    private final HashSet<String> receiverTags = new HashSet<>();

    /** controllerTag names the controller; this stand-in keeps no use for it. */
    public Controller(String controllerTag, int cmdType) {
        this.cmdType = cmdType;
    }

    public int getCmdType() {
        return cmdType;
    }

    /** Tags of the frames this controller handles itself. */
    public HashSet<String> getReceiverTags() {
        return receiverTags;
    }

    /** Called when the controller is added to WearableManager. */
    public void init() {
    }

    /** Called when the controller is removed from WearableManager. */
    public void tearDown() {
    }

    /** The new WearableManager connect state. */
    public void onConnectionStateChange(int state) {
    }

    /**
     * Writes string (the command head) followed by data to the link; withLength, encrypt and
     * cmdType are not used by this stand-in. Throws IllegalStateException when not connected.
     */
    public void send(String string, byte[] data, boolean withLength, boolean encrypt, int cmdType) {
        byte[] head = string.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        byte[] frame = new byte[head.length + data.length];
        System.arraycopy(head, 0, frame, 0, head.length);
        System.arraycopy(data, 0, frame, head.length, data.length);
        WearableManager.getInstance().write(frame);
    }

    /** Bytes read from the link. */
    public void onReceive(byte[] data) {
    }
}
