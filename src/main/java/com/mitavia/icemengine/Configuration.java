/*
 * Holds the SDK settings as four JSON sections (host application, host, content and communication)
 * in a single shared instance, and persists them as strings in private SharedPreferences. Each
 * section starts from built-in defaults, is replaced wholesale when loadConfiguration reads stored
 * text, and is edited in place by the Builder, which saveConfiguration then writes back. Getters
 * read keys with opt lookups that fall back to the defaults, so a section missing a key still
 * yields a value. Call ensureLoaded before using the Builder, because a first load replaces the
 * section objects and drops any unsaved edits made earlier.
 */
package com.mitavia.icemengine;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.mitavia.icemengine.model.SdkConfiguration;
import com.mitavia.icemengine.utils.QDLog;

import org.json.JSONException;
import org.json.JSONObject;

public class Configuration {

    private static final String TAG = Configuration.class.getSimpleName();
    private static final String PREFS_NAME = "sdk_config";
    private static final String KEY_COMMUNICATION_CONFIG = "communication_config";
    private static final String KEY_HOST_APPLICATION_CONFIG = "host_app_config";
    private static final String KEY_HOST_CONFIG = "host_config";
    private static final String KEY_CONTENT_CONFIG = "content_config";
    private static final String DEFAULT_API_KEY = "";
    private static final String DEFAULT_YOUTUBE_VIDEO_ID = "R36QXcNsV_o";
    private static final String DEFAULT_SPEED_TEST_ADDRESS = "http://cdn.speedtest.example/sample_eng.mp4";
    private static final String DEFAULT_BROWSER_TEST_ADDRESS = "http://www.testsite.example/";
    private static final boolean DEFAULT_SENDING_ALLOWED_IN_NETWORK = true;
    private static final boolean DEFAULT_SENDING_ALLOWED_WHEN_ROAMING_IN_MOBILE = false;
    private static final boolean DEFAULT_HOST_APP_BACKGROUND_MONITORING = true;
    private static final boolean DEFAULT_REMOTE_BACKGROUND_MONITORING = true;
    private static final String DEFAULT_HOST_LOOKUP_URL = null;
    private static final boolean DEFAULT_TICKETS_ENABLED = false;
    private static final boolean DEFAULT_APP_STATS_ENABLED = false;
    private static final boolean DEFAULT_ANONYMOUS_MODE = true;
    /**
     * Created eagerly, so the field initialisers below run once and the defaults apply until
     * something is loaded or set.
     */
    private static final Configuration sInstance = new Configuration();

    /**
     * Set only at the end of loadConfiguration. Saving does not set it, so a later ensureLoaded
     * still reads preferences once.
     */
    private boolean isConfigurationLoadedFromFile;

    /**
     * The setters below replace these references, while Builder methods mutate the current
     * objects, so edits made through the Builder land in whichever objects are current at that
     * moment.
     */
    private JSONObject mHostApplicationConfig = getDefaultHostApplicationConfig();
    private JSONObject mHostConfig = getDefaultHostConfig();
    private JSONObject mContentConfig = getDefaultContentConfig();
    private JSONObject mCommunicationConfig = getDefaultCommunicationConfig();

    private final Builder mBuilder = new Builder();

    public static Configuration getInstance() {
        return sInstance;
    }

    private Configuration() {}

    /**
     * Loads from preferences only on the first call and returns this instance for chaining. Later
     * calls keep the in-memory state, including unsaved Builder edits.
     */
    public Configuration ensureLoaded(Context context) {
        if (!isConfigurationLoadedFromFile) {
            loadConfiguration(context);
        }
        return this;
    }

    public Builder getBuilder() {
        return mBuilder;
    }

    private JSONObject getDefaultHostApplicationConfig() {
        final JSONObject config = new JSONObject();
        // A JSONException is caught and logged, so a partially filled object is returned instead
        // of throwing. The other default builders do the same.
        try {
            config.put("backgroundMonitoring", DEFAULT_HOST_APP_BACKGROUND_MONITORING);
        }catch(JSONException jsonException){
            QDLog.e(TAG, "getDefaultHostApplicationConfig Failed to write JSON: " + jsonException.toString());
        }

        return config;
    }

