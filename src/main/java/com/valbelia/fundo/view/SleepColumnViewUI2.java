/*
 * Draws a column chart with one bar for each data point, placed in the column slot given by the
 * point's x. Each bar's height is scaled against mMaxY, and each bar is filled with one of four
 * vertical gradients chosen by its value band: below 30, below 60, below 80, or 80 and up. Callers
 * pass the data, labels, maximum and column count through setDatas. onMeasure then fixes the view
 * size, the side inset mPadding (a twentieth of the width) and the bar spacing, and onDraw reads
 * all of these. Dashed guide lines at 29, 59, 79 and 99, with their numbers on the left, are drawn
 * only while mMaxY is positive; bars and bottom labels are drawn only while a data list is set.
 */
package com.valbelia.fundo.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.valbelia.fundo.btnotification.R;
import com.valbelia.fundo.util.UIUtil;
import com.pelrinor.weloopbtsmartdevice.data.ChartViewCoordinateData;

import java.util.List;

public class SleepColumnViewUI2 extends View {
	private final static String TAG = SleepColumnViewUI2.class.getSimpleName();
	private static final int[] SECTION_COLORS_1 = { Color.parseColor("#FF82DEFA"), Color.parseColor("#0082DEFA") };
	private static final int[] SECTION_COLORS_2 = { Color.parseColor("#FF82FAE2"), Color.parseColor("#0082FAE2") };
	private static final int[] SECTION_COLORS_3 = { Color.parseColor("#FFF7E8BE"), Color.parseColor("#00F7E8BE") };
	private static final int[] SECTION_COLORS_4 = { Color.parseColor("#FFF7BEBE"), Color.parseColor("#00F7BEBE") };
	/**
	 * These arrays are static, so every instance shares them, and each construction reloads them
	 * from its own context's resources. drawChart uses one pair per bar as the gradient's start
	 * and end colours.
	 */
	private static int[] SECTION_COLORS_RELAX ;
	private static int[] SECTION_COLORS_NORMAL ;
	private static int[] SECTION_COLORS_MIDDLE;
	private static int[] SECTION_COLORS_HIGH  ;
	private Context mContext;
	private Paint mChartPaint, mTextPaint, mAxisLinePaint, mGridLinePaint;

	private int mWidth, mHeight;// 整个View的宽高

	/**
	 * 图表数据
	 */
	private List<ChartViewCoordinateData> mDatas;
	private List<String> mLabelList;

	private int mLabelTextSize; // 文字大小

	private int mLabelTextColor; // 文字颜色

	private float mAxisLineWidth; // 坐标轴线宽

	private int mAxisLineColor;// 坐标轴颜色

	private float mGridLineWidth; // 网格线宽

	private int mGridLineColor;// 网格线颜色

	private float mCorner; // 柱子圆角半径

	private float mColumnWidth; // 柱子宽度

	private float mSpaceWidth; // 柱子之间间距

	private float mPadding; // 坐标轴和边框的两侧内间距

	/**
	 * Zero means auto-scale: drawChart then sets this to 99 or to the largest data value. A bar of
	 * value v rises v / mMaxY of the plot height.
	 */
	private float mMaxY; // 最大值（图表中能展现的最大值），通过该参数可画出坐标轴

	private PathEffect mDashPathEffect; // 坐标轴虚线

	private static int DEFAULT_COLUMN_NUMBER = 24; // 默认柱子数量

	private static final float DEFAULT_AXIS_LINE_WIDTH = 0.5f; // 默认坐标轴线宽

	private static final float DEFAULT_GRID_LINE_WIDTH = 0.5f; // 默认网格线宽

	private static final int DEFAULT_COLUMN_WIDTH = 2; // 默认柱子宽度

	/**
	 * The spacing divides the free width by mColumnNum - 1, so a count of 1 makes the divisor zero
	 * and the float spacing infinite.
	 */
	private int mColumnNum = DEFAULT_COLUMN_NUMBER; // 图表标签和柱子数量


	public SleepColumnViewUI2(Context context) {
		this(context, null);
	}

	public SleepColumnViewUI2(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SleepColumnViewUI2(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		mContext = context;
		initAttrs(context, attrs, defStyleAttr);
		init();
	}

	/**
	 * 初始化属性
	 */
	private void initAttrs(Context context, AttributeSet attrs, int defStyleAttr) {
		// Entries are read by raw index: 0 is the axis colour, 1 the grid colour, 2 the label
		// colour and 3 the label size. Each falls back to the shared sub-text colour or to 8sp.
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.StressColumnViewUI2, defStyleAttr, 0);
		if (array != null) {
			mLabelTextColor = array.getColor(2, context.getResources().getColor(com.jinyichen.healthday.R.color.sub_text_color));

			mLabelTextSize = array.getDimensionPixelSize(3, UIUtil.sp2px(context, 8.0F));
			mGridLineColor = array.getColor(1, context.getResources().getColor(com.jinyichen.healthday.R.color.sub_text_color));

			mAxisLineColor = array.getColor(0, context.getResources().getColor(com.jinyichen.healthday.R.color.sub_text_color));

			array.recycle();
		}
	}

