package tech.velreto.tpdirect.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import tech.velreto.cdmerchantrba.api.CDMDevice;
import tech.velreto.cdmerchantrba.api.CDMServerType;
import tech.velreto.cdmerchantrba.api.CDMSetup;
import tech.velreto.cdmerchantrba.callback.CDMRequestDIDFailureCallback;
import tech.velreto.cdmerchantrba.callback.CDMRequestDIDSuccessCallback;

/**
 * This class is used to setup necessary information to the SDK.
 */
public final class TPDSetup {
    /**
     * Process-wide singleton; configuration lives in SharedPreferences, so getters read stored
     * values rather than fields.
     */
    private static TPDSetup instance;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    /**
     * Overwritten on every getInstance call; all preference access uses the application context of
     * the latest context passed in.
     */
    private static Context appContext;

    private TPDSetup(Context context, TPDServerType tpdServerType, int tpdAppId, String tpdAppKey, String tpdRbaAppId, String tpdRbaAppKey) {
        // With a null context nothing is saved and appContext keeps any earlier value.
        if (context == null) {
            return;
        }
        TPDSetup.appContext = context.getApplicationContext();
        saveAppConfig(tpdServerType, tpdAppId, tpdAppKey);
        saveRbaConfig(tpdServerType, tpdRbaAppId, tpdRbaAppKey);
    }

    /**
     * Written asynchronously with apply(); a read right after sees it because apply updates the
     * in-memory copy immediately.
     */
    private void saveAppConfig(TPDServerType tpdServerType, int tpdAppId, String tpdAppKey) {
        preferences = appContext.getSharedPreferences("tech.velreto.tpdirect", Context.MODE_PRIVATE);
        editor = preferences.edit();
        editor.putBoolean("TPD_SERVER_TYPE", isProduction(tpdServerType))
                .putInt("TPD_APP_ID", tpdAppId)
                .putString("TPD_APP_KEY", tpdAppKey)
                .apply();
    }

    /**
     * Skipped entirely unless both RBA values are present, so passing only one leaves the old RBA
     * settings in place.
     */
    private void saveRbaConfig(TPDServerType tpdServerType, String tpdRbaAppId, String tpdRbaAppKey) {
        if (tpdRbaAppId != null && tpdRbaAppKey != null) {
            preferences = appContext.getSharedPreferences("tech.velreto.tpdirect", Context.MODE_PRIVATE);
            editor = preferences.edit();
            editor.putString("TPD_RBA_APP_ID", tpdRbaAppId)
                    .putString("TPD_RBA_APP_KEY", tpdRbaAppKey);

            // Request device ID if in production mode.
            if (isProduction(tpdServerType)) {
                // Device ID is requested only in production; sandbox gets a fixed ID.
                CDMSetup.initInstance(appContext, tpdRbaAppId, tpdRbaAppKey, CDMServerType.Production);
                new CDMDevice()
                        .onSuccessCallback(new CDMRequestDIDSuccessCallback() {
                            @Override
                            public void onSuccess(String deviceId) {
                                Log.i("TPDSetup", "CDMRequestDIDSuccessCallback deviceId = " + deviceId);
                                // Save RBA device ID from response
                                editor.putString("TPD_RBA_DEVICE_ID", deviceId).apply();
                            }
                        })
                        .onFailureCallback(new CDMRequestDIDFailureCallback() {
                            @Override
                            public void onFailure(int status) {
                                Log.i("TPDSetup", "CDMRequestDIDFailureCallback status = " + status);
                            }
                        })
                        .requestDiD(appContext);
            } else {
                editor.putString("TPD_RBA_DEVICE_ID", "test_device_id_1XymV2hr1XWbIXQ0gcp29d9n1ibMXpFIW2qVBbrvi2C6TKbMd");
            }
            // Runs before the asynchronous device ID request returns.
            editor.apply();
        }
    }

    /**
     * Helper function checking whether the server type is Production or not.
     *
     * @param tpdServerType server type
     * @return Production or not
     */
    private boolean isProduction(TPDServerType tpdServerType) {
        return tpdServerType == TPDServerType.Production;
    }

    /**
     * Returns the singleton instance of TPDSetup.
     *
     * @return TPDSetup instance
     */
    public static TPDSetup getInstance(Context context) {
        // The context is replaced before the null check so getServerType below can read
        // preferences.
        appContext = context.getApplicationContext();
        if (instance == null) {
            synchronized (TPDSetup.class) {
                // Double-checked creation; the field is not volatile, so publication to other
                // threads is not guaranteed.
                if (instance == null) {
                    SharedPreferences preferences = context.getSharedPreferences("tech.velreto.tpdirect",
                            Context.MODE_PRIVATE);
                    // Rebuilds from stored values and re-runs setup, so with stored RBA keys in
                    // production a device ID is requested again each time the process creates the
                    // singleton.
                    instance = new TPDSetup(context, getServerType(),
                            preferences.getInt("TPD_APP_ID", 0),
                            preferences.getString("TPD_APP_KEY", "NA"),
                            preferences.getString("TPD_RBA_APP_ID", null),
                            preferences.getString("TPD_RBA_APP_KEY", null));
                }
            }
        }
        return instance;
    }

