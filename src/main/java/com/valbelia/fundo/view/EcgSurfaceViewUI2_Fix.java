/*
 * Draws a scrolling waveform on a SurfaceView from integer samples that callers push into a
 * concurrent queue. Once the surface exists, a background thread started from surfaceCreated wakes
 * about every sleepTime ms. On each wake it takes one sample, extends a Path one step to the right
 * and repaints only a band around the pen, which also wipes the previous row's trace just ahead of
 * it. When the pen passes the right edge the path restarts at x = 0, and the frame count of that
 * row is kept for getRowCount. Step width and vertical scale come from the display's pixels per
 * millimetre, wave_speed, sleepTime, mGain and mDimension.
 */
package com.valbelia.fundo.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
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
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class EcgSurfaceViewUI2_Fix extends SurfaceView implements SurfaceHolder.Callback, Runnable
{
    /**
     * Horizontal px the pen moves per frame, set in convertXOffset; with blankLineWidth it also
     * sets the half-width of the repainted band.
     */
    private float lockWidth;
    /**
     * Px per sample: lockWidth split over ecgPerCount samples, so one full frame moves lockWidth.
     */
    private float ecgXOffset;
    /**
     * Static, so every instance uses the one pool created in init.
     */
    private static SoundPool soundPool;
    private static int soundId;

    /**
     * Affects only samples converted after the call; points already in the path keep their height.
     */
    public void setDimension(int dimension) {
        this.mDimension = dimension;
    }
    public void setGain(int gain) {
        this.mGain = gain;
    }

    /**
     * Recomputes lockWidth and ecgXOffset, so only the next steps use the new speed.
     */
    public void setWaveSpeed(int speed) { this.wave_speed = speed; convertXOffset();}
    /**
     * May be called from any thread while the draw thread polls. Samples that arrive faster than
     * one per frame wait in the queue, and the trace falls behind them.
     */
    public void addEcgData0(int ecgData0) {
        this.ecg0Datas.add(ecgData0);
    }

    public void addEcgData0(List<Integer> ecgData0) {
        this.ecg0Datas.addAll(ecgData0);
    }

    /**
     * Drops pending samples only; the trace and pen position stay, and drawing idles until new
     * samples arrive.
     */
    public void clearData() {
        this.ecg0Datas.clear();
    }

    /**
     * Until a row finishes this is the estimate mWidth / lockWidth from sizing; after that it is
     * the frame count of the last completed row.
     */
    public int getRowCount(){
        return this.RowCount;
    }
    /**
     * Changes both the loop period in run and the step width. A longer period gives a longer step,
     * so the sweep stays near wave_speed mm per second.
     */
    public void setSleepTime(int sleepTime) {
        this.sleepTime = sleepTime;
        convertXOffset();
    }

    /**
     * Tolerance for the float comparisons that clamp y inside the view.
     */
    private static final double THRESHOLD = 0.000001;
    /**
     * Pen position, i.e. the last drawn point: drawView advances it, and sizing, row wrap and
     * reset move it back to x = 0.
     */
    private float mStartY;
    private float mStartX;
    private Context mContext;
    /**
     * SurfaceHolder
     */
    private SurfaceHolder mHolder;
    /**
     * 用于绘制的线程
     */
    private volatile Thread mThread;
    /**
     * 线程的控制开关
     */
    private boolean mIsRunning;
    private float mScaleX, mScaleY;
    /**
     * 与绘制相关
     */
    private Rect rect = new Rect();
    private Path mPath = new Path();
    private Queue<Integer> ecg0Datas = new ConcurrentLinkedQueue<>();
    /**
     * Extra px cleared on each side of the pen beyond lockWidth, leaving a gap between the new
     * trace and the old one.
     */
    private int blankLineWidth = 36;
    private int ecgPerCount = 1;
    /**
     * Pixels per millimetre; convertXOffset replaces this value during construction.
     */
    private double mmPx = 6;
    private Paint mPaint;
    /**
     * RowCount is the published frames-per-row value; mRowCount counts the frames of the row being
     * drawn.
     */
    private int RowCount = 0;
    private int mRowCount = 0;
    private int sleepTime = 30;
    /**
     * A sample equal to mDimension sits mGain mm from the centre line.
     */
    private int mGain = 10;
    private int mDimension = 350;

    private int wave_speed = 25;

    /**
     * 背景颜色
     */
    private int mBgColor;
    /**
     * 曲线的颜色
     */
    private int mLineColor;

    private int mWidth, mHeight;
    private float mStrokeWidth;

    public EcgSurfaceViewUI2_Fix(Context context) {
        this(context, null);
    }

    public EcgSurfaceViewUI2_Fix(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EcgSurfaceViewUI2_Fix(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mContext = context;
        // initAttrs must come first because the paint in init reads mLineColor and mStrokeWidth,
        // and convertXOffset needs mContext set above.
        initAttrs(context, attrs, defStyle);
        init();
    }

    /**
     * Reads styleable entries by raw index: 1 line colour, 0 background, 2 stroke width in px,
     * each with a resource default.
     */
    private void initAttrs(Context context, AttributeSet attrs, int defStyle) {
        TypedArray attributes = context.obtainStyledAttributes(attrs,
                R.styleable.EcgViewUI2, defStyle, 0);
        if (attributes != null) {
            mLineColor = attributes.getColor(
                    1, context
                            .getResources()
                            .getColor(com.jinyichen.healthday.R.color.common_text_color_select_white));
            mBgColor = attributes.getColor(
                    0, context
                            .getResources()
                            .getColor(com.jinyichen.healthday.R.color.common_content_bg_color_white));
            mStrokeWidth = attributes.getDimensionPixelSize(
                    2,
                    UIUtil.dip2px(context, 2.0f));
            attributes.recycle();
        }
    }

    private void init() {
        // The pool is static and made by the first instance only, so all instances share the pool
        // and sound id.
        if (soundPool == null) {
            // At most one stream plays at a time, on the ring stream type.
            soundPool = new SoundPool(1, AudioManager.STREAM_RING , 0 );
            soundId = soundPool.load(mContext, com.jinyichen.healthday.R.raw.heartbeat, 1);//加载提示音文件
        }

        // 初始化Holder
        mHolder = getHolder();
        // The surface callbacks drive the draw thread: creation starts it and destruction stops
        // it.
        mHolder.addCallback(this);

        setZOrderOnTop(true);// 设置画布 背景透明
        mHolder.setFormat(PixelFormat.TRANSLUCENT);

        setFocusable(true);
        setFocusableInTouchMode(true);
        this.setKeepScreenOn(true);// 保持屏幕长亮

        mPaint = new Paint();// 初始化画笔

        //绘制抗锯齿
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);

        mPaint.setColor(mLineColor);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mStrokeWidth);
        // This runs at construction and again from setWaveSpeed and setSleepTime, so lockWidth
        // and ecgXOffset follow the current wave_speed and sleepTime.
        convertXOffset();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            //初始化时清一把画布
            Canvas canvas = holder.lockCanvas();
            if (canvas != null) {
                canvas.drawColor(mBgColor);
                holder.unlockCanvasAndPost(canvas);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A new thread starts on every surface creation; any earlier one sees mThread replaced and
        // leaves its loop.
        start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The thread ends after its current frame; queued samples and the pen position are kept.
        stop();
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
            if (widthMode == MeasureSpec.AT_MOST) {
                // Under UNSPECIFIED the previous value is kept, which is 0 on the first pass. Under
                // AT_MOST before any size is known, the offered size is taken.
                mWidth = mWidth > 0 ? Math.min(mWidth, widthSize) : widthSize;
            }
        }
        if (heightMode == MeasureSpec.EXACTLY) {
            mHeight = heightSize;
        } else {
            if (heightMode == MeasureSpec.AT_MOST) {
                mHeight = mHeight > 0 ? Math.min(mHeight, heightSize) : heightSize;
            }
        }
        //做一次强制保护
        setMeasuredDimension(mWidth, mHeight);
        // Every measure pass puts the pen back at x = 0 with a fresh path, so the row starts over
        // on each remeasure.
        initByWidthAndHeight();
    }

    private void initByWidthAndHeight() {
        computeAxisX();
        mStartX = 0;
        mStartY = mHeight / 4;
        // Estimated frames per row, e.g. width 1080 px and lockWidth 14.17 px give 76.
        RowCount = lockWidth > 0 ? (int)(mWidth/lockWidth) : 0;
        mPath.reset();
        // The start point is the converted height of the value mHeight / 4, not that pixel row.
        mPath.moveTo(mStartX, ecgConvertY((int) mStartY));
        // Only sets the flag; no thread is started here.
        mIsRunning = true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.mWidth = w;
        this.mHeight = h;
        initByWidthAndHeight();
    }

    @Override
    public void run() {
        // The loop has two exits: stop() clears the flag, and a later start() replaces mThread so
        // this thread stops.
        while (mIsRunning && mThread == Thread.currentThread()) {
            long start = System.currentTimeMillis();
            draw();
            // Sleeps only the rest of the period, e.g. sleepTime 30 and a 12 ms frame give 18 ms;
            // a frame over 30 ms runs the next at once.
            long gap = System.currentTimeMillis() - start;
            if (gap < sleepTime) {
                try {
                    Thread.sleep(sleepTime - gap);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    private void draw() {
        // Runs outside the lock; a pen at x = 0 means a new row, so the frame counter restarts.
        if (mStartX == 0.f){
            mRowCount = 0;
        }
        // reset() locks on mHolder as well, so it waits for this block.
        synchronized (mHolder) {
            try {
                // With too few samples nothing is drawn and the pen stays put, so the trace halts
                // rather than scrolling.
                if (ecg0Datas.size() < ecgPerCount) {
                    // 让当前线程暂停一下，目的是为了让出CPU；
                    Thread.yield();
                    return;
                }
                //优化执行效率，局部刷新
                rect.set((int)(mStartX - lockWidth - blankLineWidth), 0, (int)(mStartX + lockWidth + blankLineWidth), mHeight);

                Canvas canvas = mHolder.lockCanvas(rect);
                if (canvas != null) {
                    canvas.drawColor(mBgColor);// 设置画布背景颜色
                    drawView(canvas);
                    mHolder.unlockCanvasAndPost(canvas);
                    // Counts every posted frame, including the one that crosses the edge.
                    mRowCount++;

                    // The wrap is checked after posting, so the last segment can reach past the
                    // right edge before the row restarts.
                    if (mStartX >= mWidth) {//一行波已经绘制结束
                        Log.e("startDrawWave", "startDrawWave mRowCount=" + mRowCount);
                        mStartX = 0;
                        mStartY = mHeight / 4;
                        RowCount = mRowCount;
                        mPath.reset();
                        mPath.moveTo(mStartX, ecgConvertY((int) mStartY));
                    }
                    Log.e("startDrawWave", "startDrawWave startX=" + mStartX);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void drawView(Canvas canvas) {
        // Polls ecgPerCount samples, each one step right, joined onto the path. A null poll means
        // the queue was emptied meanwhile.
        if(ecg0Datas.size() >= ecgPerCount) {
            for (int i = 0; i < ecgPerCount; i++) {
                float newX = mStartX + ecgXOffset;
                Integer y = ecg0Datas.poll();
                if(y == null){
                    break;
                }
                float newY = ecgConvertY(y);
                Log.e("drawWave0", "drawWave0 newX=" + newX+ "--newY=" + newY + "--mStartX=" + mStartX+ "--startY0=" + mStartY+ "--y=" + y);
                mPath.lineTo(newX, newY);
                mStartX = newX;
                mStartY = newY;

            }
            // The whole row's path is stroked each frame; the locked canvas keeps the drawing
            // inside the band.
            canvas.drawPath(mPath, mPaint);// 画线
        } else {
            float newX = mStartX + ecgXOffset*ecgPerCount;
            float newY = mStartY;
            canvas.drawLine(mStartX, mStartY, newX, newY, mPaint);// 画线
            mStartX = newX;
        }
    }

    /**
     * 计算X轴等
     */
    private void computeAxisX() {
        mScaleX = StringUtils.divideToFloat(mWidth, 77, 2);// X轴大表格宽度
    }

    private void convertXOffset(){
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();

        // Screen diagonal in mm: diagonal px divided by dpi gives inches, then times 25.4.
        double density = Math.sqrt(dm.widthPixels * dm.widthPixels
                + dm.heightPixels * dm.heightPixels)
                / dm.densityDpi
                * 2.54 * 10;

        // Diagonal px over diagonal mm, which reduces to densityDpi / 25.4, e.g. 480 dpi gives
        // about 18.9 px per mm.
        mmPx = Math.sqrt(dm.widthPixels * dm.widthPixels + dm.heightPixels
                * dm.heightPixels)
                / density;

        // Px per frame at wave_speed mm/s, e.g. 25 × 18.9 × 0.03 ≈ 14.17.
        lockWidth = (float)(wave_speed * mmPx * (sleepTime/1000.0f));// 这个是预估的屏幕区域距离;
        ecgXOffset = lockWidth / ecgPerCount;
    }

    private float ecgConvertY(int y) {
        float newY;
        if (mmPx > 0) {
            // Offset from the centre is y × mGain × mmPx / mDimension, e.g. y 350, gain 10, mmPx
            // 18.9, dimension 350 gives 189 px below centre; mHeight/2 is integer division.
            newY = (float) (y * mGain * mmPx * 1.0 / mDimension + mHeight/2);
        } else {
            // Falls back to 6 px per mm when mmPx is not positive.
            newY = y * mGain * 6 * 1.0f / mDimension + mHeight/2;
        }
        // These two checks clamp y so half the stroke stays inside the view at the bottom and the
        // top.
        if (mHeight - mStrokeWidth/2 - newY < THRESHOLD) {
            newY = mHeight - mStrokeWidth/2;
        }
        if (newY - mStrokeWidth/2 < THRESHOLD) {
            newY = mStrokeWidth/2;
        }
        return newY;
    }

    public void start() {
        mIsRunning = true;
        mThread = new Thread(this);
        mThread.start();
    }

    public void stop() {
        mIsRunning = false;
        mThread = null;
    }

    public void pause() {
        ecg0Datas.clear();
    }

    /**
     * Locks on mHolder like draw does, so it never runs between a frame's lockCanvas and its post.
     */
    public void reset() {
        synchronized (mHolder) {
            ecg0Datas.clear();
            mStartX = 0;
            mStartY = mHeight / 4;
            mPath.reset();
            mPath.moveTo(mStartX, ecgConvertY((int) mStartY) );

            if (mHolder != null) {
                try {
                    // A full-surface lock wipes the whole trace and leaves only the start point.
                    // Any failure, such as no surface yet, is swallowed.
                    Canvas canvas = mHolder.lockCanvas(null);
                    canvas.drawColor(mBgColor);// 设置画布背景颜色
                    canvas.drawPath(mPath, mPaint);// 画线
                    mHolder.unlockCanvasAndPost(canvas);// 保证每次都刷新新的
                }
                catch(Throwable t)
                {
                }
            }
        }
    }
}