	/**
	 * 初始化画笔
	 */
	private void init() {
		// The column is 2dp wide; halving that for the corner radius makes each bar's top a full
		// half circle.
		mColumnWidth = UIUtil.dip2px(mContext, DEFAULT_COLUMN_WIDTH); // 默认柱子宽度
		mCorner = mColumnWidth / 2; // 圆角
		mAxisLineWidth = UIUtil.dip2px(mContext, DEFAULT_AXIS_LINE_WIDTH); // 默认坐标轴线宽
		mGridLineWidth = UIUtil.dip2px(mContext, DEFAULT_GRID_LINE_WIDTH); // 默认网格线宽
		// Dashes of 6px drawn and 6px skipped, shared by the axis and grid paints.
		mDashPathEffect = new DashPathEffect(new float[] { 6, 6 }, 0); // 虚线

		SECTION_COLORS_RELAX= new int[] {
				mContext.getResources().getColor(com.jinyichen.healthday.R.color.stress_start_color_1),
				mContext.getResources().getColor(com.jinyichen.healthday.R.color.stress_end_color_1) };

		SECTION_COLORS_NORMAL= new int[] {
				mContext.getResources().getColor(com.jinyichen.healthday.R.color.stress_start_color_2),
				mContext.getResources().getColor(com.jinyichen.healthday.R.color.stress_end_color_2) };

		SECTION_COLORS_MIDDLE= new int[] {
				mContext.getResources().getColor(com.jinyichen.healthday.R.color.stress_start_color_3),
				mContext.getResources().getColor(com.jinyichen.healthday.R.color.stress_end_color_3) };

		SECTION_COLORS_HIGH= new int[] {
				mContext.getResources().getColor(com.jinyichen.healthday.R.color.stress_start_color_4),
				mContext.getResources().getColor(com.jinyichen.healthday.R.color.stress_end_color_4) };

		mChartPaint = new Paint();
		mChartPaint.setAntiAlias(true);
		mChartPaint.setStyle(Paint.Style.FILL);
		// For bar fills, the shader that drawChart sets on this paint takes over from this colour.
		mChartPaint.setColor(mContext.getResources().getColor(com.jinyichen.healthday.R.color.stress_start_color_1));

		mTextPaint = new Paint();
		mTextPaint.setAntiAlias(true);
		mTextPaint.setStyle(Paint.Style.FILL);
		mTextPaint.setTextSize(mLabelTextSize);
		mTextPaint.setColor(mLabelTextColor);
		mTextPaint.setTextAlign(Paint.Align.CENTER);

		mAxisLinePaint = new Paint();
		mAxisLinePaint.setAntiAlias(true);
		mAxisLinePaint.setStrokeWidth(mAxisLineWidth);
		mAxisLinePaint.setStyle(Paint.Style.STROKE);

		mAxisLinePaint.setPathEffect(mDashPathEffect);

		mAxisLinePaint.setColor(mAxisLineColor);

		mGridLinePaint = new Paint();
		mGridLinePaint.setAntiAlias(true);
		mGridLinePaint.setStrokeWidth(mGridLineWidth);
		mGridLinePaint.setStyle(Paint.Style.STROKE);

		mGridLinePaint.setPathEffect(mDashPathEffect);

		mGridLinePaint.setColor(mGridLineColor);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawChart(canvas);
	}


