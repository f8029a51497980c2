package oracle.cloud.mobile.rest;

import android.webkit.URLUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import oracle.cloud.mobile.customcode.GenericCustomCodeClientCallBack;
import oracle.cloud.mobile.customcode.SimpleCustomCodeClientCallBack;

/**
 *  Class to define a Rest Request
 *
 */
public class RestRequest {
    private String uri;
    private RestClient.HttpMethod method;

    private MediaType mediaType = null;
    private String requestBodyStr = null;
    private Map<String, String> headerMap = new HashMap<>();

    private Map<String, String> paramsMap = new HashMap<>();
    private Map<String, String> encodedParamsMap = new HashMap<>();

    boolean isAsync = false;
    RestClientCallBackType callBackType;

    RestClientCallback callback = null;
    SimpleCustomCodeClientCallBack simpleCustomCodeClientCallBack = null;
    GenericCustomCodeClientCallBack genericCustomCodeClientCallBack = null;

    private MediaType JSON = MediaType.parse("application/json");
    private RequestBody requestBody = null;

    private int connectionTimeout;
    private int socketTimeout;
    /**
     *
     * @param uri uri to be invoked
     * @param method enum declaring what HTTPMethod(DELETE, PUT, GET, POST, HEAD, OPTIONS) is used.
     */
    public RestRequest(String uri, RestClient.HttpMethod method){
        // Every constructor chains here, so no instance can exist with a null or malformed URI;
        // the method is not checked and may be null.
        if((uri == null) || (!URLUtil.isValidUrl(uri))){
            throw new IllegalArgumentException("URI Parameter is missing/invalid");
        }
        this.uri = uri;
        this.method = method;
    }

    /**
     *
     * @param uri uri to be invoked
     * @param method enum declaring what HTTPMethod(DELETE, PUT, GET, POST, HEAD, OPTIONS) is used.
     * @param headerMap headers that are used in the request
     * @param mediaTypeStr media type string
     * @param requestBodyStr request body to be placed
     * @param connectionTimeout connection timeout
     * @param socketTimeout socket timeout
     */
    public RestRequest(String uri, RestClient.HttpMethod method, Map<String, String> headerMap, String mediaTypeStr, String requestBodyStr, int connectionTimeout, int socketTimeout) {
        // Headers are copied entry by entry, so later changes to the caller's map do not reach
        // this request. The body is only kept as a string and turned into a RequestBody on demand.
        this(uri, method);
        if (headerMap != null) {
            Iterator<String> iter = headerMap.keySet().iterator();
            while (iter.hasNext()) {
                String header = iter.next();
                this.headerMap.put(header, headerMap.get(header));
            }
        }
        this.requestBodyStr = requestBodyStr;
        this.mediaType = getMediaType(mediaTypeStr);
        this.connectionTimeout = connectionTimeout;
        this.socketTimeout = socketTimeout;
    }

    /**
     * A null or empty media type string falls back to application/json. A non-empty string that
     * MediaType.parse cannot read yields null, and getRequestBody then returns no body.
     */
    private MediaType getMediaType(String mediaTypeStr) {
        // Use the given media type if present, else default to application/json
        if (mediaTypeStr != null && mediaTypeStr.length() > 0) {
            return MediaType.parse(mediaTypeStr);
        } else {
            return JSON;
        }
    }

    /**
     *
     * @param uri uri to be invoked
     * @param method enum declaring what HTTPMethod(DELETE, PUT, GET, POST, HEAD, OPTIONS) is used.
     * @param headerMap headers that are used in the request
     * @param paramsMap the request params
     */
    public RestRequest(String uri, RestClient.HttpMethod method, Map<String, String> headerMap, Map<String, String> paramsMap) {
        this(uri, method);
        if(headerMap != null) {
            Iterator<String> iter = headerMap.keySet().iterator();
            while (iter.hasNext()) {
                String header = iter.next();
                this.headerMap.put(header, headerMap.get(header));
            }
        }
        if(paramsMap != null) {
            Iterator<String> iter = paramsMap.keySet().iterator();
            while (iter.hasNext()) {
                String param = iter.next();
                this.paramsMap.put(param, paramsMap.get(param));
            }
        }
    }

