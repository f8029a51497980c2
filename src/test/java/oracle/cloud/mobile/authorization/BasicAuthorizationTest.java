/*
 * Exercises the default authorization agent against the local server, which is started with
 * hour-long tokens. The tests cover sign-in with the resulting headers, custom code calls and user
 * fetch, and sign-out. They also cover errors reported through callbacks, anonymous access by key,
 * and offline mode. setUp fetches the backend's agent from MobileManager with an empty property
 * map before each test. Each asynchronous call is paired with a fresh Captured and awaited before
 * the agent's state is checked.
 */
package oracle.cloud.mobile.authorization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Collections;
import java.util.Map;

import oracle.cloud.mobile.TestSupport;
import oracle.cloud.mobile.TestSupport.Captured;
import oracle.cloud.mobile.exception.ServiceProxyException;
import oracle.cloud.mobile.mobilebackend.MobileBackend;
import oracle.cloud.mobile.mobilebackend.MobileManager;
import oracle.cloud.mobile.rest.RestClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Basic authorization, the default agent, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BasicAuthorizationTest {

    private Context context;
    private AuthorizationAgent agent;

    @Before
    public void setUp() throws Exception {
        // An hour's lifetime keeps tokens valid for the whole test; it takes effect only if this
        // is the first startBackend call in the JVM.
        TestSupport.startBackend(3600);
        context = RuntimeEnvironment.getApplication();
        agent = backend(Collections.<String, String>emptyMap()).getAuthorization();
    }

    private MobileBackend backend(Map<String, String> properties) throws ServiceProxyException {
        return MobileManager.getManager().getMobileBackend(context, properties);
    }

    /**
     * Calls custom code "echo" with GET and no body, and waits for the reply; tests read the
     * "caller" field to learn whom the server identified.
     */
    private Captured callCustomCode() throws InterruptedException {
        Captured reply = new Captured();
        agent.invokeCustomCodeJSONRequest(reply, null, "echo", RestClient.HttpMethod.GET);
        return reply.await();
    }

    @Test
    public void userSignsInIsKnownToTheServerAndSignsOut() throws Exception {
        // With no authType property, the backend's default agent is BasicAuthorization.
        assertTrue(agent instanceof BasicAuthorization);
        Captured signIn = new Captured();
        agent.authenticate(context, "alice", "alice-pass1", signIn);
        assertNull(signIn.await().error);

        assertTrue(agent.isAuthorized());
        assertEquals("Alice", agent.getCurrentUser().getFirstName());
        assertEquals("alice@example.com", agent.getCurrentUser().getEmail());
        Map<String, String> headers = agent.getHTTPHeaders();
        // The Authorization header must be exactly the Basic value built from the credentials just
        // used, and the backend id header goes with it.
        assertEquals("Basic YWxpY2U6YWxpY2UtcGFzczE=", headers.get("Authorization"));
        assertEquals(TestSupport.BACKEND_ID, headers.get("Oracle-Mobile-Backend-Id"));
        assertEquals("alice", callCustomCode().json.getString("caller"));
        Captured fetched = new Captured();
        agent.fetchCurrentUser(fetched);
        // fetchCurrentUser asks the server, so the user it returns carries the server's record,
        // here the last name Anders.
        assertEquals("Anders", fetched.await().user.getLastName());

        Captured signOut = new Captured();
        agent.logout(context, signOut);
        assertNull(signOut.await().error);
        assertFalse(agent.isAuthorized());
        // After logout the Authorization header is gone and validateToken(true) reports false.
        assertNull(agent.getHTTPHeaders().get("Authorization"));
        assertFalse(agent.validateToken(true));
    }

    @Test
    public void wrongPasswordOrEmptyNameIsReportedThroughTheCallback() throws Exception {
        Captured wrong = new Captured();
        agent.authenticate(context, "alice", "not-her-password", wrong);
        // A rejected password arrives as a ServiceProxyException in the callback, carrying HTTP
        // status 401; the agent stays unauthorized.
        assertEquals(401, ((ServiceProxyException) wrong.await().error).getErrorCode());
        assertFalse(agent.isAuthorized());

        Captured empty = new Captured();
        agent.authenticate(context, "", "x", empty);
        // An empty user name is reported through the callback with this message, not thrown.
        assertEquals("User name or password is empty", empty.await().error.getMessage());

        Captured notSignedIn = new Captured();
        // logout without a context, while nobody is signed in, also reports its error through the
        // callback.
        agent.logout(notSignedIn);
        assertEquals("User is not logged in", notSignedIn.await().error.getMessage());
    }

    @Test
    public void anonymousAccessUsesTheAnonymousKey() throws Exception {
        Captured signIn = new Captured();
        agent.authenticateAnonymous(context, signIn);
        assertNull(signIn.await().error);
        assertTrue(agent.isAuthorized());
        // In anonymous mode the access token is the Basic value built from the anonymous key in
        // the configuration.
        assertEquals("Basic U1RBTkRJTl9BTk9OWU1PVVNfS0VZXzIwMjQ", agent.getAccessToken());
        Captured reply = callCustomCode();
        assertNull(reply.error);
        assertEquals("anonymous", reply.json.getString("caller"));
        Captured signOut = new Captured();
        // A one-element array lets the lambda record isAuthorized() at the moment the callback
        // runs; false there shows the agent cleared its session before calling back.
        boolean[] authorizedInCallback = {true};
        // The wrapper forwards the exception to signOut so that await() still works.
        agent.logout(context, exception -> {
            authorizedInCallback[0] = agent.isAuthorized();
            signOut.onCompletion(exception);
        });
        assertNull(signOut.await().error);
        assertFalse(authorizedInCallback[0]);
        assertFalse(agent.isAuthorized());
    }

    @Test
    public void anonymousSignOutAfterAnEarlierUserSignedOut() throws Exception {
        // Signs a user in and out first, then checks that a later anonymous sign-in is sent as
        // anonymous and can itself be signed out.
        Captured signIn = new Captured();
        agent.authenticate(context, "alice", "alice-pass1", signIn);
        assertNull(signIn.await().error);
        Captured userSignOut = new Captured();
        agent.logout(context, userSignOut);
        assertNull(userSignOut.await().error);

        Captured anonymous = new Captured();
        agent.authenticateAnonymous(context, anonymous);
        assertNull(anonymous.await().error);
        assertEquals("anonymous", callCustomCode().json.getString("caller"));
        Captured signOut = new Captured();
        agent.logout(context, signOut);
        assertNull(signOut.await().error);
        assertFalse(agent.isAuthorized());
    }

    @Test
    public void storedOfflineCredentialKeepsTheSessionValid() throws Exception {
        // Replaces the agent with one from a backend that has enableOffline set to "true".
        agent = backend(Collections.singletonMap("enableOffline", "true")).getAuthorization();
        Captured signIn = new Captured();
        agent.authenticate(context, "bob", "bob-pass2", signIn);
        assertNull(signIn.await().error);
        assertEquals("bob", agent.getCurrentUser().getUsername());
        // With offline mode, validateToken(false) is true right after sign-in, and refreshToken
        // reports the session valid.
        assertTrue(agent.validateToken(false));
        Captured refresh = new Captured();
        agent.refreshToken(refresh);
        assertTrue(refresh.await().valid);
        assertNotNull(agent.getHTTPHeaders().get("Authorization"));
    }
}
