/*
 * Builds the day-by-day menstrual marks for a calendar view from recorded periods kept in the
 * NAME_PERIOD preferences. init loads the period and cycle lengths and two date-keyed TreeMaps,
 * then updatePeriodLength splits a cycle into period, fertile and safe spans. getPeriodSchemeMap
 * and getNextPeriodCalendar dereference periodMap, so init must run before them.
 * getPeriodSchemeMap first drops records starting after today, then fills a HashMap keyed by date
 * string: updateStart marks days before the first record, updateEnd predicts cycles forward to the
 * end of 2050, and updateMiddle walks backward over recorded periods while updatePeriodContent
 * overlays the recorded days. getPeriodLeftDays reads that map back to count remaining period
 * days.
 */
package com.valbelia.fundo.btnotification.newui2.menstrual;

import com.valbelia.fundo.view.menstrual.SchemeData;
import com.valbelia.utils.SPUtils;
import com.pelrinor.weloopbtsmartdevice.main.BTNotificationApplication;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * One shared instance holds the mutable lengths and maps, so every caller sees the same state.
 */
public class MenstrualCalculate {
    /**
     * Forward predictions in getPeriodSchemeMap run up to 31 December of this year.
     */
    private static final int MAX_YEAR = 2050;
    private static final int MIN_YEAR = 2000;
    /**
     * Default lengths in days; updatePeriodLength recomputes the safe span, the fertile span and
     * the ovulation index from the loaded lengths.
     */
    private static final int PERIOD = 5;
    private static final int SECURITY = 9;
    private static final int PREGNANT = 10;
    private static final int PERIOD_CYCLE = 28;
    /**
     * In the backward walks the ovulation day is the fifth day of the fertile loop, 14 days before
     * a period start; updatePeriodLength subtracts it from the fertile length.
     */
    private static final int OVULATION_INDEX = 5;
    private static final int MIN_PERIOD_INTERVAL = 5;
    /**
     * Shift applied to boundary calendars so that a date compared with another calendar of nearly
     * the same time of day still falls inside the range.
     */
    private static final int DIFF_TIME = 100; // 毫秒
    private int mPeriodLength = PERIOD; // 经期长度
    private int mPeriodCycleLength = PERIOD_CYCLE;// 经期周期长度
    private int mPregnantLength = PREGNANT; // 受孕期
    private int mSecurityLength = SECURITY; // 安全期
    private int mOvulationIndex = OVULATION_INDEX;// 可能的排卵日
    /**
     * Recorded periods keyed by the toString of each period's first day; each list holds that
     * period's days, the first being the start, which checkPeriodMap relies on when it removes by
     * key.
     */
    private TreeMap<String, List<com.haibin.calendarview.Calendar>> periodMap;
    /**
     * Lists of days that isPeriodAway matches to give PERIOD_AWAY marks; entries are removed
     * together with the matching periodMap key.
     */
    private TreeMap<String, List<com.haibin.calendarview.Calendar>> periodCouldAwayMap;

    private MenstrualCalculate() {
    }

    /**
     * Holder's static field is created once, by class initialization, on the first call here.
     */
    public static MenstrualCalculate getInstance() {
        return Holder.INSTANCE;
    }

    public void init() {
        mPeriodLength = SPUtils.getInt(BTNotificationApplication.getInstance(), "NAME_PERIOD", "PERIOD_LENGTH");
        mPeriodCycleLength = SPUtils.getInt(BTNotificationApplication.getInstance(), "NAME_PERIOD", "CYCLE_LENGTH");
        periodMap = (TreeMap<String, List<com.haibin.calendarview.Calendar>>) SPUtils.readObject(BTNotificationApplication.getInstance(),
                "NAME_PERIOD", "PERIOD_MAP");
        periodCouldAwayMap = (TreeMap<String, List<com.haibin.calendarview.Calendar>>) SPUtils.readObject(BTNotificationApplication.getInstance(),
                "NAME_PERIOD", "PERIOD_AWAY_MAP");
        // Must follow the two length reads, as its javadoc requires, and runs before the null
        // checks since it uses only the lengths.
        updatePeriodLength();
        // Nothing stored yields null; empty maps let later calls iterate without checks.
        if (periodMap == null) {
            periodMap = new TreeMap<>();
        }
        if (periodCouldAwayMap == null) {
            periodCouldAwayMap = new TreeMap<>();
        }
    }

