/* Stand-in for the location SDK's LocationClientOption (a device service, see README). */
package com.baidu.location;

public class LocationClientOption {
    boolean needAddress;

    /** Coordinates are reported as Android's LocationManager gives them, whatever the type asked. */
    public void setCoorType(String coorType) {
    }

    public void setIsNeedAddress(boolean needAddress) {
        this.needAddress = needAddress;
    }
}
