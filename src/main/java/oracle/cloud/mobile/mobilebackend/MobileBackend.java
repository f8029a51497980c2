package oracle.cloud.mobile.mobilebackend;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import oracle.cloud.mobile.appconfig.AppConfig;
import oracle.cloud.mobile.appconfig.AppConfigCallback;
import oracle.cloud.mobile.authorization.AuthType;
import oracle.cloud.mobile.authorization.AuthorizationAgent;
import oracle.cloud.mobile.authorization.BasicAuthorization;
import oracle.cloud.mobile.authorization.OAuthAuthorization;
import oracle.cloud.mobile.authorization.SSOAuthorization;
import oracle.cloud.mobile.authorization.TokenExchangeAuthorization;
import oracle.cloud.mobile.config.BaseConfig;
import oracle.cloud.mobile.config.ConfigFileParser;
import oracle.cloud.mobile.diagnostics.Diagnostics;
import oracle.cloud.mobile.exception.ServiceProxyException;
import oracle.cloud.mobile.logger.Logger;
import oracle.cloud.mobile.rest.RestClient;
import oracle.cloud.mobile.rest.RestClientCallback;
import oracle.cloud.mobile.rest.RestRequest;
import oracle.cloud.mobile.rest.RestResponse;
import oracle.cloud.mobile.utils.McsError;
import oracle.cloud.mobile.utils.ModuleList;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

/*
 * Mobile Backend Class
 */
public final class MobileBackend {
    private static final String TAG = MobileBackend.class.getSimpleName();
    /**
     * Held weakly so the backend never keeps the application context alive by itself; getContext()
     * can therefore return null.
     */
    private WeakReference<Context> mCtx;
    private BaseConfig mBaseConfig;
    private AppConfig mAppConfig;
    private String mName;
    private AuthorizationAgent mAuthorization;
    private Diagnostics mDiagnostics;
    private String mDeviceID;
    private String mCarrierName;
    private String mComponentName;
    /**
     * Filled once at class load with the proxy classes that are on the classpath, keyed by simple
     * name, which is what getServiceProxy looks up.
     */
    private static HashMap<String, Class> mServiceProxyClasses = new HashMap<>();
    static {
        /* MCS service proxy client classes.*/
        String[] clientNames = new String[]
                {
                        "oracle.cloud.mobile.analytics.Analytics",
                        "oracle.cloud.mobile.notifications.Notifications",
                        "oracle.cloud.mobile.storage.Storage",
                        "oracle.cloud.mobile.sync.Synchronization",
                        "oracle.cloud.mobile.location.Location"
                };
        for (String clientName : clientNames) {
            Class clientClass = null;
            try {
                // A client whose module is not packaged is logged and skipped, so its proxy is
                // later reported as not supported instead of failing class loading.
                clientClass = Class.forName(clientName);
                mServiceProxyClasses.put(clientClass.getSimpleName(), clientClass);
           } catch (ClassNotFoundException e) {
               Logger.error(TAG, e.getMessage());
            }
        }
    }
    /**
     * One proxy per simple class name per backend; later calls get the cached instance.
     */
    private HashMap<String,ServiceProxy> mServiceProxies = new HashMap<>();
    /**
     * Static, so proxy creation is serialized across every backend instance, not just this one.
     */
    private static final Object mLock = new Object();

    /*MCS SDK Backend class constructor.
     * Internal use only.
     * @param ctx the android context object.The lifecycle of MobileBackend is tied to that of this
     *                context object.In most cases, this would be the android Application context
     *
     * @throws ServiceProxyException
     */
    MobileBackend(Context ctx, String name) throws ServiceProxyException {
        // Only the application context is kept, so an Activity passed in is not retained past its
        // lifecycle.
        mCtx = new WeakReference<>(ctx.getApplicationContext());
        mAppConfig = new AppConfig(new JSONObject());
        mName = name;
        // Must run before populateFromContext and the auth selection, because both read
        // mBaseConfig.
        initConfig(null);

        //populate carrier name, componentname and DeviceID
        populateFromContext(ctx);

        // Built after the config and context fields are set, since it is handed this backend.
        mDiagnostics = new Diagnostics(this);

        // Set AuthType Appropriately
        if(mBaseConfig.getAuthType().equalsIgnoreCase("oauth")) {
            mAuthorization  = new OAuthAuthorization(this);
        } else if(mBaseConfig.getAuthType().equalsIgnoreCase("sso")){
            mAuthorization  = new SSOAuthorization(this);
        } else if (mBaseConfig.getAuthType().equalsIgnoreCase(AuthType.TOKENEXCHANGE.toString())) {
            mAuthorization = new TokenExchangeAuthorization(this);
        }
        else {
            mAuthorization  = new BasicAuthorization(this);
        }
    }

