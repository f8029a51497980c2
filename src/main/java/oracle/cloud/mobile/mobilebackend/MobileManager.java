package oracle.cloud.mobile.mobilebackend;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import java.util.Map;

import oracle.cloud.mobile.analytics.AnalyticsApp;
import oracle.cloud.mobile.exception.ServiceProxyException;
import oracle.cloud.mobile.logger.Logger;
import oracle.cloud.mobile.network.NetworkHelper;

/**
 * Mobile Backend Management class which provides methods to obtain an
 * instance for MCS Mobile Backend services.
 *
 */
public final class MobileManager {

    private static final String TAG = "MobileManager";
    /**
     * Static so the connectivity receiver is registered once per process even if the singleton is
     * rebuilt; the check-then-set is not synchronized.
     */
    private static boolean receiverRegistered = false;
    /**
     * This manager holds at most one backend; the calls below create it once and afterwards update
     * it in place.
     */
    private MobileBackend mobileBackend;
    private AnalyticsApp analyticsApp;


    /**
     * Constructor
     */
    private MobileManager() {

    }

    /**
     * Method to get a singleton instance of MobileManager.
     *
     * @return - Singleton instance of MobileManager.
     */
    public static MobileManager getManager() {
        return MobileManager.SingletonHolder.INSTANCE;
    }

    /**
     * Static singleton holder - the instance will be lazy-loaded.
     */
    private static class SingletonHolder {
        private static final MobileManager INSTANCE = new MobileManager();
    }

    /**
     * Method to get Default MobileBackend
     *
     * @param context - Context.
     * @return - MobileBackend Object.
     * @throws ServiceProxyException
     */
    public MobileBackend getDefaultMobileBackend(Context context) throws ServiceProxyException {
        if (context == null) {
            throw new ServiceProxyException("Context is null.");
        }
        return getMobileBackend(context);
    }

    /**
     * Method to create Mobile Backend instance
     * @param context - Context.
     * @return - MobileBackend Object.
     * @throws ServiceProxyException
     */
    public MobileBackend getMobileBackend(Context context) throws ServiceProxyException {
        if (context == null) {
            throw new ServiceProxyException("Context is null.");
        }

        Logger.debug(TAG, " getMobileBackend: ");
        // The component name is refreshed on every call so analytics reflect the latest context
        // passed in.
        if (mobileBackend  == null) {
            mobileBackend = new MobileBackend(context);
            mobileBackend.updateComponentName(context);
        } else {
            mobileBackend.updateComponentName(context);
        }
        registerReceiver(context);
        return mobileBackend;
    }

    /**
     * Method to create Mobile Backend instance
     * @param context - Context.
     * @param properties -- dynamic config.
     * @return - MobileBackend Object.
     * @throws ServiceProxyException
     */
    public MobileBackend getMobileBackend(Context context, Map<String, String> properties) throws ServiceProxyException {
        if (context == null) {
            throw new ServiceProxyException("Context is null.");
        }
        // A later call with properties reloads the existing backend's config and auth, but its
        // name stays as first set.
        if (mobileBackend  == null) {
            mobileBackend = new MobileBackend(context, properties);
            mobileBackend.updateComponentName(context);
        } else {
            mobileBackend.updateMobileBackend(context, properties);
            mobileBackend.updateComponentName(context);
        }
        registerReceiver(context);
        return mobileBackend;
    }


    /**
     * Method to create Mobile Backend instance
     * @param context - Context.
     * @param backendName -- backend name
     * @param properties -- dynamic config.
     * @return - MobileBackend Object.
     * @throws ServiceProxyException
     */
    public MobileBackend getMobileBackend(Context context, String backendName, Map<String, String> properties) throws ServiceProxyException {
        if (context == null) {
            throw new ServiceProxyException("Context is null.");
        }
        if (backendName == null) {
            throw new ServiceProxyException("Backend is null");
        }
        Logger.debug(TAG, " getMobileBackend: "+backendName);
        // backendName is only used on first creation; afterwards a different name still returns
        // the existing backend, reloaded with the new properties.
        if (mobileBackend  == null) {
            mobileBackend = new MobileBackend(context, backendName, properties);
            mobileBackend.updateComponentName(context);
        } else {
            mobileBackend.updateMobileBackend(context, properties);
            mobileBackend.updateComponentName(context);
        }
        registerReceiver(context);
        return mobileBackend;
    }


    /**
     * Method to initialize mobile backend instance
     * @param context - Context.
     * @param backendName - Mobile Backend name.
     * @param properties - Dynamic Configuration.
     * @return - MobileBackend Object.
     * @throws ServiceProxyException
     */
    public MobileBackend addMobileBackend(Context context, String backendName, final Map<String, String> properties) throws ServiceProxyException {
        if (context == null) {
            throw new ServiceProxyException("Context is null.");
        }
        if (backendName == null) {
            throw new ServiceProxyException("Backend is null.");
        }
        Logger.debug(TAG, " Adding MobileBackend: " + backendName);

        /*
            If a different mobilebackend has already been created, throw an exception
         */
        if (mobileBackend  == null) {
            mobileBackend = new MobileBackend(context, backendName, properties);
            mobileBackend.updateComponentName(context);
        } else {
            if (!backendName.equals(mobileBackend.getName())) {
                // throw error.
                throw new ServiceProxyException("One MobileBackend already exists.");
            } else {
                //Get the same MobileBackend instance with newer properties.
                getMobileBackend(context, backendName, properties);
            }
        }
        registerReceiver(context);
        return  mobileBackend;
    }

    /**
     * Method to create AnalyticsApp instance
     * @param context - Context.
     * @return - AnalyticsApp Object.
     * @throws ServiceProxyException if context is null.
     */
    private AnalyticsApp getAnalyticsApp(Context context) throws ServiceProxyException {
        if (context == null) {
            throw new ServiceProxyException("Context is null.");
        }
        Logger.debug(TAG, " getAnalyticsApp: ");
        if (analyticsApp  == null) {
            analyticsApp = new AnalyticsApp(context);
            analyticsApp.updateComponentName(context);
        } else {
            analyticsApp.updateComponentName(context);
        }
        registerReceiver(context);
        return analyticsApp;
    }

    /**
     * Method to create Mobile API Analytics App instance
     *
     * @param context    - Context.
     * @param properties -- dynamic configuration.
     * @return - {link AnalyticsApp} - Mobile API Analytics App instance.
     * @throws ServiceProxyException
     */
    private AnalyticsApp getAnalyticsApp(Context context, Map<String, String> properties) throws ServiceProxyException{
        if (context == null) {
            throw new ServiceProxyException("Context is null.");
        }
        // properties must not be null here, since toString() is called on it before any check.
        Logger.debug(TAG, " getAnalyticsApp: " + properties.toString());
        if (analyticsApp == null) {
            analyticsApp = new AnalyticsApp(context, properties);
            analyticsApp.updateComponentName(context);
        } else {
            analyticsApp.updateAnalyticsApp(context, properties);
            analyticsApp.updateComponentName(context);
        }
        registerReceiver(context);
        return analyticsApp;
    }

    /**
     * register the reciever to listen for connectivity monitoring notifications,
     * once per process.
     * @param context
     */
    private void registerReceiver(Context context){

        if (!receiverRegistered){
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            // Registered on the application context, so the receiver outlives an Activity passed in.
            context.getApplicationContext().registerReceiver(NetworkHelper.getInstance(), intentFilter);
            receiverRegistered = true;
            Logger.debug(TAG, "CONNECTIVITY_ACTION Receiver Registered.");
        }
    }


}
