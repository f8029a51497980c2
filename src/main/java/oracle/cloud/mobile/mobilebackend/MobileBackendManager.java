package oracle.cloud.mobile.mobilebackend;

import android.content.Context;

import java.util.Hashtable;
import java.util.Map;

import oracle.cloud.mobile.exception.ServiceProxyException;
import oracle.cloud.mobile.logger.Logger;

/**
 * Mobile Backend Management class which provides methods to obtain an
 * instance Mobile Backend.
 *
 * @deprecated This class is no longer recommended for use, methods to get ServiceProxy references
 * are available on the MobileBackend object via MobileManager.getManager().getMobileBackend().
 * e.g.
 * Analytics analytics = MobileManager.getManager().getMobileBackend(ctx).getServiceProxy(Analytics.class);
 */
@Deprecated
public final class MobileBackendManager {

    private static final String TAG = MobileBackendManager.class.getSimpleName();

    /**
     * Hashtable makes single calls synchronized, but the get-then-put pairs below are not atomic.
     */
    private final Hashtable<String, MobileBackend> mBackends;
    private String defaultBackendName;

    /**
     * Constructor
     */
    private MobileBackendManager() {
        mBackends = new Hashtable<>();

    }

    /**
     * Method to get a singleton instance of MobileBackendMagement.
     *
     * @return - Singleton instance of MobileBackendManager.
     */
    public static MobileBackendManager getManager() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Static singleton holder - the instance will be lazy-loaded.
     */
    private static class SingletonHolder {
        private static final MobileBackendManager INSTANCE = new MobileBackendManager();
    }

    /**
     * Method to get Default MobileBackend
     *
     * @param context - Context.
     * @return - MobileBackend Object.
     * @throws ServiceProxyException
     * @deprecated Use {@link #getMobileBackend(android.content.Context)} instead.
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
        // Unlike the named form, this builds a new, uncached backend on every call.
        return new MobileBackend(context);
    }

    /**
     * Method to initialize mobile backend instance
     * @param context - Context.
     * @param backendName - Mobile Backend name.
     * @param properties - Dynamic Configuration.
     * @return - MobileBackend Object.
     * @throws ServiceProxyException
     */
    public synchronized MobileBackend getMobileBackend(Context context, String backendName, final Map<String, String> properties) throws ServiceProxyException {
        if (context == null) {
            throw new ServiceProxyException("Context is null.");
        }
        if (backendName == null) {
            throw new ServiceProxyException("Backend is null");
        }

        Logger.debug(TAG, " getMobileBackend: " + backendName);

        // A name seen before reuses its backend and reloads it with the new properties; a new name
        // creates and caches one.
        MobileBackend tmpMb = mBackends.get(backendName);

        if (tmpMb == null) {
            tmpMb = new MobileBackend(context, backendName, properties);
            mBackends.put(backendName, tmpMb);
        }
        else {
            tmpMb.updateMobileBackend(context, properties);
            //update the context name
            tmpMb.updateComponentName(context);
        }
        return tmpMb;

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
            throw new ServiceProxyException("Backend is null");
        }
        Logger.debug(TAG, " Adding MobileBackend: " + backendName);

        /*
            If a mobilebackend with this name already exists, return it
         */
        if (!mBackends.containsKey(backendName)) {
            MobileBackend tmpMb = new MobileBackend(context, backendName, properties);
            mBackends.put(backendName, tmpMb);
        }
        return  mBackends.get(backendName);
    }


}