    /*
     * MCS MobileBackend constructor. Internal use only.
     * @param context the android context object.
     * @throws ServiceProxyException
     */
    MobileBackend(Context ctx) throws ServiceProxyException {
        mCtx = new WeakReference<>(ctx.getApplicationContext());
        mAppConfig = new AppConfig(new JSONObject());
        // This form leaves mName null.
        initConfig(null);

        //populate carrier name, componentname and DeviceID
        populateFromContext(ctx);

        mDiagnostics = new Diagnostics(this);

        // Set AuthType Appropriately
        if(mBaseConfig.getAuthType().equalsIgnoreCase("oauth")) {
            mAuthorization  = new OAuthAuthorization(this);
        } else if(mBaseConfig.getAuthType().equalsIgnoreCase("sso")){
            mAuthorization  = new SSOAuthorization(this);
        } else if (mBaseConfig.getAuthType().equalsIgnoreCase(AuthType.TOKENEXCHANGE.toString())) {
            mAuthorization = new TokenExchangeAuthorization(this);
        } else {
            mAuthorization  = new BasicAuthorization(this);
        }
    }

    /*
     * MCS MobileBackend constructor. Internal use only.
     * @param context the android context object.
     * @param properties  properties object passed through the DynamicSDK API
     * @throws ServiceProxyException
     */
    MobileBackend(Context ctx, Map<String, String> properties) throws ServiceProxyException {
        mCtx = new WeakReference<>(ctx.getApplicationContext());
        mAppConfig = new AppConfig(new JSONObject());
        initConfig(properties);

        //populate carrier name, componentname and DeviceID
        populateFromContext(ctx);

        mDiagnostics = new Diagnostics(this);

        // Set AuthType Appropriately
        if(mBaseConfig.getAuthType().equalsIgnoreCase("oauth")) {
            mAuthorization  = new OAuthAuthorization(this);
        } else if(mBaseConfig.getAuthType().equalsIgnoreCase("sso")){
            mAuthorization  = new SSOAuthorization(this);
        } else if (mBaseConfig.getAuthType().equalsIgnoreCase(AuthType.TOKENEXCHANGE.toString())) {
            mAuthorization = new TokenExchangeAuthorization(this);
        }
        else {
            mAuthorization  = new BasicAuthorization(this);
        }
    }

    /*
     * MCS SDK Backend class constructor.
     * Internal use only.
     * @param ctx the android context object.The lifecycle of MobileBackend is tied to that of this
     *                context object.In most cases, this would be the android Application context
     * @param properties  properties object passed through the DynamicSDK API
     * @throws ServiceProxyException
     */
    MobileBackend(Context ctx, String name, final Map<String, String> properties) throws ServiceProxyException {
        mCtx = new WeakReference<>(ctx.getApplicationContext());
        mName = name;
        mAppConfig = new AppConfig(new JSONObject());
        initConfig(properties);

        //populate carrier name, componentname and DeviceID
        populateFromContext(ctx);

        mDiagnostics = new Diagnostics(this);

        // Set AuthType Appropriately
        if(mBaseConfig.getAuthType().equalsIgnoreCase("oauth")) {
            mAuthorization  = new OAuthAuthorization(this);
        } else if(mBaseConfig.getAuthType().equalsIgnoreCase("sso")){
            mAuthorization  = new SSOAuthorization(this);
        } else if (mBaseConfig.getAuthType().equalsIgnoreCase(AuthType.TOKENEXCHANGE.toString())) {
            mAuthorization = new TokenExchangeAuthorization(this);
        } else {
            mAuthorization  = new BasicAuthorization(this);
        }
    }

