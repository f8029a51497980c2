package oracle.cloud.mobile.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import oracle.cloud.mobile.authorization.AuthorizationAgent;
import oracle.cloud.mobile.authorization.User;
import oracle.cloud.mobile.mobilebackend.MobileBackend;
import oracle.cloud.mobile.mobilebackend.MobileManager;
import oracle.cloud.mobile.rest.RestClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An app's use of the library, hosted by Robolectric: it signs in with the username and password
 * given on the command line, prints the user, the app config's settings and a custom API's reply,
 * and signs out. It checks nothing; it prints what each step returned or the error it got.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    /** One step's completion; the library calls back on the app's main thread. */
    private static final class Step {
        /**
         * Counted down once, by finish; await returns only after that.
         */
        final CountDownLatch done = new CountDownLatch(1);

        void finish(String name, Object result) {
            System.out.println(name + ": " + result);
            done.countDown();
        }

        /**
         * Blocking on the latch alone would keep queued main-looper callbacks from running, so the
         * looper is idled every 10 ms until the step finishes. There is no timeout: a step that
         * never calls back keeps the test waiting.
         */
        void await() throws InterruptedException {
            while (!done.await(10, TimeUnit.MILLISECONDS)) {
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MobileBackend backend = MobileManager.getManager().getMobileBackend(context);
        AuthorizationAgent agent = backend.getAuthorization();

        Step signIn = new Step();
        // Either property is null when not set on the command line; the agent reports that through
        // the callback.
        agent.authenticate(context, System.getProperty("example.user"), System.getProperty("example.password"),
                error -> signIn.finish("sign in", error == null ? "signed in" : error.getMessage()));
        signIn.await();
        // Null when the agent has no current user; it is printed as "null".
        User user = agent.getCurrentUser();
        System.out.println("current user: " + (user == null ? null
                : user.getUsername() + " (" + user.getFirstName() + " " + user.getLastName() + ", " + user.getEmail() + ")"));

        Step appConfig = new Step();
        // The settings are read only on success, since the callback's config is empty on failure.
        backend.loadAppConfig((error, config) ->
                appConfig.finish("app config settings", error == null ? config.getSettings() : error.getMessage()));
        appConfig.await();

        Step custom = new Step();
        // The path is relative to the backend's custom API root. POST is used so the JSON body is
        // sent.
        agent.invokeCustomCodeJSONRequest((response, json, error) ->
                custom.finish("custom API reply", error == null ? json : error.getMessage()),
                new JSONObject().put("greeting", "hello"), "example/greetings", RestClient.HttpMethod.POST);
        custom.await();

        Step signOut = new Step();
        agent.logout(context, error -> signOut.finish("sign out", error == null ? "signed out" : error.getMessage()));
        signOut.await();
    }
}
