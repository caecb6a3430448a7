/*
 * Page kinds tracked; ordinals serve as the int keys for logs and lookups.
 */
package com.valbelia.fundo.btnotification.newui2.analysis;

public enum AnalysisType {
    DEFAULT,
    STEP,
    SLEEP,
    HEART,
    BLOOD_PRESSURE,
    BLOOD_OXYGEN,
    BODY_TEMPERATURE,
    ECG,
    DIAL_PUSH,
    MENSTRUAL_CYCLE,
    SPORT,
    SPORT_DETAIL
}
