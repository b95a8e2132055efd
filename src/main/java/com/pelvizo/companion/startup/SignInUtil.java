package com.pelvizo.companion.startup;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.obdaren.fcaclient.FCAVADBClient;
import com.obdaren.fcaclient.data.oauth.UserOAuthCredentials;
import com.obdaren.fcaclient.exception.FCAClientException;
import com.obdaren.fcaclient.util.FCAAsyncCallback;
import com.fiat.companion.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.data.PelvizoUserManager;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.util.PelvizoAsyncCallback;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Signs users in against the account service: email and password (pingToken) or a social
 * identity (socialSignIn). A successful sign-in loads the user's profile and garage and makes the
 * user the app's current user, and records that the user has seen the terms and conditions (the
 * sign-in screens show them first to anyone not yet recorded).
 */
public class SignInUtil {

    private static final String TAG = "SignInUtil";
    /** socialState of a user signed in with a social identity that also has a password. */
    private static final int SOCIAL_STATE_LINKED = 1;

    public interface SignInCallback {
        void success();

        void failure(FCAClientException exception);
    }

    private static SignInUtil instance;

    public static synchronized SignInUtil getInstance() {
        if (instance == null) {
            instance = new SignInUtil();
        }
        return instance;
    }

    private SignInUtil() {
    }

    /**
     * Checks the email and password with the account service. With validateOnly nothing else
     * happens; otherwise the user is signed in: the current user when it is the same account
     * (a session renewed), else a new user whose profile and garage are loaded first.
     */
    public void pingToken(final String email, final String password, final Activity activity, final boolean validateOnly,
                          final SignInCallback callback) {
        final PelvizoApp app = PelvizoApp.getInstance();
        final PelvizoUserManager user = new PelvizoUserManager();
        FCAVADBClient.pingFCAOAuthToken(app.getFCAEnvironment(), activity, TAG, email, password, user,
                new FCAAsyncCallback<UserOAuthCredentials, FCAClientException>() {
                    @Override
                    public void start() {
                    }

                    @Override
                    public void success(UserOAuthCredentials credentials) {
                        if (validateOnly) {
                            credentials.setListener(null);
                            callback.success();
                            return;
                        }
                        UserManagerInterface current = app.getCurrentUser();
                        if (current instanceof PelvizoUserManager && !current.isGuestUser()
                                && credentials.getUserId().equals(current.getUserId())) {
                            // Same account: its session is renewed in place.
                            PelvizoUserManager currentUser = (PelvizoUserManager) current;
                            credentials.setListener(currentUser);
                            currentUser.onOAuthCredentialsUpdated(credentials);
                            currentUser.setUserPassword(password);
                            markTermsAndConditionsShown(activity, email);
                            callback.success();
                            return;
                        }
                        user.setVADBOauthCredentials(credentials);
                        credentials.setListener(user);
                        user.setUserId(credentials.getUserId());
                        user.setUserEmail(email);
                        user.setUserPassword(password);
                        loadAndSignIn(activity, user, email, callback);
                    }

                    @Override
                    public void failure(FCAClientException exception) {
                        callback.failure(exception);
                    }

                    @Override
                    public void complete() {
                    }
                });
    }

    /**
     * Signs in the account that a social identity is linked to (its user id), through the social
     * network's session.
     */
    public void socialSignIn(final Activity activity, final String userId, final String socialProvider,
                             final SignInCallback callback) {
        PelvizoApp app = PelvizoApp.getInstance();
        UserManagerInterface current = app.getCurrentUser();
        PelvizoUserManager user = current instanceof PelvizoUserManager && userId.equals(current.getUserId())
                ? (PelvizoUserManager) current : new PelvizoUserManager();
        if (user.getVADBOauthCredentials() == null) {
            UserOAuthCredentials credentials = new UserOAuthCredentials(userId, null, null, "/vadb-rest");
            credentials.setListener(user);
            user.setVADBOauthCredentials(credentials);
        }
        user.setUserId(userId);
        user.setSocialUser(SOCIAL_STATE_LINKED);
        user.setSocialProvider(socialProvider);
        loadAndSignIn(activity, user, userId, callback);
    }

    /** Ends the sign-in session on this device: pending sign-in calls are dropped. */
    public void signOut() {
        FCAVADBClient.cancelAllRequests(PelvizoApp.getInstance(), TAG);
    }

    /**
     * Loads the user's profile and garage, then makes the user current (a renewed current user
     * stays as it is) and records the terms as seen under termsId.
     */
    private void loadAndSignIn(final Context context, final PelvizoUserManager user, final String termsId,
                               final SignInCallback callback) {
        user.loginExisitingUser(TAG, new PelvizoAsyncCallback<Void, Exception>() {
            boolean reported;

            @Override
            public void start() {
            }

            @Override
            public void success(Void result) {
                if (reported) {
                    return;
                }
                reported = true;
                PelvizoApp.getInstance().setCurrentUser(user);
                markTermsAndConditionsShown(context, termsId);
                callback.success();
            }

            @Override
            public void failure(Exception exception) {
                if (reported) {
                    return;
                }
                reported = true;
                callback.failure(exception instanceof FCAClientException ? (FCAClientException) exception
                        : new FCAClientException(-1, exception != null ? exception.getMessage() : null, exception));
            }

            @Override
            public void complete() {
            }
        });
    }

    /**
     * Adds the user id (the email for a password sign-in) to the list of ids that have seen the
     * terms and conditions, which SignInActivity reads.
     */
    public static void markTermsAndConditionsShown(Context context, String userId) {
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        SecureStore store = new SecureStore(context, TermsAndConditionsActivity.SHOWED_ALIAS);
        Gson gson = new Gson();
        ArrayList<String> userIds = null;
        String stored = store.secureRetrieveKey(TermsAndConditionsActivity.IV_TANDC);
        if (stored != null) {
            userIds = gson.fromJson(stored, new TypeToken<ArrayList<String>>() {
            }.getType());
        }
        if (userIds == null) {
            userIds = new ArrayList<>();
        }
        if (!userIds.contains(userId)) {
            userIds.add(userId);
            store.secureStoreKey(TermsAndConditionsActivity.IV_TANDC, gson.toJson(userIds));
        }
    }

    /** The social network's name as the account service knows it ("googleplus" is "google"). */
    public static String convertSocialProvider(String socialProvider) {
        if (socialProvider == null) {
            return null;
        }
        String provider = socialProvider.toLowerCase(Locale.US);
        return provider.equals("googleplus") ? "google" : provider;
    }

    /** The social sign-in service's API key for the app's environment, Base64-encoded. */
    public static String getEncodedGigyaToken() {
        PelvizoApp app = PelvizoApp.getInstance();
        return encode(app.getString(app.getFCAEnvironment() == 1 ? R.string.gigya_api_key_prod
                : app.getFCAEnvironment() == 3 ? R.string.gigya_api_key_test : R.string.gigya_api_key_uat));
    }

    /** The social sign-in service's secret for the app's environment, Base64-encoded. */
    public static String getEncodedGigyaSecret() {
        PelvizoApp app = PelvizoApp.getInstance();
        return encode(app.getString(app.getFCAEnvironment() == 1 ? R.string.gigya_secret_prod
                : app.getFCAEnvironment() == 3 ? R.string.gigya_secret_test : R.string.gigya_secret_uat));
    }

    private static String encode(String value) {
        return Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
