/* Stand-in for the location SDK's LocationClient: reports Android's last known location (GPS, then network) on the main thread (a device service, see README). */
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private LocationClientOption option = new LocationClientOption();

    public LocationClient(Context context) {
        this.context = context;
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void start() {
        requestLocation();
    }

    /** Drops deliveries not yet made. */
    public void stop() {
        handler.removeCallbacksAndMessages(null);
    }

    public void requestLocation() {
        handler.post(new Runnable() {
            public void run() {
                BDLocation location = locate();
                for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
                    listener.onReceiveLocation(location);
                }
            }
        });
    }

    private BDLocation locate() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Only the last known fix is read and no new one is requested, and its coordinates stay in
        // Android's WGS84 form, where the SDK locates through its own service and can report other
        // coordinate types.
        Location fix = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (fix == null) {
            fix = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        if (fix == null) {
            return new BDLocation(Double.MIN_VALUE, Double.MIN_VALUE, null);
        }
        return new BDLocation(fix.getLatitude(), fix.getLongitude(), option.needAddress ? address(fix) : null);
    }

    private String address(Location fix) {
        if (!Geocoder.isPresent()) {
            return null;
        }
        try {
            List<Address> found = new Geocoder(context).getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
            return found == null || found.isEmpty() ? null : found.get(0).getAddressLine(0);
        } catch (IOException e) {
            return null;
        }
    }
}