    /**
     * Method to Update MobileBackend
     * Internal use only.
     * @param ctx
     * @param properties Dynamic Configuration
     * @throws ServiceProxyException
     */
    void updateMobileBackend(Context ctx, final Map<String, String> properties) throws ServiceProxyException {
        // Rebuilds config, diagnostics and authorization in place, so any agent set through
        // setAuthorization is replaced and the cached app config is reset to empty. Cached service
        // proxies are kept.
        mCtx = new WeakReference<>(ctx.getApplicationContext());
        mAppConfig = new AppConfig(new JSONObject());
        initConfig(properties);

        //populate carrier name, componentname and DeviceID
        populateFromContext(ctx);

        mDiagnostics = new Diagnostics(this);

        // Set AuthType Appropriately
        if (mBaseConfig.getAuthType().equalsIgnoreCase("oauth")) {
            mAuthorization = new OAuthAuthorization(this);
        } else if (mBaseConfig.getAuthType().equalsIgnoreCase("sso")) {
            mAuthorization = new SSOAuthorization(this);
        } else if (mBaseConfig.getAuthType().equalsIgnoreCase(AuthType.TOKENEXCHANGE.toString())) {
            mAuthorization = new TokenExchangeAuthorization(this);
        } else {
            mAuthorization = new BasicAuthorization(this);
        }
    }

    /**
     * MobileBackend getter method
     * @return MobileBackend name
     */
    public String getName() {
        return mName;
    }


    /**
     * @return MCS mobile URL associated with this MobileBackend
     */
    public String getUrl() {
        return mBaseConfig.getUrl();
    }

    /**
     * Map of properties read by the configuration parser
     * @return the properties maps
     */
    public HashMap<String, String> getProperties() {
        // Returns the parser's map itself, as held by the config.
        return mBaseConfig.getParser().getProperties();
    }

    /**
     * @return The android application Context attached to the mobileBackend instance
     */
    public Context getContext() {
        return mCtx.get();
    }

    /**
     * Get base config object instance.
     * @return base config
     */
    public BaseConfig getConfig() {
        return mBaseConfig;
    }

    public Diagnostics getDiagnostics() {
        return mDiagnostics;
    }