    /**
     *
     * @param uri uri to be invoked
     * @param method enum declaring what HTTPMethod(DELETE, PUT, GET, POST, HEAD, OPTIONS) is used.
     * @param headerMap headers that are used in the request
     * @param paramsMap the request params
     * @param encoded encoded request params
     */
    public RestRequest(String uri, RestClient.HttpMethod method, Map<String, String> headerMap, Map<String, String> paramsMap, Map<String, String> encoded) {
        this(uri, method);
        if(headerMap != null) {
            Iterator<String> iter = headerMap.keySet().iterator();
            while (iter.hasNext()) {
                String header = iter.next();
                this.headerMap.put(header, headerMap.get(header));
            }
        }
        if(paramsMap != null) {
            Iterator<String> iter = paramsMap.keySet().iterator();
            while (iter.hasNext()) {
                String param = iter.next();
                this.paramsMap.put(param, paramsMap.get(param));
            }
        }
        // Unlike headers and params, the encoded map is stored as given, not copied, so the
        // caller's map is shared. If null is passed, addEncodedParam will fail on it.
        this.encodedParamsMap = encoded;
    }

    /**
     *
     * @param uri uri to be invoked
     * @param method enum declaring what HTTPMethod(DELETE, PUT, GET, POST, HEAD, OPTIONS) is used.
     * @param headerMap headers that are used in the request
     * @param paramsMap the request params
     * @param async if request should be done asynchronously
     * @param callback RestClientCallback
     */
    public RestRequest(String uri, RestClient.HttpMethod method, Map<String, String> headerMap, Map<String, String> paramsMap, boolean async, RestClientCallback callback) {
        // Async without a callback is rejected; sync with a callback is accepted and the callback
        // is kept. Whatever the value of async, callBackType records which callback family this
        // request uses.
        this(uri, method, headerMap, paramsMap);
        if(async == true && callback == null){
            throw new IllegalArgumentException("Callback can not be null for an Async Request");
        }
        this.isAsync = async;
        this.callback = callback;
        this.callBackType = RestClientCallBackType.REST;
    }

    /**
     *
     * @param uri uri to be invoked
     * @param method enum declaring what HTTPMethod(DELETE, PUT, GET, POST, HEAD, OPTIONS) is used.
     * @param headerMap headers that are used in the request
     * @param paramsMap the request params
     * @param encoded encoded request params
     * @param async if request should be done asynchronously
     * @param callback RestClientCallback
     */
    public RestRequest(String uri, RestClient.HttpMethod method, Map<String, String> headerMap, Map<String, String> paramsMap, Map<String,String> encoded, boolean async, RestClientCallback callback) {
        // The encoded map is set after the chained constructor, which leaves it as the empty
        // default, so this assignment wins.
        this(uri, method, headerMap, paramsMap, async, callback);
        this.encodedParamsMap = encoded;
    }


    /**
     *
     * @param uri uri to be invoked
     * @param method enum declaring what HTTPMethod is used
     * @param headerMap headers that are used in the request
     * @param paramsMap the request params
     * @param async if request should be done asynchronously
     * @param callback SimpleCustomCodeClientCallBack
     */
    public RestRequest(String uri, RestClient.HttpMethod method, Map<String, String> headerMap, Map<String, String> paramsMap, boolean async, SimpleCustomCodeClientCallBack callback) {
        this(uri, method, headerMap, paramsMap);
        if(async == true && callback == null){
            throw new IllegalArgumentException("Callback can not be null for an Async Request");
        }
        this.isAsync = async;
        this.simpleCustomCodeClientCallBack = callback;
        this.callBackType = RestClientCallBackType.SIMPLE_CUSTOM_CODE;
    }

    /**
     *
     * @param uri uri to be invoked
     * @param method enum declaring what HTTPMethod is used
     * @param headerMap headers that are used in the request
     * @param paramsMap the request params
     * @param encoded encoded request params
     * @param async if request should be done asynchronously
     * @param callback SimpleCustomCodeClientCallBack
     */
    public RestRequest(String uri, RestClient.HttpMethod method, Map<String, String> headerMap, Map<String, String> paramsMap, Map<String,String> encoded, boolean async, SimpleCustomCodeClientCallBack callback) {
        this(uri, method, headerMap, paramsMap, async, callback);
        this.encodedParamsMap = encoded;
    }

