/*
 * Process-wide registry that maps an address string to an SppListener and passes each SPP event on
 * to every registered listener. SppController gets it through getInstance() and calls its event
 * methods from the main looper, the reader thread and timer threads. Each broadcast holds this
 * instance's monitor for the whole loop, so events are delivered one at a time, and an add or
 * remove waits until the current loop ends.
 */
package com.lorvevel.liblinker.physical.spp;

import java.util.Iterator;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

class SppListenerMgr {
	private static Object gSingletonLock = new Object();
	private static SppListenerMgr gSingletonInstance = null;
	/**
	 * Keys are the addresses given to addListener(). Events are not filtered by address, so every
	 * listener receives every event.
	 */
	private ConcurrentHashMap<String, SppListener> mAddrListenerMap = new ConcurrentHashMap<String, SppListener>();
	
	private SppListenerMgr() {
		
	}
	
	/**
	 * A static lock guards creation, so concurrent first calls still build only one instance.
	 */
	public static SppListenerMgr getInstance() {
		synchronized (gSingletonLock) {
			if (gSingletonInstance == null) {
				gSingletonInstance = new SppListenerMgr();
			}
		}
		
		return gSingletonInstance;
	}
	
	public void addListener(String addr, SppListener l) {
		synchronized (this) {
			// A null address or listener is ignored without any report.
			if (addr == null || l == null) {
				return;
			}
			if (mAddrListenerMap.contains(addr)) {
				return;
			}
			mAddrListenerMap.put(addr, l);
		}
	}
	
	public void removeListener(String addr) {
		synchronized (this) {
			if (addr == null) {
				return;
			}
			
			// Removing an address that is not registered does nothing.
			mAddrListenerMap.remove(addr);
		}
	}
	
	public void onSppConnected() {
		synchronized (this) {
			Iterator<Entry<String, SppListener>> it =  mAddrListenerMap.entrySet().iterator();
			while (it.hasNext()) {
				Entry<String, SppListener> pair = it.next();
				SppListener l = pair.getValue();
				l.onSppConnected();
			}
		}
	}
	
	public void onSppInitialized() {
		synchronized (this) {
			Iterator<Entry<String, SppListener>> it =  mAddrListenerMap.entrySet().iterator();
			while (it.hasNext()) {
				Entry<String, SppListener> pair = it.next();
				SppListener l = pair.getValue();
				l.onSppInitialized();
			}
		}
	}
	
	public void onSppDisconnected() {
		synchronized (this) {
			Iterator<Entry<String, SppListener>> it =  mAddrListenerMap.entrySet().iterator();
			while (it.hasNext()) {
				Entry<String, SppListener> pair = it.next();
				SppListener l = pair.getValue();
				l.onSppDisconnected();
			}
		}
	}
	
	public void onSppDataReceived(byte[] dataArr) {
		synchronized (this) {
			Iterator<Entry<String, SppListener>> it =  mAddrListenerMap.entrySet().iterator();
			while (it.hasNext()) {
				Entry<String, SppListener> pair = it.next();
				SppListener l = pair.getValue();
				// An exception from a listener skips the remaining listeners. On the reader thread
				// it is caught by the generic handler and reading continues.
				l.onSppDataReceived(dataArr);
			}
		}
	}
	
	public void onSppReadyToReconnect() {
		synchronized (this) {
			Iterator<Entry<String, SppListener>> it =  mAddrListenerMap.entrySet().iterator();
			while (it.hasNext()) {
				Entry<String, SppListener> pair = it.next();
				SppListener l = pair.getValue();
				l.onSppReadyToReconnect();
			}
		}
	}
	
	/**
	 * Passes the code through unchanged. SppController sends 2002 here when its error limit is
	 * reached.
	 */
	public void onSppError(int linkerErrCode) {
		synchronized (this) {
			Iterator<Entry<String, SppListener>> it =  mAddrListenerMap.entrySet().iterator();
			while (it.hasNext()) {
				Entry<String, SppListener> pair = it.next();
				SppListener l = pair.getValue();
				l.onSppError(linkerErrCode);
			}
		}
	}
	
	public void onSppWaitingReady() {
		synchronized (this) {
			Iterator<Entry<String, SppListener>> it =  mAddrListenerMap.entrySet().iterator();
			while (it.hasNext()) {
				Entry<String, SppListener> pair = it.next();
				SppListener l = pair.getValue();
				l.onSppWaitingReady();
			}
		}
	}
}
