/*
 * Points the monitor at a loopback HTTP server whose status code each test can change, and
 * controls the internet capability of Robolectric's active network. Tests read the page's last
 * evaluated script to see which status event the app sent. They also use it to show that no later
 * event was sent.
 */
package cc.fss.health;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class NetworkServiceMonitorTest {
    private HttpServer server;
    /**
     * volatile because the server's handler thread reads it while the test thread writes it; 200
     * counts as available and 503 as down.
     */
    private volatile int status = 200;

    @Before
    public void setUp() throws Exception {
        TestApp.freshProcess();
        // Port 0 lets the system choose a free port; the URL below reads back the chosen one.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // A length of -1 sends no body; the monitor reads only the status code.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        // Set after freshProcess, which points serviceUrl at a closed port.
        NetworkServiceMonitor.serviceUrl = "http://localhost:" + server.getAddress().getPort() + "/";
        setInternet(true);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static void setInternet(boolean internet) {
        ConnectivityManager connectivity = TestApp.app().getSystemService(ConnectivityManager.class);
        // A new capabilities object starts empty, so without the internet capability the monitor
        // sees no connection.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (internet) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    private static void assertStatusEvent(Activity main, boolean networkConnected, boolean serviceAvailable) {
        String script = TestApp.lastScript(main);
        assertTrue(script, script.contains("'native-network-service-status'"));
        assertTrue(script, script.contains("networkConnected: " + networkConnected + ","));
        assertTrue(script, script.contains("serviceAvailable: " + serviceAvailable + ","));
    }

    /** Waits for the checks under way on their own threads to hand their results to the main thread. */
    private static void finishChecks() throws InterruptedException {
        // Check threads carry the monitor's tag as their name, so this finds every running check;
        // each join waits at most ten seconds.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("NetworkServiceMonitor")) {
                thread.join(10000);
            }
        }
        // Then the results those threads posted run on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void serviceAnsweringSendsThePageTheStatusEvent() throws Exception {
        assertStatusEvent(TestApp.launchWithConsent().get(), true, true);
    }

    @Test
    public void noNetworkIsReportedAsNeitherConnectedNorAvailable() throws Exception {
        setInternet(false);
        assertStatusEvent(TestApp.launchWithConsent().get(), false, false);
    }

    @Test
    public void serviceDownOnAnOnlinePageNavigatesBackToTheLocalApp() throws Exception {
        ActivityController<? extends Activity> controller = TestApp.launchWithConsent();
        Activity main = controller.get();
        String statusSent = TestApp.lastScript(main);
        // 503 makes the next check report the service down while the network stays connected.
        status = 503;
        TestApp.webView(main).loadUrl("https://online.example/page");

        // Pause and resume lead to a new check. The test then expects the WebView to be back on
        // the local page with no new script evaluated after the earlier status.
        controller.pause().resume();
        TestApp.idleUntil(() -> "https://localhost/#/".equals(TestApp.webView(main).getUrl()));
        assertEquals(statusSent, TestApp.lastScript(main));
    }

    @Test
    public void afterOnDestroyNoFurtherStatusIsReported() throws Exception {
        ActivityController<? extends Activity> controller = TestApp.launchWithConsent();
        Activity main = controller.get();
        String statusSent = TestApp.lastScript(main);
        controller.pause().stop().destroy();
        ConnectivityManager connectivity = TestApp.app().getSystemService(ConnectivityManager.class);
        // Destroying the activity leaves no network callback registered, which shows that
        // monitoring stopped.
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());

        status = 503;
        // A manual check plus 31 seconds of looper time, one past the interval, would report the
        // 503 if anything still listened.
        NetworkServiceMonitor.getInstance(main).triggerCheck();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        finishChecks();
        assertEquals(statusSent, TestApp.lastScript(main));
    }
}
