/*
 * Renders its whole subtree in grayscale by drawing into an offscreen layer whose paint carries a
 * zero-saturation color filter.
 */
package com.valbelia.fundo.btnotification.newui.base;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * 灰色的layout，达到绘制灰度的图的效果
 */

public class GrayFrameLayout extends FrameLayout {


    /**
     * Shared by draw and dispatchDraw. Its filter is applied when each saved layer is composited
     * back on restore.
     */
    private Paint mPaint = new Paint();


    public GrayFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        //饱和度设置为0，则为黑白

        ColorMatrix saturationMatrix = new ColorMatrix();
        // Saturation 0 maps each color to its luminance, leaving shades of gray.
        saturationMatrix.setSaturation(0);
        mPaint.setColorFilter(new ColorMatrixColorFilter(saturationMatrix));


    }




    @Override
    protected void dispatchDraw(Canvas canvas) {

        canvas.saveLayer(null, mPaint, Canvas.ALL_SAVE_FLAG);

        super.dispatchDraw(canvas);

        canvas.restore();
    }

    @Override
    public void draw(Canvas canvas) {


        // draw paints the background and foreground and calls dispatchDraw for the children, so
        // both passes go through a filtered layer.
        canvas.saveLayer(null, mPaint, Canvas.ALL_SAVE_FLAG);

        super.draw(canvas);

        canvas.restore();
    }
}
