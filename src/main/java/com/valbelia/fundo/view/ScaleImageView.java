/*
 * An image view that can force one of its measured sides to a fixed ratio before handing
 * measurement to the parent ImageView. The three public fields choose the sizing. They can come
 * from XML attributes, from the plain setters or from the combined set...Scale methods. They pick
 * the reference size (the view's own measure spec or the screen size captured at construction) and
 * which side is replaced with an EXACTLY spec. onMeasure reads the fields on every pass, and a
 * scale of zero or less leaves both specs untouched.
 */
package com.valbelia.fundo.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import androidx.appcompat.widget.AppCompatImageView;

import com.valbelia.fundo.btnotification.R;

public class ScaleImageView extends AppCompatImageView {

    public static final int TYPE_BY_SELF = 0;
    public static final int TYPE_BY_SCREEN = 1;

    public static final int MODE_WIDTH = 0;
    public static final int MODE_HEIGHT = 1;


    /**
     * Display size in pixels, read once in the constructors and used only by the TYPE_BY_SCREEN
     * branches of onMeasure.
     */
    private int screenWidth;
    private int screenHeight;


    /**
     * 不大于 0 时不按比例缩放
     */
    public float scale = -1;
    /**
     * 0 使用自身宽获取缩放的 高度   1使用屏幕  的宽度获取 缩放的高度
     */
    public int aspectType = TYPE_BY_SELF;

    /**
     * 根据 xml  中的  aspectMode 配置 这里 获取 width /height   默认 MODE_WIDTH
     */
    public int aspectMode = MODE_WIDTH;


    /**
     * Code-only constructor: no attributes are read, so scale stays -1 and measuring falls through
     * to the parent until a setter changes it.
     */
    public ScaleImageView(Context context) {
        super(context);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;

    }

    public ScaleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScaleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        //在构造函数中获取自定义属性。
        TypedArray mTypedArray = context.obtainStyledAttributes(attrs, R.styleable.ScaleImageView);

        if (mTypedArray != null) {

            // Attributes are read by index into R.styleable.ScaleImageView, so indices 2, 1 and 0
            // must match that array's order for scale, aspectType and aspectMode; a missing scale
            // gives -1.
            scale = mTypedArray.getFloat(2, -1);

            //获取自定义属性aspectType,第二个参数为未定义此属性时的默认值
            aspectType = mTypedArray.getInteger(1, TYPE_BY_SELF);

            aspectMode = mTypedArray.getInteger(0, MODE_WIDTH);
            //释放TypedArray
            mTypedArray.recycle();
        }

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
    }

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
     * The plain setters only store fields; invalidate here schedules a redraw, and onMeasure picks
     * up new values on the next measure pass.
     */
    public void update() {
        invalidate();
    }

    /**
     * Sets all three fields in one call, then invalidates.
     */
    public void setSelfHeightScale(float scale) {
        aspectType = TYPE_BY_SELF;
        aspectMode = MODE_HEIGHT;
        this.scale = scale;
        invalidate();
    }

    public void setSelfWidthScale(float scale) {
        aspectType = TYPE_BY_SELF;
        aspectMode = MODE_WIDTH;
        this.scale = scale;
        invalidate();
    }

    public void setScreenHeightScale(float scale) {
        aspectType = TYPE_BY_SCREEN;
        aspectMode = MODE_HEIGHT;
        this.scale = scale;
        invalidate();
    }

    public void setScreenWidthScale(float scale) {
        aspectType = TYPE_BY_SCREEN;
        aspectMode = MODE_WIDTH;
        this.scale = scale;

        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthPadding = getPaddingLeft() + getPaddingRight();
        int heightPadding = getPaddingTop() + getPaddingBottom();
        if (aspectType == TYPE_BY_SELF) {
            if (aspectMode == MODE_WIDTH) {
                // MODE_WIDTH under TYPE_BY_SELF derives the width from the height spec: height
                // size minus vertical padding, times scale. The (int) cast truncates, so 301 * 0.5
                // gives 150.
                if (scale > 0) {
                    int heightSize = MeasureSpec.getSize(heightMeasureSpec);
                    heightSize = heightSize - heightPadding;
                    int realWidth = (int) (heightSize * scale);
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(realWidth, MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                // Example: width spec size 1000, padding 20 left and 20 right, scale 0.5:
                // realHeight = (1000 - 40) * 0.5 = 480, forced as EXACTLY while the width spec
                // passes on unchanged.
                if (scale > 0) {
                    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
                    widthSize = widthSize - widthPadding;
                    int realHeight = (int) (widthSize * scale);
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(realHeight, MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
        } else {
            // Screen-based sizing ignores both the incoming spec size and the padding: screenWidth
            // 1080 with scale 0.5 forces an exact width of 540.
            if (aspectMode == MODE_WIDTH) {
                if (scale > 0) {
                    int realWidth = (int) (screenWidth * scale);
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(realWidth, MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                if (scale > 0) {
                    int realHeight = (int) (screenHeight * scale);
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(realHeight, MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
        }
    }
}