    /**
     * True only after init has loaded at least one recorded period.
     */
    public boolean isValid() {
        return periodMap != null && periodMap.size() > 0;
    }

    /**
     * 更新经期长度，必须在 mPeriodCycle mPeriodLength 获取后调用此方法
     */
    public void updatePeriodLength() {
        // 更新安全期
        boolean couldPregnant = mPeriodCycleLength - mPeriodLength > SECURITY;
        // Example: cycle 28 and period 5 leave 23 days; the fertile span 23 − 9 = 14 is capped to
        // 10, so the ovulation index is 5. Cycle 20 gives fertile 6 and index 1.
        if (couldPregnant) {
            mSecurityLength = SECURITY;
            mPregnantLength = mPeriodCycleLength - mPeriodLength - SECURITY;
            if (mPregnantLength > PREGNANT) {
                mPregnantLength = PREGNANT;
            } else if (mPregnantLength < 0) {
                mPregnantLength = 0;
            }
        } else {
            // With 9 or fewer days after the period, all become safe and none fertile: cycle 12
            // and period 5 give 7 safe days.
            mPregnantLength = 0;
            mSecurityLength = mPeriodCycleLength - mPeriodLength;
        }
        // With a fertile span under 5 this goes negative and updateEnd flags no ovulation day.
        mOvulationIndex = mPregnantLength - OVULATION_INDEX;
    }

    /**
     * 计算经期剩余天数
     */
    public int getPeriodLeftDays(Map<String, com.haibin.calendarview.Calendar> periodSchemeMap) {
        // Counts days after today, at most mPeriodLength of them, whose first SchemeData in the
        // map from getPeriodSchemeMap has type 1 or 2; today itself is not counted.
        int days = 0;
        Calendar calendar = Calendar.getInstance();
        com.haibin.calendarview.Calendar current = new com.haibin.calendarview.Calendar();
        current.setYear(calendar.get(Calendar.YEAR));
        current.setMonth(calendar.get(Calendar.MONTH) + 1);
        current.setDay(calendar.get(Calendar.DAY_OF_MONTH));
        boolean periodOver = false;
        // A date missing from the map is skipped without ending the count; only a day whose first
        // SchemeData has another type ends it. Example: period length 5, tomorrow and the next day
        // type 2, the third day type 4 gives 2.
        for (int i = 0; i < mPeriodLength; i++) {
            calendar.add(Calendar.DATE, 1);
            current.setYear(calendar.get(Calendar.YEAR));
            current.setMonth(calendar.get(Calendar.MONTH) + 1);
            current.setDay(calendar.get(Calendar.DAY_OF_MONTH));
            // The lookup key must match the toString form used when the map was filled.
            com.haibin.calendarview.Calendar calendarCurrentScheme = periodSchemeMap.get(current.toString());
            if (calendarCurrentScheme != null) {
                List<com.haibin.calendarview.Calendar.Scheme> listSchemes = calendarCurrentScheme.getSchemes();
                if (listSchemes != null && listSchemes.size() > 0) {
                    for (int index = 0; index < listSchemes.size(); index++) {
                        com.haibin.calendarview.Calendar.Scheme scheme = listSchemes.get(index);
                        if (scheme != null && scheme.getObj() != null && scheme.getObj() instanceof SchemeData) {
                            SchemeData schemeParam = (SchemeData) scheme.getObj();
                            if (schemeParam.getSchemeType() == 1 || schemeParam.getSchemeType() == 2) {
                                days++;
                                break;
                            } else {
                                periodOver = true;
                                break;
                            }
                        }
                    }
                }
                // 遇到非经期日即停止计数
                if (periodOver) {
                    break;
                }
            }
        }
        return days;
    }

