/*
 * Checks a mobile backend from MobileManager against the local server. It checks which agent class
 * each AuthType yields, and that app config loads before and after sign-in. It checks that an
 * unreachable URL gives an error with empty settings, and that proxies of modules not packaged are
 * null. It also checks that DiagnosticsConfig and SocialConfig read their values from the
 * backend's config. setUp fetches the backend with null properties before each test.
 */
package oracle.cloud.mobile.mobilebackend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Collections;

import oracle.cloud.mobile.TestSupport;
import oracle.cloud.mobile.TestSupport.Captured;
import oracle.cloud.mobile.authorization.AuthType;
import oracle.cloud.mobile.authorization.AuthorizationAgent;
import oracle.cloud.mobile.authorization.BasicAuthorization;
import oracle.cloud.mobile.authorization.OAuthAuthorization;
import oracle.cloud.mobile.authorization.SSOAuthorization;
import oracle.cloud.mobile.authorization.SocialConfig;
import oracle.cloud.mobile.authorization.TokenExchangeAuthorization;
import oracle.cloud.mobile.config.IConfig;
import oracle.cloud.mobile.diagnostics.DiagnosticsConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A mobile backend's app config, its authorization agents and its service proxies.
 */
@RunWith(RobolectricTestRunner.class)
public class MobileBackendTest {

    private Context context;
    private MobileBackend backend;

    @Before
    public void setUp() throws Exception {
        TestSupport.startBackend(3600);
        context = RuntimeEnvironment.getApplication();
        backend = MobileManager.getManager().getMobileBackend(context, null);
    }

    /**
     * Loads app config, expects no error and the "theme" setting "dark", and checks that the
     * backend keeps the very AppConfig object it passed to the callback.
     */
    private void assertAppConfigLoads() throws InterruptedException {
        Captured loaded = new Captured();
        backend.loadAppConfig(loaded);
        assertNull(loaded.await().mcsError);
        assertEquals("dark", loaded.appConfig.getSettings().optString("theme"));
        assertSame(loaded.appConfig, backend.getAppConfig());
    }

    @Test
    public void agentFollowsTheAuthTypeAndAppConfigLoadsBeforeAndAfterSignIn() throws Exception {
        // Each AuthType yields its own agent class, and here the no-argument getAuthorization()
        // returns the same object as the OAUTH agent, matching the config's auth type "oauth".
        assertTrue(backend.getAuthorization(AuthType.SSO) instanceof SSOAuthorization);
        assertTrue(backend.getAuthorization(AuthType.TOKENEXCHANGE) instanceof TokenExchangeAuthorization);
        assertTrue(backend.getAuthorization(AuthType.BASIC_AUTH) instanceof BasicAuthorization);
        AuthorizationAgent oauth = backend.getAuthorization(AuthType.OAUTH);
        assertTrue(oauth instanceof OAuthAuthorization);
        assertSame(oauth, backend.getAuthorization());
        assertEquals("oauth", backend.getConfig().getAuthType());

        assertAppConfigLoads();
        Captured signIn = new Captured();
        oauth.authenticate(context, "alice", "alice-pass1", signIn);
        assertNull(signIn.await().error);
        // App config still loads once a user is signed in.
        assertAppConfigLoads();
    }

    @Test
    public void failedAppConfigRequestGivesAnErrorAndEmptySettings() throws Exception {
        // Port 1 on the loopback address is expected to refuse connections, so the request fails.
        backend = MobileManager.getManager().getMobileBackend(context,
                Collections.singletonMap("baseUrl", "http://127.0.0.1:1"));
        Captured loaded = new Captured();
        backend.loadAppConfig(loaded);
        assertNotNull(loaded.await().mcsError);
        // Even on failure the callback gets an AppConfig whose settings are empty rather than
        // null.
        assertEquals(0, loaded.appConfig.getSettings().length());
    }

    /** A service proxy whose module is not packaged. */
    public static class Storage extends ServiceProxy {
        /**
         * Builds the proxy's config from the backend's config, wrapped in a DiagnosticsConfig.
         */
        @Override
        protected IConfig initConcreteConfig() {
            return new DiagnosticsConfig(getMobileBackend().getConfig());
        }
    }

    @Test
    public void proxyOfAModuleNotPackagedIsNull() {
        // getServiceProxy returns null both for a module that is not packaged and for a null
        // class.
        assertNull(backend.getServiceProxy(Storage.class));
        assertNull(backend.getServiceProxy(null));
    }

    @Test
    public void diagnosticsAndSocialConfigAreReadFromTheSameFiles() {
        // The DiagnosticsConfig base URL, the SocialConfig app ID, its scope list in order, and
        // its backend id are all read from the same configuration.
        assertEquals("http://127.0.0.1:18089", new DiagnosticsConfig(backend.getConfig()).getBaseUrl());
        SocialConfig social = new SocialConfig(backend.getConfig());
        assertEquals("1234567890", social.getAppID());
        assertArrayEquals(new String[] {"public_profile", "email"}, social.getScopesArray());
        assertEquals(TestSupport.BACKEND_ID, social.getBackendId());
    }
}
