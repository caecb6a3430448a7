/*
 * Plots an ECG trace on a SurfaceView as a left-to-right sweep at a fixed physical speed. Callers
 * push raw integer samples into ecg0Datas. A thread started from surfaceCreated and stopped by
 * surfaceDestroyed runs draw() about every sleepTime ms. Each pass locks a strip of width
 * lockWidth at mStartX plus blankLineWidth ahead of it, paints the background, draws ecgPerCount
 * segments from polled samples, then advances mStartX and wraps to 0 at the right edge. lockWidth
 * comes from convertXOffset as pixels per millimetre times wave_speed times frame time, and
 * ecgConvertY maps each sample to a height around the vertical centre.
 */
package com.valbelia.fundo.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.valbelia.bluetooth.utils.Log;
import com.valbelia.fundo.btnotification.R;
import com.valbelia.fundo.util.UIUtil;
import com.pelrinor.weloopbtsmartdevice.util.StringUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class EcgViewUI2 extends SurfaceView implements SurfaceHolder.Callback, Runnable {

    private SurfaceHolder mHolder;
    /**
     * Holds a canvas only between lockCanvas and unlockCanvasAndPost; surfaceCreated, draw and
     * startDrawWave all reuse this field.
     */
    private Canvas mCanvas;
    private boolean mIsRunning;
    private volatile Thread mThread;

    private int mWidth;
    private int mHeight;
    /**
     * Left edge of the next strip to draw; reset to 0 by surfaceCreated and whenever the sweep
     * passes the right edge.
     */
    private float mStartX;
    /**
     * Y where the previous segment ended, so the next segment continues from it; starts at a
     * quarter of the height.
     */
    private float mStartY;
    private float mScaleX; //x坐标的缩放系数
    private float mScaleY;  //y坐标的缩放系数

    private int mLineColor;
    private float mStrokeWidth;
    private int mBgColor;

    private Paint mPaint;
    private Rect rect;
    private Context mContext;

    private int mGain = 10;  //y坐标的增益系数
    private int mDimension = 350;  //定标值

    /**
     * Extra pixels cleared ahead of each strip, which leaves a gap in front of the newest part of
     * the trace.
     */
    private int blankLineWidth = 36;    //空白线宽度

    /**
     * Samples drawn per frame; the frame's width is split evenly into this many segments through
     * ecgXOffset.
     */
    private int ecgPerCount = 1;
    private float ecgXOffset;
    /**
     * Set by convertXOffset; it is also the distance mStartX advances per frame.
     */
    private float lockWidth; //绘制一个rect的宽度
    private int wave_speed = 25;//波形跑的速度 mm/s
    /**
     * Overwritten from display metrics by convertXOffset during construction.
     */
    private double mmPx = 6;//一个毫米的像素值
    /**
     * RowCount is the strip count per full sweep returned by getRowCount; mRowCount counts strips
     * in the current sweep and is copied into RowCount on each wrap.
     */
    private int RowCount = 0;
    private int mRowCount = 0;

    /**
     * Static and made by the first view constructed, so every instance shares one pool.
     */
    private static SoundPool soundPool;//播放心跳声的声音池
    private static int soundId;//播放声音的id
    private int sleepTime = 30;//刷新波形的延时
    /**
     * Filled by callers and drained by the drawing thread; the queue is thread-safe, so both
     * sides touch it without a shared lock.
     */
    private Queue<Integer> ecg0Datas = new ConcurrentLinkedQueue<Integer>();//缓存ecg原始值

    public EcgViewUI2(Context context) {
        this(context, null);
    }

    public EcgViewUI2(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EcgViewUI2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        // initAttrs must run before init, because init hands mLineColor and mStrokeWidth to the
        // paint.
        initAttrs(context, attrs, defStyleAttr);
        init();
    }

    private void initAttrs(Context context, AttributeSet attrs, int defStyleAttr) {
        // TypedArray是一个数组容器用于存放属性
        final TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.EcgViewUI2, defStyleAttr, 0);
        if (ta != null) {
            // Attributes are read by index: 0 is the background colour, 1 the line colour and 2
            // the stroke width, which falls back to 3 dp.
            mLineColor = ta.getColor(1,
                    context.getResources().getColor(com.jinyichen.healthday.R.color.common_text_color_select_white));
            mBgColor = ta.getColor(0,
                    context.getResources().getColor(com.jinyichen.healthday.R.color.common_content_bg_color_white));
            mStrokeWidth = ta.getDimensionPixelSize(2,
                    UIUtil.dip2px(context, 3.0f));
            ta.recycle();
        }
    }

    /**
     * @param dimension 定标值
     */
    public void setDimension(int dimension) {
        this.mDimension = dimension;
    }

    /**
     * 设置ecg增益
     *
     * @param gain
     */
    public void setGain(int gain) {
        this.mGain = gain;
    }

    /**
     * 添加ecg原始数值到缓存队列
     */
    public void addEcgData0(int data) {
        // Callers can add from any thread while the drawing thread polls; samples are drawn in
        // insertion order.
        ecg0Datas.add(data);
    }

    public void addEcgData0(List<Integer> data) {
        ecg0Datas.addAll(data);
    }

    /**
     * 清空缓存队列里存放的ecg点
     */
    public void clearData() {
        // Drops only samples not yet drawn; the trace already on the surface stays until the sweep
        // overwrites it.
        ecg0Datas.clear();
    }

    /**
     * 返回值 一行可以绘制多少个rect
     */
    public int getRowCount() {
        // An estimate from onMeasure or onSizeChanged until the first wrap, then the strip count
        // of the last completed sweep.
        return RowCount;
    }

    /**
     * 设置刷新view频率
     *
     * @param sleepTime
     */
    public void setSleepTime(int sleepTime) {
        this.sleepTime = sleepTime;
        // lockWidth scales with sleepTime, so it and the per-sample step are recomputed; 40 ms at
        // about 18.9 px/mm gives 18.9 × 25 × 0.04 ≈ 18.9 px per frame.
        convertXOffset();
        ecgXOffset = lockWidth / ecgPerCount;
    }

    private void init() {
        rect = new Rect();
        //声音池
        if (soundPool == null) {
            soundPool = new SoundPool(1, AudioManager.STREAM_RING, 0);
            soundId = soundPool.load(mContext, com.jinyichen.healthday.R.raw.heartbeat, 1);
        }
        mHolder = getHolder();
        mHolder.addCallback(this);
        // Transparent surface format; surfaceCreated then paints mBgColor over it.
        mHolder.setFormat(PixelFormat.TRANSPARENT);
        //设置焦点，拥有焦点的View才能相应按键
        setFocusable(true);
        setFocusableInTouchMode(true);
        //设置常亮
        setKeepScreenOn(true);
        mPaint = new Paint();
        //抗锯齿
        mPaint.setAntiAlias(true);
        //去除抖动
        mPaint.setDither(true);
        mPaint.setColor(mLineColor);
        //画笔样式为描边
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mStrokeWidth);
        // lockWidth is still 0 here because convertXOffset runs below, so this yields 0; onMeasure
        // and onSizeChanged recompute it once lockWidth is set.
        ecgXOffset = lockWidth / ecgPerCount; //每次移动的距离
        // mHeight is 0 before measurement, so this stays 0 until onMeasure repeats it.
        mStartY = mHeight / 4;
        convertXOffset();
    }

    /**
     * 启动绘制线程
     */
    public void start() {
        // Each call creates a fresh thread and makes it the current one; run keeps looping only
        // while it is still mThread.
        mIsRunning = true;
        mThread = new Thread(this);
        mThread.start();
    }

    public void stop() {
        mIsRunning = false;
        // Clearing mThread also ends the loop, since run checks thread identity; the pass already
        // in progress still finishes and nothing waits for it.
        mThread = null;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Restart the sweep at the left edge and paint the whole surface with the background once.
        mStartX = 0;
        mCanvas = holder.lockCanvas();//画canvas的可以通过SurfaceViewHolder.lockCanvas 或者SurfaceView.getHolder().lockCanvas
        mCanvas.drawColor(mBgColor);//布局背景
        holder.unlockCanvasAndPost(mCanvas);
        // Each surfaceCreated starts a new thread; a previous one ends once it is no longer mThread
        // or mIsRunning turns false.
        start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        stop();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        //获得View的宽和高
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        if (widthMode == MeasureSpec.EXACTLY) {
            mWidth = widthSize;
        } else {
            if (widthMode == MeasureSpec.AT_MOST) {
                // Without EXACTLY, the size takes the available space.
                mWidth = widthSize;
            }
        }
        if (heightMode == MeasureSpec.EXACTLY) {
            mHeight = heightSize;
        } else {
            if (heightMode == MeasureSpec.AT_MOST) {
                mHeight = heightSize;
            }
        }
        setMeasuredDimension(mWidth, mHeight);
        // mIsRunning is forced true here; after stop() the loop still ends because mThread no
        // longer matches.
        mIsRunning = true;
        // Here lockWidth has already been set by init's convertXOffset, so the step is non-zero.
        ecgXOffset = lockWidth / ecgPerCount; //每次移动的距离
        mStartY = mHeight / 4;
        computeAxisX();
        // Strips per sweep, e.g. 1080 px / 14.17 px ≈ 76; a zero lockWidth gives 0 instead of
        // dividing by zero.
        RowCount = lockWidth > 0 ? ((int) (mWidth / lockWidth)) : 0;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Same derivation as onMeasure, repeated with the final size from layout.
        mWidth = w;
        mHeight = h;
        mIsRunning = true;
        ecgXOffset = lockWidth / ecgPerCount; //每次移动的距离
        mStartY = mHeight / 4;
        computeAxisX();
        RowCount = lockWidth > 0 ? ((int) (mWidth / lockWidth)) : 0;

    }

    @Override
    public void run() {
        // Loop until stop() runs or a newer start() replaces this thread.
        while (mThread == Thread.currentThread() && mIsRunning) {
            long end, start = System.currentTimeMillis();
            draw();
            end = System.currentTimeMillis();
            // Pads each frame to sleepTime: a draw taking 8 ms with sleepTime 30 sleeps 22 ms,
            // while a slower draw starts the next frame at once.
            if (end - start < sleepTime) {
                try {
                    Thread.sleep(sleepTime - (end - start));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        Thread.currentThread().interrupt();
    }

    private void draw() {
        // A new sweep starts at x = 0, so the per-sweep strip counter restarts.
        if (mStartX == 0) {
            mRowCount = 0;
        }
        // Locking the holder serialises this pass with startDrawWave, which locks the same object.
        synchronized (mHolder) {
            try {
                // Draws only when a full frame of samples is queued; otherwise mStartX stays put
                // and the trace pauses until data arrives.
                if (ecg0Datas.size() >= ecgPerCount) {
                    // The strip spans lockWidth plus blankLineWidth, so the area just ahead of the
                    // new segment is cleared each frame; at 14.17 px that is about 50 px wide.
                    rect.set((int) mStartX, 0, (int) (mStartX + lockWidth + blankLineWidth), mHeight);
                    //通过指定的区域得到canvas
                    mCanvas = mHolder.lockCanvas(rect);
                    // lockCanvas returns null when the surface is not ready; the strip is then
                    // skipped but mStartX still advances.
                    if (mCanvas != null) {
                        //清除画布
                        mCanvas.drawColor(mBgColor);
                        //画波形图
                        drawView(mCanvas);
                        //解锁并显示
                        mHolder.unlockCanvasAndPost(mCanvas);
                    }
                    // Advance by one frame width; reaching or passing mWidth wraps to the left and
                    // records how many strips the sweep took.
                    mStartX += lockWidth;
                    mRowCount++;
                    if (mStartX >= mWidth) {
                        Log.e("startDrawWave", "startDrawWave mRowCount=" + mRowCount);
                        mStartX = 0;
                        RowCount = mRowCount;
                    }
                    Log.e("startDrawWave", "startDrawWave startX=" + mStartX);
                } else {
                    Thread.yield();//使当前线程从执行状态（运行状态）变为可执行态（就绪状态）。
                }
            } catch (Exception e) {
            }
        }
    }

    private void drawView(Canvas canvas) {
        // Each segment starts where the last ended (startX, mStartY) and steps ecgXOffset right;
        // with ecgPerCount 1 a single segment spans the whole strip.
        float startX = mStartX; //mStartX
        if (ecg0Datas.size() >= ecgPerCount) {
            for (int i = 0; i < ecgPerCount; i++) {
                float newX = startX + ecgXOffset;
                // poll can return null if another thread emptied the queue after the size check,
                // for example through clearData; the strip then stays partly drawn.
                Integer data = ecg0Datas.poll();
                if (data == null) {
                    return;
                }
                float newY = ecgConvertY(data);
                Log.e("drawWave0", "drawWave0 newX=" + newX + "--newY=" + newY + "--mStartX=" + startX + "--startY0=" + mStartY + "--y=" + data);
                canvas.drawLine(startX, mStartY, newX, newY, mPaint);
                startX = newX;
                mStartY = newY;
            }
        } else {
            // With too few samples, one segment covering the whole strip heads to the level of a
            // zero sample, the vertical centre, and consumes nothing.
            float newX = startX + ecgXOffset * ecgPerCount;
            float newY = ecgConvertY(0);
            canvas.drawLine(startX, mStartY, newX, newY, mPaint);
            mStartY = newY;
        }
    }

    /**
     * X坐标的缩放因子,
     */
    private void computeAxisX() {
        mScaleX = StringUtils.divideToFloat(mWidth, 77, 2);//控件宽度除以77
    }

    private void convertXOffset() {
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        int xPixels = dm.widthPixels;
        int yPixels = dm.heightPixels;
        // Diagonal in pixels divided by dpi gives inches, and times 25.4 gives millimetres.
        double screenInches = Math.sqrt(xPixels * xPixels + yPixels * yPixels) / dm.densityDpi * 2.54 * 10; // 屏幕对角线长度(毫米)
        // Pixels over millimetres of the same diagonal, which reduces to densityDpi / 25.4; at 480
        // dpi that is about 18.9 px/mm.
        mmPx = Math.sqrt(xPixels * xPixels + yPixels * yPixels) / screenInches;//每毫米多少像素 1英寸=2.54cm=25.4mm
        // Distance the trace travels in one frame: 18.9 px/mm × 25 mm/s × 0.03 s ≈ 14.2 px.
        double offset = mmPx * wave_speed * ((float) sleepTime / 1000);
        //每隔sleepTime毫秒移动的像素距离
        lockWidth = (float) offset;
        return;
    }

    /**
     * 开始画心跳波形的动画
     */
    private void startDrawWave() {
        // Same strip logic as draw(), but drawWave paints onto the mCanvas field, and a null
        // canvas returns before mStartX advances.
        if (mStartX == 0) {
            mRowCount = 0;
        }
        synchronized (mHolder) {
            if (ecg0Datas.size() >= ecgPerCount) {
                rect.set((int) mStartX, 0, (int) (mStartX + lockWidth + blankLineWidth), mHeight);
                //通过指定的区域得到canvas
                mCanvas = mHolder.lockCanvas(rect);
                if (mCanvas == null) {
                    return;
                }
                //清除画布
                mCanvas.drawColor(mBgColor);
                //画波形图
                drawWave();
                mHolder.unlockCanvasAndPost(mCanvas);//解锁并显示
                mStartX += lockWidth;
                mRowCount++;
                if (mStartX >= mWidth) {
                    Log.e("startDrawWave", "startDrawWave mRowCount=" + mRowCount);
                    mStartX = 0;
                    RowCount = mRowCount;
                }
                Log.e("startDrawWave", "startDrawWave startX=" + mStartX);
            } else {
                Thread.yield();//使当前线程从执行状态（运行状态）变为可执行态（就绪状态）。
            }
        }
    }

    /**
     * 画心跳波形
     */
    private synchronized void drawWave() {
        // Works on mCanvas, so it must run between lockCanvas and unlockCanvasAndPost in
        // startDrawWave; it also locks this view, separately from the holder lock.
        try {
            float startX = mStartX; //mStartX
            if (ecg0Datas.size() >= ecgPerCount) {
                for (int i = 0; i < ecgPerCount; i++) {
                    float newX = startX + ecgXOffset;
                    Integer data = ecg0Datas.poll();
                    if (data == null) {
                        return;
                    }
                    float newY = ecgConvertY(data);
                    Log.e("drawWave", "drawWave newX=" + newX + "--newY=" + newY + "--mStartX=" + startX + "--startY0=" + mStartY + "--y=" + data);
                    mCanvas.drawLine(startX, mStartY, newX, newY, mPaint);
                    startX = newX;
                    mStartY = newY;
                }
            } else {
                float newX = startX + ecgXOffset * ecgPerCount;
                float newY = ecgConvertY(0);
                mCanvas.drawLine(startX, mStartY, newX, newY, mPaint);
                mStartY = newY;
            }
        } catch (NoSuchElementException e) {
            e.printStackTrace();
        }
    }

    /*
     * 将y值转换为当前坐标系统的值
     */
    private float ecgConvertY(int y) {
        float newY = 0;
        if (mmPx > 0) {
            // Sample × gain × px/mm ÷ dimension, shifted to the vertical centre: sample 100, gain
            // 10, 18.9 px/mm, dimension 350 and height 600 give 54 + 300 = 354, so positive
            // samples plot below centre because canvas y grows downward.
            newY = (float) ((y * mGain * mmPx * 1) / mDimension + mHeight / 2);
        } else {
            // Fallback scale of 6 px/mm, used when mmPx is not positive.
            newY = y * mGain * 6 * 1.0f / mDimension + mHeight / 2;
        }
        Log.e("ecgConver", "ecgConver data=" + y);
        return newY;
    }

}
