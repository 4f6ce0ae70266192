/*
 * Keeps the geofence plugin's small persistent state as JSON in the private "geofence_prefs" file:
 * a queue of visit requests that could not be sent, and the API credentials with their tokens.
 * Every change to the queue reads the whole list, edits it and writes it back with commit. A
 * separate flag goes to the app's default preferences instead.
 */
package com.renretec.cordova.geofence;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.renretec.cordova.geofence.api.model.ApiCredentials;
import com.renretec.cordova.geofence.api.model.PostRefreshTokenResponse;
import com.renretec.cordova.geofence.api.model.PostVisitRequest;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

class VisitsUtil {
    private static final String GEOFENCE_PREFS_FILE_NAME = "geofence_prefs";
    private static final String PENDING_VISITS_KEY = "pending_visits";
    private static final String API_CREDENTIALS_KEY = "api_credentials";
    private static final String TOKENS_UPDATED_KEY = "cnq_tokens_updated";

    /**
     * Never returns null: a missing key, unreadable JSON or a non-string value all give an empty,
     * modifiable list. getString throws ClassCastException when the stored value has another type,
     * which is why that exception is caught too.
     */
    static List<PostVisitRequest> getPendingVisitRequests(Context context, Logger logger) {
        SharedPreferences geofencePrefs = getGeofencePreferences(context);
        List<PostVisitRequest> postVisitRequests = null;

        if (geofencePrefs.contains(PENDING_VISITS_KEY)) {
            try {
                postVisitRequests = Gson.get().fromJson(
                        geofencePrefs.getString(PENDING_VISITS_KEY, "[]"),
                        new TypeToken<List<PostVisitRequest>>() {
                        }.getType()
                );
            } catch (JsonSyntaxException | ClassCastException e) {
                logger.log("getPendingVisitRequests exception", e);
            }
        }
        if (postVisitRequests == null) {
            postVisitRequests = new ArrayList<>();
        }

        return postVisitRequests;
    }

    static void storePendingVisitRequest(Context context, PostVisitRequest postVisitRequest, Logger logger) {
        // If the stored value could not be read, the list here holds only this request and
        // replaces the stored value when written.
        List<PostVisitRequest> postVisitRequests = getPendingVisitRequests(context, logger);
        postVisitRequests.add(postVisitRequest);

        SharedPreferences geofencePrefs = getGeofencePreferences(context);
        SharedPreferences.Editor editor = geofencePrefs.edit();
        editor.putString(PENDING_VISITS_KEY, Gson.get().toJson(postVisitRequests));
        editor.commit();
    }

    /**
     * Removes the first entry equal to the given request, as decided by its equals. Returns false
     * without writing when the list is empty or nothing matches; otherwise it returns whether
     * commit succeeded.
     */
    static boolean removePendingVisitRequest(Context context, PostVisitRequest postVisitRequest, Logger logger) {
        List<PostVisitRequest> postVisitRequests = getPendingVisitRequests(context, logger);
        if (postVisitRequests.isEmpty())
            return false;

        if (!postVisitRequests.remove(postVisitRequest)) {
            logger.log(Log.DEBUG, "No matching request");
            return false;
        }

        SharedPreferences geofencePrefs = getGeofencePreferences(context);
        SharedPreferences.Editor editor = geofencePrefs.edit();
        editor.putString(PENDING_VISITS_KEY, Gson.get().toJson(postVisitRequests));
        boolean isSuccess = editor.commit();
        logger.log(Log.INFO, "Pending visit request removed: " + isSuccess);
        return isSuccess;
    }

    /**
     * Returns null when no credentials are stored or they cannot be read; callers treat null as
     * missing credentials.
     */
    static ApiCredentials getApiCredentials(Context context, Logger logger) {
        SharedPreferences geofencePrefs = getGeofencePreferences(context);
        ApiCredentials apiCredentials = null;

        if (geofencePrefs.contains(API_CREDENTIALS_KEY)) {
            try {
                apiCredentials = Gson.get().fromJson(geofencePrefs.getString(API_CREDENTIALS_KEY, "{}"), ApiCredentials.class);
            } catch (JsonSyntaxException | ClassCastException e) {
                logger.log("getApiCredentials exception", e);
            }
        }

        return apiCredentials;
    }

    /**
     * Merges a token response into the stored credentials and writes them back.
     */
    static void storeApiCredentials(Context context, PostRefreshTokenResponse tokenResponse) {
        SharedPreferences geofencePrefs = context.getSharedPreferences(GEOFENCE_PREFS_FILE_NAME, Context.MODE_PRIVATE);
        // Credentials that are unreadable, or read as null, stay as they are: there is nothing to
        // put the tokens in.
        ApiCredentials apiCredentials;
        try {
            apiCredentials = Gson.get().fromJson(geofencePrefs.getString(API_CREDENTIALS_KEY, "{}"), ApiCredentials.class);
        } catch (JsonSyntaxException e) {
            return;
        }
        if (apiCredentials == null) {
            return;
        }

        // A response without a refresh token is taken as an app-level token and fills only the app
        // token. Otherwise it holds user tokens and their lifetime.
        if (tokenResponse.getRefreshToken() == null) {
            apiCredentials.setAppToken(tokenResponse.getAccessToken());
        } else {
            apiCredentials.setAccessToken(tokenResponse.getAccessToken());
            // Expiry is kept as absolute epoch milliseconds: with 3600 seconds valid it becomes
            // now plus 3,600,000 ms. The long literal keeps the product in long arithmetic.
            apiCredentials.setTokenValidUntil(System.currentTimeMillis() + tokenResponse.getSecondsValidFor() * 1000L);
            apiCredentials.setRefreshToken(tokenResponse.getRefreshToken());
        }

        SharedPreferences.Editor editor = geofencePrefs.edit();
        editor.putString(API_CREDENTIALS_KEY, Gson.get().toJson(apiCredentials));
        editor.commit();
    }

    static void setTokensUpdated(Context context, boolean value) {
        // Written to the app's default preferences, not to geofence_prefs, so it is kept apart
        // from the queue and the credentials.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(TOKENS_UPDATED_KEY, value);
        editor.commit();
    }

    /**
     * Same file and private mode that TransitionsReceiverUtil uses for its sync time and
     * notification dates.
     */
    private static SharedPreferences getGeofencePreferences(Context context) {
        return context.getSharedPreferences(GEOFENCE_PREFS_FILE_NAME, Context.MODE_PRIVATE);
    }
}