    /**
     * 获取下一次月经日历
     */
    public com.haibin.calendarview.Calendar getNextPeriodCalendar() {
        Calendar calendar = Calendar.getInstance();
        com.haibin.calendarview.Calendar current = new com.haibin.calendarview.Calendar();
        current.setYear(calendar.get(Calendar.YEAR));
        current.setMonth(calendar.get(Calendar.MONTH) + 1);
        current.setDay(calendar.get(Calendar.DAY_OF_MONTH));
        Calendar lastCal = Calendar.getInstance();
        // Latest record by key order; its first day is the recorded start.
        Map.Entry<String, List<com.haibin.calendarview.Calendar>> lastEntry = periodMap.lastEntry();
        com.haibin.calendarview.Calendar lastCalendar = null;
        if (lastEntry != null) {
            List<com.haibin.calendarview.Calendar> periodDayList = lastEntry.getValue();
            if (periodDayList != null && periodDayList.size() > 0) {
                lastCalendar = periodDayList.get(0);
            }
        }
        int diff = -1;
        if (lastCalendar != null) {
            diff = current.differ(lastCalendar);
        }
        // Example with cycle 28: a last start 10 days ago returns that start + 28 days; 40 days
        // ago returns today as overdue. No record, or a start after today, returns null.
        if (diff >= 0) {
            if (diff > mPeriodCycleLength) {
                return current;
            } else {
                if (lastCalendar != null) {
                    current = new com.haibin.calendarview.Calendar();
                    lastCal.set(Calendar.YEAR, lastCalendar.getYear());
                    lastCal.set(Calendar.MONTH, lastCalendar.getMonth() - 1);
                    lastCal.set(Calendar.DAY_OF_MONTH, lastCalendar.getDay());
                    // lastCal keeps today's time of day; only its date fields are copied into the
                    // result.
                    lastCal.add(Calendar.DATE, mPeriodCycleLength);
                    current.setYear(lastCal.get(Calendar.YEAR));
                    current.setMonth(lastCal.get(Calendar.MONTH) + 1);
                    current.setDay(lastCal.get(Calendar.DAY_OF_MONTH));
                    return current;
                }
            }
        }
        return null;
    }

    /**
     * Removes every record whose start day lies after currentCalendar from both maps, matching by
     * the start day's toString, and saves both maps only when something was removed.
     */
    private void checkPeriodMap(com.haibin.calendarview.Calendar currentCalendar) {
        List<com.haibin.calendarview.Calendar> list = new ArrayList<>();
        for (Map.Entry<String, List<com.haibin.calendarview.Calendar>> entry : periodMap.entrySet()) {
            List<com.haibin.calendarview.Calendar> value = entry.getValue();
            if (value != null && value.size() > 0) {
                com.haibin.calendarview.Calendar calendar = value.get(0);
                if (currentCalendar.differ(calendar) < 0) {
                    list.add(calendar);
                }
            }
        }
        // Removal waits until after the loop, since removing inside the entrySet iteration would
        // throw ConcurrentModificationException.
        for (com.haibin.calendarview.Calendar calendar : list) {
            periodMap.remove(calendar.toString());
            periodCouldAwayMap.remove(calendar.toString());
        }
        if (list.size() > 0) {
            SPUtils.saveObject(BTNotificationApplication.getInstance(), "NAME_PERIOD", "PERIOD_MAP", periodMap);
            SPUtils.saveObject(BTNotificationApplication.getInstance(), "NAME_PERIOD", "PERIOD_AWAY_MAP", periodCouldAwayMap);
        }
    }

