/*
 * Chooses its mode from the intent: with both lat and lng extras it only shows the given address
 * and coordinates. Otherwise it starts a location client that asks for GCJ-02 coordinates with a
 * street address. Each valid fix is shown and kept in location, and the send button returns that
 * fix to the caller. The client is stopped in onDestroy.
 */
package com.teltevia.friend.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.teltevia.friend.R;

import net.evrivio.annotation.ViewById;

/**
 * Location as text. Pick mode (lat/lng -1) locates the user and "send" returns lat, lng and
 * address with RESULT_OK; view mode only shows the given place and returns no result.
 */
public class MapActivity extends BaseActivity implements BDLocationListener {

    @ViewById(R.id.address)
    private TextView address;

    @ViewById(R.id.coords)
    private TextView coords;

    @ViewById(R.id.send)
    private View send;

    private LocationClient locationClient;
    private BDLocation location;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        setTitle(R.string.map_title);

        // Both extras default to -1, so view mode needs both to be present and different from -1.
        double lat = getIntent().getDoubleExtra("lat", -1);
        double lng = getIntent().getDoubleExtra("lng", -1);
        if (lat != -1 && lng != -1) {
            show(lat, lng, getIntent().getStringExtra("address"));
            return;
        }

        address.setText(R.string.map_locating);
        send.setVisibility(View.VISIBLE);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Relies on location being set; onReceiveLocation enables the button only after
                // storing a valid fix.
                Intent data = new Intent();
                data.putExtra("lat", location.getLatitude());
                data.putExtra("lng", location.getLongitude());
                data.putExtra("address", location.getAddrStr());
                setResult(RESULT_OK, data);
                finish();
            }
        });

        locationClient = new LocationClient(getApplicationContext());
        locationClient.registerLocationListener(this);
        LocationClientOption option = new LocationClientOption();
        option.setCoorType("gcj02");
        option.setIsNeedAddress(true);
        locationClient.setLocOption(option);
        locationClient.start();
    }

    @Override
    public void onReceiveLocation(BDLocation bdLocation) {
        // A null fix, or a latitude or longitude equal to Double.MIN_VALUE, counts as failed: the
        // address shows the failure text and any earlier fix is kept.
        if (bdLocation == null || bdLocation.getLatitude() == Double.MIN_VALUE
                || bdLocation.getLongitude() == Double.MIN_VALUE) {
            address.setText(R.string.map_locate_failed);
            return;
        }
        location = bdLocation;
        show(location.getLatitude(), location.getLongitude(), location.getAddrStr());
        send.setEnabled(true);
    }

    private void show(double lat, double lng, String addr) {
        address.setText(addr);
        coords.setText(getString(R.string.map_coords, lat, lng));
    }

    @Override
    protected void onDestroy() {
        // Null in view mode, where no client was created.
        if (locationClient != null) {
            locationClient.stop();
        }
        super.onDestroy();
    }
}
