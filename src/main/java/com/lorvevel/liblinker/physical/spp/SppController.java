/*
 * Manages one RFCOMM socket to a remote Bluetooth device and reports its events through the shared
 * SppListenerMgr. open() connects the socket, and init() then takes its streams and starts a
 * reader thread that passes every chunk it receives to the listeners; write() sends bytes and
 * close() stops the reader and releases the streams and socket. Callers must call open() before
 * init(), because init() uses the adapter and link parameter that open() stores and the socket
 * that doConnect() created. startCheckConnectable() starts a separate timer that polls the A2DP
 * profile every 3 seconds and counts failures against a limit of 80. A one-shot timer resets that
 * count after 6 seconds. mFlowLock guards the socket, the streams, the reader and both timers.
 */
package com.lorvevel.liblinker.physical.spp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.lorvevel.liblinker.model.LinkParam;
import com.lorvevel.liblinker.model.SppLinkParam;
import com.lorvevel.liblinker.physical.AbstractPhysical;
import com.lorvevel.libutils.Converter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

public class SppController extends AbstractPhysical {

	private BluetoothAdapter		 mBluetoothAdapter = null;
	private BluetoothSocket 		 mbsSocket         = null;
	private ConnectedThread          mConnectedThread;
	private InputStream              mInStream         = null;
	private OutputStream             mOutStream 	    = null;
	 Context mCtx;
	private static final 	String TAG          = SppController.class.getSimpleName();
    private Handler mMainHandler = new Handler(Looper.getMainLooper());
    
	/**
	 * Guards the socket, the streams, the reader thread and both timers. The synchronized methods
	 * take the object monitor first and then this lock.
	 */
	private Object mFlowLock = new Object();
	private static final int  TIME_CHECK_PROFILE = 3000;
	/**
	 * Limit for mConnectionErrorCounter. With a poll every 3000 ms, 80 failed polls add up to
	 * about 240 seconds without the A2DP profile connecting.
	 */
	private static final int  MAX_CONNECTION_ERROR = 80;
	private Timer mTimerForCheckProfile;
	private Timer mTimerForConnectionError;
	/**
	 * Raised by each failed poll, and by each restart of polling while the stability timer still
	 * exists. Only that timer's task sets it back to 0.
	 */
	private int mConnectionErrorCounter = 0;
	
	/**
	 * Set true only after a socket connects. Connect or init failures and doDisconnect() clear it,
	 * and isOpened() reports it.
	 */
	boolean mIsConnected;
	SppLinkParam mSppLinkParam;

	private SppListenerMgr mSppListenerMgr = SppListenerMgr.getInstance();
	
	public SppController(Context ctx) {
		super();
		this.mCtx          	  = ctx;
 
	}

	public void addSppStateListener(String addr, SppListener l){
    	mSppListenerMgr.addListener(addr, l);
	  }

	public void removeSppStateListener(String addr) {
		mSppListenerMgr.removeListener(addr);
	}

