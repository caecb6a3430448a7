/*
 * Drives a Bluetooth link, over SPP or GATT, through connecting, initializing, sending,
 * disconnecting and waiting to reconnect, as a message-driven state machine. Public calls only
 * queue request messages. The current state handles each one, usually by setting a follow-up
 * message and transitioning, and BaseState.exit posts that follow-up so the next state does the
 * physical-layer work. Callbacks from the SppController or GattController are turned back into
 * messages such as MSG_CONNECTED or MSG_DISCONNECTED, and outcomes are reported to the
 * LorvevelStateListener. connect() must be called before anything that reads mLinkParam.
 */
package com.lorvevel.liblinker.statemachine;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Build;
import android.os.Message;
import android.os.SystemClock;

import com.lorvevel.liblinker.model.GattLinkParam;
import com.lorvevel.liblinker.model.LinkParam;
import com.lorvevel.liblinker.physical.AbstractPhysical;
import com.lorvevel.liblinker.physical.gatt.GattController;
import com.lorvevel.liblinker.physical.gatt.GattListener;
import com.lorvevel.liblinker.physical.spp.SppController;
import com.lorvevel.liblinker.physical.spp.SppListener;
import com.lorvevel.liblogger.LorvevelLogger;

public class LorvevelStateMachine extends StateMachine{
	private static String TAG = "LorvevelStateMachine";

	/**
	 * Values 0 to 5 are requests: MSG_RESET comes from error callbacks and the rest from the
	 * public methods. Values from 11 up are follow-ups and physical-layer events handled inside
	 * the states.
	 */
	private static final int MSG_RESET = 0;
	private static final int MSG_CONNECT = 1;
	private static final int MSG_DISCONNECT = 2;
	private static final int MSG_INITIALIZE = 3;
	private static final int MSG_SEND_DATA = 4;
	private static final int MSG_CHECK_READY = 5;
	
	private static final int MSG_CONNECTING = 11;
	private static final int MSG_CONNECTED = 12;
	private static final int MSG_DISCONNECTING = 21;
	private static final int MSG_DISCONNECTED = 22;
	private static final int MSG_INITIALIZING = 31;
	private static final int MSG_INITIALIZED = 32;
	
	private static final int MSG_CHECKING_READY = 51;
	
	private State mDisconnectedState = new DisconnectedState();
	private State mConnectingState = new ConnectingState();
	private State mConnectedState = new ConnectedState();
	private State mInitializingState = new InitializingState();
	private State mCheckReadyState = new CheckReadyState();
	private State mDisconnectingState = new DisconnectingState();

	/**
	 * Shared by all states. Only an SppController or a GattController gets a callback listener,
	 * and the GATT callbacks cast it to GattController.
	 */
	private AbstractPhysical mPhysical;

	/**
	 * Set by connect() and read by ConnectingState and the GATT callbacks; it is null until
	 * connect() is first called.
	 */
	private LinkParam mLinkParam;
	private LorvevelStateListener mListener;
	private LorvevelLogger gLogger = LorvevelLogger.getInstance();

	@Override
	protected void onHalting() {
		// Wakes any thread waiting on this machine's monitor once it halts.
		gLogger.d(TAG, "halting");
		synchronized (this) {
			this.notifyAll();
		}
	}

	/**
	 * Retry bound shared by ConnectingState and DisconnectingState; with 2, open() and close() are
	 * each tried at most 3 times per visit.
	 */
	private int mMaxRetryCount = 2;

	public LinkParam getLinkParam() {
		return mLinkParam;
	}

	/**
	 * Registers every state with no parent, starts in Disconnected and hooks the listener that
	 * matches the physical type; start() runs last, after every state and listener is in place.
	 */
	public LorvevelStateMachine(String name, AbstractPhysical physical, LorvevelStateListener listener) {
		super(name);
		mPhysical = physical;
		mListener = listener;

		addState(mDisconnectedState, null);
		addState(mConnectingState, null);
		addState(mConnectedState, null);
		addState(mInitializingState, null);
		addState(mDisconnectingState, null);
		addState(mCheckReadyState, null);

		setInitialState(mDisconnectedState);

		if (SppController.class.isInstance(physical)) {
			((SppController) physical).addSppStateListener(TAG, mSppListener);
		} else if (GattController.class.isInstance(physical)) {
			((GattController) physical).addGattStateListener(TAG, mGattListener);
		}

		start();
	}

