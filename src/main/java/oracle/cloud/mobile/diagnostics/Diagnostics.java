package oracle.cloud.mobile.diagnostics;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import oracle.cloud.mobile.mobilebackend.MobileBackend;

/**
 * Diagnostic headers that every request to the mobile backend carries, so that the server can
 * correlate the requests of one session and one device.
 */
public class Diagnostics {

    static final String SESSION_ID_HEADER = "Oracle-Mobile-Diagnostic-Session-ID";
    static final String DEVICE_ID_HEADER = "Oracle-Mobile-Device-ID";

    /**
     * One id per instance: requests sharing a Diagnostics share a session, and a new instance
     * starts a new one.
     */
    private final String sessionId = UUID.randomUUID().toString();
    private final MobileBackend backend;

    /**
     * @param backend the backend whose device id the headers carry
     */
    public Diagnostics(MobileBackend backend) {
        this.backend = backend;
    }

    /**
     * @return the session id, kept for this object's life, and the device id when it is known
     */
    public Map<String, String> getHTTPHeaders() {
        // A new map each call, so the caller may add to it.
        Map<String, String> headers = new HashMap<String, String>();
        headers.put(SESSION_ID_HEADER, sessionId);
        // The device id is read on every call, so the header appears once the backend knows it.
        if (backend.getDeviceID() != null) {
            headers.put(DEVICE_ID_HEADER, backend.getDeviceID());
        }
        return headers;
    }
}
