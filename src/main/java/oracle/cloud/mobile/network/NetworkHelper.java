package oracle.cloud.mobile.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import oracle.cloud.mobile.logger.Logger;

/**
 * This class provides a way to check if the host URL that the SDK uses for a service is reachable.
 * This is done over HTTP and it is only doing a basic HTTP GET operation to the server. So, if the server returns an HTTP response code (like 404),
 * it is considered reachable. If the server is not reachable on the network (due to wrong URL, server isdown), then an I/O exception
 * will be received and thus false status is update.
 * It relies on checking the network connectivity status thru a BroadCast Receiver {@link android.net.ConnectivityManager}.
 */
public class NetworkHelper extends BroadcastReceiver
{
    private static NetworkHelper singletonInstance = null;
    private static final String LOG_TAG = "NetworkChangeReceiver";
    private boolean networkReachable = true; // track if network connectivity is available on the device
    /**
     * hostConnected and hasChecked are static while networkReachable is per instance; all reads go
     * through the singleton, so both act as process-wide state.
     */
    private static boolean hostConnected = true;
    private static boolean hasChecked = true;
    private static String baseURL = null;
    private static OkHttpClient client = null;
    private static int connectionTimeout;
    private static int socketTimeout;

    /**
     * Initializes the network helper with a base URL for the host server and optionally the connection timeout and socket timeout in milli seconds.
     * @param baseURL the host server URL string
     * @param connectionTimeout connection timeout value
     * @param socketTimeout socket timeout value
     */
    public static void init(String baseURL, int connectionTimeout, int socketTimeout)
    {
        NetworkHelper.baseURL = baseURL;
        NetworkHelper.connectionTimeout = connectionTimeout;
        NetworkHelper.socketTimeout = socketTimeout;
        NetworkHelper.getInstance();
    }

    /**
     * Gets the instance of NetworkHelper
     * @return instance of NetworkHelper class
     */
    public static NetworkHelper getInstance()
    {
        if (singletonInstance == null)
        {
            singletonInstance = new NetworkHelper();
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            // The client is built once, on the first getInstance call, with whatever timeouts are
            // set at that moment; init assigns them first. Later init calls change the fields but
            // never rebuild the client.
            client = builder.connectTimeout(connectionTimeout, TimeUnit.MILLISECONDS).readTimeout(socketTimeout, TimeUnit.MILLISECONDS).build();
        }
        return singletonInstance;
    }

    /**
     * Checks if network is reachable
     * @return true if network is reachable else false
     */
    public boolean isNetworkReachable() {
        // Reads the singleton field, not this instance, so any NetworkHelper the OS creates as a
        // receiver reports the same status.
        return singletonInstance.networkReachable;
    }

    /**
     * The receiver method invoked on receiving network connectivity notification status from the os
     * It then performes the check on if the host is accessible over HTTP
     * @param context the application context in which receiver is being called
     * @param intent the intent status
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        Logger.debug(LOG_TAG, "Received notification about network status");
        // Reset before the check so isHostReachable reports false until a new HostConnection
        // result arrives, instead of a result from an earlier network state.
        hasChecked = false;
        hostConnected = false;

        checkNetwork(context, NetworkHelper.getInstance());

        // The host check runs only after init has set a base URL and the device reports an active
        // connection; otherwise hasChecked stays false and isHostReachable keeps returning false.
        if(null != baseURL && NetworkHelper.getInstance().isNetworkReachable())
        {
            // check if host is reachable
            new HostConnection(context, baseURL).execute();
        }
    }

    /**
     * This class provides an asynchronous way to check if the host is reachable. It uses android AsyncTask class for this purpose.
     */
    public class HostConnection extends AsyncTask<Void, Void, Boolean>
    {
        private Context parent;
        private String url;

        /**
         * Constructor
         * @param parent context in which this object was created
         * @param url the host server to perform reachability check
         */
        public HostConnection(Context parent, String url)
        {
            this.parent = parent;
            this.url = url;
        }

        /**
         * The method executed asynchronously after completion of doInBackground
         * @param result the result of execution
         */
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // onPostExecute runs on the UI thread, so these flags are written there while
            // isHostReachable may be read from other threads without synchronization.
            hostConnected = result;
            hasChecked = true;
            Logger.debug(LOG_TAG, "onPostExecute called:host reachability is " + result);
        }

        /**
         * The method executed asynchronously on a non UI thread and is invoked by Async task base framework
         * @param params array of parameters passed to the task call
         * @return the result of execution
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            if(!checkHostConnection(url))
            {
                return false;
            }
            return true;
        }
    }

    /**
     * Provides host connectivity status after the check performed on the background thread
     * @return connectivity status for host
     */
    public boolean isHostReachable() {
        // A pending check counts as unreachable, even if the last completed check succeeded.
        if(!hasChecked)
        {
            return false;
        }
        return hostConnected;
    }

    /**
     * Checks the network status of the device (connectivity status)
     * @param context the application context in which this is being triggered
     * @param singleton the instance of the network helper instance
     */
    private void checkNetwork(Context context, NetworkHelper singleton)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(null != cm)
        {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // An active network must be both available and connected; a null active network, for
            // example in airplane mode, counts as unreachable.
            if(null != activeNetwork && activeNetwork.isAvailable() && activeNetwork.isConnected())
            {
                Logger.debug(LOG_TAG, "Now you are connected to Internet!");
                singleton.networkReachable = true;
                return;
            }
        }
        Logger.debug(LOG_TAG, "You are not connected to Internet!");
        singleton.networkReachable = false;
    }

    /**
     * Http request to server (url) and returns a boolean response indicating if the server is reachable.
     * @param url the host server to check reachability
     * @return true if server reached else false
     */
    private static boolean checkHostConnection(String url)
    {

        boolean responded = false;
        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        try (Response response = client.newCall(request).execute()) {
            Logger.debug(LOG_TAG, "checkHostConnection Connectivity status for host " + url + " is true with response code as " + response.code());
            // Any HTTP response, including 404 or 500, counts as reachable; only an IOException
            // means the host could not be reached. The response is closed, so its connection goes
            // back to the pool.
            responded = true;
        }
        catch(IOException ioe)
        {
            Logger.debug(LOG_TAG, "checkHostConnection Connectivity status for host " + url + " is false");
            responded = false;
        }
        return responded;
    }
}
