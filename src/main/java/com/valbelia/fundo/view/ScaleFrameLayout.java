/*
 * A FrameLayout that can force one of its dimensions to an exact size taken from a scale factor,
 * based either on its own other dimension or on the screen size. The fields aspectType, aspectMode
 * and scale can be set from XML attributes, from the public fields or through the setters. They
 * choose the branch in onMeasure, which rewrites one measure spec as EXACTLY and passes both specs
 * to FrameLayout's own measuring. A scale of zero or below, including the default -1, leaves
 * measurement unchanged.
 */
package com.valbelia.fundo.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;

import com.valbelia.fundo.btnotification.R;
import com.valbelia.utils.PtrCLog;

public class ScaleFrameLayout extends FrameLayout {
    public static final int MODE_HEIGHT = 1;
    public static final int MODE_WIDTH = 0;
    public static final int TYPE_BY_SCREEN = 1;
    public static final int TYPE_BY_SELF = 0;
    /**
     * The screen pixel size comes from the display metrics at construction, and later display
     * changes are not read again.
     */
    private int screenHeight;
    private int screenWidth;
    /**
     * Any value of zero or below turns scaling off in every branch of onMeasure.
     */
    public float scale = -1;
    public int aspectType = TYPE_BY_SELF;//根据什么决定长宽比
    public int aspectMode = MODE_WIDTH;//决定长宽比的什么值

    /**
     * This constructor reads no attributes, so scale stays -1 and the layout measures like a plain
     * FrameLayout until a setter or field assignment changes it.
     */
    public ScaleFrameLayout(Context context) {
        super(context);
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
    }

    public ScaleFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScaleFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ScaleFrameLayout);
        if (typedArray != null) {
            // Attribute indices 2, 1 and 0 carry scale, type and mode; a missing attribute keeps
            // the field default.
            scale = typedArray.getFloat(2, scale);
            aspectType = typedArray.getInteger(1, aspectType);
            aspectMode = typedArray.getInteger(0, aspectMode);
            typedArray.recycle();
        }
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        PtrCLog.d("screenWidth=" + screenWidth + ",screenHeight=" + screenHeight);
    }

    /**
     * These three setters only store the value, and onMeasure applies it when the view is next
     * measured.
     */
    public void setAspectType(int aspectType) {
        this.aspectType = aspectType;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setAspectMode(int aspectMode) {
        this.aspectMode = aspectMode;
    }

    /**
     * invalidate requests a redraw; the changed fields are picked up by onMeasure whenever the
     * view is next measured.
     */
    public void update() {
        invalidate();
    }

    /**
     * 设置按照自己的宽度进行缩放
     *
     * @param scale
     */
    public void setSelfHeightScale(float scale) {
        this.aspectType = TYPE_BY_SELF;
        this.aspectMode = MODE_HEIGHT;
        this.scale = scale;
        invalidate();
    }

    /**
     * 设置依据自己高度进行缩放
     *
     * @param scale
     */
    public void setSelfWidthScale(float scale) {
        this.aspectType = TYPE_BY_SELF;
        this.aspectMode = MODE_WIDTH;
        this.scale = scale;
        invalidate();
    }

    /**
     * 设置按照屏幕高度进行缩放
     *
     * @param scale
     */
    public void setScreenHeightScale(float scale) {
        this.aspectType = TYPE_BY_SCREEN;
        this.aspectMode = MODE_HEIGHT;
        this.scale = scale;
        invalidate();
    }

    /**
     * 设置按照屏幕宽度进行缩放
     *
     * @param scale
     */
    public void setScreenWidthScale(float scale) {
        this.aspectType = TYPE_BY_SCREEN;
        this.aspectMode = MODE_WIDTH;
        this.scale = scale;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int paddingHorizontal = getPaddingLeft() + getPaddingRight();
        int paddingVertical = getPaddingTop() + getPaddingBottom();
        int mode = TYPE_BY_SELF;
        // Any aspectType other than TYPE_BY_SELF goes to the screen-based branch, and any
        // aspectMode other than MODE_WIDTH is handled as height mode.
        if (aspectType == mode) {
            if (aspectMode == MODE_WIDTH) {
                // The spec size is used whatever its mode, minus padding, and the product is
                // truncated by the int cast. For example, a 400 px height with 20 px vertical
                // padding and scale 0.5 gives an exact width of 190 px.
                if (scale > 0) {
                    // width follows the own height
                    int fixedWidth =
                            MeasureSpec.makeMeasureSpec((int) ((MeasureSpec.getSize(heightMeasureSpec) - paddingVertical) * scale), MeasureSpec.EXACTLY);
                    super.onMeasure(fixedWidth, heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                // The same calculation with the axes swapped: a width of 600 minus 40 px of
                // horizontal padding, times 0.75, gives an exact height of 420 px.
                if (scale > 0) {
                    // height follows the own width
                    int fixedHeight =
                            MeasureSpec.makeMeasureSpec((int) ((MeasureSpec.getSize(widthMeasureSpec) - paddingHorizontal) * scale), MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, fixedHeight);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
        } else {
            if (aspectMode == ScaleFrameLayout.MODE_WIDTH) {
                if (scale > 0) {
                    // Screen-based sizes ignore padding and the incoming width spec. A 1080 px
                    // screen width at scale 0.5 forces an exact width of 540 px, while the height
                    // spec passes through unchanged.
                    int fixedWidth = MeasureSpec.makeMeasureSpec((int) (screenWidth * scale), MeasureSpec.EXACTLY);
                    super.onMeasure(fixedWidth, heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                if (scale > 0) {
                    // In the same way, a 1920 px screen height at scale 0.25 forces an exact
                    // height of 480 px, and the width spec is left as it was.
                    int fixedHeight = MeasureSpec.makeMeasureSpec((int) (screenHeight * scale), MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, fixedHeight);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
        }
    }


}
