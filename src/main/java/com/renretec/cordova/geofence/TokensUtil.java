/*
 * Obtains and refreshes API tokens through PlatformApi and hands the access token to waiting
 * Cordova callbacks. Credentials are read from and written back through VisitsUtil.
 * refreshAccessToken raises the shared isTokenRefreshingInProgress flag. On every outcome it
 * lowers the flag and flushes pendingCallbackContexts with the new token or null.
 * getValidAccessToken reads the stored credentials directly and accepts a token only if it stays
 * valid for more than two more minutes.
 */
package com.renretec.cordova.geofence;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.renretec.cordova.geofence.api.PlatformApi;
import com.renretec.cordova.geofence.api.model.ApiCredentials;
import com.renretec.cordova.geofence.api.model.PostRefreshTokenResponse;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class TokensUtil {
    /**
     * Callbacks waiting for a token; sendAndClearCallbacks answers each one and empties the list.
     */
    final static List<CallbackContext> pendingCallbackContexts = new ArrayList<>();
    /**
     * True for the whole span of a refresh request, and reset on success, on failure and when
     * credentials are missing.
     */
    static boolean isTokenRefreshingInProgress = false;

    interface TokenRefreshCallback {
        void OnSuccessfulTokenRefreshing();
    }

    /**
     * Unlike refreshAccessToken, this neither sets the in-progress flag nor answers pending
     * callbacks. The callback fires only after the new credentials are stored.
     */
    static void getAppLevelToken(Context context, Logger logger, TokenRefreshCallback callback) {
        ApiCredentials apiCredentials = VisitsUtil.getApiCredentials(context, logger);

        if (apiCredentials == null) {
            logger.log(Log.ERROR, "getAppLevelToken: API credentials not found.");
            return;
        }
        new PlatformApi(apiCredentials).requestAppLevelToken(new Callback<PostRefreshTokenResponse>() {
            @Override
            public void onResponse(Call<PostRefreshTokenResponse> call, Response<PostRefreshTokenResponse> response) {
                logger.log(Log.DEBUG, "getAppLevelToken response code: " + response.code());
                if (response.isSuccessful() && response.body() != null) {
                    VisitsUtil.storeApiCredentials(context, response.body());
                    if (callback != null) {
                        callback.OnSuccessfulTokenRefreshing();
                    }
                } else {
                    String errorBody = "";
                    try {
                        // If reading the error body throws, the logged message carries an empty
                        // body.
                        errorBody = response.errorBody() != null ? response.errorBody().string() : "";
                    } catch (IOException e) {
                        // the response code is logged above
                    }
                    logger.log(Log.ERROR, "getAppLevelToken error: " + errorBody);
                }
            }

            @Override
            public void onFailure(Call<PostRefreshTokenResponse> call, Throwable t) {
                logger.log("getAppLevelToken failed", t);
            }
        });
    }

    static void refreshAccessToken(Context context, TokenRefreshCallback callback, Logger logger) {
        isTokenRefreshingInProgress = true;

        ApiCredentials apiCredentials = VisitsUtil.getApiCredentials(context, logger);
        if (apiCredentials == null) {
            logger.log(Log.ERROR, "refreshAccessToken: API credentials not found.");
            // The flag is reset and waiters are answered with null before returning, so none are
            // left waiting.
            isTokenRefreshingInProgress = false;
            sendAndClearCallbacks(null, logger);
            return;
        }

        new PlatformApi(apiCredentials).refreshToken(new Callback<PostRefreshTokenResponse>() {
            @Override
            public void onResponse(Call<PostRefreshTokenResponse> call, Response<PostRefreshTokenResponse> response) {
                logger.log(Log.DEBUG, "refreshAccessToken response code: " + response.code());
                if (response.isSuccessful() && response.body() != null) {
                    // On success the stored credentials are replaced first, then waiters receive
                    // the new access token, and the optional callback runs last.
                    VisitsUtil.storeApiCredentials(context, response.body());
                    isTokenRefreshingInProgress = false;
                    sendAndClearCallbacks(response.body().getAccessToken(), logger);
                    if (callback != null) {
                        callback.OnSuccessfulTokenRefreshing();
                    }
                } else {
                    // A non-success response, or a success with an empty body, answers waiters
                    // with null and skips the callback.
                    isTokenRefreshingInProgress = false;
                    sendAndClearCallbacks(null, logger);
                }
            }

            @Override
            public void onFailure(Call<PostRefreshTokenResponse> call, Throwable t) {
                logger.log("refreshAccessToken failed", t);
                isTokenRefreshingInProgress = false;
                sendAndClearCallbacks(null, logger);
            }
        });
    }

    static void sendAndClearCallbacks(String accessToken, Logger logger) {
        for (CallbackContext callbackContext : pendingCallbackContexts) {
            sendAccessTokenCallback(callbackContext, accessToken, logger);
        }
        // Clearing after the loop means each pending callback is answered once per flush.
        pendingCallbackContexts.clear();
    }

    static void sendAccessTokenCallback(CallbackContext callbackContext, String accessToken, Logger logger) {
        JSONObject response = new JSONObject();
        try {
            // In org.json, putting a null value removes the key, so a failed refresh sends an
            // empty object rather than a null access_token field.
            response.put("access_token", accessToken);
        } catch (JSONException e) {
            // If building the object fails, the callback still succeeds, with no payload.
            callbackContext.success();
            return;
        }
        logger.log(Log.DEBUG, "Send access token to JS");
        callbackContext.success(response);
    }

    // Get valid and not expired access token
    static String getValidAccessToken(SharedPreferences store, Logger logger) {
        try {
            // When nothing is stored, the default "{}" binds to credentials with no access token,
            // so the method returns null.
            ApiCredentials credentials = Gson.get().fromJson(store.getString("api_credentials", "{}"), ApiCredentials.class);
            // The token must stay valid for more than 120000 ms (2*60*1000) past now; a token
            // expiring in 90 seconds is rejected and null is returned.
            if (credentials != null && credentials.getAccessToken() != null && credentials.getTokenValidUntil() > System.currentTimeMillis() + 2*60*1000) {
                return credentials.getAccessToken();
            }
        } catch (JsonSyntaxException e) {
            // Malformed stored JSON is logged and treated as no token.
            logger.log("getAccessToken JSON exception", e);
        }
        return null;
    }
}
