/*
 * Draws a scrolling waveform into a TextureView from integer samples that callers push into a
 * concurrent queue. When the SurfaceTexture becomes available, a Surface is wrapped around it and
 * a draw thread starts. On each frame, about every sleepTime ms, the thread takes one sample,
 * extends a Path one step right and repaints a band around the pen, which clears the previous
 * row's trace ahead of it. The view's own monitor guards mSurface, so drawing, reset, sizing and
 * surface teardown do not overlap, and frames are skipped while mSurface is null. At the right
 * edge the row restarts at x = 0 and its frame count is exposed through getRowCount.
 */
package com.valbelia.fundo.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.TextureView;

import com.valbelia.bluetooth.utils.Log;
import com.valbelia.fundo.btnotification.R;
import com.valbelia.fundo.util.UIUtil;
import com.pelrinor.weloopbtsmartdevice.util.StringUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class EcgTextureViewUI2_Fix extends TextureView implements TextureView.SurfaceTextureListener, Runnable
{
    /**
     * Horizontal px advanced per frame; with blankLineWidth it also fixes the half-width of the
     * repainted band.
     */
    private float lockWidth;
    /**
     * Px per sample: lockWidth / ecgPerCount, so one full frame moves lockWidth.
     */
    private float ecgXOffset;
    /**
     * Static, so it is created once and shared by every instance.
     */
    private static SoundPool soundPool;
    private static int soundId;

    /**
     * lockWidth and ecgXOffset are computed in convertXOffset(). Changing dimension or gain here
     * only affects later samples; changing speed also recomputes the step width.
     */
    public void setDimension(int dimension) {
        this.mDimension = dimension;
    }
    /**
     * Takes effect on the next converted sample; a sample equal to mDimension then sits mGain mm
     * from the centre.
     */
    public void setGain(int gain) {
        this.mGain = gain;
    }
    public void setWaveSpeed(int speed) { this.wave_speed = speed; convertXOffset();}

    /**
     * The queue is a ConcurrentLinkedQueue, filled from the caller's thread and drained by the draw
     * thread.
     */
    public void addEcgData0(int ecgData0) {
        this.ecg0Datas.add(ecgData0);
    }

	public void addEcgData0(List<Integer> ecgData0) {
        this.ecg0Datas.addAll(ecgData0);
    }

	/**
	 * Drops queued samples only; the trace and pen stay, and the thread idles until data arrives.
	 */
	public void clearData() {
		this.ecg0Datas.clear();
	}

    /**
     * Starts as mWidth / lockWidth from sizing and becomes the real frame count once a row wraps.
     */
    public int getRowCount(){
	    return this.RowCount;
    }
    /**
     * Both the loop period and the step width change. A longer period means a longer step, so the
     * sweep speed in mm per second stays about the same.
     */
    public void setSleepTime(int sleepTime) {
        this.sleepTime = sleepTime;
        convertXOffset();
    }

    /**
     * Tolerance for the float comparisons in the vertical clamp.
     */
    private static final double THRESHOLD = 0.000001;
    /**
     * Last drawn point. drawView advances it; sizing, row wrap and reset move it back to x = 0.
     */
    private float mStartY;
    private float mStartX;

    private Context mContext;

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
     * Extra px cleared beyond lockWidth on each side of the pen, which forms the gap between the
     * new trace and the old one.
     */
    private int blankLineWidth = 36;
    private int ecgPerCount = 1;
    /**
     * Px per mm; convertXOffset replaces this value in the constructor.
     */
    private double mmPx = 6;
    private Paint mPaint;
    /**
     * RowCount is published when a row wraps; mRowCount counts the frames of the current row.
     */
    private int RowCount = 0;
    private int mRowCount=0;
    private int sleepTime = 30;
    private int mGain = 10;
    /**
     * Sample value that maps to mGain mm of vertical offset.
     */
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

    public EcgTextureViewUI2_Fix(Context context) {
        this(context, null);
    }

    public EcgTextureViewUI2_Fix(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EcgTextureViewUI2_Fix(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mContext = context;
        // Order matters: the paint in init reads mLineColor and mStrokeWidth set by initAttrs, and
        // convertXOffset uses mContext.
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
        //initPaint
        mPaint = new Paint();// 初始化画笔
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(mLineColor);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mStrokeWidth);

        //init texture view
        setSurfaceTextureListener(this);

        // The pool is static and made by the first instance only, so all instances share the pool
        // and sound id.
        if (soundPool == null) {
            // At most one stream plays at a time, on the ring stream type.
            soundPool = new SoundPool(1, AudioManager.STREAM_RING , 0 );
            soundId = soundPool.load(mContext, com.jinyichen.healthday.R.raw.heartbeat, 1);//加载提示音文件
        }

        setFocusable(true);
        setFocusableInTouchMode(true);
        this.setKeepScreenOn(true);// 保持屏幕长亮

        // This also runs from setSleepTime and setWaveSpeed, so the step width follows them.
        convertXOffset();
    }

    /**
     * Any earlier thread sees mThread replaced and leaves its loop after its current frame.
     */
    public void start() {
        mIsRunning = true;
        mThread = new Thread(this);
        mThread.start();
    }

    /**
     * The flag and the thread reference are cleared. The thread stops after its current frame.
     */
    public void stop() {
        mIsRunning = false;
        mThread = null;
    }

    /**
     * Same effect as clearData: pending samples go, the trace stays.
     */
    public void pause() {
        ecg0Datas.clear();
    }

    /**
     * Synchronized on this, so it waits for a frame in progress; the inner block re-enters the
     * same monitor.
     */
    public synchronized void reset() {
        ecg0Datas.clear();
        mStartX = 0;
        mStartY = mHeight / 4;
        mPath.reset();
        // The start point is the converted height of the value mHeight / 4, not that pixel row.
        mPath.moveTo(mStartX, ecgConvertY((int) mStartY) );

        synchronized (EcgTextureViewUI2_Fix.this) {
            if (mSurface != null) {
                try {
                    // A full lock repaints the whole surface, background plus the lone start
                    // point, which wipes the old trace. Errors while locking or drawing are
                    // ignored.
                    Canvas canvas = mSurface.lockCanvas(null);
                    canvas.drawColor(mBgColor);// 设置画布背景颜色
                    canvas.drawPath(mPath, mPaint);// 画线
                    mSurface.unlockCanvasAndPost(canvas);// 保证每次都刷新新的
                }
                catch(Throwable t)
                {
                }
            }
        }
    }

    private static final String TAG = EcgTextureViewUI2_Fix.class.getSimpleName();

    /**
     * Drawing target wrapped around the SurfaceTexture. It is read and written only under this
     * view's monitor and is null while no texture exists.
     */
    private Surface mSurface;

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Log.d(TAG, "onSurfaceTextureAvailable(width=" + width + ", height=" + height +")");

        synchronized (EcgTextureViewUI2_Fix.this) {
            try {
                // A new Surface is made for each available texture. The background fill runs
                // before the thread starts, so the first frame lands on a cleared surface.
                mSurface = new Surface(surface);
                Canvas canvas = mSurface.lockCanvas(null);
                if (canvas != null) {
                    canvas.drawColor(mBgColor);
                    mSurface.unlockCanvasAndPost(canvas);
                }
            } catch (Exception e) {
                Log.w(TAG, "onSurfaceTextureAvailable: prepare mCanvas: " + e, e);
            }
        }

        // Started only after mSurface is set, because draw returns at once while it is null.
        start();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        Log.d(TAG, "onSurfaceTextureSizeChanged(width=" + width + ", height=" + height +")");
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Log.d(TAG, "onSurfaceTextureDestroyed()");

        synchronized (EcgTextureViewUI2_Fix.this) {
            // Taking the monitor waits for any frame in progress before the Surface is dropped.
            mSurface = null;
        }

        stop();

        // Returning true lets the view release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        // Called for each posted frame, so this logs at the frame rate.
        Log.d(TAG, "onSurfaceTextureUpdated()");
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
                // Under UNSPECIFIED the previous value is kept, which is 0 initially. Under
                // AT_MOST the available size is used until a size is known.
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
        // Each measure pass puts the pen back at x = 0 with a fresh path.
        initByWidthAndHeight();
    }

    /**
     * Synchronized so a running frame never sees the path half reset.
     */
    private synchronized void initByWidthAndHeight() {
        computeAxisX();
        mStartX = 0;
        mStartY = mHeight / 4;
        // Estimated frames per row, e.g. width 720 px and lockWidth 9.45 px give 76.
        RowCount = lockWidth > 0 ? (int)(mWidth/lockWidth) : 0;
        mPath.reset();
        mPath.moveTo(mStartX, ecgConvertY((int) mStartY));
        // Sets the flag but starts no thread; start() does that.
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
        // The loop has two exits: stop() clears the flag, and a newer start() replaces mThread.
        while (mIsRunning && mThread == Thread.currentThread()) {
            long start = System.currentTimeMillis();
            draw();
            // Sleeps only the remainder of the period, e.g. a 10 ms frame with sleepTime 30 sleeps
            // 20 ms; slower frames follow with no pause.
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
        // Runs outside the monitor; a pen at x = 0 marks a new row, so its frame counter restarts.
        if (mStartX == 0.f){
            mRowCount = 0;
        }
        synchronized (EcgTextureViewUI2_Fix.this) {
            // There is no Surface between destruction and the next available callback, so the
            // frame is skipped.
            if(null == mSurface){
                return;
            }
            try {
                // With fewer samples than ecgPerCount the pen holds still, so the trace halts
                // instead of scrolling.
                if (ecg0Datas.size() < ecgPerCount) {
                    // 让当前线程暂停一下，目的是为了让出CPU；
                    Thread.yield();
                    return;
                }
                //优化执行效率，局部刷新
                rect.set((int)(mStartX - lockWidth - blankLineWidth), 0, (int)(mStartX + lockWidth + blankLineWidth), mHeight);

                Canvas canvas = mSurface.lockCanvas(rect);
                if (canvas != null) {
                    canvas.drawColor(mBgColor);// 设置画布背景颜色
                    drawView(canvas);
                    mSurface.unlockCanvasAndPost(canvas);
                    // Counts every posted frame, including the one that crosses the edge.
                    mRowCount++;

                    // Checked after posting, so the last segment may extend past the right edge
                    // before the row restarts.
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
        // Polls ecgPerCount samples, each one step right, onto the path. A null poll means the
        // queue was emptied from another thread.
        if(ecg0Datas.size() >= ecgPerCount) {
            for (int i = 0; i < ecgPerCount; i++) {
                float newX = mStartX + ecgXOffset;
                Integer y = ecg0Datas.poll();
                if(y == null){
                    Log.d("drawView", "y=null");
                    break;
                }
                float newY = ecgConvertY(y);
                Log.e("drawWave0", "drawWave0 newX=" + newX+ "--newY=" + newY + "--mStartX=" + mStartX+ "--startY0=" + mStartY+ "--y=" + y);
                mPath.lineTo(newX, newY);
                mStartX = newX;
                mStartY = newY;

            }
            // The full row path is stroked, but only the locked band is repainted.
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

        // Screen diagonal in mm: diagonal px over dpi gives inches, times 25.4.
        double density = Math.sqrt(dm.widthPixels * dm.widthPixels
                + dm.heightPixels * dm.heightPixels)
                / dm.densityDpi
                * 2.54 * 10;

        // Diagonal px over diagonal mm reduces to densityDpi / 25.4, e.g. 320 dpi gives about 12.6
        // px per mm.
        mmPx = Math.sqrt(dm.widthPixels * dm.widthPixels + dm.heightPixels
                * dm.heightPixels)
                / density;

        // Px per frame at wave_speed mm/s, e.g. 25 × 12.6 × 0.03 ≈ 9.45.
        lockWidth = (float)(wave_speed * mmPx * (sleepTime/1000.0f));// 这个是预估的屏幕区域距离;
        ecgXOffset = lockWidth / ecgPerCount;
    }

    private float ecgConvertY(int y) {
        float newY;
        if (mmPx > 0) {
            // Offset from the centre is y × mGain × mmPx / mDimension, e.g. y -175, gain 10, mmPx
            // 12.6, dimension 350 gives 63 px above centre; mHeight/2 is integer division.
            newY = (float) (y * mGain * mmPx * 1.0 / mDimension + mHeight/2);
        } else {
            // Uses 6 px per mm when mmPx is not positive.
            newY = y * mGain * 6 * 1.0f / mDimension + mHeight/2;
        }
        // Clamps so half the stroke stays inside, e.g. height 400 and stroke 6 limit y to 3
        // through 397.
        if (mHeight - mStrokeWidth/2 - newY < THRESHOLD) {
            newY = mHeight - mStrokeWidth/2;
        }
        if (newY - mStrokeWidth/2 < THRESHOLD) {
            newY = mStrokeWidth/2;
        }
        return newY;
    }
}
