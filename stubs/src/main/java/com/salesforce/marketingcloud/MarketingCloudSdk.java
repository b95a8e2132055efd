/*
 * Stand-in for Salesforce Marketing Cloud's push SDK (com.salesforce.marketingcloud), which isn't
 * served and whose servers can't be reached. init creates the SDK at once and reports, on the main
 * looper, SUCCESS when the config names an application id and access token (FAILED otherwise);
 * requestSdk calls wait for that and then get the SDK. Registration data (contact key, attributes)
 * is kept in memory; no push message ever arrives.
 */
package com.salesforce.marketingcloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.salesforce.marketingcloud.messages.iam.InAppMessageManager;
import com.salesforce.marketingcloud.registration.RegistrationManager;

import java.util.ArrayList;
import java.util.List;

public final class MarketingCloudSdk {

    public interface InitializationListener {
        void complete(InitializationStatus status);
    }

    public interface WhenReadyListener {
        void ready(MarketingCloudSdk sdk);
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static MarketingCloudSdk instance;
    private static boolean ready;
    private static final List<WhenReadyListener> waiting = new ArrayList<>();

    private final InAppMessageManager inAppMessageManager = new InAppMessageManager();
    private final RegistrationManager registrationManager;

    private MarketingCloudSdk(MarketingCloudConfig config) {
        this.registrationManager = new RegistrationManager(config.delayRegistrationUntilContactKeyIsSet);
    }

    public static synchronized void init(Context context, MarketingCloudConfig config, final InitializationListener listener) {
        final boolean ok = !TextUtils.isEmpty(config.applicationId) && !TextUtils.isEmpty(config.accessToken);
        instance = ok ? new MarketingCloudSdk(config) : null;
        ready = false;
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                listener.complete(new InitializationStatus(ok ? InitializationStatus.Status.SUCCESS : InitializationStatus.Status.FAILED));
                if (ok) {
                    List<WhenReadyListener> now;
                    synchronized (MarketingCloudSdk.class) {
                        ready = true;
                        now = new ArrayList<>(waiting);
                        waiting.clear();
                    }
                    for (WhenReadyListener l : now) {
                        l.ready(instance);
                    }
                }
            }
        });
    }

    public static synchronized MarketingCloudSdk getInstance() {
        return instance;
    }

    public static synchronized void requestSdk(final WhenReadyListener listener) {
        if (ready && instance != null) {
            final MarketingCloudSdk sdk = instance;
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    listener.ready(sdk);
                }
            });
        } else {
            waiting.add(listener);
        }
    }

    public InAppMessageManager getInAppMessageManager() {
        return inAppMessageManager;
    }

    public RegistrationManager getRegistrationManager() {
        return registrationManager;
    }
}