    /**
     * Rebuilds the date-string to marked Calendar map from scratch on every call; a later put for
     * the same date replaces the earlier mark.
     */
    public Map<String, com.haibin.calendarview.Calendar> getPeriodSchemeMap() {
        Map<String, com.haibin.calendarview.Calendar> periodSchemeMap = new HashMap<>();
        Calendar calendar = Calendar.getInstance();
        com.haibin.calendarview.Calendar current = new com.haibin.calendarview.Calendar();
        current.setYear(calendar.get(Calendar.YEAR));
        current.setMonth(calendar.get(Calendar.MONTH) + 1);
        current.setDay(calendar.get(Calendar.DAY_OF_MONTH));
        // Pruning first keeps records after today out of the first and last lookups and out of the
        // backward walk.
        checkPeriodMap(current);
        if (periodMap != null && periodMap.size() > 0) {
            Calendar maxCalendar = Calendar.getInstance();
            maxCalendar.set(Calendar.YEAR, MAX_YEAR);
            maxCalendar.set(Calendar.MONTH, Calendar.DECEMBER);
            // getMaximum gives 31, which fits December; the 100 ms added keeps 31 December itself
            // before maxCalendar.
            maxCalendar.set(Calendar.DAY_OF_MONTH, maxCalendar.getMaximum(Calendar.DAY_OF_MONTH));
            maxCalendar.add(Calendar.MILLISECOND, DIFF_TIME);
            Calendar lastCal = Calendar.getInstance();
            Calendar minCalendar = Calendar.getInstance();
            minCalendar.set(Calendar.YEAR, MIN_YEAR);
            minCalendar.set(Calendar.MONTH, Calendar.JANUARY);
            minCalendar.set(Calendar.DAY_OF_MONTH, 1);
            Map.Entry<String, List<com.haibin.calendarview.Calendar>> firstEntry = periodMap.firstEntry();
            com.haibin.calendarview.Calendar firstCalendar = null;
            if (firstEntry != null) {
                List<com.haibin.calendarview.Calendar> periodDayList = firstEntry.getValue();
                if (periodDayList != null && periodDayList.size() > 0) {
                    firstCalendar = periodDayList.get(0);
                }
            }
            Map.Entry<String, List<com.haibin.calendarview.Calendar>> lastEntry = periodMap.lastEntry();
            com.haibin.calendarview.Calendar lastCalendar = null;
            if (lastEntry != null) {
                List<com.haibin.calendarview.Calendar> periodDayList = lastEntry.getValue();
                if (periodDayList != null && periodDayList.size() > 0) {
                    lastCalendar = periodDayList.get(0);
                }
            }
            // Days before the first recorded start are marked only when that record has a start
            // day.
            if (firstCalendar != null) {
                // 更新第一次经期前面的日期
                updateStart(periodSchemeMap, firstCalendar);
            }
            int diff = -1;
            if (lastCalendar != null) {
                diff = current.differ(lastCalendar);
            }
            // After pruning, the last record cannot start after today, so diff is negative only
            // when no start day was found.
            if (diff >= 0) {
                // 超过一个周期没有月经，从今天开始推算
                if (diff > mPeriodCycleLength) {
                    lastCal.set(Calendar.YEAR, current.getYear());
                    lastCal.set(Calendar.MONTH, current.getMonth() - 1);
                    lastCal.set(Calendar.DAY_OF_MONTH, current.getDay());
                    updateEnd(periodSchemeMap, lastCal, maxCalendar);
                    updateMiddle(periodSchemeMap, current, lastCal);
                } else {
                    if (lastCalendar != null) {
                        lastCal.set(Calendar.YEAR, lastCalendar.getYear());
                        lastCal.set(Calendar.MONTH, lastCalendar.getMonth() - 1);
                        lastCal.set(Calendar.DAY_OF_MONTH, lastCalendar.getDay());
                        lastCal.add(Calendar.DATE, mPeriodCycleLength);
                        updateEnd(periodSchemeMap, lastCal, maxCalendar);
                        updateMiddle(periodSchemeMap, current, lastCal);
                    }
                }
            }
        }
        return periodSchemeMap;
    }

    /**
     * 更新开始时经期日期范围(第一次月经之前的经期周期日历)
     *
     * @param processCalendar 时间
     */
    private void updateStart(Map<String, com.haibin.calendarview.Calendar> periodSchemeMap, com.haibin.calendarview.Calendar processCalendar) {
        // Walks backward from the day before the first recorded start down to day 1 of the
        // previous month using the fixed constants: 9 safe days, 10 fertile days with the fifth
        // flagged as ovulation, then safe days. Example: a start on the 20th gives safe 19th to
        // 11th, fertile 10th back to the 1st with ovulation on the 6th.
        Calendar lastCal = Calendar.getInstance();
        lastCal.set(Calendar.YEAR, processCalendar.getYear());
        lastCal.set(Calendar.MONTH, processCalendar.getMonth() - 1);
        lastCal.set(Calendar.DAY_OF_MONTH, processCalendar.getDay());

        Calendar startCal = Calendar.getInstance();
        startCal.set(Calendar.YEAR, processCalendar.getYear());
        startCal.set(Calendar.MONTH, processCalendar.getMonth() - 1);
        startCal.add(Calendar.MONTH, -1);
        // Day 1 of the month before the start's month is the lower bound of the walk.
        startCal.set(Calendar.DAY_OF_MONTH, startCal.getMinimum(Calendar.DAY_OF_MONTH));
        startCal.add(Calendar.MILLISECOND, -DIFF_TIME);// 略微提前，作为边界比较的余量
        // 安全期
        for (int i = 0; i < SECURITY; i++) {
            lastCal.add(Calendar.DATE, -1);
            if (!startCal.before(lastCal)) {
                break;
            } else {
                com.haibin.calendarview.Calendar calendar = getSchemeCalendar(lastCal.get(Calendar.YEAR), lastCal.get(Calendar.MONTH) + 1, lastCal.get(Calendar.DAY_OF_MONTH), 4, "PERIOD_COMING");
                periodSchemeMap.put(calendar.toString(), calendar);
            }
        }

        // 易孕期
        for (int i = SECURITY; i >= 0; i--) {
            lastCal.add(Calendar.DATE, -1);
            if (!startCal.before(lastCal)) {
                break;
            } else {
                if (i == OVULATION_INDEX) {
                    com.haibin.calendarview.Calendar calendar = getSchemeCalendar(lastCal.get(Calendar.YEAR), lastCal.get(Calendar.MONTH) + 1, lastCal.get(Calendar.DAY_OF_MONTH), 3, "PERIOD_COMING", false, false, true);
                    periodSchemeMap.put(calendar.toString(), calendar);
                } else {
                    com.haibin.calendarview.Calendar calendar = getSchemeCalendar(lastCal.get(Calendar.YEAR), lastCal.get(Calendar.MONTH) + 1, lastCal.get(Calendar.DAY_OF_MONTH), 3, "PERIOD_COMING");
                    periodSchemeMap.put(calendar.toString(), calendar);
                }
            }
        }
        // 安全期
        while (startCal.before(lastCal)) {
            lastCal.add(Calendar.DATE, -1);
            if (!startCal.before(lastCal)) {
                break;
            } else {
                com.haibin.calendarview.Calendar calendar = getSchemeCalendar(lastCal.get(Calendar.YEAR), lastCal.get(Calendar.MONTH) + 1, lastCal.get(Calendar.DAY_OF_MONTH), 4, "PERIOD_COMING");
                periodSchemeMap.put(calendar.toString(), calendar);
            }
        }
    }

