// Stand-in for the Baidu location SDK's BDLocation: one fix (latitude, longitude, address text).
package com.baidu.location;

public class BDLocation {
	private final double latitude;
	private final double longitude;
	private final String addrStr;

	BDLocation(double latitude, double longitude, String addrStr) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.addrStr = addrStr;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	/** "" when no address is known */
	public String getAddrStr() {
		return addrStr;
	}
}