    /**
     *
     * @param uri uri to be invoked
     * @param method enum declaring what HTTPMethod is used
     * @param headerMap headers that are used in the request
     * @param paramsMap the request params
     * @param async if request should be done asynchronously
     * @param callback GenericCustomCodeClientCallBack
     */
    public RestRequest(String uri, RestClient.HttpMethod method, Map<String, String> headerMap, Map<String, String> paramsMap, boolean async, GenericCustomCodeClientCallBack callback) {
        this(uri, method, headerMap, paramsMap);
        if(async == true && callback == null){
            throw new IllegalArgumentException("Callback can not be null for an Async Request");
        }
        this.isAsync = async;
        this.genericCustomCodeClientCallBack = callback;
        this.callBackType = RestClientCallBackType.GENERIC_CUSTOM_CODE;
    }

    /**
     *
     * @param uri uri to be invoked
     * @param method enum declaring what HTTPMethod is used
     * @param headerMap headers that are used in the request
     * @param paramsMap the request params
     * @param encoded encoded request params
     * @param async if request should be done asynchronously
     * @param callback GenericCustomCodeClientCallBack
     */
    public RestRequest(String uri, RestClient.HttpMethod method, Map<String, String> headerMap, Map<String, String> paramsMap, Map<String,String> encoded, boolean async, GenericCustomCodeClientCallBack callback) {
        this(uri, method, headerMap, paramsMap, async, callback);
        this.encodedParamsMap = encoded;
    }

    /**
     *
     * @return the header map
     */
    public Map<String, String> getHeaderMap(){
        return headerMap;
    }

    /**
     * A toString method to get a formatted string of the list of headerMap.
     * @return The formatted string with list of headerMap.
     */
    public String getHeaders(){
        // Produces one "name: value" line per header, each ending in a newline, in HashMap order;
        // an empty map gives an empty string.
        StringBuilder result = new StringBuilder();
        for (Map.Entry<String, String> e : headerMap.entrySet()) {
            result.append(e.getKey()).append(": ").append(e.getValue()).append("\n");
        }
        return result.toString();
    }

    /**
     * A toString method to formatted string of the URI and the HTTPMethod
     * @return formatted string of the URI and the HTTPMethod
     */
    @Override
    public String toString() {
        return "RestRequest{" +
                "method=" + method +
                ", url=" + uri +
                '}';
    }

    /**
     * Add headers
     * @param headers headers that are added
     */
    public void addHeaders(Map<String, String> headers){
        // A later put with the same name replaces the earlier value, so these headers override any
        // set in a constructor.
        if(headers != null) {
            Iterator<String> iter = headers.keySet().iterator();
            while(iter.hasNext()){
                String header = iter.next();
                this.headerMap.put(header, headers.get(header));
            }
        }

    }

    /**
     *
     * @param headerName header name
     * @param headerValue header value
     */
    public void addHeader(String headerName, String headerValue) {
        // Null or empty names are ignored silently; a null value is still stored.
        if(headerName == null || headerName.length() <= 0){
            return;
        }
        this.headerMap.put(headerName, headerValue);
    }

    /**
     *
     * @param paramName param name
     * @param paramValue param value
     */
    public void addParam(String paramName, String paramValue) {
        if(paramName == null || paramName.length() <= 0){
            return;
        }
        this.paramsMap.put(paramName, paramValue);
    }

    /**
     *
     * @param paramName param name
     * @param paramValue param value
     */
    public void addEncodedParam(String paramName, String paramValue) {
        if(paramName == null || paramName.length() <= 0){
            return;
        }
        this.encodedParamsMap.put(paramName, paramValue);
    }

    /**
     *
     * @return paramsMap map of paramsMap
     */
    public Map<String, String> getParamsMap(){
        return this.paramsMap;
    }

    /**
     *
     * @return map of encodedParamsMap
     */
    public Map<String, String> getEncodedParamsMap(){
        return this.encodedParamsMap;
    }

