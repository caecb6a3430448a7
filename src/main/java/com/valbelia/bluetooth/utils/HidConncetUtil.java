/*
 * Connects and disconnects Bluetooth HID devices through a profile proxy that the adapter hands
 * over asynchronously. Requests made before the proxy arrives are queued in the pending lists, and
 * ServiceListener drains them once onServiceConnected supplies the proxy. mDeviceProfileMap
 * records which profile answers isConnected for each device; connect and disconnect edit it, and
 * the broadcast receiver updates it on bond and input-connection changes. Every read and write of
 * the proxy, the queues and the map happens under mLock, because the receiver and listener
 * callbacks run apart from the callers' threads. The constructor registers the receiver, so
 * destroy must be called once to unregister it and close the proxy.
 */
package com.valbelia.bluetooth.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@Deprecated
public class HidConncetUtil {

	private final static String TAG = "HidConncetUtil";

	/**
	 * Profile id passed to getProfileProxy and closeProfileProxy; both calls must use the same
	 * value.
	 */
	private final static int HID_PROFILE = 4;
	private final Context mContext;
	private final BluetoothAdapter mBluetoothAdapter;
	/**
	 * Read once from the app's own manifest; canHIDProfileConnect compares it with the device's
	 * SDK level.
	 */
	private final Integer targetSdkVersion;

	private BluetoothProfile mProxy;
	private BluetoothProfile.ServiceListener mServiceListener;

	private final Object mLock = new Object();
	/**
	 * 待连接的设备列表
	 */
	private final List<BluetoothDevice> mPendingConnectDevices = new ArrayList<>();
	/**
	 * 待断连的设备列表
	 */
	private final List<BluetoothDevice> mPendingDisconnectDevices = new ArrayList<>();
	/**
	 * profile实例列表
	 */
	private final HashMap<BluetoothDevice, BluetoothProfile> mDeviceProfileMap = new HashMap<>();

	/**
	 * 构造函数
	 * @param context Context
	 */
	public HidConncetUtil(Context context) {
		// Context 使用 applicationContext
		// 避免内存泄漏
		mContext = context.getApplicationContext();
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		targetSdkVersion = mContext.getApplicationInfo().targetSdkVersion;
		registerReceiver();
	}

	/**
	 * 销毁
	 */
	public void destroy() {
		// unregisterReceiver throws IllegalArgumentException if the receiver is not registered, so
		// destroy must run only once per instance.
		mContext.unregisterReceiver(broadcastReceiver);
		synchronized (mLock) {
			if (mProxy != null) {
				mBluetoothAdapter.closeProfileProxy(HID_PROFILE, mProxy);
			}
			mDeviceProfileMap.clear();
			mPendingDisconnectDevices.clear();
			mPendingConnectDevices.clear();
		}
	}

