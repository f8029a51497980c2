/*
 * Fetches the current user's details from a given URL on an AsyncTask that starts in the
 * constructor, and passes the result to a UserRegistrationCallback in onPostExecute.
 * getHTTPHeaders picks the request headers from the auth type: Basic credentials built from the
 * supplied user, plus backend id and module tracking headers, or else the token type and access
 * token of the supplied MCSOAuthToken. A failed or non-200 fetch still completes: the callback
 * gets a User holding only the supplied username. An error is reported only when no user was
 * supplied at all.
 */
package oracle.cloud.mobile.authorization;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import oracle.cloud.mobile.customcode.GenericCustomCodeClientCallBack;
import oracle.cloud.mobile.exception.ServiceProxyException;
import oracle.cloud.mobile.logger.Logger;
import oracle.cloud.mobile.rest.RestClient;
import oracle.cloud.mobile.rest.RestRequest;
import oracle.cloud.mobile.rest.RestResponse;
import oracle.cloud.mobile.utils.ModuleList;

import org.json.JSONException;
import org.json.JSONObject;

public class PopulateUserDetails {

    /**
     * User supplied by the caller; its credentials build the Basic header and its username backs
     * the fallback result. A null value is reported to the callback as the offline case.
     */
    User userObjectInternal;
    /**
     * Result handed to the callback, assigned in onPostExecute after the fetch.
     */
    User userObjectExternal;
    String url;
    String backendId;
    String authType;
    MCSOAuthToken mcsoAuthToken;
    UserRegistrationCallback userRegistrationCallback;
    RestClient mClient;
    protected static final String TAG = PopulateUserDetails.class.getSimpleName();

    /**
     * Starting the fetch here means every field must be assigned before execute, because
     * doInBackground and getHTTPHeaders read them.
     */
    PopulateUserDetails(User userObject, String url, String backendId, UserRegistrationCallback userRegistrationCallback, String authType, MCSOAuthToken mcsoAuthToken) {
        this.userObjectInternal = userObject;
        this.url = url;
        this.backendId = backendId;
        this.userRegistrationCallback = userRegistrationCallback;
        this.authType = authType;
        this.mcsoAuthToken = mcsoAuthToken;

        UserDetails details = new UserDetails();
        details.execute();
    }

    public class UserDetails extends AsyncTask<Void, Void, User> {

        @Override
        protected void onPostExecute(User userObjectReturned) {
            super.onPostExecute(userObjectReturned);

            // doInBackground returns null on any failure or non-200 status; the result then falls
            // back to a User with the supplied username, a null password and an empty map.
            if (userObjectReturned != null) {
                userObjectExternal = userObjectReturned;
            } else {
                if (userObjectInternal != null) {
                    userObjectExternal = new User(userObjectInternal.getUsername(), null,
                            new HashMap<String, String>());
                } else {
                    userObjectExternal = null;
                }
            }

            // Only a missing supplied user produces an error; a failed fetch with a supplied user
            // completes with a null error.
            if (userObjectInternal == null) {
                userRegistrationCallback.onComplete(new ServiceProxyException("User is offline"), userObjectExternal);
            } else {
                userRegistrationCallback.onComplete(null, userObjectExternal);
            }
        }

        @Override
        protected User doInBackground(Void... params) {
            User user = null;
            String responseString = null;
            // Stays -1 when executeRequest throws before any status arrives, and that value
            // appears in the error log.
            int responseCode = -1;
            try {
                RestRequest restRequest = new RestRequest(url, RestClient.HttpMethod.GET);
                restRequest.addHeaders(getHTTPHeaders());
                // The request runs synchronously on this worker thread, so no client callback is
                // needed.
                restRequest.setAsync(false, (GenericCustomCodeClientCallBack) null);

                mClient = new RestClient();
                RestResponse response = mClient.executeRequest(restRequest);
                responseCode = response.getHttpStatus();
                // Only a 200 reads and parses the body; any other status leaves user null without
                // throwing.
                if (responseCode == HttpURLConnection.HTTP_OK) { // Fetch content
                    responseString = response.getResponseString();
                    user = User.jsonToObject(responseString);
                }

            } catch (Exception e) {
                // responseString is set only on a 200, so this branch runs when parsing that body
                // into a User throws, and the logged values come from the body itself.
                if (responseString != null && User.isJSONCompatible(responseString)) {
                    JSONObject responseJSONObject;
                    try {
                        responseJSONObject = new JSONObject(responseString);
                        Logger.error(TAG, "HTTP Response code: " + responseCode);
                        Logger.error(TAG, responseJSONObject.toString());
                        // getString throws when o:ecid is absent, which lands in the inner catch
                        // after the first two lines have been logged.
                        Logger.error(TAG, "ECID: " + responseJSONObject.getString("o:ecid"));
                    } catch (JSONException e1) {
                        Logger.error(TAG, e1.getMessage());
                    }
                }else{
                    Logger.debug(TAG,e.getMessage());
                }
            }
            return user;
        }
    }

    /**
     * Builds the HTTP headers for the request that fetches the user details.
     * @return the headers; empty when no credentials or token are available
     */
    public Map<String, String> getHTTPHeaders() {
        Map<String, String> headers = new HashMap<String, String>();
        String base64EncodedCreds;

        // Basic credentials are sent only when authType matches BASIC_AUTH by name; every other
        // type takes the token branch.
        if(AuthType.BASIC_AUTH.equalsName(authType)) {
            // Username and password must both be non-empty; otherwise an error is logged and the
            // request goes out with no headers.
            if(userObjectInternal != null && !TextUtils.isEmpty(userObjectInternal.getUsername())&& !TextUtils.isEmpty(userObjectInternal.getPassword())) {
                String userNamePassword = userObjectInternal.getUsername() + ":" + userObjectInternal.getPassword();

                try {
                    // NO_WRAP keeps the Base64 text on one line for the header value; for example,
                    // a:b encodes to YTpi.
                    base64EncodedCreds = new String(Base64.encode(userNamePassword.getBytes("utf-8"), Base64.NO_WRAP));
                } catch (UnsupportedEncodingException e) {
                    Logger.error(TAG, e.getMessage());
                    return headers;
                }
            }else{
                Logger.error(TAG, "Credentials not found. Please make sure you are logged in");
                return headers;
            }

            headers.put("Authorization", "Basic " + base64EncodedCreds);
            // backendId may be null, as the grant service passes it; HashMap stores the null value
            // as is.
            headers.put("Oracle-Mobile-Backend-Id", backendId);
            headers.put(ModuleList.getKey(), ModuleList.getTrackHeaderValue(PopulateUserDetails.class.getSimpleName()));
            return headers;
        } else {
            // Without a token no header is added, and the fetch is still sent with an empty header
            // map.
            if (mcsoAuthToken == null) {
                Logger.error(TAG,"Authorization module is not yet initialized");
                return headers;
            }

            // Joins token type and access token with one space, e.g. type Bearer and token abc
            // give Bearer abc.
            headers.put("Authorization", mcsoAuthToken.getTokenType() + " " + mcsoAuthToken.getAccessToken());
            return headers;
        }
    }
}
