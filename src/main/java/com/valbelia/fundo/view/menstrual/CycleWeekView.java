/*
 * Draws each day cell of a week row for the calendar library's WeekView, turning the SchemeData
 * attached to a day into a colored background, a day number and corner icons. onDrawText does all
 * the work: it paints a rounded white background, with a stroke when selected, then for each
 * SchemeData in the day's schemes picks fill and text colors by scheme type and adds icons. Later
 * draws cover earlier ones, so the order background, fill, text, icons matters. The four Paint
 * objects are shared by every cell, so each helper sets the color or text size it needs before
 * drawing. Days outside the current month get only the plain background.
 */
package com.valbelia.fundo.view.menstrual;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.WeekView;
import com.jinyichen.healthday.R;
import com.valbelia.fundo.util.UIUtil;

import java.util.List;

public class CycleWeekView extends WeekView {
    /**
     * Raw pixels, not dp: the gap between a cell's edge and its rounded background, applied on
     * each side.
     */
    private float mItemMargin = 2;
    /**
     * Raw pixels: the extra inset for a selected cell's fill, and the doubled inset used to place
     * text and icons.
     */
    private float mItemPadding = 4;
    /**
     * Corner radius used for both x and y of every rounded rectangle.
     */
    private float mItemCorner = 10;
    private int mItemDefaultBgColor, mItemPeriodBgColor, mItemPeriodExpertBgColor;
    private int mItemDefaultTextColor, mItemPeriodTextColor, mItemPeriodExpertTextColor;
    private int mItemSelectStrokeColor, mItemPregnantTextColor, mItemSecurityTextColor;
    private int mItemSelectStrokeWidth;
    private float mItemTextSize;
    private float mTodayTextSize;
    private Paint mTextPaint, mItemBgPaint, mIconPaint, mSelectPaint;
    private float mIconWidth, mIconHeight;

    /**
     * Resolves every color from resources once and converts the sizes to pixels, so drawing looks
     * up only icon bitmaps and the today string.
     */
    public CycleWeekView(Context context) {
        super(context);
        mItemDefaultBgColor = context.getResources().getColor(R.color.white);
        mItemPeriodBgColor = context.getResources().getColor(R.color.period_color);
        mItemPeriodExpertBgColor = context.getResources().getColor(R.color.period_expert_color);
        mItemDefaultTextColor = context.getResources().getColor(R.color.black);
        mItemPeriodTextColor = context.getResources().getColor(R.color.white);
        mItemPeriodExpertTextColor = context.getResources().getColor(R.color.white);
        mItemSelectStrokeColor = context.getResources().getColor(R.color.period_color);
        mItemPregnantTextColor = context.getResources().getColor(R.color.pregnant_color);
        mItemSecurityTextColor = context.getResources().getColor(R.color.security_color);

        mItemSelectStrokeWidth = UIUtil.dip2px(context, 1);
        mItemTextSize = UIUtil.sp2px(context, 14);
        mTodayTextSize = UIUtil.sp2px(context, 12);

        mTextPaint = new Paint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setTextSize(mItemTextSize);
        mTextPaint.setTextAlign(Paint.Align.LEFT);
        mTextPaint.setColor(mItemDefaultTextColor);

        mItemBgPaint = new Paint();
        mItemBgPaint.setAntiAlias(true);
        mItemBgPaint.setColor(mItemDefaultBgColor);
        mItemBgPaint.setStyle(Paint.Style.FILL);

        mIconPaint = new Paint();
        mIconPaint.setAntiAlias(true);
        mIconPaint.setStyle(Paint.Style.FILL);

        mSelectPaint = new Paint();
        mSelectPaint.setAntiAlias(true);
        mSelectPaint.setStyle(Paint.Style.STROKE);
        mSelectPaint.setColor(mItemSelectStrokeColor);
        mSelectPaint.setStrokeWidth(mItemSelectStrokeWidth);

        // Icons are 14dp square, and the corner helpers offset by these sizes to keep icons inside
        // the cell.
        mIconWidth = UIUtil.dip2px(context, 14);
        mIconHeight = UIUtil.dip2px(context, 14);
    }

    @Override
    protected void onPreviewHook() {

    }

