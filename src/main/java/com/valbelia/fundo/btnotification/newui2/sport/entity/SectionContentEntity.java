/*
 * Public fields with no logic, shared by every SectionMulti entity. The wrapping class tells which
 * section a row belongs to, and fields of the other sections stay 0 or null.
 */
package com.valbelia.fundo.btnotification.newui2.sport.entity;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.valbelia.fundo.btnotification.newui.sport.HeartDistributeBean;

import java.util.List;

/**
 * The content of one row of the sport detail sections; each section type fills only its own
 * fields (the *Type fields tell the rows of a section apart).
 */
public class SectionContentEntity {
    /**
     * Each section has a type, title, value and unit group. The value is already formatted text
     * and the unit is shown beside it.
     */
    public int stepType;
    public String stepTitle;
    public String stepValue;
    public String stepValueUnit;

    public int paceType;
    public String paceTitle;
    public String paceValue;
    public String paceValueUnit;

    public int heartType;
    public String heartTitle;
    public String heartValue;
    public String heartValueUnit;

    public int altitudeType;
    public String altitudeTitle;
    public String altitudeValue;
    public String altitudeValueUnit;

    public int swimType;
    public String swimTitle;
    public String swimValue;
    public String swimValueUnit;

    /**
     * Heart-rate curve: the x axis length in seconds and the chart's data.
     */
    public int maxHeart;
    /**
     * Summary values shown beside the curve. This class does not keep them in step with the
     * datasets.
     */
    public int avgHeart;
    public int minHeart;
    public int heartRateXAxisMaxToShow;
    public List<ILineDataSet> heartDataSets;
    /**
     * Entry points of the curve, kept apart from the ready-built datasets above.
     */
    public List<Entry> showNormalHeartData;

    /**
     * Heart-rate zones, in minutes.
     */
    public int warmUpTime;
    public int fatBurningTime;
    public int aerobicTime;
    public int anaerobicTime;
    public int limitTime;
    /**
     * One bean per zone. The five minute counts above are filled separately.
     */
    public List<HeartDistributeBean> distributeBeans;

    /**
     * Pace table: seconds per kilometre (or mile) of each split.
     */
    public long maxPace;
    public long minPace;
    public long avgPace;
    /**
     * One value per split. The min, max and average above are not computed from it here, so
     * whoever fills one must fill the rest.
     */
    public List<Long> paceList;
}