	/**
	 * Stores the parameters before queuing MSG_CONNECT, because ConnectingState reads mLinkParam
	 * when it opens the link. Like the other public commands, it returns true once the message is
	 * queued, whatever the outcome; results arrive through the listener.
	 */
	public boolean connect(LinkParam param) {
		gLogger.d(TAG, "connect()");
		mLinkParam = param;
		sendMessage(MSG_CONNECT);
		return true;
	}

	/**
	 * Handled only in ConnectedState; every other state ignores MSG_INITIALIZE.
	 */
	public boolean init() {
		gLogger.d(TAG, "init()");
		sendMessage(MSG_INITIALIZE);
		return true;
	}

	/**
	 * Has no effect in DisconnectedState. From Connecting, Connected or Initializing it leads to
	 * DisconnectingState, and from CheckReadyState it goes straight to Disconnected.
	 */
	public boolean disconnect() {
		gLogger.d(TAG, "disconnect()");
		sendMessage(obtainMessage(MSG_DISCONNECT));
		return true;
	}

	/**
	 * Only DisconnectedState reacts, by moving to CheckReadyState, which starts watching for the
	 * device to become connectable; a ready callback then queues MSG_CONNECT.
	 */
	public boolean reconnect() {
		gLogger.d(TAG, "reconnect()");
		sendMessage(MSG_CHECK_READY);
		return true;
	}

	public boolean send(byte[] data) {
		gLogger.d(TAG, "send()");
		// The array is passed as-is and written only in ConnectedState; in any other state it
		// reaches the default branch and is dropped.
		Message msg = new Message();
		msg.what = LorvevelStateMachine.MSG_SEND_DATA;
		msg.obj = data;
		sendMessage(msg);
		return true;
	}

	/**
	 * _exitMsgID names the message the next state should start with, and _retry counts attempts
	 * within one visit; enter() clears both so each visit starts fresh.
	 */
	class BaseState extends State {

		protected String _stateName = "BaseState";
		protected int _retry = 0;
		protected int _exitMsgID = -1;
		@Override
		public void enter() {
			gLogger.d(TAG, "enter " + _stateName);
			_exitMsgID = -1;
			_retry = 0;
		}

		@Override
		public void exit() {
			gLogger.d(TAG, "exit " + _stateName);
			// queue the follow-up message for the state being entered
			if (_exitMsgID >= 0) {
				gLogger.d(TAG, "sendMessage " + _exitMsgID);
				sendMessage(LorvevelStateMachine.this.obtainMessage(_exitMsgID));
			}
		}
	}

	/**
	 * Idle state, and also where a finished disconnect lands, since the MSG_DISCONNECTED follow-up
	 * triggers onDisconnected.
	 */
	class DisconnectedState extends BaseState {

		public DisconnectedState() {
			_stateName = "DisconnectedState";
		}

		@Override
		public boolean processMessage(Message msg) {
			gLogger.d(TAG, _stateName + " message: " + msg.what);
			// A positive _exitMsgID means a transition was already requested, so new messages are
			// deferred rather than handled here; every state uses this same guard.
			if (_exitMsgID > 0) {
				deferMessage(msg);
				return HANDLED;
			}
			switch (msg.what) {
				case MSG_CONNECT:
					_exitMsgID = MSG_CONNECTING;
					transitionTo(mConnectingState);//->ConnectingState
					break;
				case MSG_DISCONNECTED:
					// Runs every time MSG_DISCONNECTED arrives here, even if no connectable check
					// was started.
					mPhysical.stopCheckConnectable();
					mListener.onDisconnected();
					break;
				case MSG_CHECK_READY:
					_exitMsgID = MSG_CHECKING_READY;
					transitionTo(mCheckReadyState);
					break;
				default:
					break;
			}
			return HANDLED;
		}
	}

	/**
	 * Entered with MSG_CONNECTING as the follow-up; after open() returns zero, the state waits for
	 * the physical layer's MSG_CONNECTED.
	 */
	class ConnectingState extends BaseState {

