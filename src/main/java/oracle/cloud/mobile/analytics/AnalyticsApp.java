package oracle.cloud.mobile.analytics;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import oracle.cloud.mobile.appconfig.AppConfig;
import oracle.cloud.mobile.authorization.AuthorizationAgent;
import oracle.cloud.mobile.config.AnalyticsBaseConfig;
import oracle.cloud.mobile.config.ConfigFileParser;
import oracle.cloud.mobile.diagnostics.Diagnostics;
import oracle.cloud.mobile.exception.ServiceProxyException;
import oracle.cloud.mobile.logger.Logger;
import oracle.cloud.mobile.mobilebackend.ServiceProxy;

import org.json.JSONObject;
import org.xml.sax.SAXException;

/**
 * AnalyticsApp is the <code>AnalyticsApp</code> class that includes global configuration information and device-related information, such as Android ID, carrier name, and application name.
 */
public final class AnalyticsApp {
    private static final String TAG = AnalyticsApp.class.getSimpleName();
    private static HashMap<String, Class> mServiceProxyClasses = new HashMap<>();
    private HashMap<String, ServiceProxy> mServiceProxies = new HashMap<>();
    private static final Object mLock = new Object();
    private AnalyticsBaseConfig mAnalyticsBaseConfig;
    private WeakReference<Context> mCtx;
    private Diagnostics mDiagnostics;
    private AuthorizationAgent mAuthorization;
    private AppConfig mAppConfig;
    private String mComponentName;
    private String mCarrierName;
    private String mDeviceID;

    /**
     * This is the <code>AnalyticsApp</code> constructor. It is used to initialize the app and context properties from where the <code>AnalyticsApp</code> is used.
     * The application configuration must be stored in an <code>oracle_mobile_cloud_config.xml</code> file placed in the assets folder.
     * @param context the context where this constructor is invoked.
     */
    public AnalyticsApp(Context context) {
        // Only the application context is held, and weakly, so this object never keeps an Activity
        // alive; getContext() may return null once that context is gone.
        this.mCtx = new WeakReference<>(context.getApplicationContext());
        this.mAppConfig = new AppConfig(new JSONObject());
        // A missing or malformed config file is only printed here, leaving mAnalyticsBaseConfig
        // null; getServiceProxy() retries initConfig(null) later, without the override map.
        try {
            this.initConfig(null);
        } catch (ServiceProxyException e) {
            e.printStackTrace();
        }
        // Device fields are filled even when configuration failed, so getters for carrier,
        // component and device ID work without a config file.
        populateFromContext(context);
    }

    /**
     * This is the <code>AnalyticsApp</code> constructor. It is used to initialize the app and context, and the appconfig overriding properties from where the <code>AnalyticsApp</code> is used.
     * The application configuration must be stored in an <code>oracle_mobile_cloud_config.xml</code> file placed in the assets folder.
     * @param context the context where this constructor is invoked.
     * @param appConfigOverrideProps the appconfig overriding properties. This param can be <code>Null</code>. The keys for the properties map need to be be the same as used in the appconfig element.
     */
    public AnalyticsApp(Context context, Map<String, String> appConfigOverrideProps) {
        this.mCtx = new WeakReference<>(context.getApplicationContext());
        this.mAppConfig = new AppConfig(new JSONObject());
        try {
            this.initConfig(appConfigOverrideProps);
        } catch (ServiceProxyException e) {
            e.printStackTrace();
        }
        populateFromContext(context);
    }

    /**
     * This method provides the analytics configuration for the current state of the <code>AnalyticsApp</code> object.
     * @return The analytics configuration.
     */
    public AnalyticsBaseConfig getAnalyticsBaseConfig() {
        return mAnalyticsBaseConfig;
    }

