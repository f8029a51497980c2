/*
 * Checks how MobileManager and the deprecated MobileBackendManager hand out backends built from
 * the app's configuration file. MobileManager keeps a single backend, which dynamic properties
 * update in place; a named request returns it with the file's values back. The deprecated manager
 * keeps one backend per name. Null arguments and a missing or malformed configuration file fail
 * with ServiceProxyException messages that assertFails compares exactly. withAssets substitutes an
 * AssetManager so that the configuration file can be absent or broken.
 */
package oracle.cloud.mobile.mobilebackend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;

import java.util.HashMap;
import java.util.Map;

import oracle.cloud.mobile.authorization.BasicAuthorization;
import oracle.cloud.mobile.authorization.OAuthAuthorization;
import oracle.cloud.mobile.exception.ServiceProxyException;
import oracle.cloud.mobile.logger.Logger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Getting a mobile backend from the managers, built from the app's configuration file.
 */
@RunWith(RobolectricTestRunner.class)
public class MobileManagerTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Runs the call and fails if it returns normally. A ServiceProxyException must carry exactly
     * the given message; any other exception propagates and fails the test.
     */
    private static void assertFails(String message, Call call) {
        try {
            call.run();
            fail("expected: " + message);
        } catch (ServiceProxyException e) {
            assertEquals(message, e.getMessage());
        }
    }

    /**
     * A functional interface whose method may throw ServiceProxyException, which a lambda passed
     * as Runnable could not throw.
     */
    private interface Call {
        void run() throws ServiceProxyException;
    }

    @Test
    public void backendComesFromTheConfigFileAndDynamicPropertiesOverrideIt() throws Exception {
        MobileManager manager = MobileManager.getManager();
        MobileBackend backend = manager.getMobileBackend(context);
        assertEquals("http://127.0.0.1:18089", backend.getUrl());
        assertEquals("StandInBackend", backend.getProperties().get("mobileBackendName"));
        assertTrue(backend.getAuthorization() instanceof BasicAuthorization);
        assertTrue(Logger.isLogEnabled());
        // The manager returns the same backend on a repeat call.
        assertSame(backend, manager.getMobileBackend(context));

        Map<String, String> properties = new HashMap<String, String>();
        properties.put("baseUrl", "http://127.0.0.1:18090");
        properties.put("authType", "oauth");
        properties.put("enableLogging", "false");
        // Dynamic properties update that same backend in place: its URL, its default agent and the
        // global logging switch all change.
        assertSame(backend, manager.getMobileBackend(context, properties));
        assertEquals("http://127.0.0.1:18090", backend.getUrl());
        assertTrue(backend.getAuthorization() instanceof OAuthAuthorization);
        assertFalse(Logger.isLogEnabled());

        // A named call with null properties returns the same backend with the file's URL back in
        // force.
        assertSame(backend, manager.getMobileBackend(context, "Named", null));
        assertEquals("http://127.0.0.1:18089", backend.getUrl());
        // Adding a second backend fails while one already exists.
        assertFails("One MobileBackend already exists.",
                () -> manager.addMobileBackend(context, "Another", null));
    }

    @Test
    public void nullContextOrNameIsRejected() {
        MobileManager manager = MobileManager.getManager();
        assertFails("Context is null.", () -> manager.getMobileBackend(null));
        assertFails("Context is null.", () -> manager.getDefaultMobileBackend(null));
        assertFails("Context is null.", () -> manager.getMobileBackend(null, null));
        // The messages differ by a trailing period ("Backend is null" here, "Backend is null." for
        // addMobileBackend), and the exact comparison depends on it.
        assertFails("Backend is null", () -> manager.getMobileBackend(context, null, null));
        assertFails("Backend is null.", () -> manager.addMobileBackend(context, null, null));
        assertFails("Context is null.",
                () -> MobileBackendManager.getManager().addMobileBackend(null, "Named", null));
    }

    @Test
    public void deprecatedManagerKeepsOneBackendPerName() throws Exception {
        MobileBackendManager manager = MobileBackendManager.getManager();
        // Adding under an existing name returns the existing backend, and a new name gives a new
        // one.
        MobileBackend one = manager.addMobileBackend(context, "one", null);
        assertSame(one, manager.getMobileBackend(context, "one", null));
        assertSame(one, manager.addMobileBackend(context, "one", null));
        assertNotSame(one, manager.addMobileBackend(context, "two", null));
        // The deprecated manager's unnamed getMobileBackend gives a different object on each call.
        assertNotSame(manager.getMobileBackend(context), manager.getMobileBackend(context));
    }

    @Test
    public void missingOrMalformedConfigFileIsAnError() throws Exception {
        // An AssetManager made by reflection with no asset path has no configuration file.
        AssetManager noAssets = AssetManager.class.newInstance();
        assertFails("Config initialization ERROR, config file does not exist",
                () -> MobileBackendManager.getManager().getMobileBackend(withAssets(noAssets)));

        AssetManager broken = AssetManager.class.newInstance();
        // addAssetPath, called by reflection, points this AssetManager at an archive whose
        // configuration file the parser rejects.
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(broken, "target/broken.apk");
        assertFails("Config initialization ERROR. Please verify the configuration file.",
                () -> MobileBackendManager.getManager().getMobileBackend(withAssets(broken)));
    }

    /** The app, with other assets. */
    private Context withAssets(final AssetManager assets) {
        // getApplicationContext returns the wrapper itself, so code that switches to the
        // application context still sees the substituted assets rather than the real app's.
        return new ContextWrapper(context) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };
    }
}
