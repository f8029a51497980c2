package oracle.cloud.mobile.mobilebackend;

import oracle.cloud.mobile.analytics.AnalyticsApp;
import oracle.cloud.mobile.config.IConfig;

/**
 * Base class for Mobile Backend managed SDK proxies.
 */
public abstract class ServiceProxy
{
    private static String TAG = ServiceProxy.class.getSimpleName();

    /** Mobile Backend associated with this object. */
    private MobileBackend mBackend;

    /** Underlying {@link IConfig} object corresponding to this Mobile Backend. */
    private IConfig mConfig;

    // Variables related to AnalyticsApp
    private AnalyticsApp mAnalyticsApp;
    private IConfig mAnalyticsConfig;

    /**
     * Fields stay null until one of the initConfig overloads runs; getters return null before
     * that.
     */
    protected ServiceProxy(){}

    /**
     * Returns the mobile backend
     * @return the backend associated to this proxy object
     */
    public MobileBackend getMobileBackend()
    {
        return mBackend;
    }

    /**
     * Gets the config of the Mobile Backend
     * @return instance of {@link IConfig}
     */
    protected IConfig getConfig()
    {
        return mConfig;
    }

    /**
     * To initialize the appropriate concrete config object.
     * @param backend the backend object
     */
    final void initConfig(MobileBackend backend)
    {
        this.mBackend = backend;
        // Both initConfig overloads call the same initConcreteConfig, so a subclass cannot tell
        // which caller asked unless it checks which of mBackend or mAnalyticsApp is already set;
        // mBackend is assigned first for that reason.
        this.mConfig = initConcreteConfig();
    }

    /**
     * To initialize the appropriate concrete config object from the argument containing
     * the configuration data for Analytics Application.
     * @param analyticsApp the AnalyticsApp object
     */
    public final void initConfig(AnalyticsApp analyticsApp)
    {
        this.mAnalyticsApp = analyticsApp;
        // This config goes into mAnalyticsConfig only, so getConfig keeps returning the backend
        // config (or null if only this overload ran).
        this.mAnalyticsConfig = initConcreteConfig();
    }

    /**
     * To initialize the appropriate concrete config object.
     *
     * @return the concrete config implementation
     */
    protected abstract IConfig initConcreteConfig();

    /**
     * Get the Analytics Application associated with this object.
     *
     * @return the Analytics Application object
     */
    public AnalyticsApp getAnalyticsApp()
    {
        return mAnalyticsApp;
    }
}