	/**
	 * 注册广播
	 */
	private void registerReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		// Must match the case label in onReceive exactly, or input-profile connection changes are
		// never handled.
		intentFilter.addAction("android.bluetooth.input.profile.action.CONNECTION_STATE_CHANGED");
		mContext.registerReceiver(broadcastReceiver, intentFilter);
	}


	/**
	 * 连接HID Profile
	 * @param profile profile
	 * @param device 设备
	 * @return 是否成功
	 */
	private static boolean HIDProfileConnect(BluetoothProfile profile, BluetoothDevice device) {
		Log.i(TAG, "HIDProfileConnect(" + device + ")");
		boolean ret = false;
		try {
			// Looks up connect on the proxy's runtime class. Any failure, such as a missing method
			// or a null result being unboxed, is caught, and the method returns false.
			Method connectMethod = profile.getClass().getDeclaredMethod("connect",
					BluetoothDevice.class);
			connectMethod.setAccessible(true);
			ret = (Boolean) connectMethod.invoke(profile, device);
		} catch (Exception e) {
			// 不处理
			Log.w(TAG, "HIDProfileConnect", e);
		}
		Log.i(TAG, "HIDProfileConnect(" + device + ") return: " + ret);
		return ret;
	}

	/**
	 * 断开HID Profile
	 * @param profile profile
	 * @param device 设备
	 * @return 是否成功
	 */
	private static boolean HIDProfileDisconnect(BluetoothProfile profile, BluetoothDevice device) {
		Log.i(TAG, "HIDProfileDisconnect(" + device + ")");
		boolean ret = false;
		try {
			// Same reflective pattern as HIDProfileConnect: any exception is logged and the result
			// stays false.
			Method disconnectMethod = profile.getClass()
					.getDeclaredMethod("disconnect", BluetoothDevice.class);
			disconnectMethod.setAccessible(true);
			ret = (Boolean) disconnectMethod.invoke(profile, device);
		} catch (Exception e) {
			Log.w(TAG, "HIDProfileConnect", e);
		}
		Log.i(TAG, "HIDProfileDisconnect(" + device + ") return: " + ret);
		return ret;
	}


	/**
	 * 连接HID设备，仅用于Android 8及以下
	 * Android 9以上需要用户手动操作连接
	 * @param device 设备
	 * @return 是否成功
	 */
	@Deprecated
	public boolean connect(BluetoothDevice device) {

		synchronized (mLock) {
			// The device is recorded before any check. While mProxy is still null this stores
			// null, so isConnected reports false until onServiceConnected or a connected broadcast
			// stores the proxy.
			mDeviceProfileMap.put(device, mProxy);

			// 连接HID不成功，通过广播方式进行处理
			if(!canHIDProfileConnect()) {
				Log.i(TAG, "connect(" + device + ") do not call HID connect");
				return false;
			}

			if (mProxy == null) {
				// Taking the device off the opposite queue lets the latest request win. For
				// example, disconnect followed by connect before the proxy arrives leaves only the
				// connect queued.
				mPendingDisconnectDevices.remove(device);
				mPendingConnectDevices.add(device);
				// Only one proxy request is outstanding at a time. Later calls only queue their
				// device, and the listener drains the whole queue at once.
				if (mServiceListener == null) {
					// 使用ServiceListener获取proxy
					mServiceListener = new ServiceListener();
					mBluetoothAdapter.getProfileProxy(mContext, mServiceListener, HID_PROFILE);
				}
				// True here means the request was queued, not that the device connected.
				return true;
			} else {
				// An already connected device returns true without calling connect through
				// reflection.
				if (mProxy.getConnectionState(device) == BluetoothProfile.STATE_CONNECTED) {
					return true;
				} else {
					return HIDProfileConnect(mProxy, device);
				}
			}
		}
	}

	/**
	 * 断开HID设备，仅用于Android 8及以下
	 * Android 9以上需要用户手动操作断连
	 * @param device 设备
	 * @param is8Down 未使用
	 * @return 是否成功
	 */
	@Deprecated
	public boolean disconnect(BluetoothDevice device, boolean is8Down) {

		synchronized (mLock) {
			// 设备未绑定，直接判断成功
			if (device.getBondState() == BluetoothDevice.BOND_NONE) {
				mDeviceProfileMap.remove(device);
				return true;
			}

			if (mProxy == null) {
				mDeviceProfileMap.remove(device);
				mPendingConnectDevices.remove(device);
				mPendingDisconnectDevices.add(device);
				if (mServiceListener == null) {
					// 使用ServiceListener获取proxy
					mServiceListener = new ServiceListener();
					mBluetoothAdapter.getProfileProxy(mContext, mServiceListener, HID_PROFILE);
				}
				return true;
			} else {
				// 如果断开返回值失败，则profile列表中移除设备
				boolean ret = HIDProfileDisconnect(mProxy, device);
				// On success the entry is kept; the later STATE_DISCONNECTED broadcast removes it.
				if (!ret) {
					mDeviceProfileMap.remove(device);
				}
				return ret;
			}
		}
	}

	@Deprecated
	public boolean disConnect(BluetoothDevice device) {
		return disconnect(device, true);
	}

	/**
	 * 判断设备是否绑定
	 * @param device 设备
	 * @return true 绑定
	 */
	public boolean isBonded(BluetoothDevice device) {
		return device.getBondState() == BluetoothDevice.BOND_BONDED;
	}

	/**
	 * 判断设备是否连接
	 * @param device 设备
	 * @return 是否连接
	 */
	public boolean isConnected(BluetoothDevice device) {
		synchronized (mLock) {
			BluetoothProfile profile = mDeviceProfileMap.get(device);
			// Devices never passed to connect, or removed by a broadcast or a disconnect, report
			// false without querying any profile.
			if(profile == null) return false;

			return profile.getConnectionState(device) == BluetoothProfile.STATE_CONNECTED;
		}
	}

	private boolean canHIDProfileConnect() {
		/*
			Android 9 以上不支持通过 bluetoothHidProfileProxy.connect()主动连接
		 */
		if (android.os.Build.VERSION.SDK_INT >= 28) {
			// Returns false only when both the device and the app's target SDK are at least 28. A
			// device on SDK 29 with an app targeting 27 still gets true.
			if (targetSdkVersion != null && targetSdkVersion >= 28) {
				Log.w(TAG, "Android 9 do not support connect HID programmatically");
				return false;
			}
		}
		return true;
	}

	/************ 广播接收器 ************/

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A null action is ignored, so the switch never runs on null.
			if (action == null) return;

			switch (action) {
				case BluetoothDevice.ACTION_BOND_STATE_CHANGED: {
					// 配对绑定状态变化
					BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					// Missing extras default to -1, which bondState2Str logs as BOND_unknown.
					int preBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE,
							-1);
					int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
					Log.i(TAG, action + " " + device + " [" + preBondState + "]" + bondState2Str(preBondState) + " -> ["
							+ bondState + "]" + bondState2Str(bondState));
					if (bondState == BluetoothDevice.BOND_NONE) {
						// 取消绑定时需要清理map
						synchronized (mLock) {
							mDeviceProfileMap.remove(device);
						}
					}
				}
				break;
				case "android.bluetooth.input.profile.action.CONNECTION_STATE_CHANGED": {
					// profile连接状态变化
					BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					int prevConnState = intent.getIntExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, -1);
					int connState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
					Log.i(TAG, action + " " + device + " [" + prevConnState + "]" + connState2Str(prevConnState) + " -> ["
							+ connState + "]" + connState2Str(connState));
					if (connState == BluetoothProfile.STATE_DISCONNECTED) {
						// 断连时需要清理map
						synchronized (mLock) {
							mDeviceProfileMap.remove(device);
						}
					} else if (connState == BluetoothProfile.STATE_CONNECTED) {
						// 连接成功时需要更新map
						synchronized (mLock) {
							// Only devices already registered through connect are updated. This
							// fills in the proxy for entries stored as null while the proxy was
							// pending.
							if (mDeviceProfileMap.containsKey(device)) {
								mDeviceProfileMap.put(device, mProxy);
							}
						}
					}
				}
				break;
				default:
					break;
			}
		}

		private String connState2Str(int state) {
			String str;
			switch (state) {
				case BluetoothProfile.STATE_CONNECTED:
					str = "STATE_CONNECTED";
					break;
				case BluetoothProfile.STATE_CONNECTING:
					str = "STATE_CONNECTING";
					break;
				case BluetoothProfile.STATE_DISCONNECTED:
					str = "STATE_DISCONNECTED";
					break;
				case BluetoothProfile.STATE_DISCONNECTING:
					str = "STATE_DISCONNECTING";
					break;
				default:
					str = "STATE_unknown";
					break;
			}
			return str;
		}

		private String bondState2Str(int state) {
			String str;
			switch (state) {
				case BluetoothDevice.BOND_BONDED:
					str = "BOND_BONDED";
					break;
				case BluetoothDevice.BOND_BONDING:
					str = "BOND_BONDING";
					break;
				case BluetoothDevice.BOND_NONE:
					str = "BOND_NONE";
					break;
				default:
					str = "BOND_unknown";
					break;
			}
			return str;
		}

	};


	/********** ServiceListener注册器 **********/
	private class ServiceListener implements BluetoothProfile.ServiceListener {

		@Override
		public void onServiceConnected(int profile, BluetoothProfile proxy) {
			synchronized (mLock) {
				// Stored first so the pending requests below and later connect calls all use this
				// proxy.
				mProxy = proxy;

				// 处理待连接设备列表
				for (BluetoothDevice device : mPendingConnectDevices) {
					mDeviceProfileMap.put(device, mProxy);
					// Devices that connected while the proxy was pending are mapped without a
					// second connect call.
					if (mProxy.getConnectionState(device) != BluetoothProfile.STATE_CONNECTED) {
						HIDProfileConnect(mProxy, device);
					}
				}
				// The queues are cleared after being drained so no request is replayed if the
				// service connects again.
				mPendingConnectDevices.clear();

				// 处理待断连设备列表
				for (BluetoothDevice device : mPendingDisconnectDevices) {
					// Removing the map entry first makes isConnected report false even if the
					// reflective disconnect fails.
					mDeviceProfileMap.remove(device);
					HIDProfileDisconnect(mProxy, device);
				}
				mPendingDisconnectDevices.clear();
			}
		}

		@Override
		public void onServiceDisconnected(int profile) {
			synchronized (mLock) {
				mProxy = null;
				// Clearing the listener lets the next connect or disconnect request a fresh proxy.
				// Until then, requests queue again because mProxy is null.
				mServiceListener = null;
			}
		}
	}

}
