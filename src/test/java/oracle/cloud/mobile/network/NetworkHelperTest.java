package oracle.cloud.mobile.network;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.util.Collections;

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

    private void broadcastConnectivityChange() {
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void reachabilityFollowsTheNetworkAndWhetherTheBaseUrlAnswers() throws Exception {
        MobileManager.getManager().getMobileBackend(context);
        NetworkHelper helper = NetworkHelper.getInstance();
        broadcastConnectivityChange();
        assertTrue(helper.isNetworkReachable());
        assertTrue(helper.isHostReachable());

        MobileManager.getManager().getMobileBackend(context,
                Collections.singletonMap("baseUrl", "http://127.0.0.1:1"));
        broadcastConnectivityChange();
        assertTrue(helper.isNetworkReachable());
        assertFalse(helper.isHostReachable());

        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        broadcastConnectivityChange();
        assertFalse(helper.isNetworkReachable());
        assertFalse(helper.isHostReachable());
    }
}