    /**
     * Returns an instance of the corresponding serviceproxy object
     *  @param serviceProxyType
     * @param <T>              ServiceProxy subclass
     * @return ServiceProxy object
     */
    public <T extends ServiceProxy> T getServiceProxy(Class<T> serviceProxyType) {
        if (serviceProxyType == null) {
            Logger.error(TAG, "null Service proxy object");
            return null;
        }
        // Proxies are keyed by simple name, so two proxy classes with the same simple name in
        // different packages would share one entry.
        String serviceProxyName = serviceProxyType.getSimpleName();
        T instance = null;
        synchronized (mLock){
            // Reloads config if it was never set, using no dynamic properties.
            if(mBaseConfig == null){
                try {
                    initConfig(null);
                } catch (ServiceProxyException exception) {
                    Log.e(TAG, exception.getMessage());
                    return null;
                }
            }

            if (mServiceProxies.containsKey(serviceProxyName)) {
                // The unchecked cast assumes the cached entry was created for this same simple
                // name.
                return (T) mServiceProxies.get(serviceProxyName);
            } else {
                if (mServiceProxyClasses.containsKey(serviceProxyName)) {
                    try {
                        Logger.debug(TAG, "getServiceProxy() init stage " + serviceProxyName);
                        // Needs a public no-argument constructor; any failure in creation or
                        // initConfig is logged and yields null, and nothing is cached so the next
                        // call retries.
                        instance = (T) mServiceProxyClasses.get(serviceProxyName).newInstance();
                        instance.initConfig(this);
                        mServiceProxies.put(serviceProxyName, instance);
                        return instance;
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage());
                        return null;
                    }
                } else {
                    Log.e(TAG, "The service proxy " + serviceProxyName + " is not supported");
                }
            }

        }
        return null;
    }

    /**
     * Initialize and load Configuration.
     * @throws ServiceProxyException
     */
    private void initConfig(final Map<String, String> properties) throws ServiceProxyException {

        Logger.debug(TAG, "Initializing configuration");
        InputStream inputStream = null;
        // Dynamic properties go to the parser before either file is read.
        ConfigFileParser parser = new ConfigFileParser(properties);

        try {
            //Load internal config
            inputStream = mCtx.get().getAssets().open("oracle_mobile_cloud_internal_config.xml");
            parser.parseInternalConfig(inputStream);
            inputStream.close();

            //Load the config xml
            inputStream = mCtx.get().getAssets().open("oracle_mobile_cloud_config.xml");
            parser.parseXML(inputStream);

        } catch (IllegalArgumentException iae) {
            Logger.error(TAG, iae.getMessage());
            throw new ServiceProxyException(iae.getMessage());
        } catch (IOException ioe) {
            String msg = "Config initialization ERROR, config file does not exist";
            Logger.error(TAG, msg);
            throw new ServiceProxyException(msg);

        }
        catch (SAXException se) {
            String msg = "Config initialization ERROR. Please verify the configuration file.";
            Logger.error(TAG, msg);
            throw new ServiceProxyException(msg);
        }
        catch (ParserConfigurationException pce) {
            //Thrown by DocumentBuilderFactory
            String msg = "Config initialization ERROR. Please verify the configuration file.";
            Logger.error(TAG, msg);
            throw new ServiceProxyException(msg);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {

                }
            }
        }
        // Only reached when both files parsed; on any failure mBaseConfig keeps its previous
        // value.
        mBaseConfig = new BaseConfig(parser);

        // Logging is a static switch, so this overrides the setting for every backend in the
        // process.
        if (mBaseConfig.getLogEnabled()) {
            Logger.enableLog();
        } else {
            Logger.disableLog();
        }
    }

    /**
     * Get the AuthorizationAgent configured for the app
     * @return AuthorizationAgent
     */
    public AuthorizationAgent getAuthorization() {
        return mAuthorization;
    }

    /**
     * Set the AuthorizationAgent for the app
     * @param authorizationAgent
     */
    public void setAuthorization(AuthorizationAgent authorizationAgent) {
        this.mAuthorization = authorizationAgent;
    }

    /**
     * Returns the Authorization Agent
     * @param authType possible values (BASIC_AUTH, OAUTH, SSO, TOKENEXCHANGE)
     * @return AuthorizationAgent
     */
    public AuthorizationAgent getAuthorization(AuthType authType) {

        // The config's auth type is changed before the switch, so it follows the requested type.
        this.getConfig().setAuthType(authType.toString());
        //Create AuthorizationAgent according to AuthType
        switch (authType) {
            case BASIC_AUTH:
                this.mAuthorization = new BasicAuthorization(this);
                break;
            case OAUTH:
                this.mAuthorization = new OAuthAuthorization(this);
                break;
            case SSO:
                this.mAuthorization = new SSOAuthorization(this);
                break;
            case TOKENEXCHANGE:
                this.mAuthorization = new TokenExchangeAuthorization(this);
                break;
            default:
                this.mAuthorization = null;

        }
        // Any case not listed leaves mAuthorization null, and this call then throws
        // NullPointerException.
        mAuthorization.setAuthType(authType);
        this.setAuthorization(mAuthorization);
        return mAuthorization;

    }

    /**
     * Get info from Context
     * @param context
     */
    private void populateFromContext(Context context){
        //find carrier name.
        TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        mCarrierName = telMgr.getNetworkOperatorName();
        // An empty operator name, as with no SIM, is replaced so analytics always get a value.
        if (mCarrierName.isEmpty()) {
            mCarrierName = "Not Available";
        }

        // determine component name for analytics event
        if (context instanceof Application) {
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            PackageManager packageManager = context.getPackageManager();
            // The cast assumes the label is a String.
            mComponentName = (String) packageManager.getApplicationLabel(applicationInfo);
        } else {
            mComponentName = context.getClass().getSimpleName();
        }

        //get Device Id
        mDeviceID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * If context changes, this method should be called to update componentname
     * @param context
     */
    public void updateComponentName(Context context){

        // determine component name for analytics event
        if (context instanceof Application) {
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            PackageManager packageManager = context.getPackageManager();
            mComponentName = (String) packageManager.getApplicationLabel(applicationInfo);
        } else {
            mComponentName = context.getClass().getSimpleName();
        }
    }

    /**
     * Get Device Id
     * @return Device ID
     */
    public String getDeviceID() {
        return mDeviceID;
    }

    /**
     * Get carrier name
     * @return carrier name
     */
    public String getCarrierName() {
        return mCarrierName;
    }


    /**
     * Get Component name
     * @return component name
     */
    public String getComponentName() {
        return mComponentName;
    }

    /**
     * Get the app config settings for the Mobile Backend which will be available
     * once the app config asynchronous service request is successful.
     * When this method called, it returns cached AppConfig object or empty app config where
     * 'getSettings' method inside this object will return an empty JSONObject.
     * Use {@link #loadAppConfig(AppConfigCallback)} to fetch the app's config
     * asynchronously from the service.
     * @return AppConfig cached app config settings.
     */
    public AppConfig getAppConfig() {
        return mAppConfig;
    }

    /**
     * Get the most up-to-date app config settings for the Mobile Backend.
     * If successful, {@link #getAppConfig()}
     * will return the same instance of <code>AppConfig</code> object as <code>appConfig</code>
     * parameter in the callback.
     * The <code>appConfig</code> object in the callback will always has the latest values
     * of the configuration settings if the request is successful, or will hold an empty
     * settings JSON object otherwise.
     * @param callback callback class to handle the result of the operation.
     */
    public void loadAppConfig(final AppConfigCallback callback) {
        // Cleared first, so getAppConfig() returns empty settings until this request completes.
        mAppConfig = new AppConfig(new JSONObject());
        RestClient rest = new RestClient();
        HashMap<String, String> headerMap = new HashMap<String,String>();
        // Auth headers go in first, then the tracking header, then diagnostic headers; a later key
        // with the same name overwrites an earlier one.
        populateAuthHeaders(headerMap);
        //Add the track header
        headerMap.put(ModuleList.getKey(), ModuleList.getTrackHeaderValue(AppConfig.class.getSimpleName()));
        populateDiagnosticHeaders(headerMap);
        RestRequest restRequest = new RestRequest(getAppConfigUrl(), RestClient.HttpMethod.GET, headerMap, null, null, mBaseConfig.getConnectionTimeout(), mBaseConfig.getSocketTimeOut());
        restRequest.setAsync(true, new RestClientCallback() {
            @Override
            public void requestCompleted(RestResponse response, Exception exception) {
                Logger.debug(TAG, "requestCompleted on RestRequest");
                // Reset again on completion, so a failed request always leaves empty settings
                // rather than an older value.
                mAppConfig = new AppConfig(new JSONObject());
                McsError error = null;
                if (exception == null) {
                    mAppConfig = convertResponseToConfig(response);
                } else {
                    error = new McsError(exception);
                }
                //Notify caller via callback
                callback.onResult(error, mAppConfig);
            }
        });
        rest.executeRequest(restRequest);
    }

    private AppConfig convertResponseToConfig(RestResponse restResponse) {
        AppConfig config;
        try {
            // A body that is not a JSON object gives an empty config instead of an error.
            JSONObject json = new JSONObject(restResponse.getResponseString());
            config = new AppConfig(json);
        } catch (JSONException e) {
            config = new AppConfig(new JSONObject());
        }
        return config;
    }

    public void populateDiagnosticHeaders(HashMap<String, String> headerMap){
        Iterator<String> iterator = getDiagnostics().getHTTPHeaders().keySet().iterator();
        while(iterator.hasNext()) {
            String key = iterator.next();
            headerMap.put(key, getDiagnostics().getHTTPHeaders().get(key));
        }
    }

    public void populateAuthHeaders(HashMap<String, String> headerMap){
        Iterator<String> iterator = getAuthorization().getHTTPHeaders().keySet().iterator();
        while(iterator.hasNext()) {
            String key = iterator.next();
            headerMap.put(key, getAuthorization().getHTTPHeaders().get(key));
        }
    }

    private String getAppConfigUrl() {
        return mBaseConfig.getUrl() + "/mobile/platform/appconfig/client";
    }
}
