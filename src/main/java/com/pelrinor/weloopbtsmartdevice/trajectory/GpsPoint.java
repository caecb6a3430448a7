/*
 * Holds one serializable track point, keeping the lat, lon, mile, ele, date and speed values as
 * strings, stored as given with no parsing or checks.
 */
package com.pelrinor.weloopbtsmartdevice.trajectory;

import java.io.Serializable;

public class GpsPoint  implements Serializable{
	/**
	 * Fixed so saved points still deserialize.
	 */
	private static final long serialVersionUID = 4598910917081132372L;
	public String lat;
	public String lon;
	public String mile;
	public String ele;
	public String date;
	public String speed;

	public GpsPoint() {
	}

	public GpsPoint(String lat, String lon, String mile, String ele, String date, String speed) {
		this.lat = lat;
		this.lon = lon;
		this.mile = mile;
		this.ele = ele;
		this.date = date;
		this.speed = speed;
	}


}