		public ConnectingState() {
			_stateName = "ConnectingState";
		}

		@Override
		public boolean processMessage(Message msg) {
			gLogger.d(TAG, _stateName + " message: " + msg.what);
			if (_exitMsgID > 0) {
				deferMessage(msg);
				return HANDLED;
			}
			switch (msg.what) {
				case MSG_CONNECTING:
					gLogger.d(TAG, "mPhysical.open() type = " + mLinkParam.getLinkType().toString());
					// A nonzero result tries open() again 100 ms later, mMaxRetryCount times at most
					// as DisconnectingState does with close(); then the failure is reported and the
					// machine goes back to Disconnected.
					int ret = mPhysical.open(mLinkParam);
					// With mMaxRetryCount 2, failures at _retry 0 and 1 requeue. The third failure
					// reports onFailed and returns to Disconnected with no follow-up, so
					// onDisconnected is not called.
					if (ret != 0 && _retry < mMaxRetryCount) {
						_retry++;
						// Blocks the thread running processMessage for the delay, so no other
						// message is handled meanwhile.
						SystemClock.sleep(100);
						sendMessage(obtainMessage(MSG_CONNECTING));
					} else if (ret != 0) {
						mListener.onFailed(ret);
						transitionTo(mDisconnectedState);
					}
					break;
				case MSG_CONNECTED:
					_exitMsgID = MSG_CONNECTED;
					transitionTo(mConnectedState);
					break;
				case MSG_DISCONNECT:
					_exitMsgID = MSG_DISCONNECTING;
					transitionTo(mDisconnectingState);
					break;
				case MSG_DISCONNECTED:
					_exitMsgID = MSG_DISCONNECTED;
					transitionTo(mDisconnectedState);
					break;
				default:
					break;
			}
			return HANDLED;
		}
	}

	/**
	 * Only state that writes data; it receives MSG_CONNECTED and MSG_INITIALIZED as follow-ups and
	 * reports them to the listener.
	 */
	class ConnectedState extends BaseState {

		public ConnectedState() {
			_stateName = "ConnectedState";
		}

		@Override
		public boolean processMessage(Message msg) {
			gLogger.d(TAG, _stateName + " message: " + msg.what);
			if (_exitMsgID > 0) {
				deferMessage(msg);
				return HANDLED;
			}
			switch (msg.what) {
				case MSG_CONNECTED:
					mListener.onConnected();
					break;
				case MSG_INITIALIZED:
					mListener.onInitialized();
					break;
				case MSG_SEND_DATA:
					byte[] data = (byte[])msg.obj;
					mPhysical.write(data);
					break;
				case MSG_INITIALIZE:
					_exitMsgID = MSG_INITIALIZING;
					// Besides MSG_INITIALIZING being posted on exit, the request itself is
					// deferred; InitializingState has no case for MSG_INITIALIZE, so only
					// MSG_INITIALIZING starts init().
					deferMessage(msg);
					transitionTo(mInitializingState);
					break;
				case MSG_DISCONNECT:
					_exitMsgID = MSG_DISCONNECTING;
					transitionTo(mDisconnectingState);
					break;
				case MSG_DISCONNECTED:
					_exitMsgID = MSG_DISCONNECTED;
					transitionTo(mDisconnectedState);
					break;
				default:
					break;
			}
			return HANDLED;
		}
	}

	class InitializingState extends BaseState {

		public InitializingState() {
			_stateName = "InitializingState";
		}

		@Override
		public boolean processMessage(Message msg) {
			gLogger.d(TAG, _stateName + " message: " + msg.what);
			if (_exitMsgID > 0) {
				deferMessage(msg);
				return HANDLED;
			}
			switch (msg.what) {
			case MSG_INITIALIZING:
				int ret = mPhysical.init();
				// On failure it goes back to Connected without a follow-up, so onInitialized is
				// not called. On success it waits for MSG_INITIALIZED, posted by the SPP
				// initialized callback or the GATT notification callback.
				if (ret != 0) {
					mListener.onFailed(ret);
					transitionTo(mConnectedState);
				}
				break;
			case MSG_INITIALIZED:
				_exitMsgID = MSG_INITIALIZED;
				transitionTo(mConnectedState);
				break;
			case MSG_DISCONNECT:
				_exitMsgID = MSG_DISCONNECTING;
				transitionTo(mDisconnectingState);
				break;
			// Losing the link during initialization goes to CheckReadyState, not to Disconnected.
			case MSG_DISCONNECTED:
				_exitMsgID = MSG_DISCONNECTED;
				transitionTo(mCheckReadyState);
				break;
			default:
				break;
			}
			return HANDLED;
		}
	}

