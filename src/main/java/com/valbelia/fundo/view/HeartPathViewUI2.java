/*
 * Draws a waveform from a list of numeric strings as one stroked polyline, placing sample i at i
 * times a horizontal step and at a vertical offset from the view's centre. Each measure pass and
 * size change recomputes that step from the width and mDividerCount, and recomputes mmPx from the
 * display density. setData swaps in new samples and requests a redraw, and onDraw then rebuilds
 * the path from mList. mHeight, mScaleX and mmPx are the state shared between the layout callbacks
 * and ecgConvertY, so a draw uses whatever the latest measure or size change left behind.
 */
package com.valbelia.fundo.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.valbelia.fundo.btnotification.R;
import com.valbelia.fundo.util.UIUtil;
import com.pelrinor.weloopbtsmartdevice.util.StringUtils;
import com.pelrinor.weloopbtsmartdevice.util.Utils;

import java.util.ArrayList;

public class HeartPathViewUI2 extends View {

    private Context mContext;

    private int mPathColor;

    private float mStrokeWidth;

    private int mWidth;

    private int mHeight;

    /**
     * Number of horizontal steps across the width: sample i sits at i * width / mDividerCount, so
     * samples at indexes past this count land beyond the right edge. setDividerCount only stores
     * the value, so it takes effect at the next measure or size change.
     */
    private int mDividerCount = 77;

    private float mScaleX;

    /**
     * Pixels per millimetre. It starts at 6 and is replaced by convertXOffset on the first measure
     * or size change.
     */
    private double mmPx = 6;

    /**
     * mGain and mDimension combine with mmPx in ecgConvertY to turn a sample value into a pixel
     * offset.
     */
    private int mGain = 10;
    private int mDimension = 350;

    private static final  double THRESHOLD=0.000001;

    private float mScaleY;

    private Paint mPaint;

    private Path mPath;

    /**
     * Samples kept as strings. Any string that Utils.isNumeric rejects is drawn on the centre line
     * as 0.
     */
    private ArrayList<String> mList = new ArrayList<String>();

    public void setDividerCount(int count){
        mDividerCount = count;
    }

    public HeartPathViewUI2(Context context) {
        this(context, null);
    }

    public HeartPathViewUI2(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HeartPathViewUI2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        initAttrs(context, attrs, defStyleAttr);
        init();
    }

    private void initAttrs(Context context, AttributeSet attrs, int defStyleAttr) {
        // Values come from XML or the style. The colour falls back to a resource colour and the
        // stroke to 2dp converted to pixels.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.HeartPathViewUI2, defStyleAttr, 0);
        if (ta != null) {
            mPathColor = ta.getColor(R.styleable.HeartPathViewUI2_pathColor,
                    context.getResources().getColor(com.jinyichen.healthday.R.color.common_text_color_select_white));
            mStrokeWidth = ta.getDimensionPixelSize(R.styleable.HeartPathViewUI2_strokeWidth,
                    UIUtil.dip2px(context, 2));
            ta.recycle();
        }
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setColor(mPathColor);
        mPaint.setStrokeWidth(mStrokeWidth);
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        // Round joins and a 10px corner effect soften the corners between consecutive samples.
        mPaint.setPathEffect(new CornerPathEffect(10));
        mPath = new Path();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        if (widthMode == MeasureSpec.EXACTLY) {
            mWidth = widthSize;
        } else {
            // In UNSPECIFIED mode the width stays at its previous value, which is 0 before any
            // EXACTLY pass. AT_MOST takes the available size.
            mWidth = mWidth;
            if (widthMode == MeasureSpec.AT_MOST) {
                mWidth = widthSize;
            }
        }

        if (heightMode == MeasureSpec.EXACTLY) {
            mHeight = heightSize;
        } else {
            mHeight = mHeight;
            if (heightMode == MeasureSpec.AT_MOST) {
                mHeight = heightSize;
            }
        }
        setMeasuredDimension(mWidth, mHeight);

        // The step and mmPx are recomputed after the width is set, so they always match the latest
        // measured size.
        computeAxisX();
        convertXOffset();
    }

