package com.obsadex.frame.utils;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 定位工具
 * getLngAndLat answers at once with the newest last known position of any enabled provider, as
 * {"lng": longitude, "lat": latitude}. Both values are "" when no position is known or the
 * location permission is missing.
 */
public class UtilsLocation {
    private static UtilsLocation instance;

    public static synchronized UtilsLocation getInstance() {
        if (instance == null) {
            instance = new UtilsLocation();
        }
        return instance;
    }

    public Map<String, String> getLngAndLat(Activity activity) {
        Map<String, String> result = new HashMap<>();
        result.put("lng", "");
        result.put("lat", "");
        if (activity == null) {
            return result;
        }
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return result;
        }
        Location best = null;
        try {
            List<String> providers = manager.getProviders(true);
            for (String provider : providers) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            //没有定位权限
            SysoutUtils.out("location permission missing: " + e.getMessage());
        }
        if (best != null) {
            result.put("lng", String.valueOf(best.getLongitude()));
            result.put("lat", String.valueOf(best.getLatitude()));
        }
        return result;
    }
}