    /**
     * Marks each record's gap, from its start to the day before the upper boundary (endCal for the
     * newest record, then the next newer record's start): 9 safe days, 10 fertile days with
     * ovulation 14 days before the boundary, then safe days down to and including the start. Days
     * found by isPeriodAway carry PERIOD_AWAY, others PERIOD_COMING.
     */
    private void updateMiddle(Map<String, com.haibin.calendarview.Calendar> periodSchemeMap, com.haibin.calendarview.Calendar current, Calendar endCal) {
        Calendar startCal = Calendar.getInstance();
        startCal.set(Calendar.YEAR, endCal.get(Calendar.YEAR));
        startCal.set(Calendar.MONTH, endCal.get(Calendar.MONTH));
        startCal.set(Calendar.DAY_OF_MONTH, endCal.get(Calendar.DAY_OF_MONTH));
        // Descending order makes each reset of startCal the upper boundary for the next, older
        // record.
        Iterator<String> iterator = periodMap.descendingKeySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            List<com.haibin.calendarview.Calendar> value = periodMap.get(key);
            if (value != null && value.size() > 0) {
                com.haibin.calendarview.Calendar calendar = value.get(0);
                if (calendar != null) {
                    // This record's start date is the lower bound of its gap.
                    Calendar lastCal = Calendar.getInstance();
                    lastCal.set(Calendar.YEAR, calendar.getYear());
                    lastCal.set(Calendar.MONTH, calendar.getMonth() - 1);
                    lastCal.set(Calendar.DAY_OF_MONTH, calendar.getDay());
                    lastCal.add(Calendar.MILLISECOND, -DIFF_TIME);// 略微提前，作为边界比较的余量
                    // 安全期
                    for (int i = 0; i < SECURITY; i++) {
                        startCal.add(Calendar.DATE, -1);
                        if (!lastCal.before(startCal)) {
                            break;
                        } else {
                            String periodType = isPeriodAway(startCal) ? "PERIOD_AWAY" : "PERIOD_COMING";
                            com.haibin.calendarview.Calendar calendar1 = getSchemeCalendar(startCal.get(Calendar.YEAR), startCal.get(Calendar.MONTH) + 1, startCal.get(Calendar.DAY_OF_MONTH), 4, periodType);
                            periodSchemeMap.put(calendar1.toString(), calendar1);
                            // Each marked day is passed on so that days in this record's list
                            // replace the safe or fertile mark.
                            updatePeriodContent(value, periodSchemeMap, current, startCal);
                        }
                    }
                    // 易孕期
                    for (int i = SECURITY; i >= 0; i--) {
                        startCal.add(Calendar.DATE, -1);
                        if (!lastCal.before(startCal)) {
                            break;
                        } else {
                            String periodType = isPeriodAway(startCal) ? "PERIOD_AWAY" : "PERIOD_COMING";
                            if (i == OVULATION_INDEX) {
                                com.haibin.calendarview.Calendar calendar1 = getSchemeCalendar(startCal.get(Calendar.YEAR), startCal.get(Calendar.MONTH) + 1, startCal.get(Calendar.DAY_OF_MONTH), 3, periodType, false, false, true);
                                periodSchemeMap.put(calendar1.toString(), calendar1);
                            } else {
                                com.haibin.calendarview.Calendar calendar1 = getSchemeCalendar(startCal.get(Calendar.YEAR), startCal.get(Calendar.MONTH) + 1, startCal.get(Calendar.DAY_OF_MONTH), 3, periodType);
                                periodSchemeMap.put(calendar1.toString(), calendar1);
                            }
                            updatePeriodContent(value, periodSchemeMap, current, startCal);
                        }
                    }

                    // 安全期
                    while (lastCal.before(startCal)) {
                        startCal.add(Calendar.DATE, -1);
                        if (!lastCal.before(startCal)) {
                            break;
                        } else {
                            String periodType = isPeriodAway(startCal) ? "PERIOD_AWAY" : "PERIOD_COMING";
                            com.haibin.calendarview.Calendar calendar1 = getSchemeCalendar(startCal.get(Calendar.YEAR), startCal.get(Calendar.MONTH) + 1, startCal.get(Calendar.DAY_OF_MONTH), 4, periodType);
                            periodSchemeMap.put(calendar1.toString(), calendar1);
                            updatePeriodContent(value, periodSchemeMap, current, startCal);
                        }
                    }
                    // This record's start becomes the upper boundary for the next, older record.
                    startCal.set(Calendar.YEAR, calendar.getYear());
                    startCal.set(Calendar.MONTH, calendar.getMonth() - 1);
                    startCal.set(Calendar.DAY_OF_MONTH, calendar.getDay());
                }
            }
        }

    }

    /**
     * True when the date equals a day in any list of periodCouldAwayMap; the inner break only ends
     * the current list.
     */
    private boolean isPeriodAway(Calendar calendar) {
        boolean result = false;
        com.haibin.calendarview.Calendar c = new com.haibin.calendarview.Calendar();
        c.setYear(calendar.get(Calendar.YEAR));
        c.setMonth(calendar.get(Calendar.MONTH) + 1);
        c.setDay(calendar.get(Calendar.DAY_OF_MONTH));
        for (Map.Entry<String, List<com.haibin.calendarview.Calendar>> entry : periodCouldAwayMap.entrySet()) {
            if (entry != null) {
                List<com.haibin.calendarview.Calendar> couldAwayDayList = entry.getValue();
                if (couldAwayDayList != null) {
                    for (int i = 0; i < couldAwayDayList.size(); i++) {
                        if (c.equals(couldAwayDayList.get(i))) {
                            result = true;
                            break;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * 更新经期范围的内容
     *
     * @param value           经期的开始和结束（0 => 经期开始 end最后一天）
     * @param periodSchemeMap 保存Scheme的map
     * @param current         当前时间
     * @param calendar        需要遍历到的时间
     */
    private void updatePeriodContent(List<com.haibin.calendarview.Calendar> value, Map<String, com.haibin.calendarview.Calendar> periodSchemeMap, com.haibin.calendarview.Calendar current, Calendar calendar) {
        com.haibin.calendarview.Calendar c = new com.haibin.calendarview.Calendar();
        c.setYear(calendar.get(Calendar.YEAR));
        c.setMonth(calendar.get(Calendar.MONTH) + 1);
        c.setDay(calendar.get(Calendar.DAY_OF_MONTH));
        // For the listed day matching the date: after today it becomes type 2; the start day on or
        // before today is type 1 with periodStart; today, if not the start, takes its end flag
        // from the recorded day; earlier days are type 1 with periodEnd only on the list's last
        // day.
        for (int i = 0; i < value.size(); i++) {
            com.haibin.calendarview.Calendar periodCalendar = value.get(i);
            if (c.equals(periodCalendar)) {
                int diff = current.differ(periodCalendar);
                if (diff < 0) {
                    com.haibin.calendarview.Calendar s = getSchemeCalendar(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH), 2);
                    periodSchemeMap.put(s.toString(), s);
                } else if (i == 0) {
                    com.haibin.calendarview.Calendar s = getSchemeCalendar(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH), 1, "PERIOD_COMING", true, false, false);
                    periodSchemeMap.put(s.toString(), s);
                } else {
                    if (periodCalendar.equals(current)) {
                        // The flag lives on the Calendar object inside periodMap, so a stored end
                        // mark carries into later rebuilds while this instance holds that map.
                        boolean period_end = readPeriodEndStatus(periodCalendar, false);
                        savePeriodEndStatus(periodCalendar, period_end);
                        com.haibin.calendarview.Calendar s = getSchemeCalendar(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH), 1, "PERIOD_AWAY", false, period_end, false);
                        periodSchemeMap.put(s.toString(), s);
                    } else if (diff > 0) {
                        com.haibin.calendarview.Calendar s = getSchemeCalendar(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH), 1, "PERIOD_AWAY", false, i == value.size() - 1, false);
                        periodSchemeMap.put(s.toString(), s);
                    }
                }
            }
        }
    }

    /**
     * Returns the periodEnd of the last SchemeData among p's schemes, or status when p has none.
     */
    private boolean readPeriodEndStatus(com.haibin.calendarview.Calendar p, boolean status) {
        List<com.haibin.calendarview.Calendar.Scheme> schemes = p.getSchemes();
        if (schemes != null && schemes.size() > 0) {
            for (int i = 0; i < schemes.size(); i++) {
                com.haibin.calendarview.Calendar.Scheme scheme = schemes.get(i);
                if (scheme != null && scheme.getObj() != null && scheme.getObj() instanceof SchemeData) {
                    status = ((SchemeData) scheme.getObj()).isPeriodEnd();
                }
            }
        }
        return status;
    }

    /**
     * Sets periodEnd on every SchemeData of p; when p has no schemes it gets one new scheme
     * carrying only that flag.
     */
    private void savePeriodEndStatus(com.haibin.calendarview.Calendar p, boolean status) {
        List<com.haibin.calendarview.Calendar.Scheme> schemes = p.getSchemes();
        if (schemes != null && schemes.size() > 0) {
            for (int i = 0; i < schemes.size(); i++) {
                com.haibin.calendarview.Calendar.Scheme scheme = schemes.get(i);
                if (scheme != null && scheme.getObj() != null && scheme.getObj() instanceof SchemeData) {
                    ((SchemeData) scheme.getObj()).setPeriodEnd(status);
                }
            }
        } else {
            schemes = new ArrayList<>();
            com.haibin.calendarview.Calendar.Scheme scheme = new com.haibin.calendarview.Calendar.Scheme();
            SchemeData data = new SchemeData();
            data.setPeriodEnd(status);
            scheme.setObj(data);
            schemes.add(scheme);
        }
        p.setSchemes(schemes);
    }

    /**
     * 更新结束时经期日期范围
     */
    private void updateEnd(Map<String, com.haibin.calendarview.Calendar> periodSchemeMap, Calendar startCal, Calendar maxCal) {
        // Fills forward one cycle per pass until maxCal. Example with cycle 28 and period 5 from
        // day D: D to D+4 predicted period (type 2 over safe), D+5 to D+8 safe, D+9 to D+18
        // fertile with ovulation at D+14, D+19 to D+27 safe, next pass at D+28.
        Calendar lastCal = Calendar.getInstance();
        lastCal.set(Calendar.YEAR, startCal.get(Calendar.YEAR));
        lastCal.set(Calendar.MONTH, startCal.get(Calendar.MONTH));
        lastCal.set(Calendar.DAY_OF_MONTH, startCal.get(Calendar.DAY_OF_MONTH));
        Calendar currentCal = Calendar.getInstance();
        // Now minus 100 ms, so a predicted day on today still counts as after it and gets the
        // period mark.
        currentCal.add(Calendar.MILLISECOND, -DIFF_TIME);
        while (maxCal.after(lastCal)) {
            for (int i = 0; i < (mPeriodCycleLength - mSecurityLength) - mPregnantLength; i++) {
                if (maxCal.after(lastCal)) {
                    com.haibin.calendarview.Calendar s = getSchemeCalendar(lastCal.get(Calendar.YEAR), lastCal.get(Calendar.MONTH) + 1, lastCal.get(Calendar.DAY_OF_MONTH), 4, "PERIOD_COMING");
                    periodSchemeMap.put(s.toString(), s);
                    if (i < mPeriodLength) {
                        if (lastCal.after(currentCal)){
                            com.haibin.calendarview.Calendar s2 = getSchemeCalendar(lastCal.get(Calendar.YEAR), lastCal.get(Calendar.MONTH) + 1, lastCal.get(Calendar.DAY_OF_MONTH), 2);
                            periodSchemeMap.put(s2.toString(), s2);
                        }
                    }
                    lastCal.add(Calendar.DATE, 1);
                } else {
                    break;
                }
            }
            for (int i = 0; i < mPregnantLength; i++) {
                if (maxCal.after(lastCal)) {
                    if (i == mOvulationIndex) {
                        com.haibin.calendarview.Calendar s3 = getSchemeCalendar(lastCal.get(Calendar.YEAR), lastCal.get(Calendar.MONTH) + 1, lastCal.get(Calendar.DAY_OF_MONTH), 3, "PERIOD_COMING", false, false, true);
                        periodSchemeMap.put(s3.toString(), s3);
                    } else {
                        com.haibin.calendarview.Calendar s = getSchemeCalendar(lastCal.get(Calendar.YEAR), lastCal.get(Calendar.MONTH) + 1, lastCal.get(Calendar.DAY_OF_MONTH), 3, "PERIOD_COMING");
                        periodSchemeMap.put(s.toString(), s);
                    }
                    // With period 5, cycle 28, safe 9 and fertile 10 this bound is 5 − 28 − 19 =
                    // −42, so no fertile day is marked as period.
                    if (i < (mPeriodLength - mPeriodCycleLength) - (mSecurityLength + mPregnantLength)) {
                        if (lastCal.after(currentCal)) {
                            com.haibin.calendarview.Calendar s2 = getSchemeCalendar(lastCal.get(Calendar.YEAR), lastCal.get(Calendar.MONTH) + 1, lastCal.get(Calendar.DAY_OF_MONTH), 2);
                            periodSchemeMap.put(s2.toString(), s2);
                        }
                    }
                    lastCal.add(Calendar.DATE, 1);
                } else {
                    break;
                }
            }
            for (int i = 0; i < mSecurityLength; i++) {
                if (maxCal.after(lastCal)) {
                    com.haibin.calendarview.Calendar s = getSchemeCalendar(lastCal.get(Calendar.YEAR), lastCal.get(Calendar.MONTH) + 1, lastCal.get(Calendar.DAY_OF_MONTH), 4, "PERIOD_COMING");
                    periodSchemeMap.put(s.toString(), s);
                    // The same example gives 5 − 28 − 29 = −52, so no day here is marked as
                    // period.
                    if (i < (mPeriodLength - mPeriodCycleLength) - (mSecurityLength + mPregnantLength + mPregnantLength)) {
                        if (lastCal.after(currentCal)) {
                            com.haibin.calendarview.Calendar s2 = getSchemeCalendar(lastCal.get(Calendar.YEAR), lastCal.get(Calendar.MONTH) + 1, lastCal.get(Calendar.DAY_OF_MONTH), 2);
                            periodSchemeMap.put(s2.toString(), s2);
                        }
                    }
                    lastCal.add(Calendar.DATE, 1);
                } else {
                    break;
                }
            }
        }
    }

    /**
     * Mark with a type only, no period string and all flags false; used for type 2 period days.
     */
    private com.haibin.calendarview.Calendar getSchemeCalendar(int year, int month, int day, int periodType) {
        return getSchemeCalendar(year, month, day, periodType, null, false, false, false);
    }

    /**
     * Creates a new date Calendar with one Scheme whose payload is a fresh SchemeData; recommend
     * is stored as its period type string.
     */
    private com.haibin.calendarview.Calendar getSchemeCalendar(int year, int month, int day, int periodType, String recommend, boolean periodStart, boolean periodEnd, boolean ovulation) {
        com.haibin.calendarview.Calendar calendar = new com.haibin.calendarview.Calendar();
        calendar.setYear(year);
        calendar.setMonth(month);
        calendar.setDay(day);
        com.haibin.calendarview.Calendar.Scheme scheme = new com.haibin.calendarview.Calendar.Scheme();
        SchemeData schemeData = new SchemeData();
        schemeData.setSchemeType(periodType);
        schemeData.setPeriodType(recommend);
        schemeData.setPeriodStart(periodStart);
        schemeData.setPeriodEnd(periodEnd);
        schemeData.setOvulation(ovulation);
        scheme.setObj(schemeData);
        calendar.addScheme(scheme);
        return calendar;
    }

    private com.haibin.calendarview.Calendar getSchemeCalendar(int year, int month, int day, int periodType, String recommend) {
        return getSchemeCalendar(year, month, day, periodType, recommend, false, false, false);
    }

    private static class Holder {
        private static MenstrualCalculate INSTANCE = new MenstrualCalculate();
    }
}
