/*
 * Carries a custom code response's HTTP status and okhttp3 headers in mutable fields, which stay 0
 * and null until their setters are called.
 */
package oracle.cloud.mobile.customcode;

import okhttp3.Headers;

/**
 * HTTP status and headers of a custom code response.
 */
public class CustomHttpResponse {

    private int httpStatus;
    private Headers headers;

    public int getHttpStatus() {
        return httpStatus;
    }

    public void setHttpStatus(int httpStatus) {
        this.httpStatus = httpStatus;
    }

    public Headers getHeaders() {
        return headers;
    }

    public void setHeaders(Headers headers) {
        this.headers = headers;
    }
}
