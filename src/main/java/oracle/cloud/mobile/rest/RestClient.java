/*
 * Turns a RestRequest into an OkHttp request and runs it through HttpExecutor, either on the
 * calling thread or on a new executor thread. executeRequest first calls buildHttpRequest, which
 * picks the body or query shape by HTTP method, then hands the result and the request's timeouts
 * to a fresh HttpExecutor. In synchronous mode the executor's RestResponse is returned, with its
 * response string replaced by the exception text when anything failed. In asynchronous mode an
 * empty-string response comes back at once, and the outcome reaches the callback chosen by the
 * request's callback type.
 */
package oracle.cloud.mobile.rest;

import java.io.UnsupportedEncodingException;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.RequestBody;

import oracle.cloud.mobile.customcode.CustomCodeRequestStatus;
import oracle.cloud.mobile.logger.Logger;

/**
 * <p>
 * A RestClient provides a way to make HTTP requests to a backend service.
 * <p>
 * The RestClient supports
 * <code>GET</code>,<code>POST</code>,<code>PUT</code>,<code>DELETE</code>,and
 * <code>PATCH</code> operations.
 * <p>
 * The RestClient also supports a synchronous as well as an asynchronous request mechanisms.
 *
 */
public class RestClient {

    /** Logging tag */
    private static final String TAG = "Rest-Client";

    /**
     * HTTP methods supported by the {@link RestClient}
     */
    public enum HttpMethod {
        /**
         * buildHttpRequest has one case for each of these five constants.
         */
        GET, PUT, POST, DELETE, PATCH
    };

    /** The internal HTTP executor  */
    private HttpExecutor httpExecutor;
    /**
     * Executes a Rest Client Request
     *
     * @param request the request object which holds data related to the request
     * @return RestResponse the response object which holds the data returned from service
     */
    public RestResponse executeRequest(RestRequest request)
    {
        // On the build-failure path this object is returned without a status, holding at most the
        // exception text.
        RestResponse response = new RestResponse();
        Request httpRequest = null;
        // HttpExecutor reads these timeouts as seconds and keeps OkHttp's defaults for values of 0
        // or less.
        int connectionTimeout = request.getConnectionTimeout();
        int socketTimeout = request.getSocketTimeout();
        Logger.debug(TAG, "executeRequest() : Using URL: " + request.getUri());

        try
        {
            httpRequest = buildHttpRequest(request);
        }
        catch(UnsupportedEncodingException ues)
        {
            // A build failure is reported the way an execution failure would be: asynchronous
            // callers get it through their callback, here on the calling thread, and synchronous
            // callers get it in the response string.
            if(request.isAsync)
            {
                switch (request.callBackType) {
                    case REST:
                        request.callback.requestCompleted(null, new HttpClientException(ues));
                        break;
                    case SIMPLE_CUSTOM_CODE:
                        // The simple callback carries only a status, so the cause of the failure
                        // is not passed on.
                        request.simpleCustomCodeClientCallBack.requestCompleted(CustomCodeRequestStatus.FAILURE);
                        break;
                    case GENERIC_CUSTOM_CODE:
                        request.genericCustomCodeClientCallBack.requestCompleted(null,null, new HttpClientException(ues));
                        break;
                    default:
                        break;
                }

            }
            else
            {
                response.setResponseString(ues.toString());
            }
            // Returned before any HttpExecutor exists, so no request goes over the network.
            return response;
        }

        // A new executor is made for each call; the field only keeps the most recent one.
        httpExecutor = new HttpExecutor(httpRequest, connectionTimeout, socketTimeout);

        if(request.isAsync)
        {
            // This response is a placeholder: the status and body arrive later, on the executor
            // thread, through the callback, and never in this object.
            response.setResponseString("");
            switch (request.callBackType)
            {
                case REST:
                    httpExecutor.setCallback(request.callback);
                    // The callback type is what selects the branch in HttpExecutor.run, so it is
                    // set together with the callback.
                    httpExecutor.setCallBackType(request.callBackType);

                    break;
                case SIMPLE_CUSTOM_CODE:
                    httpExecutor.setCallback(request.simpleCustomCodeClientCallBack);
                    httpExecutor.setCallBackType(request.callBackType);
                    break;
                case GENERIC_CUSTOM_CODE:
                    httpExecutor.setCallback(request.genericCustomCodeClientCallBack);
                    httpExecutor.setCallBackType(request.callBackType);
                    break;
                default:
                    break;
            }

            // start runs HttpExecutor.run on its own thread, so callbacks fire off the calling
            // thread and this method returns without waiting.
            httpExecutor.start();
        }
        else
        {
            // The synchronous path calls executeRequest directly and skips run, so no callback
            // fires even if one is set on the request.
            httpExecutor.executeRequest(httpRequest);
            response = httpExecutor.getRestResponse();
            if(httpExecutor.getException() != null)
            {
                // The exception text overwrites the body text while the status stays: a 404 reply
                // gives status 404 and the string "java.lang.Exception: executeRequest: Http
                // status is not OK", while a connection failure leaves the status unset and
                // carries the IOException text.
                response.setResponseString(httpExecutor.getException().toString());
            }
        }

        return response;
    }