	@Override
	public  synchronized int open(LinkParam linkParam) {
        // Every early rejection returns 2002. Otherwise the result is doConnect()'s, which is 0 or
        // 2004.
        int r = 2002;

        if (linkParam == null) {
        	gLogger.e(TAG, "address is invalid");
        	return r;
        }
		gLogger.d(TAG, "open: " + linkParam.getLinkAddress());
        // Any other LinkParam subtype throws ClassCastException here. The stored parameter later
        // supplies the address and UUID for init(), createRfcomm() and close().
        mSppLinkParam = (SppLinkParam)linkParam;
        
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null || linkParam.getLinkAddress() == null) {
        	gLogger.e(TAG,"BluetoothAdapter not initialized or invalid parameter.");
        	return r;
        }
        if(!mBluetoothAdapter.isEnabled()) {
        	gLogger.e(TAG, "mBluetoothAdapter is not enable." );
        	return r;
        }
        
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(linkParam.getLinkAddress());
        if (device == null) {
        	gLogger.e(TAG, "Device not found.  Unable to connect.");
        	return r;
        }
        r = doConnect(device);       
		return r;	
	}

	@Override
	public int init() {
        // Returns 2003 when the device lookup fails or no connection is open, otherwise doInit()'s
        // 0 or 2004. It relies on mBluetoothAdapter and mSppLinkParam, which an earlier open()
        // sets.
        int r = 2003;

        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mSppLinkParam.getLinkAddress());
        if (device == null) {
        	gLogger.e(TAG, "Device not found.  Unable to connect.");
        	return r;
        }
        if(!isOpened())
        {
        	gLogger.e(TAG, "not connected." );
        	return r;
        }
        r = doInit(device);       
		return r;
	}	
	
	@Override
	public synchronized int close() {
		gLogger.d(TAG, "close()");
        stopConnectedThread();
        return doDisconnect();
	}

	@Override
	public boolean isOpened() {
		return mIsConnected;
	} 
	
	@Override
	public int write(byte[] arg) {
		gLogger.d(TAG, "write: " + Converter.byte2HexStr(arg));
		// Stays 1 when the write throws, including when mOutStream is still null before init().
		// Any failure closes the link.
		int r = 1;
		synchronized(mFlowLock) {
			try {
					mOutStream.write(arg);
					r = 0;
			} catch (Exception e) {
				gLogger.e(TAG, "IOException" + e.getMessage());
				// close() is called after mFlowLock is released, since close() takes the object
				// monitor before mFlowLock.
			}
		}
		if (r != 0) {
			close();
		}
 		   
		return r;
	}

	@Override
	public void startCheckConnectable() {
		gLogger.d(TAG, "startCheckConnectable");
		synchronized(mFlowLock) {
			
			// Restarting cancels any running poll timer, so only one timer polls at a time.
			if (mTimerForCheckProfile != null) {
				mTimerForCheckProfile.cancel();
				mTimerForCheckProfile = null;
			}
			// If the stability timer has not fired yet (it started under 6 s ago), this restart
			// counts as one more error.
			if (mTimerForConnectionError != null) {
				gLogger.d(TAG, "mConnectionErrorCounter = " + mConnectionErrorCounter);
				mConnectionErrorCounter ++;
			}
			
			// Once 80 errors have built up, polling does not restart and listeners get error 2002
			// at once.
			if (mConnectionErrorCounter < MAX_CONNECTION_ERROR)
			{
				mSppListenerMgr.onSppWaitingReady();
				mTimerForCheckProfile = new Timer();
				// The first check runs after 3000 ms and then every 3000 ms, on the Timer's own
				// thread.
				mTimerForCheckProfile.schedule(new CheckProfileTask(), TIME_CHECK_PROFILE, TIME_CHECK_PROFILE);
			}
			else
			{
				mSppListenerMgr.onSppError(2002);
			}
		}
	}

	@Override
	public void stopCheckConnectable() {
		gLogger.d(TAG, "stopCheckConnectable");
		synchronized(mFlowLock) {
			if (mTimerForCheckProfile != null) {
				mTimerForCheckProfile.cancel();
				mTimerForCheckProfile = null;
			}
		}
	}
	
	class CheckProfileTask extends TimerTask
	{
		@Override
		public void run()
		{
			// A missing or disabled adapter skips this tick without counting an error, so polling
			// keeps waiting while Bluetooth is off.
			if ((mBluetoothAdapter == null) || !mBluetoothAdapter.isEnabled())
			{
				return;
			}
			gLogger.d(TAG, "mConnectionErrorCounter = " + mConnectionErrorCounter);
			gLogger.d(TAG, "MAX_CONNECTION_ERROR = " + MAX_CONNECTION_ERROR);
			if (mConnectionErrorCounter >= MAX_CONNECTION_ERROR)
			{
				//connection error timeout, cancel this timer, tell up-layer
				gLogger.d(TAG, "Connection Timeout!!");
				stopCheckConnectable();
				mSppListenerMgr.onSppError(2002);
			}
			else
			{
				gLogger.d(TAG, "checking profile");
				// Checks A2DP's connection state, not the SPP socket. The link is reported ready
				// only once that profile is connected.
				int result = mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP);
				gLogger.d(TAG, "profile state: " + result);
				if (result == BluetoothProfile.STATE_CONNECTED)
				{
					// Polling stops before the 1 s pause so no further tick runs. The pause delays
					// onSppReadyToReconnect(), and the stability timer then opens its 6 s window.
					stopCheckConnectable();
					SystemClock.sleep(1000);
					mSppListenerMgr.onSppReadyToReconnect();
					startStableConnectionTimer();
				}
				else
				{
					// For example, when the counter goes from 79 to 80 here, the next tick reports
					// error 2002.
					mConnectionErrorCounter ++;
				}
			}
		}
	}
	
	//------------------------------------------------------------------------------------------------------
	//-----------------------------------------Connection Logic---------------------------------------------
	private int doConnect(BluetoothDevice device) {
		// mIsConnected is set before listeners hear of it, because onSppConnected() is posted to
		// the main thread 100 ms later. A null from createRfcomm() makes connect() throw, which
		// lands in the generic catch and gives 2004.
		int r = 0;
		gLogger.d(TAG, "Trying to connect" + device.getAddress());
		 synchronized(mFlowLock) {
		try {
				mbsSocket = createRfcomm(device);
				mbsSocket.connect();
				mIsConnected = true;
		        mMainHandler.postDelayed(new Runnable(){
					@Override
					public void run() {
						mSppListenerMgr.onSppConnected();
					} } , 100);
		      } catch (java.io.IOException e) {
		    	 gLogger.e(TAG, "IOException:" + e.getMessage());
		         mIsConnected = false;
		         r = 2004;
		      } catch (Exception e) {
		        gLogger.e(TAG, "Exception:" + e.getMessage());
		        mIsConnected = false;
		        r = 2004;
		      }
		 }
		 return r;
	}
	private int doInit(BluetoothDevice device) {
		gLogger.d(TAG, "doInit()");
		int r = 0;
		 synchronized(mFlowLock) {
			try {
				// Needs the socket from doConnect(). If there is none, the exception gives 2004
				// and clears mIsConnected.
				mOutStream = mbsSocket.getOutputStream();
				mInStream = mbsSocket.getInputStream();
				// startConnectedThread() takes mFlowLock again, which is allowed because Java
				// monitors are reentrant.
				startConnectedThread(device.getAddress());
		        mMainHandler.postDelayed(new Runnable(){
					@Override
					public void run() {
						mSppListenerMgr.onSppInitialized();
					} } , 100);
			} catch (java.io.IOException e) {
				gLogger.e(TAG, "IOException:" + e.getMessage());
				mIsConnected = false;
				r = 2004;
			} catch (Exception e) {
				gLogger.e(TAG, "Exception:" + e.getMessage());
				mIsConnected = false;
				r = 2004;
			}
		 }
		 return  r;
	}   
	private int doDisconnect() {
		int r = 0;
		boolean isClosed = false;
		// Needs a prior open(), since the address comes from mSppLinkParam.
		gLogger.d(TAG, "Trying to disconnect: " + mSppLinkParam.getLinkAddress());
		synchronized(mFlowLock) {
			try {
				if (mInStream != null) {
					mInStream.close();
					mInStream = null;
				}
				if (mOutStream != null) {
					mOutStream.close();
					mOutStream = null;
				}
				if (mbsSocket != null) {
					
					gLogger.e(TAG, "BluetoothSocket closing");
					mbsSocket.close();
					// Checks isConnected() up to 3 times, 500 ms apart, so this can block for up
					// to 1.5 s while holding mFlowLock.
					for (int i = 0; i < 3; i ++) {
						if (!mbsSocket.isConnected()) {
							gLogger.e(TAG, "BluetoothSocket closed");
							break;
						} else {
							SystemClock.sleep(500);
						}
					}
					mbsSocket = null;
					isClosed = true;
				}
				
			} catch (Exception e) {
				// On any failure all handles are dropped and isClosed stays false. The method then
				// returns 2004 and listeners are not told.
				mInStream = null;
				mOutStream = null;
				mbsSocket = null;
				gLogger.e(TAG, "IOException" + e.getMessage());
			}
			mIsConnected = false;
			
			// wait briefly after the socket is closed before notifying listeners
			if (isClosed) {
				SystemClock.sleep(100);
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {

						mSppListenerMgr.onSppDisconnected();	
					}
				});
			}
		}
		if (isClosed == false) {
			
			r = 2004;
		}
		return r;
	}

	/**
	 * Returns null instead of throwing when the socket cannot be created, so the failure shows up
	 * when the caller uses the socket.
	 */
	private BluetoothSocket createRfcomm(BluetoothDevice device)
	{
		gLogger.e(TAG, "createRfcomm: " + mSppLinkParam.getSppUUID().toString());
		try {
			return device.createRfcommSocketToServiceRecord(mSppLinkParam.getSppUUID());
		} catch (Exception e) {
			return null;
		}
    }

	public void startConnectedThread(String bdAddr){
		// The previous reader is only flagged to stop, not joined, so it may still be blocked in
		// read() when the new one starts.
		stopConnectedThread();
		synchronized(mFlowLock) {
			mConnectedThread = new ConnectedThread();
			mConnectedThread.bdAddr = bdAddr;
			mConnectedThread.start();
		}
	}

	public void stopConnectedThread(){
		synchronized(mFlowLock) {
			if(mConnectedThread!=null){
				mConnectedThread.cancel();
				mConnectedThread = null;
			}
		}
	}

	private class ConnectedThread extends Thread {
		public String bdAddr;
	    /**
	     * Written by cancel() from another thread and read by run()'s loop. A reader blocked in
	     * read() sees the change only after that read returns or throws.
	     */
	    private boolean mmIsRunning = true;
	 
	    public ConnectedThread() {
	    }
	 
	    @Override
	    public void run() {
	        gLogger.d(TAG, "ConnectedThread running");
	 
	        while (mmIsRunning) {
	            try {
	                // Read from the InputStream
	            	if(mbsSocket!=null) {
	                	handleInputStream();
	            	}
	            } catch (IOException e) {
	            	if (mmIsRunning)
					{
	                gLogger.d(TAG, "Connected thread IO exec: " + e.getMessage());
					}
					else
					{
						gLogger.d(TAG, "Connected thread IO exec: " + e.getMessage() + "--by user");
					}
                close();
                return;
	            } catch (IndexOutOfBoundsException e) {
	            	gLogger.d(TAG, "Connected thread ioobe");
	            	e.printStackTrace();
	            } catch (Exception e) {
                    gLogger.d(TAG, "Connected thread Except: " + e.getMessage());
	            	e.printStackTrace();
	            }
	        }
	        gLogger.d(TAG, "ConnectedThread closed");
	    }
	 
	    public void cancel() {
	        mmIsRunning = false;
	        gLogger.d(TAG, "ConnectedThread cancel");
	    }
	}

	private void handleInputStream()  throws IOException {
		gLogger.d(TAG, "handleInputStream()");

    	int r_len = 0;
    	
    	// Each call allocates a 2000-byte buffer and one read() fills at most that much, so a
    	// longer message can arrive split across several calls.
    	byte[] recvData = new byte[2000];

		r_len = mInStream.read(recvData);		

		// Only the bytes actually read are copied out, so a 7-byte read gives a 7-byte array. A
		// result of -1 delivers nothing.
		if (r_len > 0) {
			byte[] actualRecvData =  new byte[r_len];
			System.arraycopy(recvData, 0, actualRecvData, 0, r_len);
			gLogger.d(TAG, "read: " + Converter.byte2HexStr(actualRecvData));
			// Delivered on the reader thread, not posted to the main looper like the connection
			// events.
			mSppListenerMgr.onSppDataReceived(actualRecvData);		
		}
	}
	void startStableConnectionTimer()
	{
		stopStableConnectionTimer();
		gLogger.d(TAG, "startStableConnectionTimer");
		synchronized(mFlowLock) {
			// A daemon timer, so it does not keep the process alive.
			mTimerForConnectionError = new Timer(true);
			mTimerForConnectionError.schedule(new TimerTask(){
				@Override
				public void run() {
					// Fires once after 6000 ms. It resets the error count to 0 and nulls the
					// field, which startCheckConnectable() reads as no recent restart.
					mConnectionErrorCounter = 0;
					mTimerForConnectionError.cancel();
					mTimerForConnectionError = null;
				}}, 3000 * 2);
		}
	}
	void stopStableConnectionTimer()
	{
		gLogger.d(TAG, "stopStableConnectionTimer");
		synchronized(mFlowLock) {
			if (mTimerForConnectionError != null) {
				mTimerForConnectionError.cancel();
				mTimerForConnectionError = null;
			}
		}
	}	
}
