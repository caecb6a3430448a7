/*
 * Maps the ordinal of each of the five listed ActiveType constants to a case number from 1 to 5;
 * any other constant keeps the array's default 0.
 */
package com.bravonor.lpa;

public final class ActiveTypeSwitchMap {
    /**
     * Sized by the enum's constant count, so every ordinal is a valid index.
     */
    public static final int[] $SwitchMap$com$bravonor$lpa$ActiveType = new int[ActiveType.values().length];

    static {
        $SwitchMap$com$bravonor$lpa$ActiveType[ActiveType.ACTIVATION_CODE.ordinal()] = 1;
        $SwitchMap$com$bravonor$lpa$ActiveType[ActiveType.CHINA_UNICOM.ordinal()] = 2;
        $SwitchMap$com$bravonor$lpa$ActiveType[ActiveType.CHINA_MOBILE.ordinal()] = 3;
        $SwitchMap$com$bravonor$lpa$ActiveType[ActiveType.CHINA_TELECOM.ordinal()] = 4;
        $SwitchMap$com$bravonor$lpa$ActiveType[ActiveType.GOTELL.ordinal()] = 5;
    }
}