    /**
     * 尺寸变化回调
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mWidth = w;
        mHeight = h;
        computeAxisX();
        convertXOffset();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawHeart(canvas);
    }

    private void drawHeart(Canvas canvas) {
        int size = mList.size();
        // The path is shared across draws, so it is reset first to hold only the current mList.
        mPath.reset();
        for (int i = 0; i < size; i++) {
            final String data = mList.get(i);

            if (i == 0) {
                mPath.moveTo(i * mScaleX, ecgConvertY(data));
            } else {
                mPath.lineTo(i * mScaleX, ecgConvertY(data));
            }
        }
        canvas.drawPath(mPath, mPaint);
    }

    private float ecgConvertY(String string) {
        float data = 0;
        if(Utils.isNumeric(string)){
            data =  Float.parseFloat(string);;
        }

        float y;
        // A sample maps to data * mGain * mmPx / mDimension / 2 pixels below the centre, and
        // positive values go down because canvas y grows downward. For example, data 100 with mmPx
        // 6 on a 200px view gives 100*10*6/350/2 ≈ 8.57, so y ≈ 108.57.
        if (mmPx > 0) {
            // 考虑分辨率  长度和宽度应该一样px
            y = (float) (data * mGain * mmPx / mDimension / 2 + mHeight / 2);
        } else {
            y = (float) (data * mGain * 6 * 1 / mDimension / 2 + mHeight / 2);
        }
        // y is clamped to the range mStrokeWidth/2 to mHeight - mStrokeWidth/2 so the stroke stays
        // inside the view. With a 4px stroke on a 200px view, that range is 2 to 198.
        if (mHeight - (mStrokeWidth / 2) - y < THRESHOLD)
            y = mHeight - (mStrokeWidth / 2);
        if (y - (mStrokeWidth / 2) < THRESHOLD)
            y = (mStrokeWidth / 2);
        return y;
    }

    private void computeAxisX() {
        mScaleX = StringUtils.divideToFloat(mWidth, mDividerCount, 2);
    }

    private void computeAxisY(ArrayList<String> list) {
        int maxData = 0;
        int minData = Integer.MAX_VALUE;

        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                final String data = list.get(i);

                if (TextUtils.isEmpty(data)) {
                    continue;
                }

                int pData = Integer.parseInt(data);
                if (minData > pData) {
                    minData = pData;
                }

                if (maxData < pData) {
                    maxData = pData;
                }
            }
        }

        if ((maxData - (minData > maxData ? maxData : minData)) > 0) {
            mScaleY = StringUtils.divideToFloat(mHeight, (maxData - (minData > maxData ? maxData : minData)), 2);
        }
    }

    private void convertXOffset() {
        // The pixel diagonal divided by densityDpi gives the diagonal in inches, and multiplying
        // by 2.54 gives centimetres. Dividing pixels by centimetres and then by 10 leaves pixels
        // per millimetre, which reduces to densityDpi / 25.4: for example, 480 dpi gives about
        // 18.9.
        DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
        int widthPixels = displayMetrics.widthPixels;
        int heightPixels = displayMetrics.heightPixels;

        double displaySize = Math.sqrt(widthPixels * widthPixels + heightPixels * heightPixels);
        int densityDpi = displayMetrics.densityDpi;
        double dpi = displaySize / densityDpi;

        //屏幕对角线长度(cm)
        double inch = dpi * 2.54;
        mmPx = Math.sqrt(widthPixels * widthPixels + heightPixels * heightPixels) / inch / 10;
    }

    /**
     * 设置的值并重绘
     *
     * @param list 数据
     */
    public void setData(ArrayList<String> list) {
        // A null or empty list is ignored and the previous samples stay on screen. Otherwise the
        // caller's list object itself is kept, so later changes to it show at the next redraw.
        if (list == null || list.size() <= 0)
            return;
        mList = list;
        invalidate();
    }
}
