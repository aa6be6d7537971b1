/* Replacement for the cloud SDK's AVUtils (in-process stand-in, see Server). */
package com.avos.avoscloud;

import java.util.Map;

public class AVUtils {
    /** objectId, createdAt/updatedAt (ISO strings) and typed File/Pointer/GeoPoint maps are decoded. */
    public static void copyPropertiesFromMapToAVObject(Map<String, Object> map, AVObject object) {
        object.apply(map);
    }
}
