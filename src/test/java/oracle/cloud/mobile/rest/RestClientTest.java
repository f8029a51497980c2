/*
 * Runs RestClient against local servers, checking that query params, binary bodies, form and JSON
 * bodies and error statuses all come through. The synchronous case reads the returned RestResponse
 * directly. The asynchronous cases pass a TestSupport.Captured as whichever callback type the
 * request takes, then block on its await() before reading the fields it filled in.
 */
package oracle.cloud.mobile.rest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Map;

import oracle.cloud.mobile.TestSupport;
import oracle.cloud.mobile.TestSupport.Captured;
import oracle.cloud.mobile.customcode.CustomCodeRequestStatus;
import oracle.cloud.mobile.customcode.GenericCustomCodeClientCallBack;
import oracle.cloud.mobile.customcode.SimpleCustomCodeClientCallBack;
import oracle.cloud.mobile.rest.RestClient.HttpMethod;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * REST requests to the backend stand-in, whose custom code endpoints echo what they are sent.
 */
@RunWith(RobolectricTestRunner.class)
public class RestClientTest {

    /**
     * Requests under this prefix go to the backend's custom endpoints on loopback, which answer
     * with the method, path, query, body and caller they received, so each test checks its request
     * by reading the echo back.
     */
    private static final String CUSTOM = "http://127.0.0.1:" + TestSupport.PORT + "/mobile/custom/";
    private static final Map<String, String> COLOR = Collections.singletonMap("color", "red");

    @Before
    public void setUp() throws Exception {
        TestSupport.startBackend(3600);
    }

    @Test
    public void syncGetSendsTheQueryParams() throws Exception {
        // The query map is the fourth argument. The space in "red pens" has to be encoded on the
        // way out and decoded by the backend, so an exact match in the echoed query object shows
        // that encoding and decoding agree.
        RestRequest request = new RestRequest(CUSTOM + "search", HttpMethod.GET, null,
                Collections.singletonMap("q", "red pens"));
        RestResponse response = new RestClient().executeRequest(request);
        assertEquals(200, response.getHttpStatus());
        assertEquals("red pens", response.getJsonResponse().getJSONObject("query").getString("q"));
    }

    @Test
    public void binaryBodyKeepsItsBytes() throws Exception {
        // The body contains 0x89, 0xff and a zero byte, which are not a valid UTF-8 string on
        // their own. If the client turned the body into text and back, getResponseBytes would not
        // return these exact bytes.
        byte[] image = {(byte) 0x89, 'P', 'N', 'G', (byte) 0xff, 0};
        // This is a separate server, not the backend, because the test needs a non-JSON reply.
        // Port 0 takes any free port, which is read back from getAddress when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, image.length);
            exchange.getResponseBody().write(image);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/logo.png";
            RestResponse response = new RestClient().executeRequest(new RestRequest(url, HttpMethod.GET));
            assertEquals(200, response.getHttpStatus());
            assertArrayEquals(image, response.getResponseBytes());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void asyncMethodsSendFormParamsOrAJsonBody() throws Exception {
        // Each method is sent with COLOR as its params and the async flag set. The echo only holds
        // a body object with a color key if the client sent the params as a body the backend could
        // parse as a form or as JSON; a plain-text body would come back as a string, and
        // getJSONObject would throw.
        for (HttpMethod method : new HttpMethod[] {HttpMethod.POST, HttpMethod.PUT, HttpMethod.DELETE, HttpMethod.PATCH}) {
            Captured reply = new Captured();
            new RestClient().executeRequest(new RestRequest(CUSTOM + "items", method, null, COLOR, true, (RestClientCallback) reply));
            JSONObject echo = reply.await().response.getJsonResponse();
            assertNull(reply.error);
            assertEquals(method.name(), echo.getString("method"));
            assertEquals("red", echo.getJSONObject("body").getString("color"));
        }

        Captured reply = new Captured();
        // Here the JSON string itself is the body, and the callback is attached afterwards through
        // setAsync. The generic callback receives both the parsed echo (json) and the full
        // response (customResponse), so both the echoed count and the 200 status can be checked.
        RestRequest json = new RestRequest(CUSTOM + "items", HttpMethod.PUT, null, null, "{\"count\":3}", 5, 5);
        json.setAsync(true, (GenericCustomCodeClientCallBack) reply);
        new RestClient().executeRequest(json);
        assertEquals(3, reply.await().json.getJSONObject("body").getInt("count"));
        assertEquals(200, reply.customResponse.getHttpStatus());
    }

    @Test
    public void errorStatusReachesTheCallbackWithStatusAndBody() throws Exception {
        // This request has no credentials, and the backend answers a missing user on this path
        // with 401 and a JSON message.
        String user = "http://127.0.0.1:" + TestSupport.PORT + "/mobile/platform/users/~";
        Captured reply = new Captured();
        new RestClient().executeRequest(new RestRequest(user, HttpMethod.GET, null, null, true, (RestClientCallback) reply));
        // An error status still reaches the callback with both error and response filled in, so
        // the status and the parsed body can still be read.
        assertNotNull(reply.await().error);
        assertEquals(401, reply.response.getHttpStatus());
        assertNotNull(reply.response.getJsonResponse().getString("message"));

        // The same 401 request, sent through the simple callback, should report FAILURE. The ping
        // below is an anonymous custom call that the backend echoes with 200, and it should report
        // SUCCESS, so the two calls show the status depends on the reply.
        Captured failed = new Captured();
        new RestClient().executeRequest(new RestRequest(user, HttpMethod.GET, null, null, true,
                (SimpleCustomCodeClientCallBack) failed));
        assertEquals(CustomCodeRequestStatus.FAILURE, failed.await().status);
        Captured succeeded = new Captured();
        new RestClient().executeRequest(new RestRequest(CUSTOM + "ping", HttpMethod.GET, null, null, true,
                (SimpleCustomCodeClientCallBack) succeeded));
        assertEquals(CustomCodeRequestStatus.SUCCESS, succeeded.await().status);
    }
}
