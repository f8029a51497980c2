/*
 * Exercises OAuthAuthorization against the local server, asking for tokens that live three seconds
 * so that expiry can be reached within a test. Each test builds the backend with authType "oauth"
 * and casts its agent. The tests cover resource-owner sign-in with a Bearer token, the state
 * before any sign-in, wrong passwords, and client-credentials sign-in. They also cover renewal
 * after expiry, user fetch and update, and a custom code call that carries a body, a query and
 * timeouts. The helpers signIn, caller and assertNotLoggedIn each wait on their own Captured.
 */
package oracle.cloud.mobile.authorization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Collections;

import oracle.cloud.mobile.TestSupport;
import oracle.cloud.mobile.TestSupport.Captured;
import oracle.cloud.mobile.exception.ServiceProxyException;
import oracle.cloud.mobile.mobilebackend.MobileBackend;
import oracle.cloud.mobile.mobilebackend.MobileManager;
import oracle.cloud.mobile.rest.RestClient;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * OAuth authorization against the backend stand-in, whose tokens live a few seconds here.
 */
@RunWith(RobolectricTestRunner.class)
public class OAuthAuthorizationTest {

    /**
     * Takes effect only if this class makes the first startBackend call in the JVM;
     * expiredTokenIsRenewedByRefreshToken sleeps past this lifetime.
     */
    private static final int TOKEN_LIFETIME_SECONDS = 3;
    private Context context;
    private MobileBackend backend;
    private OAuthAuthorization agent;

    @Before
    public void setUp() throws Exception {
        TestSupport.startBackend(TOKEN_LIFETIME_SECONDS);
        context = RuntimeEnvironment.getApplication();
        backend = MobileManager.getManager().getMobileBackend(context,
                Collections.singletonMap("authType", "oauth"));
        agent = (OAuthAuthorization) backend.getAuthorization();
    }

    private void signIn(String username, String password) throws InterruptedException {
        Captured signIn = new Captured();
        agent.authenticate(context, username, password, signIn);
        assertNull(signIn.await().error);
    }

    /**
     * Calls custom code "whoami" with GET, asserts no error, and returns the name the server saw
     * as the caller.
     */
    private String caller() throws Exception {
        Captured reply = new Captured();
        agent.invokeCustomCodeJSONRequest(reply, null, "whoami", RestClient.HttpMethod.GET);
        assertNull(reply.await().error);
        return reply.json.getString("caller");
    }

    @Test
    public void resourceOwnerSignInGivesABearerTokenAndTheUser() throws Exception {
        signIn("alice", "alice-pass1");
        assertTrue(agent.isAuthorized());
        // The OAuth access token already carries the "Bearer " prefix, so the Authorization header
        // equals it unchanged.
        assertTrue(agent.getAccessToken().startsWith("Bearer "));
        assertEquals(agent.getAccessToken(), agent.getHTTPHeaders().get("Authorization"));
        assertEquals("Alice", agent.getCurrentUser().getFirstName());
        assertEquals("alice", agent.getUsername());
        assertEquals("alice", caller());
        Captured refresh = new Captured();
        // refreshTokenAsync reports valid while a session exists.
        agent.refreshTokenAsync(refresh);
        assertTrue(refresh.await().valid);

        Captured signOut = new Captured();
        agent.logout(signOut);
        assertNull(signOut.await().error);
        assertFalse(agent.isAuthorized());
        // After logout, validateToken(true) is false and a second logout reports that nobody is
        // logged in.
        assertFalse(agent.validateToken(true));
        assertNotLoggedIn();
    }