    private JSONObject getDefaultContentConfig() {
        final JSONObject config = new JSONObject();
        try {
            config.put("appStatisticsEnabled", DEFAULT_APP_STATS_ENABLED);
            config.put("ticketsEnabled", DEFAULT_TICKETS_ENABLED);
            config.put("youTubeVideoId", DEFAULT_YOUTUBE_VIDEO_ID);
            config.put("speedTestAddress", DEFAULT_SPEED_TEST_ADDRESS);
            config.put("browserTestAddress", DEFAULT_BROWSER_TEST_ADDRESS);
        } catch(JSONException jsonException){
            QDLog.e(TAG, "getDefaultContentConfig Failed to write JSON: " + jsonException.toString());
        }

        return config;
    }

    private JSONObject getDefaultHostConfig() {
        final JSONObject config = new JSONObject();
        try {
            config.put("anonymous", DEFAULT_ANONYMOUS_MODE);
            config.put("api_key", DEFAULT_API_KEY);
        } catch(JSONException jsonException){
            QDLog.e(TAG, "getDefaultHostConfig Failed to write JSON: " + jsonException.toString());
        }

        return config;
    }

    /**
     * Builds allowedNetworks with "home" and "roaming" children, each holding mobileAllowed and
     * wifiAllowed. Every flag is true except mobile data while roaming.
     */
    private JSONObject getDefaultCommunicationConfig() {
        final JSONObject config = new JSONObject();
        try {
            config.put("backgroundMonitoring", DEFAULT_REMOTE_BACKGROUND_MONITORING);
            final JSONObject allowedNetworks = new JSONObject();
            final JSONObject homeNetworkSettings = new JSONObject();
            homeNetworkSettings.put("mobileAllowed", DEFAULT_SENDING_ALLOWED_IN_NETWORK);
            homeNetworkSettings.put("wifiAllowed", DEFAULT_SENDING_ALLOWED_IN_NETWORK);
            allowedNetworks.put("home", homeNetworkSettings);
            final JSONObject roamingNetworkSettings = new JSONObject();
            roamingNetworkSettings.put("mobileAllowed", DEFAULT_SENDING_ALLOWED_WHEN_ROAMING_IN_MOBILE);
            roamingNetworkSettings.put("wifiAllowed", DEFAULT_SENDING_ALLOWED_IN_NETWORK);
            allowedNetworks.put("roaming", roamingNetworkSettings);
            config.put("allowedNetworks", allowedNetworks);
        } catch(JSONException jsonException){
            QDLog.e(TAG, "getDefaultCommunicationConfig Failed to write JSON: " + jsonException.toString());
        }

        return config;
    }

    /**
     * Copies current values into a new SdkConfiguration. It is a snapshot, so later changes to the
     * sections are not reflected in it.
     */
    SdkConfiguration getSdkConfiguration() {
        SdkConfiguration conf = new SdkConfiguration();
        conf.isBackgroundMonitoringEnabled = isBackgroundMonitoringEnabled();
        conf.isHostAppBackgroundMonitoringEnabled = isHostApplicationBackgroundMonitoringEnabled();
        conf.hostApplicationHostLookupUrl = getHostApplicationHostLookup();
        conf.remoteConfigHostApplicationLookupUrl = getRemoteConfigHostLookup();
        conf.isApplicationStatisticsEnabled = isAppStatisticsEnabled();
        conf.isTicketsEnabled = isTicketsEnabled();
        conf.isRemoteBackgroundMonitoringEnabled = isRemoteBackgroundMonitoringEnabled();
        conf.remoteConfigServerApiKey = getRemoteServerApiKey();
        conf.hostApplicationServerApiKey = getHostAppServerApiKey();
        conf.youTubeTestVideoId = getYouTubeTestVideoId();
        conf.speedTestAddress = getSpeedTestAddress();
        conf.browserTestAddress = getBrowserTestAddress();
        return conf;
    }

    public String getYouTubeTestVideoId() {
        // The fallback applies only when the key is absent from the current section, for example a
        // stored section saved without it.
        return mContentConfig.optString("youTubeVideoId", DEFAULT_YOUTUBE_VIDEO_ID);
    }

    public String getSpeedTestAddress() {
        return mContentConfig.optString("speedTestAddress", DEFAULT_SPEED_TEST_ADDRESS);
    }