    /**
     * This is used to identify a service proxy when various service proxies are registered with the <code>AnalyticsApp</code>. It does not have the <code>@Override</code> attribute.
     * @param clazz the reference to the class of a service proxy.
     * @param <T> The subclass of <code>ServiceProxy</code> that implements the service proxy.
     * @return The service proxy reference if the service proxy is supported.
     */
    public <T extends ServiceProxy> T getServiceProxy(Class<T> clazz) {
        T instance;
        if (clazz == null) {
            Logger.error(TAG, "null Service proxy object");
            return null;
        } else {
            // Proxies are keyed by simple class name, so two proxy classes with the same simple
            // name in different packages would share one slot.
            String key = clazz.getSimpleName();
            // The lock is static, so lazy config loading and proxy creation are serialized across
            // all AnalyticsApp instances, not just this one.
            synchronized(mLock) {
                if (this.mAnalyticsBaseConfig == null) {
                    try {
                        this.initConfig(null);
                    } catch (ServiceProxyException spe) {
                        Log.e(TAG, spe.getMessage());
                        return null;
                    }
                }

                // Each proxy class is instantiated once per AnalyticsApp and then reused from the
                // cache on later calls.
                if (this.mServiceProxies.containsKey(key)) {
                    return (T) this.mServiceProxies.get(key);
                }

                if (mServiceProxyClasses.containsKey(key)) {
                    try {
                        Logger.debug(TAG, "getServiceProxy() init stage " + key);
                        // Requires a public no-argument constructor; any failure here or in
                        // initConfig returns null and leaves nothing cached, so the next call
                        // tries again.
                        instance = (T) mServiceProxyClasses.get(key).newInstance();
                        instance.initConfig(this);
                        this.mServiceProxies.put(key, instance);
                        return instance;
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage());
                        return null;
                    }
                } else {
                    Log.e(TAG, "The service proxy " + key + " is not supported");
                    return null;
                }
            }
        }
    }

    /**
     * Static constructor, used to initialize the service proxies classes variable.
     */
    static {
        // Classes are looked up by name so the proxy is registered only when its library is on the
        // classpath; an absent class is logged and skipped.
        String[] coreClassNames = {"oracle.cloud.mobile.cxa.api.CxaAnalytics"};

        for (String className : coreClassNames) {
            try {
                Class classObj = Class.forName(className);
                mServiceProxyClasses.put(classObj.getSimpleName(), classObj);
            } catch (ClassNotFoundException cne) {
                Logger.error(TAG, cne.getMessage());
            }
        }
    }

    /**
     * Initializes analytics base config from the configuration file.
     * @param appConfigOverrideProps the App properties to override configuration properties specified in <code>oracle_mobile_cloud_config.xml</code>. This param can be <code>Null</code>.
     * @throws ServiceProxyException Invoked for failed configuration.
     */
    private void initConfig(Map<String, String> appConfigOverrideProps) throws ServiceProxyException {
        Logger.debug(TAG, "Initializing configuration");
        // Override values are handed to the parser before any file is read, so they apply on top
        // of what the XML files supply.
        ConfigFileParser parser = new ConfigFileParser(appConfigOverrideProps);
        InputStream cfgFile = null;

        try {
            // parse main configuration file
            cfgFile = this.mCtx.get().getAssets().open("oracle_mobile_cloud_config.xml");
            parser.parseXML(cfgFile);
            cfgFile.close();

            // override with internal params
            cfgFile = this.mCtx.get().getAssets().open("oracle_mobile_cloud_internal_config.xml");
            parser.parseInternalConfig(cfgFile);
        } catch (IllegalArgumentException e) {
            String msg = e.getMessage();
            Logger.error(TAG, msg);
            throw new ServiceProxyException(msg);
        } catch (IOException ioe) {
            String msg = "Config initialization ERROR, config file does not exist";
            Logger.error(TAG, msg);
            throw new ServiceProxyException(msg);
        } catch (SAXException se) {
             String msg = "Config initialization ERROR. Please verify the configuration file.";
             Logger.error(TAG, msg);
             throw new ServiceProxyException(msg);
        } catch (ParserConfigurationException pce) {
             String msg = "Config initialization ERROR. Please verify the configuration file.";
             Logger.error(TAG, msg);
             throw new ServiceProxyException(msg);
        } finally {
            // The first stream is closed before the second is opened; this closes the last one.
            if (cfgFile != null) {
                try {
                    cfgFile.close();
                } catch (Exception e) {}
            }
        }
        // Reached only when both files parsed, so a failed call leaves any earlier config in
        // place.
        this.mAnalyticsBaseConfig = new AnalyticsBaseConfig(parser);
    }

    /**
     * Populates the carrier name, component name, and device ID internal properties.
     * @param context the context from which this method is invoked.
     */
    private void populateFromContext(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        mCarrierName = tm.getNetworkOperatorName();
        // An empty operator name, seen for example without a SIM, is reported as "Not Available".
        if (mCarrierName.isEmpty()) {
            mCarrierName = "Not Available";
        }

        // Only an Application context yields the user-visible app label; any other context reports
        // its own class name, such as an Activity's.
        if (context instanceof Application) {
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            mComponentName = (String) context.getPackageManager().getApplicationLabel(applicationInfo);
        } else {
            mComponentName = context.getClass().getSimpleName();
        }

        mDeviceID = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * Updates the component name.
     * @param context the context from which this method is invoked. If the context value is not <code>Application</code>, the context class simple name is used instead.
     */
    public void updateComponentName(Context context) {
        if (context instanceof Application) {
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            mComponentName = (String) context.getPackageManager().getApplicationLabel(applicationInfo);
        } else {
            mComponentName = context.getClass().getSimpleName();
        }
    }

    /**
     * Provides the device Android ID.
     * @return the device Android ID.
     */
    public String getDeviceID() {
        return mDeviceID;
    }

    /**
     * Provides the carrier name.
     * @return the carrier name.
     */
    public String getCarrierName() {
        return mCarrierName;
    }

    /**
     * Provides the component name.
     * @return the component name.
     */
    public String getComponentName() {
        return mComponentName;
    }

    /**
     * Provides the current context.
     * @return the current context.
     */
    public Context getContext() {
        return mCtx.get();
    }

    /**
     * Updates the analytics base configuration from a new context.
     * @param context the context from which this method is invoked.
     * @param appConfigOverrideProps the App properties to override configuration properties specified in the configuration file.
     */
    public void updateAnalyticsApp(Context context, Map<String, String> appConfigOverrideProps) {
        // Replaces the held context and re-reads both config files; already cached service proxies
        // are kept and not re-initialized with the new config.
        this.mCtx = new WeakReference<>(context.getApplicationContext());
        this.mAppConfig = new AppConfig(new JSONObject());
        try {
            this.initConfig(appConfigOverrideProps);
        } catch (ServiceProxyException e) {
            e.printStackTrace();
        }
        populateFromContext(context);
    }
}
