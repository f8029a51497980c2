package oracle.cloud.mobile.rest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import oracle.cloud.mobile.customcode.CustomCodeRequestStatus;
import oracle.cloud.mobile.customcode.CustomHttpResponse;
import oracle.cloud.mobile.customcode.GenericCustomCodeClientCallBack;
import oracle.cloud.mobile.customcode.SimpleCustomCodeClientCallBack;
import oracle.cloud.mobile.logger.Logger;

import org.json.JSONException;
import org.json.JSONObject;

class HttpExecutor extends Thread
{
    private final static String TAG = "RestClient: HttpExecutor ";
    private Request httpRequest;
    private RestClientCallback callback;
    private SimpleCustomCodeClientCallBack simpleCustomCodeClientCallBack;
    private GenericCustomCodeClientCallBack genericCustomCodeClientCallBack;
    private RestClientCallBackType callBackType;
    private Exception exception;
    private int connectionTimeout;
    private int socketTimeout;
    /**
     * The response objects are created once per executor, so an executor is meant for a single
     * request; running it again overwrites their fields.
     */
    private RestResponse restResponse = new RestResponse();
    private CustomHttpResponse customHttpResponse = new CustomHttpResponse();
    public static final MediaType JSON = MediaType.parse("application/json");
    OkHttpClient client = null;

    /**
     *
     * @param request : HttpRequest
     */
    public HttpExecutor(Request request)
    {
        super();
        if(request == null)
        {
            throw new IllegalArgumentException(" Http Request cannot be null ");
        }
        this.httpRequest = request;
    }

    public HttpExecutor(Request request, int connectionTimeout, int socketTimeout)
    {
        this(request);
        this.connectionTimeout = connectionTimeout;
        this.socketTimeout = socketTimeout;

    }

    /**
     * Set the callback to handle the response returned by the http request
     * @param callback : RestClientCallback
     */
    public void setCallback(RestClientCallback callback)
    {
        this.callback = callback;
    }

    public void setCallback(SimpleCustomCodeClientCallBack simpleCustomCodeClientCallBack)
    {
        this.simpleCustomCodeClientCallBack = simpleCustomCodeClientCallBack;
    }

    public void setCallback(GenericCustomCodeClientCallBack genericCustomCodeClientCallBack)
    {
        this.genericCustomCodeClientCallBack = genericCustomCodeClientCallBack;
    }

    public void setCallBackType(RestClientCallBackType callBackType)
    {
        this.callBackType = callBackType;
    }
    /**
     * Runs the thread to execute the request on a an http client and manages the response
     */
    public void run()
    {
        executeRequest(httpRequest);
        // callBackType must be set before start; a null value makes this switch throw
        // NullPointerException. For the custom code types, the matching callback must be non-null
        // or the call throws.
        switch (callBackType)
        {
            case REST:
                if(callback != null)
                {
                    callback.requestCompleted(restResponse, exception);
                }

                break;
            case SIMPLE_CUSTOM_CODE:
                if(exception != null)
                {
                    simpleCustomCodeClientCallBack.requestCompleted(CustomCodeRequestStatus.FAILURE);
                }
                else
                {
                    simpleCustomCodeClientCallBack.requestCompleted(CustomCodeRequestStatus.SUCCESS );
                }
                break;
            case GENERIC_CUSTOM_CODE:
                // The JSON response is null when the body was not a JSON object or could not be
                // read.
                genericCustomCodeClientCallBack.requestCompleted(customHttpResponse, restResponse.getJsonResponse(), exception);
                break;
            default:
                break;
        }
    }
    /**
     * Executes an http request and sets the data into an object (response).
     * @param request the {@link Request}object which contains the http request parameter values
     */
    void executeRequest(Request request)
    {
        Response httpResponse = null;

        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        if (connectionTimeout > 0)
        {
            // Timeouts here are in seconds, while NetworkHelper uses milliseconds. A value of 0 or
            // less keeps OkHttp's default.
            builder.connectTimeout(connectionTimeout, TimeUnit.SECONDS);
        }
        if (socketTimeout > 0)
        {
            builder.readTimeout(socketTimeout, TimeUnit.SECONDS);
        }
        client = builder.build();


        System.out.println("executeRequest: start..");
        try {
            httpResponse = client.newCall(request).execute();

        } catch (IOException responseException) {
            exception = responseException;
        }

        // From here on, exception is the single error signal for callers: I/O failures, unreadable
        // bodies, non-2xx statuses and a null body all set it.
        if( exception == null)
        {
            Logger.debug(TAG,"executeRequest: getting status code " + httpResponse.code() +" on " + request.url().toString());
            restResponse.setHttpStatus(httpResponse.code());

            customHttpResponse.setHttpStatus(httpResponse.code());
            customHttpResponse.setHeaders(httpResponse.headers());


            ResponseBody responseEntity = httpResponse.body();

            if(responseEntity != null)
            {
                try
                {
                    // The bytes are kept as they came; the string is decoded from them as
                    // ResponseBody.string() decodes, by the Content-Type charset or else UTF-8.
                    byte[] responseBytes = responseEntity.bytes();
                    String responseStr = ResponseBody.create(responseEntity.contentType(), responseBytes).string();

                    restResponse.setResponseString(responseStr);
                    restResponse.setResponseBytes(responseBytes);

                    try
                    {
                        // A body that is not a JSON object, such as an array or plain text, is
                        // silently ignored; only the string and bytes are kept.
                        JSONObject jsonResponse = new JSONObject(responseStr);
                        restResponse.setJsonResponse(jsonResponse);
                    }
                    catch(JSONException je)
                    {
                    }
                }
                catch(IOException ioe)
                {
                    Logger.error(TAG,"executeRequest: exception occurred");
                    exception = ioe;
                }
                finally
                {
                    httpResponse.close();
                }

                // Only 200 to 299 counts as success; anything else sets an exception, but the
                // status, body and headers are still filled in so callers can inspect them.
                if(restResponse.getHttpStatus() >= HttpURLConnection.HTTP_OK && restResponse.getHttpStatus() < HttpURLConnection.HTTP_MULT_CHOICE)
                {
                }
                else
                {
                    Logger.error(TAG,"executeRequest: Http status is not OK");
                    exception = new Exception("executeRequest: Http status is not OK");
                }
            }
            else
            {
                exception = new Exception("executeRequest: Http status is not OK");
                Logger.error(TAG,"executeRequest: responseEntity is null or not OK");
            }
        }
        else
        {
            Logger.error(TAG,"executeRequest: Exception occurred during the req processing, "+exception);
        }
        Logger.debug(TAG,"executeRequest: end..");
    }

    /**
     * Retrieves the callback set for the response
     * @return the {@link RestClientCallback} object
     */
    public RestClientCallback getCallback()
    {
        return callback;
    }

    public SimpleCustomCodeClientCallBack getCustomCodeCallback(){
        return simpleCustomCodeClientCallBack;
    }

    /**
     * To get any exception occurred in the process of executing the request
     * @return an {@link Exception} instance
     */
    public Exception getException()
    {
        return exception;
    }

    /**
     * to get the details of the REST Response
     * @return an {@link RestResponse} instance
     */
    public RestResponse getRestResponse()
    {
        return restResponse;
    }

    /**
     * Helper method to convert input stream to a string
     * @param is the inputstream to read data from
     * @return the string representation of data read
     */
    private String convertStreamToString(InputStream is)
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try
        {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally
        {
            try {
                is.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }
}
