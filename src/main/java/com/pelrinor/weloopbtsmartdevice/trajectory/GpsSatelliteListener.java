/*
 * Accepts GPS status events but does nothing with any of them.
 */
package com.pelrinor.weloopbtsmartdevice.trajectory;

import android.location.GpsStatus;

public class GpsSatelliteListener implements GpsStatus.Listener {
	public  GpsSatelliteListener( ) {

	}
	@Override
	public void onGpsStatusChanged(int event) {
	}
}
