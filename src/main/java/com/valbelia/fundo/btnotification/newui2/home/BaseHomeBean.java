/*
 * Common base for the home-card beans. It holds the header icon resource, name and reminder text
 * that HomeAdapter binds on every card.
 */
package com.valbelia.fundo.btnotification.newui2.home;

import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.io.Serializable;

public class BaseHomeBean implements Serializable , MultiItemEntity {
    public int itemResId;
    public String itemName;
    public String itemReminder;

    public enum TAG{
        STEP,
        SLEEP,
        HEART,
        BLOOD,
        OXYGEN,
        STRESS
    }
    @Override
    public int getItemType() {
        return 0;
    }
}