    @Test
    public void beforeAnySignInTheTokenIsInvalidAndNobodyIsLoggedIn() throws Exception {
        // Before any sign-in there is no token; refreshToken and refreshTokenAsync both report
        // invalid, and the async one also hands back a ServiceProxyException.
        assertNull(agent.getAccessToken());
        assertFalse(agent.validateToken(true));
        Captured refresh = new Captured();
        agent.refreshToken(refresh);
        assertFalse(refresh.await().valid);
        Captured refreshAsync = new Captured();
        agent.refreshTokenAsync(refreshAsync);
        assertFalse(refreshAsync.await().valid);
        assertTrue(refreshAsync.error instanceof ServiceProxyException);
        assertNotLoggedIn();
    }

    /**
     * Logs out with no session and expects the "User is not logged in" error through the callback.
     */
    private void assertNotLoggedIn() throws InterruptedException {
        Captured signOut = new Captured();
        agent.logout(signOut);
        assertEquals("User is not logged in", signOut.await().error.getMessage());
    }

    @Test
    public void wrongPasswordIsReportedThroughTheCallback() throws Exception {
        Captured signIn = new Captured();
        agent.authenticate(context, "alice", "wrong", signIn);
        // A rejected password arrives as a ServiceProxyException with status 401 and leaves the
        // access token null.
        assertEquals(401, ((ServiceProxyException) signIn.await().error).getErrorCode());
        assertFalse(agent.isAuthorized());
        assertNull(agent.getAccessToken());
    }

    @Test
    public void clientCredentialsSignInIsAnonymous() throws Exception {
        // Client-credentials sign-in authorizes the agent without a current user, and the server
        // sees the caller as anonymous.
        Captured signIn = new Captured();
        agent.authenticateAnonymous(context, signIn);
        assertNull(signIn.await().error);
        assertTrue(agent.isAuthorized());
        assertNull(agent.getCurrentUser());
        assertEquals("anonymous", caller());
    }

    @Test
    public void expiredTokenIsRenewedByRefreshToken() throws Exception {
        signIn("bob", "bob-pass2");
        String first = agent.getAccessToken();
        assertTrue(agent.validateToken(false));
        // Sleeps the token lifetime plus a 300 ms margin, 3 * 1000 + 300 = 3300 ms, so the token
        // is past expiry.
        Thread.sleep(TOKEN_LIFETIME_SECONDS * 1000 + 300);
        assertFalse(agent.validateToken(false));

        Captured refresh = new Captured();
        agent.refreshToken(refresh);
        assertTrue(refresh.await().valid);
        // The refresh issues a different token, and the server still identifies bob as the caller.
        assertNotEquals(first, agent.getAccessToken());
        assertEquals("bob", caller());
    }

    @Test
    public void currentUserIsFetchedAndUpdated() throws Exception {
        signIn("bob", "bob-pass2");
        Captured fetched = new Captured();
        agent.fetchCurrentUser(fetched);
        User bob = fetched.await().user;
        assertEquals("Berg", bob.getLastName());

        // Changes the fetched User object and sends it back; the user in the callback shows the
        // server kept the new last name.
        bob.setLastName("Bergman");
        Captured updated = new Captured();
        agent.updateCurrentUser(bob, updated);
        assertEquals("Bergman", updated.await().user.getLastName());
    }

    @Test
    public void customCodeCarriesTheBodyAndTheTimeouts() throws Exception {
        signIn("alice", "alice-pass1");
        Captured reply = new Captured();
        // The query string travels inside the relative path, and the last two arguments are the
        // timeouts.
        agent.invokeCustomCodeJSONRequest(reply, new JSONObject("{\"item\":\"pen\"}"), "items?limit=2",
                RestClient.HttpMethod.POST, 5, 5);
        JSONObject echo = reply.await().json;
        assertEquals(200, reply.customResponse.getHttpStatus());
        assertEquals("POST", echo.getString("method"));
        // The server echoes the request: the path without its query, the query split into fields
        // (limit = "2"), and the JSON body.
        assertEquals("/mobile/custom/items", echo.getString("path"));
        assertEquals("2", echo.getJSONObject("query").getString("limit"));
        assertEquals("pen", echo.getJSONObject("body").getString("item"));
    }
}
