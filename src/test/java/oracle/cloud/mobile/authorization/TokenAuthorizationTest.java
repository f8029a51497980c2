/*
 * Exercises token-exchange and SSO authorization against the local server, with hour-long tokens.
 * providerToken builds an unsigned JWT naming a user, and the token-exchange agent trades it for a
 * backend token. The exchanged token is stored, loaded back by another agent, and cleared. The
 * tests also check that refused tokens, a null token and a null context come back as callback
 * errors. A last test covers the SSO agent before it has a token, and its anonymous sign-in.
 */
package oracle.cloud.mobile.authorization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;

import oracle.cloud.mobile.TestSupport;
import oracle.cloud.mobile.TestSupport.Captured;
import oracle.cloud.mobile.mobilebackend.MobileBackend;
import oracle.cloud.mobile.mobilebackend.MobileBackendManager;
import oracle.cloud.mobile.mobilebackend.MobileManager;
import oracle.cloud.mobile.rest.RestClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Token exchange and SSO authorization against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TokenAuthorizationTest {

    private Context context;
    private MobileBackend backend;

    @Before
    public void setUp() throws Exception {
        TestSupport.startBackend(3600);
        context = RuntimeEnvironment.getApplication();
        // authType "tokenExchange" makes the default agent a TokenExchangeAuthorization.
        backend = MobileManager.getManager().getMobileBackend(context,
                Collections.singletonMap("authType", "tokenExchange"));
    }

    /** An identity provider's token for the user: a JWT whose payload names the user. */
    private static String providerToken(String user) {
        // Base64url without padding, as JWT segments use. The result is header "." payload ".",
        // with an empty third segment where a signature would go, and the user name placed as
        // "sub" in the payload.
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        return encoder.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + encoder.encodeToString(("{\"sub\":\"" + user + "\"}").getBytes(StandardCharsets.UTF_8)) + ".";
    }

    @Test
    public void exchangedTokenSignsTheUserInAndIsStored() throws Exception {
        AuthorizationAgent agent = backend.getAuthorization();
        assertTrue(agent instanceof TokenExchangeAuthorization);
        Captured exchange = new Captured();
        // The overload with true is used here; later, another agent loads the stored token
        // successfully.
        agent.authenticateUsingTokenExchange(context, providerToken("alice"), true, exchange);
        assertNull(exchange.await().error);

        assertTrue(agent.isAuthorized());
        String token = agent.getAccessToken();
        // Unlike OAuth, this agent's access token has no prefix, and the header adds "Bearer " to
        // it.
        assertEquals("Bearer " + token, agent.getHTTPHeaders().get("Authorization"));
        Captured fetched = new Captured();
        agent.fetchCurrentUser(fetched);
        assertEquals("alice", fetched.await().user.getUsername());
        Captured reply = new Captured();
        agent.invokeCustomCodeJSONRequest(reply, null, "whoami", RestClient.HttpMethod.GET);
        assertEquals("alice", reply.await().json.getString("caller"));

        // A separate agent from the deprecated manager loads the stored token and ends up with the
        // same access token.
        AuthorizationAgent another = MobileBackendManager.getManager().getMobileBackend(context)
                .getAuthorization(AuthType.TOKENEXCHANGE);
        assertTrue(another.loadSSOTokenExchange(context));
        assertEquals(token, another.getAccessToken());
        // Once cleared, a fresh agent finds no stored token, so loadSSOTokenExchange returns
        // false.
        assertTrue(another.clearSSOTokenExchange(context));
        assertFalse(MobileBackendManager.getManager().getMobileBackend(context)
                .getAuthorization(AuthType.TOKENEXCHANGE).loadSSOTokenExchange(context));

        Captured signOut = new Captured();
        agent.logout(context, signOut);
        assertNull(signOut.await().error);
        assertFalse(agent.isAuthorized());
        // logout clears the access token to null.
        assertNull(agent.getAccessToken());
    }

    @Test
    public void refusedMissingOrContextlessTokensAreErrors() throws Exception {
        AuthorizationAgent agent = backend.getAuthorization();
        Captured refused = new Captured();
        // The server refuses the token for this user, and a refresh afterwards reports invalid
        // with an error.
        agent.authenticateUsingTokenExchange(context, providerToken("mallory"), refused);
        assertNotNull(refused.await().error);
        assertFalse(agent.isAuthorized());
        Captured refresh = new Captured();
        agent.refreshToken(refresh);
        assertFalse(refresh.await().valid);
        assertNotNull(refresh.error);

        Captured noToken = new Captured();
        // A null token or a null context is reported through the callback with these messages, not
        // thrown.
        agent.authenticateUsingTokenExchange(context, null, noToken);
        assertEquals("Token to be exchanged is null.", noToken.await().error.getMessage());
        Captured noContext = new Captured();
        agent.authenticateUsingTokenExchange(null, providerToken("alice"), noContext);
        assertEquals("Context is null.", noContext.await().error.getMessage());
    }

    @Test
    public void ssoAgentWithoutATokenAndItsAnonymousSignIn() throws Exception {
        // The SSO agent before any sign-in has no headers and no valid token, and refreshing
        // reports invalid with an error.
        AuthorizationAgent agent = backend.getAuthorization(AuthType.SSO);
        assertTrue(agent instanceof SSOAuthorization);
        assertTrue(agent.getHTTPHeaders().isEmpty());
        assertFalse(agent.validateToken(true));
        Captured refresh = new Captured();
        agent.refreshToken(refresh);
        assertFalse(refresh.await().valid);
        assertNotNull(refresh.error);
        Captured signOut = new Captured();
        agent.logout(signOut);
        // Only waits for the logout callback; its outcome is not asserted.
        signOut.await();

        Captured anonymous = new Captured();
        // Anonymous sign-in works on the SSO agent.
        agent.authenticateAnonymous(context, anonymous);
        assertNull(anonymous.await().error);
    }
}
