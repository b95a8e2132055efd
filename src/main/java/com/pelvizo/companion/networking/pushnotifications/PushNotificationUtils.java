/*
 * Sets up the Marketing Cloud SDK at startup, then writes the user's contact key and a login-flag
 * attribute into the SDK's registration. setUpPushNotification has to run first: it calls init
 * with a config built for the app's flavor brand and, when an SDK instance exists, attaches an
 * in-app message listener. The other public methods queue their work with requestSdk, so each
 * change runs only once the SDK reports ready, and each one commits a single registration edit.
 * getMId picks the MID string resource that matches the environment number.
 */
package com.pelvizo.companion.networking.pushnotifications;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.fiat.companion.R;
import com.google.android.gms.common.GoogleApiAvailability;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.util.BrandUtil;
import com.salesforce.marketingcloud.InitializationStatus;
import com.salesforce.marketingcloud.MarketingCloudConfig;
import com.salesforce.marketingcloud.MarketingCloudSdk;
import com.salesforce.marketingcloud.messages.iam.InAppMessage;
import com.salesforce.marketingcloud.messages.iam.InAppMessageManager;
import com.salesforce.marketingcloud.notifications.NotificationCustomizationOptions;

/**
 * Class to setup the marketing cloud SDK
 */
public class PushNotificationUtils {

    private static final String TAG = "PushNotificationUtils";

    /**
     * Sets up the Marketing Cloud SDK with the application id, access token, sender id and
     * notification icon chosen for the app's flavor brand. Registration is held back until a
     * contact key is set, and updatePelvizoId is what sets it.
     */
    public static void setUpPushNotification(final Context context) {

        Log.v(TAG, "Marketing Cloud process Start");

        // Every brand-dependent value is read from the app flavor brand at call time. The MID
        // comes from getMId and the server URL from a string resource. The listener below only
        // reacts to the outcome; it does not retry init.
        MarketingCloudSdk.init(context, MarketingCloudConfig.builder()
                .setApplicationId(BrandUtil.getPushNotificationApplicationId(PelvizoApp.getInstance().getAppFlavorBrand()))
                .setAccessToken(BrandUtil.getPushNotificationAccessToken(PelvizoApp.getInstance().getAppFlavorBrand()))
                .setSenderId(BrandUtil.getPushNotificationSenderId(PelvizoApp.getInstance().getAppFlavorBrand()))
                .setMarketingCloudServerUrl(context.getString(R.string.push_notification_server_url))
                .setDelayRegistrationUntilContactKeyIsSet(true)
                .setInboxEnabled(true)
                .setAnalyticsEnabled(true)
                .setPiAnalyticsEnabled(true)
                .setMid(getMId(context, PelvizoApp.getInstance().getFCAEnvironment()))
                .setNotificationCustomizationOptions(NotificationCustomizationOptions.create(BrandUtil.getBrandIconDrawable(PelvizoApp.getInstance().getAppFlavorBrand())))
                .build(context), new MarketingCloudSdk.InitializationListener() {
            @Override
            public void complete(InitializationStatus status) {
                // SUCCESS and FAILED are only logged, and no branch stops the app or retries. Only
                // the degraded case can take further action.
                switch (status.status()) {
                    case SUCCESS:
                        Log.v(TAG, "Marketing Cloud initialization successful.");
                        break;

                    case FAILED:
                        Log.e(TAG, "Marketing Cloud initialization failed.  Exiting Learning App with exception.");
                        break;

                    case COMPLETED_WITH_DEGRADED_FUNCTIONALITY:
                        Log.v(TAG, "Marketing Cloud initialization completed with recoverable errors.");

                        // Play Services help is offered only when the degraded state comes from a
                        // locations error and the Play Services status is one the user can
                        // resolve. Any other degraded cause is only logged.
                        if (status.locationsError()) {
                            /*
                             * These two calls go hand in hand. If isUserResolvableError() is true, we can prompt
                             * the user to resolve the error if it needs user intervention.
                             */
                            if (GoogleApiAvailability.getInstance().isUserResolvableError(status.playServicesStatus())) {
                                /*
                                 * Calling this will show a notification which prompts the user to resolve the error.
                                 * When the notification is tapped, it will display the error dialog or activity to
                                 * help the user fix the error.
                                 */
                                GoogleApiAvailability.getInstance().showErrorNotification(context, status.playServicesStatus());

                            }
                        }
                        break;

                    default:
                        break;
                }
            }
        });
        // The listener is attached only if init left an SDK instance. requestSdk then holds the
        // attachment until the SDK is ready.
        if (MarketingCloudSdk.getInstance() != null) {
            MarketingCloudSdk.requestSdk(new MarketingCloudSdk.WhenReadyListener() {
                @Override
                public void ready(@NonNull MarketingCloudSdk sdk) {
                    sdk.getInAppMessageManager().setInAppMessageListener(new InAppMessageManager.EventListener() {
                        @Override
                        public boolean shouldShowMessage(@NonNull InAppMessage inAppMessage) {
                            Log.v(TAG, "Marketing Cloud should show message called");
                            // Returning false tells the in-app message manager not to display the
                            // message, so every in-app message is suppressed. The two callbacks
                            // below only log.
                            return false;
                        }

                        @Override
                        public void didShowMessage(@NonNull InAppMessage inAppMessage) {
                            Log.v(TAG, "Marketing Cloud did show message called");
                        }

                        @Override
                        public void didCloseMessage(@NonNull InAppMessage inAppMessage) {
                            Log.v(TAG, "Marketing Cloud did close message called");
                        }
                    });
                }
            });
        }
    }

