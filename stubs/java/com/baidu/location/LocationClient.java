// Stand-in for the Baidu location SDK's LocationClient: start() hands the framework
// LocationManager's last known location (with a Geocoder address when asked for) to the listeners,
// at once and then every scan span until stop().
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocationClient {

	private final Context context;
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Geocoder geocoder;

	public LocationClient(Context context) {
		this.context = context;
		geocoder = new Geocoder(context, Locale.CHINA);
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	/**
	 * delivers the last known fix, if there is one, on the main thread; then again every scan span
	 * (a span under 1000 ms means one fix only)
	 */
	public void start() {
		started = true;
		handler.removeCallbacks(scan);
		handler.post(scan);
	}

	public void stop() {
		started = false;
		handler.removeCallbacks(scan);
	}

	private final Runnable scan = new Runnable() {
		@Override
		public void run() {
			BDLocation location = lastKnown();
			if (location != null)
				for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners))
					l.onReceiveLocation(location);
			if (started && option.scanSpan >= 1000)
				handler.postDelayed(this, option.scanSpan);
		}
	};

	public boolean isStarted() {
		return started;
	}

	private BDLocation lastKnown() {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		for (String provider : lm.getAllProviders()) {
			try {
				Location l = lm.getLastKnownLocation(provider);
				if (l != null && (best == null || l.getTime() > best.getTime()))
					best = l;
			} catch (SecurityException e) {
				// location permission not granted: no fix from this provider
			}
		}
		if (best == null)
			return null;
		String address = "";
		if (option.isNeedAddress) {
			try {
				List<Address> found = geocoder.getFromLocation(best.getLatitude(), best.getLongitude(), 1);
				if (found != null && !found.isEmpty() && found.get(0).getAddressLine(0) != null)
					address = found.get(0).getAddressLine(0);
			} catch (Exception e) {
				// no geocoder answer: the fix goes out without an address
			}
		}
		return new BDLocation(best.getLatitude(), best.getLongitude(), address);
	}
}