	/**
	 * 绘制图表
	 */
	private void drawChart(Canvas canvas) {
		// 绘制坐标轴
		float stopY= (mHeight + mAxisLineWidth / 2) - getPaddingBottom() - mPadding;
		// The axis sits mPadding above the bottom padding, moved down by half its stroke; bars end
		// exactly on this y. The end x adds mColumnNum / 2 in integer division, for example 12 px
		// for 24 columns.
		canvas.drawLine(mPadding, (mHeight + mAxisLineWidth / 2) - getPaddingBottom() - mPadding, mWidth - mPadding+mColumnNum/2,stopY,
				mAxisLinePaint);
		if (mMaxY > 0) {

			// Maps value 29 into the plot area. Plot height is the height minus the vertical
			// padding and 2·mPadding, and y = plot − plot·29/mMaxY + top padding + mPadding, less
			// half the grid stroke. Example: with height 200, width 400 (so mPadding 20), no view
			// padding and mMaxY 99, the plot is 160 and y = 160 − 46.9 + 20 ≈ 133.1. Value 99
			// lands at y 20, the plot top.
			float zeroY = (mHeight - getPaddingTop() - getPaddingBottom() - mPadding * 2 - (mHeight - getPaddingTop() - getPaddingBottom() - mPadding * 2) * 29 * 1f / mMaxY +getPaddingTop())+mPadding- mGridLineWidth / 2;
			canvas.drawLine(mPadding, zeroY, mWidth - mPadding, zeroY, mGridLinePaint);

			float zeroY1 = (mHeight - getPaddingTop() - getPaddingBottom() - mPadding * 2 - (mHeight - getPaddingTop() - getPaddingBottom() - mPadding * 2) * 59 * 1f / mMaxY +getPaddingTop())+mPadding- mGridLineWidth / 2;
			canvas.drawLine(mPadding, zeroY1, mWidth - mPadding, zeroY1, mGridLinePaint);

			float zeroY2 = (mHeight - getPaddingTop()- getPaddingBottom() - mPadding * 2 - (mHeight - getPaddingTop() - getPaddingBottom()- mPadding * 2) * 79 * 1f / mMaxY + getPaddingTop())+mPadding- mGridLineWidth / 2;
			canvas.drawLine(mPadding, zeroY2, mWidth - mPadding, zeroY2, mGridLinePaint);

			float zeroY3 = (mHeight - getPaddingTop() - getPaddingBottom() - mPadding * 2 - (mHeight - getPaddingTop() - getPaddingBottom() - mPadding * 2) * 99 * 1f / mMaxY + getPaddingTop())+mPadding- mGridLineWidth / 2;
			canvas.drawLine(mPadding, zeroY3, mWidth - mPadding, zeroY3, mGridLinePaint);


			String min = String.valueOf(0);

			String low=String.valueOf(29);

			String normal = String.valueOf(59);

			String middle = String.valueOf(79);

			String high = String.valueOf(99);
			// With centre alignment, x = mPadding − half the text width − 5 puts the number's
			// right edge 5px left of the line start. Adding a quarter of the text height lowers
			// the baseline so the digits sit roughly centred on the line.
			canvas.drawText(low, mPadding - mTextPaint.measureText(low) / 2-5,
					zeroY + (mTextPaint.descent() - mTextPaint.ascent()) / 4, mTextPaint);

			canvas.drawText(normal, mPadding - mTextPaint.measureText(normal) / 2-5,
					zeroY1 + (mTextPaint.descent() - mTextPaint.ascent()) / 4, mTextPaint);

			canvas.drawText(middle, mPadding - mTextPaint.measureText(middle) / 2-5,
					zeroY2 + (mTextPaint.descent() - mTextPaint.ascent()) / 4, mTextPaint);

			canvas.drawText(high, mPadding - mTextPaint.measureText(high) / 2-5,
					zeroY3 + (mTextPaint.descent() - mTextPaint.ascent()) / 4, mTextPaint);

		}

		if (mDatas != null) {
			if (mMaxY == 0) {
				// With data present and no maximum given, the top grid value or the largest data
				// value, whichever is greater, becomes the divisor for the bar heights. It stays
				// in mMaxY, so on the next draw the grid lines at 29/59/79/99 appear too, scaled
				// against this value.
				mMaxY = 99;
				for (ChartViewCoordinateData d : mDatas) {
					if (d != null && d.value > mMaxY) {
						mMaxY = (float) d.value;
					}
				}
			}

			// 柱子之间的间距，第1个柱子和最后1个柱子距两侧均为mPadding
			mSpaceWidth = ((mWidth - getPaddingLeft() - getPaddingRight() - mColumnWidth - mPadding * 2) * 1f / (mColumnNum - 1));

			for (int i = 0; i < mDatas.size(); i++) {
				ChartViewCoordinateData data = mDatas.get(i);
				if (data != null) {
					// The left edge is x · spacing + left padding + mPadding. Example: spacing
					// 15.5, mPadding 20 and x 3 give a left edge of 66.5.
					float left = data.x * mSpaceWidth + getPaddingLeft() + mPadding;

					// Uses the same mapping as the grid lines without the half-stroke offset.
					// Value 0 gives a zero-height bar, and a value above mMaxY rises past the plot
					// top.
					float top = (mHeight - getPaddingTop() - getPaddingBottom() - mPadding * 2) - (mHeight - getPaddingTop() - getPaddingBottom() - mPadding * 2) * data.value * 1f / mMaxY + getPaddingTop() + mPadding;
					float right = data.x * mSpaceWidth + getPaddingLeft() + mPadding + mColumnWidth;
					float bottom = (mHeight - getPaddingBottom() - mPadding + mAxisLineWidth / 2);
					RectF rectF = new RectF(left, top, right, bottom);
					/**
					 * <30  stress_1
					 <60  stress_2
					 <80  stress_3
					 >=80 stress_4
					 */
					if(data.value<30) {
						// The gradient runs from y = mHeight / 4 (integer division) to the view
						// bottom in canvas coordinates, not per bar. Bars in the same band
						// therefore show the same colour at any given height, and MIRROR reflects
						// the gradient above its start.
						float totalHeight = mHeight;
						float areaHeight = mHeight / 4;
						LinearGradient linearShader = new LinearGradient(0, areaHeight, 0, totalHeight, SECTION_COLORS_RELAX, new float[] {0,1}, Shader.TileMode.MIRROR);
						mChartPaint.setShader(linearShader);
					}else if(data.value<60) {

						float totalHeight = mHeight;
						float areaHeight = mHeight / 4;
						LinearGradient linearShader = new LinearGradient(0, areaHeight, 0, totalHeight, SECTION_COLORS_NORMAL, new float[] {0,1}, Shader.TileMode.MIRROR);
						mChartPaint.setShader(linearShader);
					}else if(data.value<80) {
						float totalHeight = mHeight;
						float areaHeight = mHeight / 4;
						LinearGradient linearShader = new LinearGradient(0, areaHeight, 0, totalHeight, SECTION_COLORS_MIDDLE, new float[] {0,1}, Shader.TileMode.MIRROR);
						mChartPaint.setShader(linearShader);
					}else {
						float totalHeight = mHeight;
						float areaHeight = mHeight / 4;
						LinearGradient linearShader =
								new LinearGradient(0, areaHeight, 0,
										totalHeight, SECTION_COLORS_HIGH,
										new float[] {0,1},
										Shader.TileMode.MIRROR);
						mChartPaint.setShader(linearShader);
					}
					// 绘制柱子
					// 仅上方两个角为圆角
					Path path = new Path();
					// Radii are x/y pairs in the order top-left, top-right, bottom-right,
					// bottom-left, so the first four values cover the two top corners.
					float[] topRadii = new float[]{mCorner, mCorner, mCorner, mCorner,
							0, 0, 0, 0};
					path.addRoundRect(rectF, topRadii, Path.Direction.CW);
					canvas.drawPath(path,mChartPaint);
				}
			}

			// Labels are drawn only when data is also set, one per index of mLabelList, and empty
			// strings are skipped.
			if (mLabelList != null) {
				for (int i = 0; i < mLabelList.size(); i++) {
					String label = mLabelList.get(i);
					if (!TextUtils.isEmpty(label)) {
						// Centred under slot i's column (its left edge plus half the column
						// width), one text height below the axis line.
						canvas.drawText(label, i * mSpaceWidth + mPadding + getPaddingLeft() + mColumnWidth / 2,
								mHeight - getPaddingBottom() - mPadding + (mTextPaint.descent() - mTextPaint.ascent()), mTextPaint);
					}

					for (int j = 0; j < mDatas.size(); j++) {
						ChartViewCoordinateData coordinateData = mDatas.get(j);
						if (coordinateData != null) {
							if (coordinateData.value > 0 && i==coordinateData.x) {
								break;
							}
						}
					}
				}
			}

		}
	}


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		if (widthMode == MeasureSpec.EXACTLY) {
			mWidth = widthSize;
		} else {
			// Without an EXACTLY spec the width keeps its previous value, which is 0 before any
			// exact measure. AT_MOST takes the available size.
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

		// 轴两侧内边距为宽度的1/20
		mPadding = mWidth * 1f / 20;

		// Example: width 400 gives mPadding 20, and with a 4px column and 24 slots the spacing is
		// (400 − 4 − 40) / 23 ≈ 15.5.
		mSpaceWidth = ((mWidth - getPaddingLeft() - getPaddingRight() - mColumnWidth - mPadding * 2) * 1f / (mColumnNum - 1));

		setMeasuredDimension(mWidth, mHeight);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// Uses mWidth and mPadding from onMeasure rather than w and h, so it relies on measuring
		// having run first.
		mSpaceWidth = ((mWidth - getPaddingLeft() - getPaddingRight() - mColumnWidth - mPadding * 2) * 1f / (mColumnNum - 1));
	}

	/**
	 * Stores the lists as given and does not invalidate, so the chart changes only when a redraw
	 * is requested. A maxY of 0 lets drawChart derive the scale, and the new column count reaches
	 * the spacing at the next draw.
	 */
	public void setDatas(final List<ChartViewCoordinateData> datas, List<String> labelList, float maxY, int columnNumber) {
		mDatas = datas;
		mLabelList = labelList;
		mMaxY = maxY;
		mColumnNum = columnNumber;
	}
}
