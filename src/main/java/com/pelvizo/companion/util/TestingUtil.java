package com.pelvizo.companion.util;

import android.content.Context;

import androidx.collection.ArrayMap;

import com.obdaren.fcaclient.data.oauth.UserOAuthCredentials;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelvizo.companion.data.PelvizoUserManager;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Test accounts for filling in the sign-in form in debug builds. They come from the asset
 * test_accounts.json: per environment ("1" prod, "2" uat, "3" dev) a list of
 * {"name", "email", "password"}. Without the asset there are none.
 */
public final class TestingUtil {

    private static final String ASSET = "test_accounts.json";

    private TestingUtil() {
    }

    /** The environment's test accounts by name; each user carries its email and password in its credentials. */
    public static ArrayMap<String, PelvizoUserManager> getTestUserSignInInfo(int environment, Context context) {
        ArrayMap<String, PelvizoUserManager> accounts = new ArrayMap<>();
        JsonObject all;
        try (Reader reader = new InputStreamReader(context.getAssets().open(ASSET), CharacterSetUtil.UTF_8)) {
            all = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            return accounts;
        }
        JsonArray list = all.getAsJsonArray(String.valueOf(environment));
        if (list == null) {
            return accounts;
        }
        for (JsonElement element : list) {
            JsonObject account = element.getAsJsonObject();
            String email = account.get("email").getAsString();
            PelvizoUserManager user = new PelvizoUserManager();
            user.setUserEmail(email);
            user.setVADBOauthCredentials(new UserOAuthCredentials(null, email, account.get("password").getAsString(), null));
            accounts.put(account.has("name") ? account.get("name").getAsString() : email, user);
        }
        return accounts;
    }
}
