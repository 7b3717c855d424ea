/*
 * Decides whether the default network has the internet capability and whether serviceUrl answers,
 * then hands the pair to one listener only when it differs from the last pair reported. Each check
 * runs on its own new thread and posts its result to the main looper. On the main looper, report
 * filters repeats using the hasReported and last* fields, which only that thread touches.
 * startMonitoring must run before anything is reported to the listener set by
 * setStatusChangeListener. stopMonitoring unregisters the callback, halts the periodic runnable
 * and drops the listener.
 */
package cc.fss.health;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 网络和服务状态监控
 *
 * Checks whether the device has internet and whether the service answers, at once, every 30 seconds and
 * whenever the default network changes. The listener hears each change of the pair on the main thread.
 */
public class NetworkServiceMonitor {

    private static final String TAG = "NetworkServiceMonitor";
    /**
     * The next periodic run is posted right after a check's thread starts, so a slow check does
     * not delay the schedule.
     */
    private static final long CHECK_INTERVAL_MS = 30 * 1000;
    /**
     * Applies separately to connecting and to reading, so one unreachable check can hold its
     * thread for about ten seconds.
     */
    private static final int TIMEOUT_MS = 5000;

    /**
     * Built from the application context, never an activity's, so keeping it static holds no
     * activity.
     */
    private static NetworkServiceMonitor instance;

    /** The service that is checked; a test in this package may point it at a loopback server. */
    static String serviceUrl = BuildConfig.NETWORK_SERVICE_URL;

    public interface StatusChangeListener {
        void onStatusChange(boolean networkConnected, boolean serviceAvailable);
    }

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private StatusChangeListener listener;
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * False until the first report after each startMonitoring; while false, report passes a result
     * through even if it equals the stored pair.
     */
    private boolean hasReported;
    private boolean lastNetworkConnected;
    private boolean lastServiceAvailable;

    /**
     * Runs on the main looper: it starts a check, then schedules itself again, so one post keeps
     * the cycle going until removeCallbacks cancels it.
     */
    private final Runnable periodicCheck = new Runnable() {
        @Override
        public void run() {
            triggerCheck();
            mainHandler.postDelayed(this, CHECK_INTERVAL_MS);
        }
    };

    private NetworkServiceMonitor(Context context) {
        this.context = context;
    }

    /**
     * Synchronized so two threads asking at once cannot each build an instance; once one exists,
     * the context argument is ignored.
     */
    public static synchronized NetworkServiceMonitor getInstance(Context context) {
        if (instance == null) {
            instance = new NetworkServiceMonitor(context.getApplicationContext());
        }
        return instance;
    }

    public void setStatusChangeListener(StatusChangeListener listener) {
        this.listener = listener;
    }

    public void startMonitoring() {
        // The callback is registered at most once however often start is called; each onAvailable
        // or onLost just adds an extra check.
        if (networkCallback == null) {
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    triggerCheck();
                }

                @Override
                public void onLost(Network network) {
                    triggerCheck();
                }
            };
            getConnectivityManager().registerDefaultNetworkCallback(networkCallback);
        }
        // A new start reports its first result whatever was reported before.
        hasReported = false;
        // Removing first leaves exactly one periodic chain when start is called again, and the
        // post runs a check at once rather than after 30 seconds.
        mainHandler.removeCallbacks(periodicCheck);
        mainHandler.post(periodicCheck);
    }

    /** Runs one check now, off the main thread. */
    public void triggerCheck() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean networkConnected = isNetworkConnected();
                // Short-circuits: without internet the HTTP request is skipped and the result is
                // (false, false).
                final boolean serviceAvailable = networkConnected && isServiceAvailable();
                // Posting back keeps the listener call and the hasReported and last* fields on the
                // main thread, so they need no locking.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        report(networkConnected, serviceAvailable);
                    }
                });
            }
        }, TAG).start();
    }

    public void stopMonitoring() {
        // An IllegalArgumentException from unregistering is logged and swallowed; networkCallback
        // is cleared either way, so a later start registers a new one.
        if (networkCallback != null) {
            try {
                getConnectivityManager().unregisterNetworkCallback(networkCallback);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "网络回调未注册: " + e.getMessage());
            }
            networkCallback = null;
        }
        mainHandler.removeCallbacks(periodicCheck);
        // Checks already running still post their results, but report drops them while the
        // listener is null; a later start is heard only after setStatusChangeListener is called
        // again.
        listener = null;
    }

    private void report(boolean networkConnected, boolean serviceAvailable) {
        if (listener == null) {
            return;
        }
        // Example: after (true, true) was reported, another (true, true) is dropped, while (true,
        // false) goes through and becomes the stored pair.
        if (hasReported && networkConnected == lastNetworkConnected && serviceAvailable == lastServiceAvailable) {
            return;
        }
        hasReported = true;
        lastNetworkConnected = networkConnected;
        lastServiceAvailable = serviceAvailable;
        listener.onStatusChange(networkConnected, serviceAvailable);
    }

    private ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = getConnectivityManager();
        Network network = connectivityManager.getActiveNetwork();
        // No active network, or one without capabilities, counts as disconnected.
        NetworkCapabilities capabilities = network != null ? connectivityManager.getNetworkCapabilities(network) : null;
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    private boolean isServiceAvailable() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(serviceUrl).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // getResponseCode connects and sends the request; it returns -1 when the reply is not
            // valid HTTP, which the range below counts as down.
            int status = connection.getResponseCode();
            // Any status from 1 to 499 means the server answered: 200 and 404 count as available,
            // while 503 does not.
            return status > 0 && status < 500;
        } catch (IOException e) {
            Log.d(TAG, "服务不可达: " + e.getMessage());
            return false;
        } finally {
            // Runs on success and after an IOException alike, once openConnection has returned.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
