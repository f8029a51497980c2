/*
 * Checks that an AnalyticsApp built from the test application reads its base URL and connection
 * timeout from the app's configuration and reports device details under Robolectric. It also
 * checks that the app returns null for a proxy class it cannot supply, and that a dynamic property
 * map replaces the file's base URL.
 */
package oracle.cloud.mobile.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.util.Collections;

import oracle.cloud.mobile.config.IConfig;
import oracle.cloud.mobile.diagnostics.DiagnosticsConfig;
import oracle.cloud.mobile.mobilebackend.ServiceProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An analytics app's configuration and device information.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsAppTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** The analytics proxy, whose module is not packaged. */
    public static class CxaAnalytics extends ServiceProxy {
        /**
         * Builds the proxy's config by wrapping the analytics base config in a DiagnosticsConfig.
         */
        @Override
        protected IConfig initConcreteConfig() {
            return new DiagnosticsConfig(getAnalyticsApp().getAnalyticsBaseConfig());
        }
    }

    @Test
    public void configComesFromTheSameFilesWithTheDeviceInfo() {
        AnalyticsApp app = new AnalyticsApp(context);
        assertEquals("http://127.0.0.1:18089", app.getAnalyticsBaseConfig().getUrl());
        assertEquals(30, app.getAnalyticsBaseConfig().getConnectionTimeout());
        // Under Robolectric the carrier name comes back as this fixed placeholder text.
        assertEquals("Not Available", app.getCarrierName());
        assertNotNull(app.getComponentName());
        // The app returns null for a proxy class it cannot supply, rather than throwing.
        assertNull(app.getServiceProxy(CxaAnalytics.class));

        // A second app with a map that sets only baseUrl takes the map's URL over the file's.
        app = new AnalyticsApp(context, Collections.singletonMap("baseUrl", "http://127.0.0.1:18090"));
        assertEquals("http://127.0.0.1:18090", app.getAnalyticsBaseConfig().getUrl());
    }
}