    /**
     * x is the cell's left edge and y is always passed as 0, since a week row is one cell high;
     * mItemWidth and mItemHeight come from the base class.
     */
    @Override
    protected void onDrawText(Canvas canvas, Calendar calendar, int x, boolean hasScheme, boolean isSelected) {
        drawItemBg(canvas, calendar.isCurrentMonth(), x, 0, isSelected);
        // Without any scheme the day number is drawn in the default color; with schemes, the
        // number is drawn only by a SchemeData case below, so a scheme carrying some other object
        // leaves the cell without a number.
        if (!hasScheme) {
            drawTextContent(canvas, calendar.isCurrentMonth(), calendar.isCurrentDay(), false, mItemDefaultTextColor, String.valueOf(calendar.getDay()), x, 0);
        }
        List<Calendar.Scheme> list = calendar.getSchemes();
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                Calendar.Scheme scheme = list.get(i);
                if (scheme != null && scheme.getObj() != null && scheme.getObj() instanceof SchemeData) {
                    SchemeData data = (SchemeData) scheme.getObj();

                    // An unknown type matches no case and draws no number, but the love and
                    // temperature icons below still draw.
                    switch (data.getSchemeType()) {
                        case SchemeConstants.TYPE_DEFAULT:
                            drawTextContent(canvas, calendar.isCurrentMonth(), calendar.isCurrentDay(), data.isTemperature(), mItemDefaultTextColor, String.valueOf(calendar.getDay()), x, 0);
                            break;
                        case SchemeConstants.TYPE_PERIOD:
                            // The fill covers the white background; when selected it is inset, so
                            // the stroke drawn earlier stays visible around it.
                            drawFillItemBg(canvas, calendar.isCurrentMonth(), x, 0, isSelected, mItemPeriodBgColor);
                            drawTextContent(canvas, calendar.isCurrentMonth(), calendar.isCurrentDay(), data.isTemperature(), mItemPeriodTextColor, String.valueOf(calendar.getDay()), x, 0);
                            // Start wins if both flags are set, since both icons share the
                            // bottom-left corner.
                            if (data.isPeriodStart()) {
                                drawBottomStartIcon(canvas, calendar.isCurrentMonth(), x, 0, R.drawable.menses_icon_start);
                            } else if (data.isPeriodEnd()) {
                                drawBottomStartIcon(canvas, calendar.isCurrentMonth(), x, 0, R.drawable.menses_icon_end);
                            }
                            break;
                        case SchemeConstants.TYPE_PERIOD_EXPERT:
                            drawFillItemBg(canvas, calendar.isCurrentMonth(), x, 0, isSelected, mItemPeriodExpertBgColor);
                            drawTextContent(canvas, calendar.isCurrentMonth(), calendar.isCurrentDay(), data.isTemperature(), mItemPeriodExpertTextColor, String.valueOf(calendar.getDay()), x, 0);
                            break;
                        case SchemeConstants.TYPE_PREGNANT:
                            drawTextContent(canvas, calendar.isCurrentMonth(), calendar.isCurrentDay(), data.isTemperature(), mItemPregnantTextColor, String.valueOf(calendar.getDay()), x, 0);
                            // Ovulation is only shown for pregnant-type days, in the same
                            // bottom-left corner as the period icons.
                            if (data.isOvulation()) {
                                drawBottomStartIcon(canvas, calendar.isCurrentMonth(), x, 0, R.drawable.menses_icon_egg);
                            }
                            break;
                        case SchemeConstants.TYPE_SECURITY:
                            drawTextContent(canvas, calendar.isCurrentMonth(), calendar.isCurrentDay(), data.isTemperature(), mItemSecurityTextColor, String.valueOf(calendar.getDay()), x, 0);
                            break;
                    }


                    // Love goes top-right for any scheme type, including an unknown one.
                    if (data.isLove()) {
                        drawTopEndIcon(canvas, calendar.isCurrentMonth(), x, 0, R.drawable.menses_icon_love_small);
                    }

                    // Temperature goes bottom-right, the corner where the today label would sit,
                    // which is why drawTextContent skips that label when this flag is set.
                    if (data.isTemperature()) {
                        drawBottomEndIcon(canvas, calendar.isCurrentMonth(), x, 0, R.drawable.menses_icon_temperature_small);
                    }
                }
            }
        }
    }

    /**
     * Left empty: every scheme is drawn inside onDrawText.
     */
    @Override
    protected void onDrawScheme(Canvas canvas, Calendar calendar, int x) {

    }

    /**
     * The selected look is drawn by drawItemBg and drawFillItemBg through the isSelected argument
     * of onDrawText.
     */
    @Override
    protected boolean onDrawSelected(Canvas canvas, Calendar calendar, int x, boolean hasScheme) {
        return false;
    }

    private void drawItemBg(Canvas canvas, boolean isCurrentMonth, int x, int y, boolean isSelected) {
        // Reset because drawFillItemBg leaves the shared paint holding a fill color. Example: x =
        // 0 and mItemWidth = 100 give a rectangle from 2 to 98.
        mItemBgPaint.setColor(mItemDefaultBgColor);
        RectF rect = new RectF();
        rect.left = x + mItemMargin;
        rect.right = x + mItemWidth - mItemMargin;
        rect.top = y + mItemMargin;
        rect.bottom = y + mItemHeight - mItemMargin;

        Path path = new Path();
        path.addRoundRect(rect, mItemCorner, mItemCorner, Path.Direction.CW);
        canvas.drawPath(path, mItemBgPaint);

        // Only current-month days show the selection stroke.
        if (isCurrentMonth && isSelected) {
            canvas.drawPath(path, mSelectPaint);
        }

    }

    private void drawFillItemBg(Canvas canvas, boolean isCurrentMonth, int x, int y, boolean isSelected, int itemBgColor) {
        // Days outside the current month get no fill.
        if (isCurrentMonth) {
            mItemBgPaint.setColor(itemBgColor);
            Path path = new Path();
            // Selected: inset by margin plus padding, so with x = 0 and mItemWidth = 100 the fill
            // spans 6 to 94 instead of 2 to 98.
            if (isSelected) {
                RectF rect = new RectF();
                rect.left = x + mItemMargin + mItemPadding;
                rect.right = x + mItemWidth - mItemMargin - mItemPadding;
                rect.top = y + mItemMargin + mItemPadding;
                rect.bottom = y + mItemHeight - mItemMargin - mItemPadding;
                path.addRoundRect(rect, mItemCorner, mItemCorner, Path.Direction.CW);
            } else {
                RectF rect = new RectF();
                rect.left = x + mItemMargin;
                rect.right = x + mItemWidth - mItemMargin;
                rect.top = y + mItemMargin;
                rect.bottom = y + mItemHeight - mItemMargin;
                path.addRoundRect(rect, mItemCorner, mItemCorner, Path.Direction.CW);
            }
            canvas.drawPath(path, mItemBgPaint);
        }
    }

    /**
     * Top-left corner, inset mItemPadding * 2 + mItemMargin = 10 px from the cell's top and left
     * edges.
     */
    private void drawTopStartIcon(Canvas canvas, boolean isCurrentMonth, int x, int y, int iconResId) {
        if (isCurrentMonth) {
            // The bitmap is decoded on every call and recycled right after drawing, so nothing is
            // cached between cells or frames.
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), iconResId);
            RectF rect = new RectF();
            rect.left = x + mItemPadding * 2 + mItemMargin;
            rect.right = rect.left + mIconWidth;
            rect.top = y + mItemPadding * 2 + mItemMargin;
            rect.bottom = rect.top + mIconHeight;
            canvas.drawBitmap(bitmap, null, rect, mIconPaint);
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    /**
     * Top-right: left = x + mItemWidth - 10 - mIconWidth; with mItemWidth 100 and a 42 px icon the
     * icon spans 48 to 90.
     */
    private void drawTopEndIcon(Canvas canvas, boolean isCurrentMonth, int x, int y, int iconResId) {
        if (isCurrentMonth) {
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), iconResId);
            RectF rect = new RectF();
            rect.left = x + mItemWidth - mItemPadding * 2 - mItemMargin - mIconWidth;
            rect.right = rect.left + mIconWidth;
            rect.top = y + mItemPadding * 2 + mItemMargin;
            rect.bottom = rect.top + mIconHeight;
            canvas.drawBitmap(bitmap, null, rect, mIconPaint);
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    /**
     * Same as the top-right icon but shifted left by a further mItemPadding * 2 (8 px) plus diffX,
     * so a second icon can sit beside it.
     */
    private void drawTopEndIconByDiffX(Canvas canvas, boolean isCurrentMonth, int x, int y, int iconResId, float diffX) {
        if (isCurrentMonth) {
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), iconResId);
            RectF rect = new RectF();
            rect.left = x + mItemWidth - mItemPadding * 2 - mItemMargin - mIconWidth - mItemPadding * 2 - diffX;
            rect.right = rect.left + mIconWidth;
            rect.top = y + mItemPadding * 2 + mItemMargin;
            rect.bottom = rect.top + mIconHeight;
            canvas.drawBitmap(bitmap, null, rect, mIconPaint);
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    /**
     * Bottom-left: top = y + mItemHeight - 10 - mIconHeight, so the icon's bottom sits 10 px above
     * the cell's bottom.
     */
    private void drawBottomStartIcon(Canvas canvas, boolean isCurrentMonth, int x, int y, int iconResId) {
        if (isCurrentMonth) {
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), iconResId);
            RectF rect = new RectF();
            rect.left = x + mItemPadding * 2 + mItemMargin;
            rect.right = rect.left + mIconWidth;
            rect.top = y + mItemHeight - mItemPadding * 2 - mItemMargin - mIconHeight;
            rect.bottom = rect.top + mIconHeight;
            canvas.drawBitmap(bitmap, null, rect, mIconPaint);
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    /**
     * Bottom-right corner, combining the right offset of drawTopEndIcon with the bottom offset of
     * drawBottomStartIcon.
     */
    private void drawBottomEndIcon(Canvas canvas, boolean isCurrentMonth, int x, int y, int iconResId) {
        if (isCurrentMonth) {
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), iconResId);
            RectF rect = new RectF();
            rect.left = x + mItemWidth - mItemPadding * 2 - mItemMargin - mIconWidth;
            rect.right = rect.left + mIconWidth;
            rect.top = y + mItemHeight - mItemPadding * 2 - mItemMargin - mIconHeight;
            rect.bottom = rect.top + mIconHeight;
            canvas.drawBitmap(bitmap, null, rect, mIconPaint);
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    /**
     * Right-aligned by subtracting the measured text width from the inset right edge; the baseline
     * sits a quarter line height above the inset bottom. It leaves the shared paint at the smaller
     * today size.
     */
    private void drawTodayText(Canvas canvas, boolean isCurrentMonth, int textColor, String text, int x, int y) {
        if (isCurrentMonth) {
            mTextPaint.setColor(textColor);
            mTextPaint.setTextSize(mTodayTextSize);
            canvas.drawText(text, x + mItemWidth - mItemPadding * 2 - mItemMargin * 2 - mTextPaint.measureText(text),
                    y + mItemHeight - mItemPadding * 2 - mItemMargin * 2 - (mTextPaint.descent() - mTextPaint.ascent()) / 4,
                    mTextPaint);
        }
    }

    /**
     * The number starts mItemPadding * 2 + mItemMargin * 2 = 12 px from the left, with its
     * baseline 12 px plus three quarters of a line height below the top.
     */
    private void drawTextContent(Canvas canvas, boolean isCurrentMonth, boolean isCurrentDay, boolean isTemperature, int textColor, String day, int x, int y) {
        if (isCurrentMonth) {
            mTextPaint.setColor(textColor);
            // Restored on every call because drawTodayText leaves the shared paint at
            // mTodayTextSize.
            mTextPaint.setTextSize(mItemTextSize);
            canvas.drawText(day, x + mItemPadding * 2 + mItemMargin * 2,
                    y + mItemPadding * 2 + mItemMargin * 2 + (mTextPaint.descent() - mTextPaint.ascent()) * 3 / 4,
                    mTextPaint);


            // The today label is drawn only when no temperature icon will take the bottom-right
            // corner.
            if (!isTemperature) {
                if (isCurrentDay) {
                    drawTodayText(canvas, isCurrentDay, textColor, getContext().getResources().getString(R.string.today_text), x, y);
                }
            }
        }
    }
}
