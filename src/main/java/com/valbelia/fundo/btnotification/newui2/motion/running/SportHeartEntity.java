/*
 * Both values are set only in the constructor and no setter exists, though the Date is shared by
 * reference, not copied.
 */
package com.valbelia.fundo.btnotification.newui2.motion.running;

import java.util.Date;

/**
 * A heart rate the watch measured during a phone-recorded workout, with its time.
 */
public class SportHeartEntity {
    private Date time;
    private int heart;

    public SportHeartEntity(Date time, int heart) {
        this.time = time;
        this.heart = heart;
    }

    public Date getTime() {
        return time;
    }

    public int getHeart() {
        return heart;
    }
}