	/**
	 * Waits for the physical layer to report the device connectable; every path out of this state
	 * calls stopCheckConnectable first.
	 */
	class CheckReadyState extends BaseState {

		public CheckReadyState() {
			_stateName = "CheckReadyState";
		}

		@Override
		public boolean processMessage(Message msg) {
			gLogger.d(TAG, _stateName + " message: " + msg.what);
			if (_exitMsgID > 0) {
				deferMessage(msg);
				return HANDLED;
			}
			switch (msg.what) {
				case MSG_CHECKING_READY:
					mPhysical.startCheckConnectable();
					break;
				// Posted by an SPP or GATT error callback while this state is current; returns to
				// Disconnected without notifying onDisconnected.
				case MSG_RESET:
					mPhysical.stopCheckConnectable();
					transitionTo(mDisconnectedState);
					break;
				// Posted by a ready-to-reconnect callback or by connect(); the GATT callback
				// updates mLinkParam's address first.
				case MSG_CONNECT:
					mPhysical.stopCheckConnectable();
					_exitMsgID = MSG_CONNECTING;
					transitionTo(mConnectingState);
					break;
				case MSG_DISCONNECT:
					mPhysical.stopCheckConnectable();
					_exitMsgID = MSG_DISCONNECTED;
					transitionTo(mDisconnectedState);
				default:
					break;
			}
			return HANDLED;
		}
	}

	class DisconnectingState extends BaseState {

		public DisconnectingState() {
			_stateName = "DisconnectingState";
		}

		@Override
		public boolean processMessage(Message msg) {
			gLogger.d(TAG, _stateName + " message: " + msg.what);
			if (_exitMsgID > 0) {
				deferMessage(msg);
				return HANDLED;
			}
			switch (msg.what) {
				case MSG_DISCONNECTING:
					// _retry counts close() calls whether they succeed or not. Failures at 0, 1
					// and 2 requeue; the next MSG_DISCONNECTING sees 3 > 2 and forces Disconnected
					// with a MSG_DISCONNECTED follow-up, so onDisconnected is still reported.
					// After a zero result nothing is requeued, and the state waits for the
					// physical MSG_DISCONNECTED.
					if (_retry > mMaxRetryCount) {
						_exitMsgID = MSG_DISCONNECTED;
						transitionTo(mDisconnectedState);
					} else {
						int ret = mPhysical.close();
						if (ret != 0) {
							SystemClock.sleep(100);
							sendMessage(obtainMessage(MSG_DISCONNECTING));
						}
						_retry++;
					}
					break;
				case MSG_DISCONNECTED:
					_exitMsgID = MSG_DISCONNECTED;
					transitionTo(mDisconnectedState);
					break;
				default:
					break;
			}
			return HANDLED;
		}
	}

	/**
	 * Turns SPP state callbacks into messages; received data and waiting notices go straight to
	 * the listener without passing through any state.
	 */
	public SppListener mSppListener = new SppListener() {

		@Override
		public void onSppDataReceived(byte[] data) {
			mListener.onDataReceived(data);
		}

		@Override
		public void onSppConnected() {
			gLogger.d(TAG, "onSppConnected");
			sendMessage(obtainMessage(MSG_CONNECTED));
		}

		@Override
		public void onSppInitialized() {
			gLogger.d(TAG, "onSppInitialized");
			sendMessage(obtainMessage(MSG_INITIALIZED));
		}

		@Override
		public void onSppDisconnected() {
			gLogger.d(TAG, "onSppDisconnected");
			sendMessage(obtainMessage(MSG_DISCONNECTED));
		}

		@Override
		public void onSppError(int error) {
			gLogger.d(TAG, "onSppError: "+ error);
			// Matches the current state by its name string; the error is reported to the listener
			// in every state, but only CheckReadyState is reset.
			if (getCurrentState().getName().equals("CheckReadyState")) {
				sendMessage(obtainMessage(MSG_RESET));
			}
			mListener.onFailed(error);
		}

		@Override
		public void onSppWaitingReady() {
			gLogger.d(TAG, "onSppWaitingReady");
			mListener.onWaitingConnectable();
		}

		@Override
		public void onSppReadyToReconnect() {
			gLogger.d(TAG, "onSppReadyToReconnect");
			sendMessage(obtainMessage(MSG_CONNECT));
		}
	};

