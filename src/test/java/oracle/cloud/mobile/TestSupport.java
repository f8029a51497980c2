/*
 * Starts one shared MobileBackendStandIn server per test JVM and provides Captured, one object
 * that implements every callback interface the library's asynchronous calls report through. A test
 * starts the server in its setup, hands a fresh Captured to a library call, then calls await().
 * await() keeps running the Robolectric main looper until a callback method has stored its
 * arguments and released the latch. The test reads the public fields only after await() returns. A
 * Captured serves a single call: its latch opens once and stays open, so a second await() returns
 * at once with whatever fields are already set.
 */
package oracle.cloud.mobile;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import oracle.cloud.mobile.appconfig.AppConfig;
import oracle.cloud.mobile.appconfig.AppConfigCallback;
import oracle.cloud.mobile.authorization.AuthorizationCallback;
import oracle.cloud.mobile.authorization.RefreshTokenCallback;
import oracle.cloud.mobile.authorization.User;
import oracle.cloud.mobile.authorization.UserRegistrationCallback;
import oracle.cloud.mobile.customcode.CustomCodeRequestStatus;
import oracle.cloud.mobile.customcode.CustomHttpResponse;
import oracle.cloud.mobile.customcode.GenericCustomCodeClientCallBack;
import oracle.cloud.mobile.customcode.SimpleCustomCodeClientCallBack;
import oracle.cloud.mobile.exception.ServiceProxyException;
import oracle.cloud.mobile.rest.RestClientCallback;
import oracle.cloud.mobile.rest.RestResponse;
import oracle.cloud.mobile.utils.McsError;

import org.json.JSONObject;

import standin.MobileBackendStandIn;

/**
 * Starts the backend stand-in that the test app's configuration names, and captures what the
 * library's callbacks are handed.
 */
public final class TestSupport {

    public static final int PORT = 18089;
    /**
     * Tests compare the Oracle-Mobile-Backend-Id header and SocialConfig's backend id against this
     * value, so it has to equal the id in the test configuration.
     */
    public static final String BACKEND_ID = "5f3c2a9e-7b41-4d8e-9c06-1a2b3c4d5e6f";
    /**
     * Static, so one server is shared by every test class in the JVM; it stays null until the
     * first startBackend call and is not stopped here.
     */
    private static MobileBackendStandIn server;

    private TestSupport() {
    }

    /**
     * Starts the stand-in once for this test JVM.
     * @param tokenLifetimeSeconds how long the tokens it issues live
     */
    public static synchronized void startBackend(int tokenLifetimeSeconds) throws IOException {
        // Only the first call builds and starts the server. A later call with a different lifetime
        // leaves the running server unchanged, so the lifetime in force is the one passed by
        // whichever test class started it.
        if (server == null) {
            // The path is relative, so it resolves against the working directory of the test run.
            Properties data = MobileBackendStandIn.loadData(Paths.get("stubs/backend/backend-data.properties"));
            // Properties holds strings, so the lifetime is stored as text, and it overrides any
            // lifetime the data file sets.
            data.setProperty("tokenLifetimeSeconds", String.valueOf(tokenLifetimeSeconds));
            server = new MobileBackendStandIn(data);
            server.start(PORT);
        }
    }

    /**
     * Whatever one callback was handed; {@link #await()} runs the main looper until it has been.
     */
    public static final class Captured implements AuthorizationCallback, UserRegistrationCallback,
            RefreshTokenCallback, AppConfigCallback, RestClientCallback,
            GenericCustomCodeClientCallBack, SimpleCustomCodeClientCallBack {

        /**
         * A count of one: the first callback of any kind releases await().
         */
        private final CountDownLatch latch = new CountDownLatch(1);
        /**
         * The fields are public so tests read them directly; a field that the called callback does
         * not set keeps its default of null or false.
         */
        public Exception error;
        public User user;
        public boolean valid;
        public McsError mcsError;
        public AppConfig appConfig;
        public RestResponse response;
        public CustomHttpResponse customResponse;
        public JSONObject json;
        public CustomCodeRequestStatus status;

        /**
         * Polls the latch every 10 ms and runs the main looper between polls. It fails the test
         * once 15000 ms of wall-clock time have passed without a callback, and returns itself so a
         * test can chain a field read onto it.
         */
        public Captured await() throws InterruptedException {
            long end = System.currentTimeMillis() + 15000;
            while (!latch.await(10, TimeUnit.MILLISECONDS)) {
                // Runs the tasks queued on the main looper, where callbacks delivered to the main
                // thread wait; without this they would not run during the loop and await() would
                // time out.
                shadowOf(Looper.getMainLooper()).idle();
                if (System.currentTimeMillis() > end) {
                    fail("the callback was not called");
                }
            }
            return this;
        }

        /**
         * Each override stores its arguments before counting down, so the values are in place when
         * await() returns; reversing the order could let a test read stale fields.
         */
        @Override
        public void onCompletion(ServiceProxyException exception) {
            error = exception;
            latch.countDown();
        }

        @Override
        public void onComplete(ServiceProxyException exception, User user) {
            this.error = exception;
            this.user = user;
            latch.countDown();
        }

        @Override
        public void onComplete(boolean isValid, ServiceProxyException exception) {
            this.valid = isValid;
            this.error = exception;
            latch.countDown();
        }

        @Override
        public void onResult(McsError error, AppConfig appConfig) {
            this.mcsError = error;
            this.appConfig = appConfig;
            latch.countDown();
        }

        @Override
        public void requestCompleted(RestResponse response, Exception exception) {
            this.response = response;
            this.error = exception;
            latch.countDown();
        }

        @Override
        public void requestCompleted(CustomHttpResponse response, JSONObject data, Exception exception) {
            this.customResponse = response;
            this.json = data;
            this.error = exception;
            latch.countDown();
        }

        @Override
        public void requestCompleted(CustomCodeRequestStatus status) {
            this.status = status;
            latch.countDown();
        }
    }
}
