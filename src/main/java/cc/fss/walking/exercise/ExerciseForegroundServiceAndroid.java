/*
 * Supplies GPS location fixes to the base exercise foreground service and exposes the running
 * service through a static handle. onCreate records the instance and builds the LocationManager
 * and listener, which startLocationUpdates and stopLocationUpdates both depend on. Each fix from
 * the GPS provider goes to the base class's updateLocation. This class overrides the base class's
 * start and stop hooks for location updates, and onDestroy clears the static handle so getInstance
 * returns null once the service is gone.
 */
package cc.fss.walking.exercise;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

public class ExerciseForegroundServiceAndroid extends BaseExerciseForegroundService {
    
    private static final String TAG = "ExerciseForegroundServiceAndroid";
    /**
     * Set in onCreate and cleared in onDestroy, so it is null while no service instance is alive.
     */
    private static ExerciseForegroundServiceAndroid instance;
    
    private LocationManager locationManager;
    private LocationListener locationListener;
    
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        initializeLocationServices();
    }
    
    /**
     * Only creates the manager and the listener; no updates are requested until
     * startLocationUpdates runs.
     */
    private void initializeLocationServices() {
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Each delivered fix is handed straight to the base class, with no filtering here.
                updateLocation(location);
            }
            
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }
            
            @Override
            public void onProviderEnabled(String provider) {
                Log.d(TAG, "Location provider enabled: " + provider);
            }
            
            @Override
            public void onProviderDisabled(String provider) {
                Log.d(TAG, "Location provider disabled: " + provider);
            }
        };
    }
    
    @Override
    protected void startLocationUpdates() {
        try {
            // 检查定位权限
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) 
                    != PackageManager.PERMISSION_GRANTED 
                    && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) 
                    != PackageManager.PERMISSION_GRANTED) {
                // Reached only when both fine and coarse are denied; holding coarse alone passes
                // this check, and a SecurityException from the GPS request is then caught and
                // logged below.
                Log.e(TAG, "Missing location permissions");
                return;
            }
            
            // 仅使用GPS定位
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                // Asks for fixes no more often than every 5000 ms and only after at least 4 m of
                // movement.
                locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, 
                    5000L, // 5秒更新一次
                    4.0f,  // 4米距离变化
                    locationListener
                );
                Log.d(TAG, "Started GPS location updates");
            } else {
                // No fallback to another provider and no retry; updates stay off until this method
                // is called again.
                Log.e(TAG, "GPS provider is not enabled");
            }
            
        } catch (SecurityException e) {
            Log.e(TAG, "Failed to start location updates", e);
        }
    }
    
    @Override
    protected void stopLocationUpdates() {
        // Guards against a call made before onCreate has set up the manager and listener.
        if (locationManager != null && locationListener != null) {
            try {
                locationManager.removeUpdates(locationListener);
                Log.d(TAG, "Stopped location updates");
            } catch (SecurityException e) {
                Log.e(TAG, "Failed to stop location updates", e);
            }
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        instance = null;
    }
    
    public static ExerciseForegroundServiceAndroid getInstance() {
        return instance;
    }
    
    /**
     * Delegates unchanged to the base class.
     */
    @Override
    public ExerciseStats getCurrentStats() {
        return super.getCurrentStats();
    }
}
