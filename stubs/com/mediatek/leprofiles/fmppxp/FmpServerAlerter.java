package com.mediatek.leprofiles.fmppxp;

/**
 * Stand-in for MediaTek's LE profiles (not served): alerts the user when the watch asks the phone
 * to be found.
 */
public interface FmpServerAlerter {

    /** Returns whether the alert was handled. */
    boolean alert(int level);
}
