/*
 * Provides a screen for entering low, high and current temperature, a weather type and a location,
 * then pushing them to the connected watch. For watch type 3 it builds two text commands and sends
 * them at once, with no device reply awaited. For other watches it runs an async chain: the
 * compat-info probe decides whether the location is sent, the firmware-info probe decides whether
 * current temperature is sent, and doPush delivers whichever fields survive, with null for the
 * rest. The progress dialog is shown before the chain, and every ending path (doPush callbacks or
 * onPushError) dismisses it. synWeather builds similar commands from stored weather preferences
 * and sends them through EXCDController.
 */
package com.valbelia.fundo.btnotification.newui2.about;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.obvelio.fundo.Callback;
import com.obvelio.fundo.FunDo;
import com.obvelio.fundo.VersionUtils;
import com.obvelio.fundo.activity.BaseActivity;
import com.obvelio.fundo.bean.FirmwareCompatInfo;
import com.obvelio.fundo.bean.FirmwareInfo;
import com.valbelia.bluetooth.KCTBluetoothManager;
import com.valbelia.bluetooth.bean.BluetoothLeDevice;
import com.valbelia.bluetooth.conn.Cmd;
import com.valbelia.bluetooth.conn.Conn;
import com.valbelia.bluetooth.pkt.Pkt;
import com.valbelia.fundo.btnotification.R;
import com.valbelia.utils.ButtonUtils;
import com.valbelia.bluetooth.EXCDController;
import com.pelrinor.weloopbtsmartdevice.main.BTNotificationApplication;
import com.pelrinor.weloopbtsmartdevice.main.MainService;
import com.valbelia.utils.PinyinUtils;
import com.pelrinor.weloopbtsmartdevice.util.SharedPreUtil;
import com.pelrinor.weloopbtsmartdevice.util.UTIL;
import com.pelrinor.weloopbtsmartdevice.util.Utils;
import com.pelrinor.weloopbtsmartdevice.util.WeatherCodeDesc;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeoutException;