    public String getBrowserTestAddress() {
        return mContentConfig.optString("browserTestAddress", DEFAULT_BROWSER_TEST_ADDRESS);
    }

    boolean isTicketsEnabled() {
        return mContentConfig.optBoolean("ticketsEnabled", DEFAULT_TICKETS_ENABLED);
    }

    public boolean isAppStatisticsEnabled() {
        return mContentConfig.optBoolean("appStatisticsEnabled", DEFAULT_APP_STATS_ENABLED);
    }

    /**
     * A null argument installs fresh defaults. A non-null object is stored as is, without merging,
     * so its missing keys fall back through the getters' opt defaults.
     */
    void setCommunicationConfiguration(JSONObject config) {
        if (config == null) {
            config = getDefaultCommunicationConfig();
        }
        mCommunicationConfig = config;
    }

    void setContentConfiguration(JSONObject config) {
        if (config == null) {
            config = getDefaultContentConfig();
        }
        mContentConfig = config;
    }

    void setHostConfiguration(JSONObject config) {
        if (config == null) {
            config = getDefaultHostConfig();
        }
        mHostConfig = config;
    }

    void setHostApplicationConfiguration(JSONObject config) {
        if (config == null) {
            config = getDefaultHostApplicationConfig();
        }
        mHostApplicationConfig = config;
    }

    /**
     * Both the host-application flag and the communication flag must be true. For example, user
     * true and remote false gives false.
     */
    public boolean isBackgroundMonitoringEnabled() {
        boolean isHostAppEnabled = isHostApplicationBackgroundMonitoringEnabled();
        boolean isEnabled = isRemoteBackgroundMonitoringEnabled();

        QDLog.d(TAG, "isBackgroundMonitoringEnabled(), enabled by user: " + isHostAppEnabled + ", enabled by remote: " + isEnabled);
        return isHostAppEnabled && isEnabled;
    }

    public boolean isHostApplicationBackgroundMonitoringEnabled() {
        return mHostApplicationConfig.optBoolean("backgroundMonitoring", DEFAULT_HOST_APP_BACKGROUND_MONITORING);
    }

    /**
     * The host-config value wins when it is non-empty. For example, host app "a" and remote "b"
     * gives "b", while remote unset gives "a". If neither is set, the result is null.
     */
    public String getHostLookupUrl() {
        final String hostAppOverride = getHostApplicationHostLookup();
        final String remoteOverride = getRemoteConfigHostLookup();
        String hostLookupUrl = hostAppOverride;
        if (remoteOverride != null && remoteOverride.length() > 0) {
            hostLookupUrl = remoteOverride;
            QDLog.d(TAG, "Host lookup override remotely");
        }

        return hostLookupUrl;
    }

    /**
     * Reads the host-application section, while getRemoteServerApiKey reads the host section. The
     * two keys share a name but are stored and saved separately.
     */
    public String getHostAppServerApiKey() {
        return mHostApplicationConfig.optString("api_key", DEFAULT_API_KEY);
    }

    public String getRemoteServerApiKey() {
        return mHostConfig.optString("api_key", DEFAULT_API_KEY);
    }

    public String getServerAddress() {
        // Returns null when no url has been set, because the default host section has no such key.
        return mHostConfig.optString("url", null);
    }

    String getHostApplicationHostLookup() {
        return mHostApplicationConfig.optString("hostLookupUrl", DEFAULT_HOST_LOOKUP_URL);
    }

    private String getRemoteConfigHostLookup() {
        return mHostConfig.optString("hostLookupUrl", DEFAULT_HOST_LOOKUP_URL);
    }

    private boolean isRemoteBackgroundMonitoringEnabled() {
        return mCommunicationConfig.optBoolean("backgroundMonitoring", DEFAULT_REMOTE_BACKGROUND_MONITORING);
    }

    public boolean isAnonymousMode() {
        return mHostConfig.optBoolean("anonymous", DEFAULT_ANONYMOUS_MODE);
    }

    public boolean isMobileDataAllowed(boolean isRoaming) {
        return isDataAllowed(isRoaming, true);
    }

    public boolean isWifiDataAllowed(boolean isRoaming) {
        return isDataAllowed(isRoaming, false);
    }