    /**
     *  Prepares the Http Request with the given request headers, query parameters values
     * @param mRequest the request to prepare
     * @return the Http request object
     * @throws UnsupportedEncodingException exception could be thrown when processing the request body
     */
    private Request buildHttpRequest(RestRequest mRequest) throws UnsupportedEncodingException
    {
        Request request = null;
        Request.Builder builder = null;
        FormBody.Builder formBodyBuilder = new FormBody.Builder();
        switch (mRequest.getMethod())
        {
            case POST:
            {

                // OkHttp needs a non-null body for POST, so the request starts with a zero-length
                // body that has no media type, and that body is replaced below when a body or form
                // params exist.
                builder = new Request.Builder()
                        .url(mRequest.getUri())
                        .post(RequestBody.create(null, new byte[0]));

                // addHeader appends rather than replacing; because map keys are unique, this loop
                // adds each header name once.
                for(String header : mRequest.getHeaderMap().keySet())
                {
                    builder.addHeader(header, mRequest.getHeaderMap().get(header));
                }

                // check if there is a request body set and set it , else set the param values
                if(mRequest.getRequestBody() != null)
                {
                    // An explicit request body wins, and params and encoded params are then
                    // ignored.
                    builder.post(mRequest.getRequestBody());
                }
                else
                {
                    // Encoded params are only added inside this check, so when the plain params
                    // map is empty they are not sent and the zero-length body stays.
                    if(mRequest.getParamsMap().size() != 0)
                    {
                        for(String param : mRequest.getParamsMap().keySet())
                        {
                            formBodyBuilder.add(param, mRequest.getParamsMap().get(param));
                        }
                        for(String param : mRequest.getEncodedParamsMap().keySet())
                        {
                            // addEncoded takes the name and value as already percent-encoded,
                            // whereas add encodes them itself.
                            formBodyBuilder.addEncoded(param, mRequest.getEncodedParamsMap().get(param));
                        }
                        // FormBody is sent as application/x-www-form-urlencoded content.
                        builder.post(formBodyBuilder.build());

                    }
                }

                request = builder.build();

                break;
            }

            case PUT:
            {

                // PUT follows POST: a zero-length placeholder body, then the request body or the
                // form params.
                builder = new Request.Builder()
                        .url(mRequest.getUri())
                        .put(RequestBody.create(null, new byte[0]));

                for(String header : mRequest.getHeaderMap().keySet())
                {
                    builder.addHeader(header, mRequest.getHeaderMap().get(header));
                }

                if(mRequest.getRequestBody() != null)
                {
                    builder.put(mRequest.getRequestBody());
                }
                else
                {

                    if(mRequest.getParamsMap().size() != 0)
                    {
                        for(String param : mRequest.getParamsMap().keySet())
                        {
                            formBodyBuilder.add(param, mRequest.getParamsMap().get(param));
                        }

                        for(String param : mRequest.getEncodedParamsMap().keySet())
                        {
                            formBodyBuilder.addEncoded(param, mRequest.getEncodedParamsMap().get(param));
                        }
                        builder.put(formBodyBuilder.build());
                    }
                }

                request = builder.build();

                break;
            }

            case DELETE:
            {
                // Unlike POST and PUT, getRequestBody is never read for DELETE; only form params
                // can make a body, and without them the zero-length body is sent.
                builder = new Request.Builder()
                        .url(mRequest.getUri())
                        .delete(RequestBody.create(null, new byte[0]));

                for (String header : mRequest.getHeaderMap().keySet())
                {
                    builder.addHeader(header, mRequest.getHeaderMap().get(header));
                }

                if (mRequest.getParamsMap().size() != 0)
                {
                    for (String param : mRequest.getParamsMap().keySet())
                    {
                        formBodyBuilder.add(param, mRequest.getParamsMap().get(param));
                    }

                    for (String param : mRequest.getEncodedParamsMap().keySet())
                    {
                        formBodyBuilder.addEncoded(param, mRequest.getEncodedParamsMap().get(param));
                    }
                    builder.delete(formBodyBuilder.build());
                }

                request = builder.build();

                break;
            }
            case PATCH:
            {
                // PATCH follows DELETE: form params only, and a zero-length body otherwise, since
                // OkHttp needs a non-null body for PATCH.
                builder = new Request.Builder()
                        .url(mRequest.getUri())
                        .patch(RequestBody.create(null, new byte[0]));

                for (String header : mRequest.getHeaderMap().keySet())
                {
                    builder.addHeader(header, mRequest.getHeaderMap().get(header));
                }

                if (mRequest.getParamsMap().size() != 0)
                {
                    for (String param : mRequest.getParamsMap().keySet())
                    {
                        formBodyBuilder.add(param, mRequest.getParamsMap().get(param));
                    }

                    for (String param : mRequest.getEncodedParamsMap().keySet())
                    {
                        formBodyBuilder.addEncoded(param, mRequest.getEncodedParamsMap().get(param));
                    }
                    builder.patch(formBodyBuilder.build());
                }

                request = builder.build();

                break;
            }
            case GET:
            {

                // The URI must parse as an HTTP or HTTPS URL; otherwise HttpUrl.parse returns null
                // and newBuilder throws NullPointerException.
                HttpUrl.Builder httpBuilder = HttpUrl.parse(mRequest.getUri()).newBuilder();

                for(String param : mRequest.getParamsMap().keySet())
                {
                    httpBuilder.addQueryParameter(param, mRequest.getParamsMap().get(param));
                }


                builder = new Request.Builder()
                        .url(httpBuilder.build())
                        .get();

                for(String header : mRequest.getHeaderMap().keySet())
                {
                    builder.addHeader(header, mRequest.getHeaderMap().get(header));
                }

                request = builder.build();
                break;
            }
        }


        return request;
    }
}
