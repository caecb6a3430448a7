/*
 * Menstrual card data; reports TYPE_MENSTRUAL and supplies the image and text tables the adapter
 * indexes.
 */
package com.valbelia.fundo.btnotification.newui2.home;

import com.valbelia.fundo.btnotification.R;

public class HomeMenstrualBean extends BaseHomeBean {
    /**
     * Index into both tables below, from 0 to 4. Index 0 pairs the no-data image with
     * no_menstrual_data.
     */
    public int periodType;
    public String periodReminder;

    /**
     * Parallel to typeStringResId: entries at the same index describe the same period type, so
     * both tables must keep the same length and order.
     */
    public static int[] typeImgResId = {
            R.drawable.home_menses_pic_nodata,
            R.drawable.home_menses_pic_menses,
            R.drawable.home_menses_pic_security,
            R.drawable.home_menses_pic_pregnant,
            R.drawable.home_menses_pic_egg_day
    };
    public static int[] typeStringResId= {
            R.string.no_menstrual_data,
            R.string.period_text,
            R.string.security_text,
            R.string.pregnant_text,
            R.string.ovulation_text
    };
    @Override
    public int getItemType() {
        return HomeAdapter.TYPE_MENSTRUAL;
    }
}