    /**
     * Looks up allowedNetworks, then "roaming" or "home", then "mobileAllowed" or "wifiAllowed",
     * and falls back to a computed default wherever a level is missing.
     */
    private boolean isDataAllowed(boolean isRoaming, boolean isMobile) {
        JSONObject allowedNetworks = mCommunicationConfig.optJSONObject("allowedNetworks");
        // The fallback is false only for mobile data while roaming. Mobile at home, Wi-Fi at home
        // and Wi-Fi while roaming all fall back to true.
        boolean isAllowed = (!isMobile || !isRoaming) && DEFAULT_SENDING_ALLOWED_IN_NETWORK;
        if (allowedNetworks != null) {
            String keyOfInterest = isMobile ? "mobileAllowed" : "wifiAllowed";
            String subCategory = isRoaming ? "roaming" : "home";
            JSONObject settings = allowedNetworks.optJSONObject(subCategory);
            if (settings != null) {
                // A settings object without the specific key keeps the computed fallback. For
                // example, roaming {"wifiAllowed":false} with isMobile true still returns false.
                isAllowed = settings.optBoolean(keyOfInterest, isAllowed);
            }
        }
        return isAllowed;
    }

    /**
     * Each preference that is missing or fails to parse becomes null, and the matching setter then
     * substitutes that section's defaults, so a corrupt section resets without affecting the
     * others.
     */
    void loadConfiguration(final Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String savedCommunicationConfig = prefs.getString(KEY_COMMUNICATION_CONFIG, null);
        String savedContentConfig = prefs.getString(KEY_CONTENT_CONFIG, null);
        String savedHostApplicationConfig = prefs.getString(KEY_HOST_APPLICATION_CONFIG, null);
        String savedHostConfig = prefs.getString(KEY_HOST_CONFIG, null);

        setCommunicationConfiguration(getJsonConfigOrNull(savedCommunicationConfig));
        setContentConfiguration(getJsonConfigOrNull(savedContentConfig));
        setHostApplicationConfiguration(getJsonConfigOrNull(savedHostApplicationConfig));
        setHostConfiguration(getJsonConfigOrNull(savedHostConfig));

        QDLog.d(TAG, "Loaded Communication Configuration: " + mCommunicationConfig.toString());
        QDLog.d(TAG, "Loaded Content Configuration: " + mContentConfig.toString());
        // The host sections are logged through withoutApiKey so that stored keys do not reach the
        // log.
        QDLog.d(TAG, "Loaded Host Application Configuration: " + withoutApiKey(mHostApplicationConfig));
        QDLog.d(TAG, "Loaded Host Configuration: " + withoutApiKey(mHostConfig));

        // Set only after all four sections are installed, so ensureLoaded skips later loads.
        isConfigurationLoadedFromFile = true;
    }

    /**
     * commit() writes synchronously and blocks the caller until the data is stored. The annotation
     * silences the lint warning that prefers apply().
     */
    @SuppressLint("ApplySharedPref")
    void saveConfiguration(final Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor edit = prefs.edit();
        // All four sections are written in a single editor transaction, so they are stored
        // together or not at all.
        edit.putString(KEY_COMMUNICATION_CONFIG, mCommunicationConfig.toString())
                .putString(KEY_CONTENT_CONFIG, mContentConfig.toString())
                .putString(KEY_HOST_APPLICATION_CONFIG, mHostApplicationConfig.toString())
                .putString(KEY_HOST_CONFIG, mHostConfig.toString())
                .commit();

        QDLog.d(TAG, "Saved Communication Configuration: " + mCommunicationConfig.toString());
        QDLog.d(TAG, "Saved Content Configuration: " + mContentConfig.toString());
        QDLog.d(TAG, "Saved Host Application Configuration: " + withoutApiKey(mHostApplicationConfig));
        QDLog.d(TAG, "Saved Host Configuration: " + withoutApiKey(mHostConfig));
    }

