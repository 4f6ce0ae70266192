/*
 * Keeps the stored geofences in step with the API. refreshGeofencesIfOutdated is the entry point:
 * if the last sync is older than the interval and API settings are stored, it re-sends queued
 * visits and fetches the geofence list. A successful fetch replaces all stored geofences through
 * GeoNotificationManager and records the sync time in the prefs file that GeofencePlugin writes. A
 * 401 gets one retry after a new app-level token. Every network call is asynchronous, so the
 * method returns before any answer.
 */
package com.renretec.cordova.geofence;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.renretec.cordova.geofence.api.AppLevelBrinoroApi;
import com.renretec.cordova.geofence.api.BrinoroApi;
import com.renretec.cordova.geofence.api.model.ApiCredentials;
import com.renretec.cordova.geofence.api.model.GetGeofencesResponse;
import com.renretec.cordova.geofence.api.model.PostVisitRequest;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Brings the stored geofences up to date with the API at most every 30 minutes, and re-sends the
 * visits that could not reach the server.
 */
public class GeofenceSyncWorker {
    private static final String GEOFENCE_PREFS_FILE_NAME = "geofence_prefs";
    private static final String LAST_GEO_SYNC_KEY = "last_geo_sync";
    /**
     * 30 * 60 * 1000 = 1,800,000 ms, computed in int arithmetic, which fits, and then widened to
     * long.
     */
    static final long SYNC_INTERVAL_MS = 30 * 60 * 1000;

    public static void refreshGeofencesIfOutdated(Context context, Logger logger) {
        SharedPreferences geofencePrefs = context.getSharedPreferences(GEOFENCE_PREFS_FILE_NAME, Context.MODE_PRIVATE);
        // With no sync stored the time reads as 0, so a first call fetches. The test is <=, so a
        // sync at time 1,000,000 blocks fetching until the clock passes 2,800,000.
        if (System.currentTimeMillis() - geofencePrefs.getLong(LAST_GEO_SYNC_KEY, 0) <= SYNC_INTERVAL_MS) {
            logger.log(Log.DEBUG, "geofences are up to date");
            return;
        }
        ApiCredentials apiCredentials = VisitsUtil.getApiCredentials(context, logger);
        if (apiCredentials == null) {
            logger.log(Log.ERROR, "sync geofences: API credentials not found.");
            return;
        }
        // The visits are sent without waiting for their answers; the fetch below starts at once
        // alongside them.
        sendPendingVisits(context, apiCredentials, logger);
        fetchGeofences(context, apiCredentials, geofencePrefs, logger, true);
    }

    private static void sendPendingVisits(Context context, ApiCredentials apiCredentials, Logger logger) {
        List<PostVisitRequest> pendingVisits = VisitsUtil.getPendingVisitRequests(context, logger);
        if (pendingVisits.isEmpty()) {
            return;
        }
        BrinoroApi api = new BrinoroApi(apiCredentials);
        for (PostVisitRequest visit : pendingVisits) {
            // Each visit is its own request on the user-level client, so one failure does not hold
            // back the others.
            api.sendVisitEvent(visit.getVisitType(), visit.getEventOn(), visit.getGeofences(), new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    logger.log(Log.DEBUG, "resend visit response code: " + response.code());
                    // Only a successful answer removes the visit; other codes and network failures
                    // leave it queued for the next sync.
                    if (response.isSuccessful()) {
                        VisitsUtil.removePendingVisitRequest(context, visit, logger);
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    logger.log(Log.ERROR, "resend visit failed: " + t.getMessage());
                }
            });
        }
    }

    /**
     * On a 401 with retryOnUnauthorized, a new app-level token is fetched and the call made once
     * more.
     */
    private static void fetchGeofences(Context context, ApiCredentials apiCredentials, SharedPreferences geofencePrefs,
                                       Logger logger, boolean retryOnUnauthorized) {
        new AppLevelBrinoroApi(apiCredentials).getGeofences(new Callback<GetGeofencesResponse>() {
            @Override
            public void onResponse(Call<GetGeofencesResponse> call, Response<GetGeofencesResponse> response) {
                logger.log(Log.DEBUG, "Get geofences response code: " + response.code());
                // An empty list still counts as success, and with replaceAll it then removes every
                // stored geofence.
                if (response.isSuccessful() && response.body() != null && response.body().geofences != null) {
                    List<GeoNotification> geoNotifications = new ArrayList<>();
                    for (GetGeofencesResponse.GetGeofencesResponseItem item : response.body().geofences) {
                        geoNotifications.add(GeoNotification.fromApiResponse(item, apiCredentials.getCurrentLanguage()));
                    }
                    // replaceAll drops and unregisters stored geofences the API no longer returns,
                    // while returned ones keep their inside flag.
                    GeoNotificationManager.getInstance(context).addGeoNotifications(geoNotifications, true, null, null);
                    // The sync time is written only here, so after a failed fetch the next call
                    // tries again.
                    geofencePrefs.edit().putLong(LAST_GEO_SYNC_KEY, System.currentTimeMillis()).commit();
                } else if (response.code() == 401 && retryOnUnauthorized) {
                    // Credentials are read again after the token fetch rather than reusing the old
                    // object. The retry passes false, so a second 401 is logged and not retried.
                    TokensUtil.getAppLevelToken(context, logger, () -> fetchGeofences(context,
                            VisitsUtil.getApiCredentials(context, logger), geofencePrefs, logger, false));
                } else {
                    logger.log(Log.ERROR, "Get geofences error: " + response.code());
                }
            }

            @Override
            public void onFailure(Call<GetGeofencesResponse> call, Throwable t) {
                logger.log(Log.ERROR, "Get geofences failed: " + t.getMessage());
            }
        });
    }
}