    /**
     * Returns the TPDServerType instance.
     *
     * @return TPDServerType instance
     */
    public static TPDServerType getServerType() {
        final SharedPreferences preferences = appContext.getSharedPreferences("tech.velreto.tpdirect",
                Context.MODE_PRIVATE);
        // Sandbox is the default when nothing has been stored.
        return preferences.getBoolean("TPD_SERVER_TYPE", false)
                ? TPDServerType.Production : TPDServerType.Sandbox;
    }

    /**
     * Returns the SDK version
     *
     * @return versionName
     */
    public static String getVersion() {
        return "3.4.1";
    }

    /**
     * Setup TPDSetup object with App ID, App Key and Server Type.
     */
    public static void initInstance(Context context, int tpdAppId, String tpdAppKey, TPDServerType tpdServerType) {
        // Does not touch RBA settings; earlier RBA values stay stored.
        if (instance == null) {
            instance = new TPDSetup(context, tpdServerType, tpdAppId, tpdAppKey, null, null);
        } else {
            instance.saveAppConfig(tpdServerType, tpdAppId, tpdAppKey);
        }
    }

    /**
     * Setup TPDSetup object with RBA config: App ID, App Key and Server Type.
     */
    public static void initInstanceWithRba(Context context, int tpdAppId, String tpdAppKey, String tpdRbaAppId, String tpdRbaAppKey, TPDServerType tpdServerType) {
        // When the instance already exists this context is not used; stored preferences use the
        // current appContext.
        if (instance == null) {
            instance = new TPDSetup(context, tpdServerType, tpdAppId, tpdAppKey, tpdRbaAppId, tpdRbaAppKey);
        } else {
            instance.saveAppConfig(tpdServerType, tpdAppId, tpdAppKey);
            instance.saveRbaConfig(tpdServerType, tpdRbaAppId, tpdRbaAppKey);
        }
    }

    /**
     * Returns the App ID.
     *
     * @return App ID
     */
    public int getAppID() {
        SharedPreferences preferences = appContext.getSharedPreferences("tech.velreto.tpdirect",
                Context.MODE_PRIVATE);
        // 0 means no App ID has been stored.
        return preferences.getInt("TPD_APP_ID", 0);
    }

    /**
     * Returns the App Key.
     *
     * @return App Key
     */
    public String getAppKey() {
        SharedPreferences preferences = appContext.getSharedPreferences("tech.velreto.tpdirect",
                Context.MODE_PRIVATE);
        // "NA" means no App Key has been stored.
        return preferences.getString("TPD_APP_KEY", "NA");
    }

    /**
     * Save the CS key to Shared Preference
     */
    protected void saveCsKey(String csKey) {
        preferences = appContext.getSharedPreferences("tech.velreto.tpdirect",
                Context.MODE_PRIVATE);
        editor = preferences.edit();
        editor.putString("TPD_CS_KEY", csKey).apply();
    }

    /**
     * Returns the CS key.
     *
     * @return csKey
     */
    protected String getCsKey() {
        SharedPreferences preferences = appContext.getSharedPreferences("tech.velreto.tpdirect",
                Context.MODE_PRIVATE);
        return preferences.getString("TPD_CS_KEY", "");
    }

    /**
     * Save the merchant app launch uri to Shared Preference
     */
    protected void saveMerchantAppLaunchUri(String merchantAppLaunchUri) {
        preferences = appContext.getSharedPreferences("tech.velreto.tpdirect",
                Context.MODE_PRIVATE);
        editor = preferences.edit();
        editor.putString("TPD_MERCHANT_APP_LAUNCH_URI", merchantAppLaunchUri).apply();
    }

    /**
     * Returns the merchant app launch uri.
     *
     * @return merchantAppLaunchUri
     */
    protected String getMerchantAppLaunchUri() {
        SharedPreferences preferences = appContext.getSharedPreferences("tech.velreto.tpdirect",
                Context.MODE_PRIVATE);
        return preferences.getString("TPD_MERCHANT_APP_LAUNCH_URI", "");
    }

    /**
     * Returns the rba device id.
     *
     * @return deviceId
     */
    public String getRbaDeviceId() {
        SharedPreferences preferences = appContext.getSharedPreferences(
                "tech.velreto.tpdirect", Context.MODE_PRIVATE);
        return preferences.getString("TPD_RBA_DEVICE_ID", null);
    }
}