    /**
     * Stores the given id as the SDK contact key. requestSdk holds the edit until the SDK is
     * ready, so this method returns before the key is stored. The key is committed inside the
     * ready callback.
     */
    public static void updatePelvizoId(final String pelvizoId) {
        Log.d("PelvizoId", pelvizoId);
        Log.d(TAG, "Marketing Cloud save unique id");
        MarketingCloudSdk.requestSdk(new MarketingCloudSdk.WhenReadyListener() {
            @Override
            public void ready(@NonNull MarketingCloudSdk sdk) {
                Log.d(TAG, "Marketing Cloud unique id Saved");
                sdk.getRegistrationManager()
                        .edit()
                        .setContactKey(pelvizoId)
                        .commit();
            }
        });
    }

    /**
     * Writes the login-flag attribute, whose name comes from a string resource, as
     * uniqueId|appName|Y. For example, uniqueId "abc" and appName "app" give "abc|app|Y". The
     * write happens later, in the ready callback.
     */
    public static void saveAttribute(final Context context, final String appName, final String uniqueId) {
        Log.d("uniqueId", uniqueId + "|" + appName + "|" + "Y");
        Log.d(TAG, "Marketing Cloud save unique id");
        MarketingCloudSdk.requestSdk(new MarketingCloudSdk.WhenReadyListener() {
            @Override
            public void ready(@NonNull MarketingCloudSdk sdk) {
                Log.d(TAG, "Marketing Cloud unique id Saved");
                sdk.getRegistrationManager()
                        .edit()
                        .setAttribute(context.getString(R.string.push_notification_login_flag_attribute), uniqueId + "|" + appName + "|" + "Y")
                        .commit();
            }
        });
    }

    /**
     * Does not remove the attribute. It overwrites the same login-flag attribute with the flag N,
     * for example "abc|app|N", so saveAttribute and this method switch one value back and forth.
     */
    public static void deleteAttribute(final Context context, final String appName, final String uniqueId) {
        Log.d("uniqueId", uniqueId + "|" + appName + "|" + "N");
        Log.d(TAG, "Marketing Cloud delete unique id");
        MarketingCloudSdk.requestSdk(new MarketingCloudSdk.WhenReadyListener() {
            @Override
            public void ready(@NonNull MarketingCloudSdk sdk) {
                Log.d(TAG, "Marketing Cloud unique id deleted");
                sdk.getRegistrationManager()
                        .edit()
                        .setAttribute(context.getString(R.string.push_notification_login_flag_attribute), uniqueId + "|" + appName + "|" + "N")
                        .commit();
            }
        });
    }

    /**
     * Maps the environment number to a MID string resource. Environment 2 or 3 gives the dev MID,
     * and 1 or any other value gives the prod MID. For example, environment 3 yields
     * push_notification_dev_mid and environment 7 yields push_notification_prod_mid.
     */
    private static String getMId(Context context, int environment) {
        String mid="";

        switch (environment) {
            case 1:
                mid = context.getString(R.string.push_notification_prod_mid);
                break;
            case 2:
            case 3:
                mid = context.getString(R.string.push_notification_dev_mid);
                break;

            default:
                mid = context.getString(R.string.push_notification_prod_mid);
                break;
        }

        return mid;
    }
}