	/**
	 * GATT setup runs as a chain: services discovered, then optional priority and MTU, then
	 * initTxRx, and finally the notification-state change posts MSG_INITIALIZED.
	 */
	public GattListener mGattListener = new GattListener() {

		@Override
		public void onGattConnected(BluetoothGatt gatt) {
			gLogger.d(TAG, "onGattConnected");
			sendMessage(obtainMessage(MSG_CONNECTED));
		}

		@Override
		public void onGattDisconnected(BluetoothGatt gatt) {
			gLogger.d(TAG, "onGattDisconnected");
			sendMessage(obtainMessage(MSG_DISCONNECTED));
		}

		@Override
		public void onGattTaskTimeout(BluetoothGatt gatt, String task, int error) {
			gLogger.d(TAG, "onGattTaskTimeout: " + task);
			// Reports the fixed code 3020 rather than the callback's error, and does not change
			// state.
			mListener.onFailed(3020);
		}

		@Override
		public void onGattFailed(BluetoothGatt gatt, String task, int error) {
			gLogger.d(TAG, "onGattFailed: " + error);
			if (getCurrentState().getName().equals("CheckReadyState")) {
				sendMessage(obtainMessage(MSG_RESET));
			}
			mListener.onFailed(error);
		}

		@Override
		public void onGattServicesDiscovered(BluetoothGatt gatt, int status) {
			gLogger.d(TAG, "onGattServicesDiscovered");
			// Both casts require a GATT physical layer and a GattLinkParam passed to connect();
			// any other type throws ClassCastException.
			GattController gattController = (GattController)mPhysical;
			GattLinkParam gattLinkParam = (GattLinkParam)mLinkParam;
			// Above LOLLIPOP it requests a priority (only when positive) and an MTU, and initTxRx
			// then follows from onGattMtuChanged; older levels go straight to initTxRx.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
				if (gattLinkParam.getConnPriority() > 0) {
					gattController.setConnectionPriority(gattLinkParam.getConnPriority());
				}
				gattController.setMtu(gattLinkParam.getMtu());
			} else {
				gattController.initTxRx();
			}
		}

		@Override
		public void onGattMtuChanged(BluetoothGatt gatt, int mtu, int status) {
			gLogger.d(TAG, "onGattMtuChanged: " + mtu);
			mListener.onMtuChanged(mtu);
			GattController gattController = (GattController)mPhysical;
			gattController.initTxRx();
		}

		@Override
		public void onGattNotificationStateChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean enable, int status) {
			gLogger.d(TAG, "onGattNotificationStateChanged");
			// Posted whatever the enable flag or status; only InitializingState and ConnectedState
			// act on MSG_INITIALIZED.
			sendMessage(MSG_INITIALIZED);
		}

		@Override
		public void onGattCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			gLogger.d(TAG, "onGattCharacteristicChanged");
			mListener.onDataReceived(characteristic.getValue());
		}

		@Override
		public void onGattWaitingReady() {
			gLogger.d(TAG, "onGattWaitingReady");
			mListener.onWaitingConnectable();
		}

		@Override
		public void onGattReadyToReconnect(String address) {
			gLogger.d(TAG, "onGattReadyToReconnect");
			// The stored address is updated before MSG_CONNECT, so ConnectingState opens the
			// address just reported.
			mLinkParam.updateLinkAddress(address);
			sendMessage(obtainMessage(MSG_CONNECT));
		}
	};
}