    /**
     * Returns the configuration as text with the API key masked, for logging.
     */
    private String withoutApiKey(JSONObject config) {
        try {
            // Round-trips through text to get a separate object, so masking does not alter the
            // live configuration.
            JSONObject copy = new JSONObject(config.toString());
            if (copy.has("api_key")) {
                copy.put("api_key", "***");
            }
            return copy.toString();
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * Returns null both for absent text and for text that is not a JSON object. The parse failure
     * is logged with the raw text.
     */
    private JSONObject getJsonConfigOrNull(String textToParse) {
        JSONObject configJson = null;

        if (textToParse != null) {
            try {
                configJson = new JSONObject(textToParse);
            } catch (JSONException e) {
                QDLog.e(TAG, "Failed to create JSON from: " + textToParse);
            }
        }

        return configJson;
    }


    /**
     * A null object or key is silently ignored, and a failed put is logged instead of thrown.
     * putBoolean behaves the same.
     */
    private void putString(JSONObject object, String key, String value) {
        if (object != null && key != null) {
            try {
                object.put(key, value);
            } catch (JSONException e) {
                QDLog.e(TAG, "Failed to write string: " + e.toString());
            }
        }
    }

    private void putBoolean(JSONObject object, String key, boolean value) {
        if (object != null && key != null) {
            try {
                object.put(key, value);
            } catch (JSONException e) {
                QDLog.e(TAG, "Failed to write boolean: " + e.toString());
            }
        }
    }

    /**
     * Application configuration builder
     */
    class Builder {
        /**
         * Sets a host lookup URL override local to the device
         * @param hostLookupUrl host lookup URL to use
         * @return {@link Builder} for further config. initialisation
         */
        Builder setHostApplicationHostLookupUrl(final String hostLookupUrl) {
            // Writes into the current host-application object, so getters see the change at once.
            // It is persisted only by save.
            putString(mHostApplicationConfig, "hostLookupUrl", hostLookupUrl);
            return this;
        }

        /**
         * Sets local API key
         * @param serverApiKey local API key to use
         * @return {@link Builder} for further config. initialisation
         */
        Builder setHostApplicationServerApiKey(final String serverApiKey) {
            putString(mHostApplicationConfig, "api_key", serverApiKey);
            return this;
        }

        /**
         * Sets remote server API key
         * @param serverApiKey remote API key to use
         * @return {@link Builder} for further config. initialisation
         */
        Builder setRemoteConfigServerApiKey(final String serverApiKey) {
            putString(mHostConfig, "api_key", serverApiKey);
            return this;
        }

        /**
         * Enables/disables background monitoring globally for both local device and remote setting.
         * @param isEnabled <code>true</code> to enable background monitoring
         * @return {@link Builder} for further config. initialisation
         */
        Builder setBackgroundMonitoringEnabled(final boolean isEnabled) {
            // Sets both flags that isBackgroundMonitoringEnabled combines with AND, so passing
            // true enables monitoring even if the remote flag was false.
            putBoolean(mHostApplicationConfig, "backgroundMonitoring", isEnabled);
            putBoolean(mCommunicationConfig, "backgroundMonitoring", isEnabled);
            return this;
        }

        /**
         * Enables/disables local device background monitoring, leaving the remote setting unchanged.
         * @param isEnabled <code>true</code> to enable background monitoring on this device
         * @return {@link Builder} for further config. initialisation
         */
        Builder setHostApplicationBackgroundMonitoringEnabled(final boolean isEnabled) {
            putBoolean(mHostApplicationConfig, "backgroundMonitoring", isEnabled);
            return this;
        }

        /**
         * Edits the content section read by isAppStatisticsEnabled.
         */
        Builder setAppStatisticsEnabled(final boolean isEnabled) {
            putBoolean(mContentConfig, "appStatisticsEnabled", isEnabled);
            return this;
        }

        /**
         * Sets the "ticketsEnabled" key that isTicketsEnabled reads.
         */
        Builder setTicketsStatisticsEnabled(final boolean isEnabled) {
            putBoolean(mContentConfig, "ticketsEnabled", isEnabled);
            return this;
        }

        /**
         * Provides the value returned by getServerAddress. It is stored in the host section, which
         * is also replaced on load.
         */
        Builder setRemoteServerAddress(final String url) {
            putString(mHostConfig, "url", url);
            return this;
        }

        /**
         * Controls isAnonymousMode, which otherwise falls back to true.
         */
        Builder setAnonymous(final boolean isAnonymous) {
            putBoolean(mHostConfig, "anonymous", isAnonymous);
            return this;
        }

        /**
         * Persists all four sections, not only those edited through this Builder.
         */
        void save(final Context context) {
            saveConfiguration(context);
        }

    }

}
