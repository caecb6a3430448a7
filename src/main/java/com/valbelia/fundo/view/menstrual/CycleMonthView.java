/*
 * Draws each day cell of a month calendar grid: a rounded cell background, the day number in the
 * top-left, optional "today" text in the bottom-right, and small corner icons driven by the
 * SchemeData attached to each day. The library calls onDrawText once per cell with the cell's
 * top-left corner (x, y) and the shared mItemWidth and mItemHeight. onDrawText paints the plain
 * background first, then for each SchemeData a colour fill, text and icons, so later draws land on
 * top of earlier ones. The Paint objects are built once in the constructor and shared by all
 * cells, so each helper sets the colour and text size it needs before drawing. Days outside the
 * current month get only the plain background, because every other helper returns early for them.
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
import com.haibin.calendarview.MonthView;
import com.jinyichen.healthday.R;
import com.valbelia.fundo.util.UIUtil;

import java.util.List;

public class CycleMonthView extends MonthView {

    /**
     * Margin, padding and corner radius are plain pixel values added straight to cell coordinates
     * without dp conversion. Content sits at inset margin*2 + padding*2 = 12 px from the cell
     * edge.
     */
    private float mItemMargin = 2f;
    private float mItemPadding = 4f;
    private float mItemCorner = 10f;
    private int mItemDefaultBgColor;
    private int mItemPeriodBgColor;
    private int mItemPeriodExpertBgColor;
    private int mItemDefaultTextColor;
    private int mItemPeriodTextColor;
    private int mItemPeriodExpertTextColor;
    private int mItemSelectStrokeColor;
    private int mItemSelectStrokeWidth;
    private float mItemTextSize;
    private float mTodayTextSize;
    /**
     * mTextPaint is shared by drawTextContent (14sp) and drawTodayText (12sp), so each of them
     * resets the text size before drawing.
     */
    private Paint mTextPaint;
    private Paint mItemBgPaint;
    private Paint mIconPaint;
    private Paint mSelectPaint;
    private float mIconWidth;
    private float mIconHeight;
    private int mItemPregnantTextColor;
    private int mItemSecurityTextColor;

    public CycleMonthView(Context context) {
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

        // Stroke width, text sizes and icon size are converted from dp/sp, unlike the margin,
        // padding and corner fields above.
        mItemSelectStrokeWidth = UIUtil.dip2px(context, 1f);
        mItemTextSize = UIUtil.sp2px(context, 14f);
        mTodayTextSize = UIUtil.sp2px(context, 12f);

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

        mIconWidth = UIUtil.dip2px(context, 14f);
        mIconHeight = UIUtil.dip2px(context, 14f);
    }

    @Override
    protected void onPreviewHook() {

    }

    @Override
    protected void onDrawScheme(Canvas canvas, Calendar calendar, int x, int y) {

    }

    @Override
    protected void onDrawText(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme, boolean isSelected) {
        // The plain background is always painted first, so every cell is cleared and any period
        // fill drawn afterwards covers it.
        drawItemBg(canvas, calendar.isCurrentMonth(), x, y, isSelected);
        // Without a scheme, the day number is drawn in the default colour with isPrompt false, so
        // the "today" label can still appear. If hasScheme is true but no entry holds a
        // SchemeData, no day number is drawn at all.
        if (!hasScheme) {
            drawTextContent(canvas, calendar.isCurrentMonth(), calendar.isCurrentDay(), false, mItemDefaultTextColor, String.valueOf(calendar.getDay()), x, y);
        }
        List<Calendar.Scheme> schemeList = calendar.getSchemes();
        if (schemeList != null) {
            // Each scheme entry draws its own fill and text, so with several SchemeData entries on
            // one day the later ones paint over the earlier ones.
            for (int i = 0; i < schemeList.size(); i++) {
                Calendar.Scheme scheme = schemeList.get(i);
                if (scheme != null && scheme.getObj() != null && scheme.getObj() instanceof SchemeData) {
                    SchemeData schemeData = (SchemeData) scheme.getObj();
                    int schemeType = schemeData.getSchemeType();
                    switch (schemeType) {
                        case 0:
                            // For the text-only cases, isPrompt is the temperature flag. The
                            // "today" label is suppressed when the temperature icon will occupy
                            // the same bottom-right corner.
                            drawTextContent(canvas, calendar.isCurrentMonth(), calendar.isCurrentDay(), schemeData.isTemperature(), mItemDefaultTextColor, String.valueOf(calendar.getDay()), x, y);
                            break;
                        case 1:
                            // The coloured fill must come before the text, or it would hide the
                            // day number. White text is used on this fill.
                            drawFillItemBg(canvas, calendar.isCurrentMonth(), x, y, isSelected, mItemPeriodBgColor);
                            drawTextContent(canvas, calendar.isCurrentMonth(), calendar.isCurrentDay(), schemeData.isTemperature(), mItemPeriodTextColor, String.valueOf(calendar.getDay()), x, y);
                            // Only one bottom-left icon is drawn: a day flagged as both start and
                            // end shows only the start icon.
                            if (schemeData.isPeriodStart()) {
                                drawBottomStartIcon(canvas, calendar.isCurrentMonth(), x, y, R.drawable.menses_icon_start);
                            } else if (schemeData.isPeriodEnd()) {
                                drawBottomStartIcon(canvas, calendar.isCurrentMonth(), x, y, R.drawable.menses_icon_end);
                            }
                            break;
                        case 2:
                            drawFillItemBg(canvas, calendar.isCurrentMonth(), x, y, isSelected, mItemPeriodExpertBgColor);
                            drawTextContent(canvas, calendar.isCurrentMonth(), calendar.isCurrentDay(), schemeData.isTemperature(), mItemPeriodExpertTextColor, String.valueOf(calendar.getDay()), x, y);
                            break;
                        case 3:
                            drawTextContent(canvas, calendar.isCurrentMonth(), calendar.isCurrentDay(), schemeData.isTemperature(), mItemPregnantTextColor, String.valueOf(calendar.getDay()), x, y);
                            // The ovulation icon uses the same bottom-left slot as the period
                            // start and end icons.
                            if (schemeData.isOvulation()) {
                                drawBottomStartIcon(canvas, calendar.isCurrentMonth(), x, y, R.drawable.menses_icon_egg);
                            }
                            break;
                        case 4:
                            drawTextContent(canvas, calendar.isCurrentMonth(), calendar.isCurrentDay(), schemeData.isTemperature(), mItemSecurityTextColor, String.valueOf(calendar.getDay()), x, y);
                            break;
                    }
                    // The love and temperature icons are drawn for any scheme type, including
                    // values not matched by the switch. They occupy the top-right and bottom-right
                    // corners.
                    if (schemeData.isLove()) {
                        drawTopEndIcon(canvas, calendar.isCurrentMonth(), x, y, R.drawable.menses_icon_love_small);
                    }
                    if (schemeData.isTemperature()) {
                        drawBottomEndIcon(canvas, calendar.isCurrentMonth(), x, y, R.drawable.menses_icon_temperature_small);
                    }
                }

            }

        }
    }

    /**
     * Returning false leaves all selection drawing to onDrawText, which receives isSelected and
     * outlines the cell itself.
     */
    @Override
    protected boolean onDrawSelected(Canvas canvas, Calendar calendar, int x, int y, boolean isSelected) {
        return false;
    }

    private void drawItemBg(Canvas canvas, boolean isCurrentMonth, int x, int y, boolean isSelected) {
        // The colour is reset here because drawFillItemBg leaves mItemBgPaint set to the last fill
        // colour.
        mItemBgPaint.setColor(mItemDefaultBgColor);
        RectF rect = new RectF();
        rect.left = x + mItemMargin;
        rect.right = x + mItemWidth - mItemMargin;
        rect.top = y + mItemMargin;
        rect.bottom = y + mItemHeight - mItemMargin;
        Path path = new Path();
        path.addRoundRect(rect, mItemCorner, mItemCorner, Path.Direction.CW);
        canvas.drawPath(path, mItemBgPaint);
        // The outline is drawn only for selected days in the current month, on the same 2 px
        // margin path as the background.
        if (isCurrentMonth && isSelected) {
            canvas.drawPath(path, mSelectPaint);
        }
    }

    /**
     * When selected, the fill is inset by a further mItemPadding. With margin 2 and padding 4, the
     * fill starts 6 px from the cell edge while the outline sits at 2 px, leaving a visible white
     * ring between them. Unselected cells are filled out to the outline's 2 px margin.
     */
    private void drawFillItemBg(Canvas canvas, boolean isCurrentMonth, int x, int y, boolean isSelected, int bgColor) {
        if (isCurrentMonth) {
            mItemBgPaint.setColor(bgColor);
            Path path = new Path();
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


    private void drawTopStartIcon(Canvas canvas, boolean isCurrentMonth, int x, int y, int icon) {
        if (isCurrentMonth) {
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), icon);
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

    private void drawTopEndIcon(Canvas canvas, boolean isCurrentMonth, int x, int y, int icon) {
        if (isCurrentMonth) {
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), icon);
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

    private void drawTopEndIconByDiffX(Canvas canvas, boolean isCurrentMonth, int x, int y, int icon, float diff) {
        if (isCurrentMonth) {
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), icon);
            RectF rect = new RectF();
            rect.left = x + mItemWidth - mItemPadding * 2 - mItemMargin - mIconWidth - mItemPadding * 2 - diff;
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
     * The icon is placed in the bottom-left corner: left = x + 8 + 2, top = y + mItemHeight - 8 -
     * 2 - mIconHeight. The bitmap is decoded on every call and recycled right after drawing.
     */
    private void drawBottomStartIcon(Canvas canvas, boolean isCurrentMonth, int x, int y, int icon) {
        if (isCurrentMonth) {
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), icon);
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
     * The bottom-right slot mirrors the bottom-left one, measured back from x + mItemWidth minus
     * padding*2, margin and icon width. It can overlap the "today" label, which onDrawText avoids
     * by passing the temperature flag as isPrompt.
     */
    private void drawBottomEndIcon(Canvas canvas, boolean isCurrentMonth, int x, int y, int icon){
        if (isCurrentMonth) {
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), icon);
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
     * Callers pass isCurrentDay as the isCurrentMonth argument, so this label is drawn only on
     * today's cell.
     */
    private void drawTodayText(Canvas canvas, boolean isCurrentMonth, int color, String text, int x, int y) {
        if (isCurrentMonth) {
            mTextPaint.setColor(color);
            mTextPaint.setTextSize(mTodayTextSize);
            // The text is right-aligned by subtracting its measured width from the cell's right
            // edge minus 12 px. The baseline is placed 12 px above the bottom, then raised by a
            // quarter of the text height.
            canvas.drawText(text, x + mItemWidth - mItemPadding * 2 - mItemMargin *2- mTextPaint.measureText(text), y + mItemHeight - mItemPadding * 2 - mItemMargin * 2 - (mTextPaint.descent() - mTextPaint.ascent()) / 4, mTextPaint);
        }
    }

    private void drawTextContent(Canvas canvas, boolean isCurrentMonth, boolean isCurrentDay, boolean isPrompt, int color, String text, int x, int y) {
        if (isCurrentMonth) {
            mTextPaint.setColor(color);
            mTextPaint.setTextSize(mItemTextSize);
            // The x position is the 12 px inset. The baseline is 12 px below the top plus three
            // quarters of the line height (descent - ascent), so the glyphs sit just inside the
            // top-left corner.
            canvas.drawText(text, x + mItemPadding * 2 + mItemMargin*2, y + mItemPadding * 2 + mItemMargin * 2 + (mTextPaint.descent() - mTextPaint.ascent()) * 3 / 4, mTextPaint);
            if (!isPrompt) {
                drawTodayText(canvas, isCurrentDay, color, getContext().getResources().getString(R.string.today_text), x, y);
            }
        }
    }

}