    /**
     *
     * @param params params to be added
     */
    public void addParams(Map<String, String> params){
        if(params != null) {
            Iterator<String> iter = params.keySet().iterator();
            while(iter.hasNext()){
                String param = iter.next();
                this.paramsMap.put(param, params.get(param));
            }
        }

    }

    /**
     * Returns the connection timeout
     * @return timeout if > 0 else -1(default)
     */
    public int getConnectionTimeout(){
        // Zero or negative values, including the unset default of 0, come back as -1. For example,
        // 0 gives -1 and 15000 gives 15000.
        return this.connectionTimeout > 0 ? this.connectionTimeout : -1;
    }

    /**
     * Sets the connection timeout
     * @param timeout new timeout
     */
    public void setConnectionTimeout(int timeout) {
        this.connectionTimeout = timeout;
    }

    /**
     * Returns the socket timeout
     * @return timeout if > 0 else -1(default)
     */
    public int getSocketTimeout(){
        return this.socketTimeout > 0 ? this.socketTimeout : -1;
    }

    /**
     * Sets the socket timeout
     * @param socketTimeout new timeout
     */
    public void setSocketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
    }


    /**
     * Sets the callback for a Async request
     * @param async if the request is Async
     * @param callback callback for the request
     */
    public void setAsync(boolean async, RestClientCallback callback){
        // Turning async off clears only this callback kind's field and leaves callBackType as it
        // was; a callback set through another overload stays in place.
        if(async == false){
            this.isAsync = async;
            this.callback = null;

        }else if(callback == null){
            // The exception is thrown before any field changes, so the request keeps its previous
            // async state.
            throw new IllegalArgumentException("Callback can not be null for an Async Request");

        }else {
            this.isAsync = async;
            this.callback = callback;
            this.callBackType = RestClientCallBackType.REST;
        }
    }

    /**
     * Same rules as the RestClientCallback overload, applied to the simple custom code callback.
     */
    public void setAsync(boolean async, SimpleCustomCodeClientCallBack callback) {
        if ( async == false ) {
            this.isAsync = async;
            this.simpleCustomCodeClientCallBack = null;
        } else if (callback == null) {
            throw new IllegalArgumentException("Callback can not be null for an Async Request");
        } else {
            this.isAsync = async;
            this.simpleCustomCodeClientCallBack = callback;
            this.callBackType = RestClientCallBackType.SIMPLE_CUSTOM_CODE;
        }
    }
    /**
     * Sets the callback for a Async request
     * @param async if the request is Async
     * @param callback callback for the request
     */
    public void setAsync(boolean async, GenericCustomCodeClientCallBack callback) {
        if (async == false) {
            this.isAsync = async;
            this.genericCustomCodeClientCallBack = null;
        } else if (callback == null) {
            throw new IllegalArgumentException("Callback can not be null for an Async Request");
        } else {
            this.isAsync = async;
            this.genericCustomCodeClientCallBack = callback;
            this.callBackType = RestClientCallBackType.GENERIC_CUSTOM_CODE;
        }
    }

    /**
     *
     * @return the uri
     */
    public String getUri(){
        return this.uri;
    }

    /**
     *
     * @return the HTTPMethod
     */
    public RestClient.HttpMethod getMethod(){
        return this.method;
    }
    /** Get the request body for the RestRequest
     * @return the Request body
     */
    public RequestBody getRequestBody() {
        // A fresh RequestBody is built on every call. It is null when no body string was set, or
        // when the media type could not be parsed.
        if (requestBodyStr != null && mediaType != null){
            return RequestBody.create(mediaType, requestBodyStr);
        }
        return null;
    }
    /** Set the media type and request body for this RestRequest
     * @param mediaTypeStr the MediaType for the request body
     * @param requestBodyStr the request body for the request
     */
    public void setRequestBody(String mediaTypeStr, String requestBodyStr) {
        mediaType = getMediaType(mediaTypeStr);
        this.requestBodyStr = requestBodyStr;

    }
    /** Set the media type and request body for this RestRequest
     * @param requestBodyStr the request body for the request
     */
    public void setRequestBody(String requestBodyStr) {
        // Unlike the two-argument form, this always uses application/json. A null body string here
        // just means getRequestBody returns null.
        mediaType = JSON;
        this.requestBodyStr = requestBodyStr;

    }
}
