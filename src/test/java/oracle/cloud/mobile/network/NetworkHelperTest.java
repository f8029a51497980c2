package oracle.cloud.mobile.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import oracle.cloud.mobile.TestSupport;
import oracle.cloud.mobile.mobilebackend.MobileManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Reachability after the connectivity broadcasts that MobileManager registers NetworkHelper for.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkHelperTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        TestSupport.startBackend(3600);
        context = RuntimeEnvironment.getApplication();
        // The host check then runs as part of the broadcast, so its outcome is known once the
        // main looper is idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Idles the main looper after sending, so the receiver and, with the executor override, the
     * host check have finished before any assert.
     */
    private void broadcastConnectivityChange() {
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void reachabilityFollowsTheNetworkAndWhetherTheBaseUrlAnswers() throws Exception {
        // The first backend, which sets NetworkHelper up, comes from a short-lived context such as
        // an Activity's; the receiver goes on the application, with the first config's socket
        // timeout.
        Context screen = new ContextWrapper(context) {
            @Override
            public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
                // ContextWrapper passes getApplicationContext() through to the application, so
                // only a registration made on this wrapper itself ends up here.
                throw new AssertionError("the receiver would go when this context goes");
            }
        };
        // Later backends set only baseUrl, so this timeout still applies to the stalled host
        // below.
        MobileManager.getManager().getMobileBackend(screen, Collections.singletonMap("socketTimeout", "1"));
        NetworkHelper helper = NetworkHelper.getInstance();
        broadcastConnectivityChange();
        assertTrue(helper.isNetworkReachable());
        assertTrue(helper.isHostReachable());
        // The check's response was closed, so its connection is back in the pool.
        Field client = NetworkHelper.class.getDeclaredField("client");
        client.setAccessible(true);
        // get(null) because the field is static.
        assertEquals(1, ((OkHttpClient) client.get(null)).connectionPool().idleConnectionCount());

        // Nothing is expected to listen on loopback port 1, so the connect is refused at once.
        MobileManager.getManager().getMobileBackend(context,
                Collections.singletonMap("baseUrl", "http://127.0.0.1:1"));
        broadcastConnectivityChange();
        assertTrue(helper.isNetworkReachable());
        assertFalse(helper.isHostReachable());

        // A host that takes the connection and never answers is unreachable once the socket
        // timeout has passed; it is closed after 8 seconds in case the check waits on.
        try (ServerSocket stalled = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // 8 seconds is past the 5-second bound below, so this close cannot be what ends the
            // check in time.
            Executors.newSingleThreadScheduledExecutor().schedule(() -> {
                stalled.close();
                return null;
            }, 8, TimeUnit.SECONDS);
            // accept() is never called, but the OS completes the connection into the backlog, so
            // the check connects and gets no reply.
            MobileManager.getManager().getMobileBackend(context,
                    Collections.singletonMap("baseUrl", "http://127.0.0.1:" + stalled.getLocalPort()));
            long start = System.currentTimeMillis();
            broadcastConnectivityChange();
            assertFalse(helper.isHostReachable());
            assertTrue(System.currentTimeMillis() - start < 5000);
        }

        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        broadcastConnectivityChange();
        assertFalse(helper.isNetworkReachable());
        assertFalse(helper.isHostReachable());
    }
}