import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class WeatherPushActivity extends BaseActivity {

	private static final String TAG = WeatherPushActivity.class.getSimpleName();

	/**
	 * Shared formatter for the yyyy-MM-dd date embedded in the text commands; Utils.dayForWeek
	 * reads the same string back.
	 */
	private SimpleDateFormat mSdf_yyyyMMdd = Utils.setSimpleDateFormat("yyyy-MM-dd");

	@BindView(R.id.title) TextView title;
	@BindView(R.id.low_temp_edit) EditText lowTempEdit;
	@BindView(R.id.high_temp_edit) EditText highTempEdit;
	@BindView(R.id.weather_phenomenon) Spinner weatherPhenomenon;
	@BindView(R.id.curr_temp_edit) EditText currTempEdit;
	@BindView(R.id.geo_address_edit) EditText geoEdit;
	@BindView(R.id.push_button) Button pushButton;

	private Unbinder mUnBinder;	//初始化黄油刀

	//进度对话框
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ui2_aty_weather_push);
		// Binding must happen before initView, which writes to title and weatherPhenomenon;
		// unbound fields would still be null there.
		setUnBinder(ButterKnife.bind(this));
		initView();
		initEvent();
	}

	private void initView() {
		title.setText("天气推送");
		// The spinner position itself becomes the weather code further on, so this preselected
		// position 3 is what gets pushed unless the user changes it.
		weatherPhenomenon.setSelection(3);
	}

	private void initEvent() {

	}

	@OnClick({
			R.id.ic_back,
			R.id.push_button
	})
	public void onClick(View view) {
		// Ignores a rapid second tap so one press cannot enqueue two pushes.
		if (ButtonUtils.isFastDoubleClick()) {
			return;
		}
        int id = view.getId();
        switch (id) {
            case R.id.ic_back:
                finish();
                break;

			case R.id.push_button:
			{
				// Any connect state other than 2 stops here with a toast, before any input is
				// read.
				if (MainService.getDeviceConnectState(this) != 2) {
					toast(R.string.not_connected);
					return;
				}
				String lowTempStr = lowTempEdit.getText().toString();
				int lowTemp;
				// Each field goes through the same check: empty or non-numeric text such as "" or
				// "1a" makes parseInt throw, which shows a toast and aborts the push; signed text
				// like "-5" is accepted.
				try {
					lowTemp = Integer.parseInt(lowTempStr);
				} catch (Throwable t) {
					toast("无效的最低气温");
					return;
				}
				String highTempStr = highTempEdit.getText().toString();
				int highTemp;
				try {
					highTemp = Integer.parseInt(highTempStr);
				} catch (Throwable t) {
					toast("无效的最高气温");
					return;
				}
				// Zero-based spinner position, passed on unmapped; only
				// makeWeatherPushRequestString translates it into a device code.
				int phenomenon = weatherPhenomenon.getSelectedItemPosition();
				String currTempStr = currTempEdit.getText().toString();
				int currTemp;	// 当前气温
				try {
					currTemp = Integer.parseInt(currTempStr);
				} catch (Throwable t) {
					toast("无效的当前气温");
					return;
				}
				String geo = geoEdit.getText().toString();
				// Watch type 3 skips probing and the progress dialog, and reports success as soon
				// as both commands are handed to the manager.
				if (SharedPreUtil.getWatchType(this) == 3) {
					String content = makeWeatherPushRequestString(lowTemp, highTemp, currTemp, phenomenon, geo);
					String contentnew = makeWeatherPushRequestStringNew(lowTemp, highTemp, currTemp, phenomenon);
					KCTBluetoothManager.getInstance().sendCommand_a2d(content.getBytes(com.obvelio.fundo.Utils.UTF_8));
					KCTBluetoothManager.getInstance().sendCommand_a2d(contentnew.getBytes(com.obvelio.fundo.Utils.UTF_8));
					toast("发送成功");
					return;
				}
				// pushWeather takes per-day arrays, so a single day is wrapped in one-element
				// arrays.
				final int[] lowTemps = new int[]{lowTemp};
				final int[] highTemps = new int[]{highTemp};
				final int[] weatherCodes = new int[]{phenomenon};
				// Shown before the async chain starts; each callback path that ends the chain
				// dismisses it.
				showProgressDialog("请稍后...");
				inquireSupportGeo(lowTemps, highTemps, weatherCodes, currTemp, geo);
				break;
			}
        }
	}

	/** 探路是否支持 geo 地址 */
	private void inquireSupportGeo(final int[] lowTemps, final int[] highTemps,
								   final int[] weatherCodes, final int currTemp, final String geo) {
		// First probe: weatherProto 0 or 1, a null result, an unsupported reply or a timeout all
		// move on to the current-temperature probe and drop geo. Any other weatherProto pushes at
		// once with both current temperature and geo, without checking the protocol version.
		// Non-timeout errors end the chain.
		FunDo.with(this)
				.getFirmwareCompatInfo()
				.enqueue(new Callback<FirmwareCompatInfo>() {
					@Override
					public void onDone(BluetoothLeDevice leDevice, Conn conn,
									   Cmd request, List<Pkt> responses,
									   FirmwareCompatInfo result) {
						Log.i(TAG, "inquireSupportGeo getFirmwareCompatInfo onDone result=" + result);
						if (result != null) {
							Log.i(TAG, "inquireSupportGeo getFirmwareCompatInfo onDone weatherProto="
									+ result.weatherProto);
							if (result.weatherProto == 0) {
								inquireSupportCurrentTemperature(lowTemps, highTemps, weatherCodes, currTemp);
							} else if (result.weatherProto == 1) {
								inquireSupportCurrentTemperature(lowTemps, highTemps, weatherCodes, currTemp);
							} else {
								Log.i(TAG, "inquireSupportGeo getFirmwareCompatInfo onDone weatherProto="
										+ result.weatherProto + " 支持 geo");
								doPush(lowTemps, highTemps, weatherCodes, currTemp, geo);
							}
						} else {
							// 探路没结果可能支持，也可能不支持
							// 继续探路是否支持当前气温
							inquireSupportCurrentTemperature(lowTemps, highTemps, weatherCodes, currTemp);
						}
					}

					@Override
					public void onUnsupported(BluetoothLeDevice leDevice, Conn conn, Cmd request,
											  List<Pkt> responses) {
						Log.w(TAG, "inquireSupportGeo getFirmwareCompatInfo onUnsupported");
						// 探路后设备显示不支持，那只支持默认的地址
						// 继续探路是否支持当前气温
						inquireSupportCurrentTemperature(lowTemps, highTemps, weatherCodes, currTemp);
					}

					@Override
					public void onFailure(BluetoothLeDevice leDevice, Conn conn, Cmd request,
							Throwable error) {
						if (error instanceof TimeoutException) {
							Log.w(TAG, "inquireSupportGeo getFirmwareCompatInfo onFailure: timeout");
							// 探路超时，那可能支持也可能不支持，继续下一步
							inquireSupportCurrentTemperature(lowTemps, highTemps, weatherCodes, currTemp);
						} else {
							Log.e(TAG, "inquireSupportGeo getFirmwareCompatInfo onFailure", error);
							onPushError(error);
						}
					}
				});
	}


	/** 探路是否支持当前气温 */
	private void inquireSupportCurrentTemperature(final int[] lowTemps, final int[] highTemps,
												  final int[] weatherCodes, final Integer currTemp) {
		// Second probe: current temperature is kept only if protocolVersion compares at or above
		// "v1.1.60", e.g. "v1.1.59" leads to doPush with currTemp null. Geo is always null from
		// this point.
		FunDo.with(this)
				.getFirmwareInfo()
				.enqueue(new Callback<FirmwareInfo>() {
					@Override
					public void onDone(BluetoothLeDevice leDevice, Conn conn, Cmd request,
							List<Pkt> responses, FirmwareInfo result) {
						Log.i(TAG, "inquireSupportCurrentTemperature getFirmwareInfo onDone result="
								+ result);
						if (result != null) {
							Log.i(TAG, "inquireSupportCurrentTemperature getFirmwareInfo onDone protocolVersion="
									+ result.protocolVersion);
							// v1.1.60 及以上的协议版本才传当前气温
							if (result.protocolVersion != null
									&& VersionUtils.versionCompare(result.protocolVersion, "v1.1.60") >= 0) {
								Log.i(TAG, "inquireSupportCurrentTemperature getFirmwareInfo onDone protocolVersion="
										+ result.protocolVersion + " 支持当前气温");
								doPush(lowTemps, highTemps, weatherCodes, currTemp, null);
								return;
							}
						}
						doPush(lowTemps, highTemps, weatherCodes, null, null);
					}

					@Override
					public void onUnsupported(BluetoothLeDevice leDevice, Conn conn, Cmd request,
											  List<Pkt> responses) {
						Log.w(TAG, "inquireSupportCurrentTemperature getFirmwareInfo onUnsupported");
						// 探路后显示不支持，肯定不支持当前气温，也不支持geo
						doPush(lowTemps, highTemps, weatherCodes, null, null);
					}

					@Override
					public void onFailure(BluetoothLeDevice leDevice, Conn conn, Cmd request,
							Throwable error) {
						if (error instanceof TimeoutException) {
							Log.w(TAG, "inquireSupportGeo getFirmwareCompatInfo onFailure: timeout");
							// 探路超时，那可能支持也可能不支持，继续下一步
							doPush(lowTemps, highTemps, weatherCodes, currTemp,null);
						} else {
							Log.e(TAG, "inquireSupportGeo getFirmwareCompatInfo onFailure", error);
							onPushError(error);
						}
					}
				});
	}


	/**
	 * 开始推送
	 * 
	 * @param geo 不传为默认的地址
	 */
	public void doPush(final int[] lowTemps, final int[] highTemps, final int[] weatherCodes,
					   final Integer currTemp, final String geo) {
		// Final step of the chain; a null currTemp or geo leaves that field out of the push.
		Log.i(TAG, "doPush currTemp=" + currTemp + " geo=" + geo);
		FunDo.with(this)
				.pushWeather(lowTemps, highTemps, weatherCodes, currTemp, geo)
				.enqueue(new Callback<Boolean>() {
					@Override
					public void onDone(BluetoothLeDevice leDevice, Conn conn, Cmd request, List<Pkt> responses, Boolean result) {
						Log.i(TAG, "doPush pushWeather onDone: result=" + result);
						dismissProgressDialog();
						// A null or false result counts as failure, so only an explicit true shows
						// success.
						if (result != null && result) {
							toast("推送成功");
						} else {
							toast("推送失败");
						}
					}

					@Override
					public void onUnsupported(BluetoothLeDevice leDevice, Conn conn, Cmd request, List<Pkt> responses) {
						Log.w(TAG, "doPush pushWeather onUnsupported");
						toast("推送失败：设备不支持");
						dismissProgressDialog();
					}

					@Override
					public void onFailure(BluetoothLeDevice leDevice, Conn conn, Cmd request, Throwable error) {
						if (error instanceof TimeoutException) {
							Log.w(TAG, "doPush pushWeather onFailure: timeout");
						} else {
							Log.e(TAG, "doPush pushWeather onFailure", error);
						}
						// Timeouts and other errors both end through onPushError, which also
						// dismisses the dialog.
						onPushError(error);
					}
				});
	}



	public void setUnBinder(Unbinder unBinder) {
		this.mUnBinder = unBinder;
	}

	@Override
	protected void onDestroy() {
		// Guard for the case where setUnBinder was never called.
		if (mUnBinder != null) {
			mUnBinder.unbind();
		}
		super.onDestroy();
	}

	/**
	 * Timeouts get a fixed message; any other error appends its getMessage text, which may be
	 * null.
	 */
	private void onPushError(Throwable error){
		dismissProgressDialog();
		if(error instanceof TimeoutException) {
			toast("推送失败：超时");
		} else {
			toast("推送失败：" + error.getMessage());
		}
	}

	/**
	 * 显示进度对话框
	 *
	 */
	private void showProgressDialog(int resId) {
		showProgressDialog(getString(resId));
	}

	/**
	 * 显示进度对话框
	 *
	 */
	private synchronized void showProgressDialog(CharSequence message) {
		// Created once and reused on later pushes; setCancelable(false) keeps the back key from
		// closing it while callbacks are pending.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(false);
		}
		progressDialog.setMessage(message);
		progressDialog.show();
	}

	/** 进度对话框是否显示 */
	private boolean progressDialogIsShowing() {
		return progressDialog != null && progressDialog.isShowing();
	}

	/** 取消进度对话框 */
	private synchronized void dismissProgressDialog() {
		// Only dismisses a dialog that is showing, so extra calls, or calls before any show, do
		// nothing.
		if (progressDialogIsShowing()) {
			progressDialog.dismiss();
		}
	}


	/** 组合天气推送指令 */
	private String makeWeatherPushRequestString(int lowTemp, int highTemp, int currTemp, int phenomenon, String geo) {
		// An empty location falls back to "CQ" before pinyin conversion.
		if (TextUtils.isEmpty(geo)) {
			geo = "CQ";
		}
		String timeStr = mSdf_yyyyMMdd.format(Calendar.getInstance().getTime());
		int weatherNo = -1;

		// Maps spinner positions 0 to 5 to device codes, e.g. position 3 gives 16; any other
		// position leaves -1.
		switch(phenomenon)
		{
			case 0:
				weatherNo = 32;
				break;
			case 1:
				weatherNo = 28;
				break;
			case 2:
				weatherNo = 26;
				break;
			case 3:
				weatherNo = 16;
				break;
			case 4:
				weatherNo = 20;
				break;
			case 5:
				weatherNo = 27;
				break;
		}

		com.valbelia.bluetooth.utils.Log.i(TAG, "synWeather: weather=[" + timeStr  +": " + weatherNo + " "+ lowTemp +"~" +  highTemp+" " + currTemp + "]");
		// Stays 0 if dayForWeek throws.
		int weekIndex = 0;
		try {
			weekIndex = Utils.dayForWeek(timeStr);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// If conversion fails, the location text is kept unconverted.
		try {
			geo = PinyinUtils.chineseToPinYinF(this, geo);
		} catch (Throwable throwable) {
			Log.w(TAG, "PinyinUtils.chineseToPinYinF", throwable);
		}
		StringBuilder builder = new StringBuilder()
				.append(geo)
				.append(";")
				.append(weekIndex)
				.append(",")
				.append(timeStr)
				.append(",")
				.append(lowTemp)
				.append(",")
				.append(highTemp)
				.append(",")
				.append(weatherNo);
		// Result shape is WEATHER;<geo>;<weekIndex>,<yyyy-MM-dd>,<low>,<high>,<code>; e.g. low -2,
		// high 8 and position 3 end in ",-2,8,16". currTemp only appears in the log line.
		return "WEATHER;" + builder.toString();
	}

	private String makeWeatherPushRequestStringNew(int lowTemp, int highTemp, int currTemp, int phenomenon) {
		String timeStr = mSdf_yyyyMMdd.format(Calendar.getInstance().getTime());
		com.valbelia.bluetooth.utils.Log.i(TAG, "synWeather: weather=[" + timeStr  +": " + phenomenon + " "+ lowTemp +"~" +  highTemp+" " + currTemp + "]");

		StringBuilder builder = new StringBuilder()
				.append(currTemp)
				.append(",")
				.append(lowTemp)
				.append("|")
				.append(highTemp)
				.append("|")
				.append(phenomenon);
		// Result shape is SETNEW,4,<curr>,<low>|<high>|<position>; e.g. curr 5, low -2, high 8 and
		// position 3 give "SETNEW,4,5,-2|8|3", with the raw spinner position rather than the
		// mapped code.
		return "SETNEW" + ",4,"+builder.toString();
	}

	/**
	 * Uses city and code from the "weather" preferences, and the arguments only for temperatures.
	 * tempMin, tempMax and temperatureStr come from String.valueOf on ints and are never empty, so
	 * the stored code and the date check are what decide which commands carry data.
	 */
	public void synWeather(int min, int max,int temperature) {
		String content = "";
		String cityCn = UTIL.readPre(BTNotificationApplication.getInstance(), "weather", "city");
		String time = mSdf_yyyyMMdd.format(Calendar.getInstance().getTime());
		String tempMin = String.valueOf(min);
		String tempMax = String.valueOf(max);
		String weatherCode = UTIL.readPre(BTNotificationApplication.getInstance(), "weather", "code");
		String temperatureStr = String.valueOf(temperature);

		com.valbelia.bluetooth.utils.Log.i(TAG, "synWeather: weather=[" + time + ": " + weatherCode + " " + tempMin + "~" + tempMax + " " + temperatureStr + "]");

		int weatherNo = 0;
		try {
			// weatherNo holds the dayForWeek result here, 0 if it throws.
			weatherNo = Utils.dayForWeek(time);
		} catch (Exception e) {
			weatherNo = 0;
			e.printStackTrace();
		}

		if (!TextUtils.isEmpty(tempMin) && !TextUtils.isEmpty(tempMax) && !TextUtils.isEmpty(weatherCode)) {
			try {
				cityCn = PinyinUtils.chineseToPinYinF(BTNotificationApplication.getInstance(), cityCn);
			} catch (BadHanyuPinyinOutputFormatCombination badHanyuPinyinOutputFormatCombination) {
				badHanyuPinyinOutputFormatCombination.printStackTrace();
			}
			content = cityCn + ";"
					+ weatherNo + ","
					+ time + ","
					+ tempMin + ","
					+ tempMax + ","
					+ WeatherCodeDesc.weatherCodeTransform(Integer.parseInt(weatherCode));
		}
		// Runs even when content stayed empty, in which case only the "WEATHER;" prefix is sent.
		send("WEATHER;", content);

		String today = Utils.setSimpleDateFormat("yyyy-MM-dd").format(new Date());
		//判断当前时间是否等于天气数据的时间,等于的话，将当前温度也发给固件
		if(today.equals(time)
				&& !TextUtils.isEmpty(temperatureStr)
				&& !TextUtils.isEmpty(tempMin) && !TextUtils.isEmpty(tempMax)
				&& !TextUtils.isEmpty(weatherCode)) {
			content = temperatureStr + "," + tempMin + "|" + tempMax
					+ "|" + (WeatherCodeDesc.toWatchCode4HeWeather(Utils.toint(weatherCode),true));
			send("SETNEW,4,",content);
		}
	}

	private void send(String cmd,String content) {
		String data = cmd + content;
		int length = data.length();
		byte[] bytes = data.getBytes();
		// The header carries the string length followed by a space, and the payload bytes are
		// passed separately.
		EXCDController.getInstance().send("KCT_PEDOMETER kct_pedometer 0 0 " + length + " ", bytes, true, false, 0);
		com.valbelia.bluetooth.utils.Log.e(TAG, "send = " + "KCT_PEDOMETER kct_pedometer 0 0 " + length + " " + data);
	}
}
