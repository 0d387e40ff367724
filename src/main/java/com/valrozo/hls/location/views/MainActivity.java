/*
 * Runs a one-shot location request. locate tries a last known fix, or else registers
 * locationListener for a single update, and either path hands a Location to findAddress.
 * findAddress geocodes on a worker thread and posts the outcome back, where answer or answerFailed
 * sets the result and finishes. Several paths can end the screen: back, a failure, or a late
 * geocoder reply. Each of these ends first checks isFinishing, so only the first result is kept,
 * and onDestroy unregisters the listener in case no fix arrived.
 */
package com.valrozo.hls.location.views;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.valrozo.hls.R;
import com.valrozo.hls.view.activity.BaseActivity;

import java.util.List;
import java.util.Locale;

/**
 * Finds the current position and its address, then answers at once with the String extras
 * address, lat, lon, province, city, district and isSuccess "true". No position, a denied
 * permission, a failed address lookup or back before the answer give isSuccess "false".
 */
public class MainActivity extends BaseActivity {

    private LocationManager locationManager;

    /**
     * Removing updates before anything else makes this a one-shot listener, so a second fix cannot
     * start another lookup.
     */
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            locationManager.removeUpdates(this);
            findAddress(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    @Override
    public int setLayout() {
        return R.layout.activity_location;
    }

    @Override
    public void setInterfaceView() {
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Posted so that an answer given at once comes after BaseActivity.onCreate has registered
        // this screen with SellerApplication, and finish() unregisters it.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                locate();
            }
        });
    }

    private void locate() {
        // The posted call can run after the screen has already ended, for example after an early
        // back press.
        if (isFinishing()) {
            return;
        }
        try {
            Location location = lastKnownLocation();
            if (location != null) {
                findAddress(location);
                return;
            }
            // No last position: wait for one fix from the first enabled provider.
            String provider = null;
            // GPS is chosen over the network provider when both are on; if neither is enabled, no
            // fix can come, so the screen fails right away.
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                provider = LocationManager.GPS_PROVIDER;
            } else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                provider = LocationManager.NETWORK_PROVIDER;
            }
            if (provider == null) {
                answerFailed();
                return;
            }
            // Zero interval and zero distance ask for the next fix as soon as possible; delivering
            // it on the main looper keeps the callback on the UI thread.
            locationManager.requestLocationUpdates(provider, 0L, 0f, locationListener, Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException e) {
            e.printStackTrace();
            answerFailed();
        }
    }

    private Location lastKnownLocation() {
        Location location = null;
        // The GPS fix is taken even when a network fix is newer; the network provider is asked
        // only when GPS gives none.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
        if (location == null && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        return location;
    }

    /**
     * The geocoder may go to the network, so the lookup runs off the main thread and the answer is
     * posted back to it.
     */
    private void findAddress(final Location location) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Address address = null;
                try {
                    List<Address> addresses = new Geocoder(context, Locale.getDefault())
                            .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    if (addresses != null && !addresses.isEmpty()) {
                        address = addresses.get(0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final Address result = address;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (result == null) {
                            answerFailed();
                        } else {
                            answer(location, result);
                        }
                    }
                });
            }
        }).start();
    }

    private void answer(Location location, Address address) {
        if (isFinishing()) {
            return;
        }
        Intent data = new Intent();
        // getMaxAddressLineIndex is -1 when the address has no lines, so the extra falls back to
        // "".
        data.putExtra("address", address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : "");
        data.putExtra("lat", String.valueOf(location.getLatitude()));
        data.putExtra("lon", String.valueOf(location.getLongitude()));
        // Province, city and district may each be null when the geocoder does not know them; the
        // extra is then null.
        data.putExtra("province", address.getAdminArea());
        data.putExtra("city", address.getLocality());
        data.putExtra("district", address.getSubLocality());
        data.putExtra("isSuccess", "true");
        setResult(RESULT_OK, data);
        finish();
    }

    private void answerFailed() {
        if (isFinishing()) {
            return;
        }
        Intent data = new Intent();
        data.putExtra("isSuccess", "false");
        setResult(RESULT_CANCELED, data);
        finish();
    }

    @Override
    public void onBackPressed() {
        answerFailed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a pending single-fix request when the screen ends before any fix arrives.
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
    }
}
