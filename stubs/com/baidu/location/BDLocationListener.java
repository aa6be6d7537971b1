/* Stand-in for the location SDK's BDLocationListener (a device service, see README). */
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
