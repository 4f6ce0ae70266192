/*
 * Handles a confirmed geofence transition from start to end. When the last sync is older than the
 * sync interval, it first refreshes that one geofence from the server. It then reports the visit,
 * records the user's presence, shows the enter or exit notification if its frequency rule allows
 * it, and asks for a wider refresh if needed. Network calls finish in asynchronous callbacks, so
 * the steps after a fetch run only in the fetch's completion callback. A 401 answer triggers one
 * token refresh and one retry, both for the fetch and for the visit report. The last sync time and
 * the per-geofence notification dates live in a shared private preferences file.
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
import com.google.android.gms.location.Geofence;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class TransitionsReceiverUtil {

    /**
     * Same file name as VisitsUtil uses, so both classes read and write one private preferences
     * file.
     */
    private static final String GEOFENCE_PREFS_FILE_NAME = "geofence_prefs";
    /**
     * Key of the last sync time in epoch milliseconds, compared against the current clock before
     * each transition is handled.
     */
    private static final String LAST_GEO_SYNC_KEY = "last_geo_sync";

    /**
     * Only writes a debug line; nothing is stored. An ENTER counts as recorded when the user was
     * not already inside, and an EXIT when the user was inside, so a repeated transition in the
     * same direction gets the NOT prefix. DWELL and any other type log nothing.
     */
    static void logGeofenceEvent(GeoNotification geoNotification, int transitionType, Logger logger) {
        if (transitionType == Geofence.GEOFENCE_TRANSITION_ENTER) {
            String message = "ENTER " + geoNotification.id;
            String notRecordedPrefix = geoNotification.isUserInside ? "NOT " : "";
            logger.log(Log.DEBUG, notRecordedPrefix + "RECORDED: " + message);
        } else if (transitionType == Geofence.GEOFENCE_TRANSITION_EXIT) {
            String message = "EXIT " + geoNotification.id;
            String notRecordedPrefix = geoNotification.isUserInside ? "" : "NOT ";
            logger.log(Log.DEBUG, notRecordedPrefix + "RECORDED: " + message);
        }
    }

    /**
     * Both paths end in proceedWithHandlingTransition. On the fetch path it runs later, inside the
     * fetch's completion callback, so this method returns before the visit is sent.
     */
    static void onConfirmedTransitionEvent(Context context, GeoNotificationManager geoNotificationManager, GeoNotificationNotifier notifier, GeoNotification geoNotification, GeoNotification.EventType eventType, Logger logger) {
        String geofenceId = geoNotification.id;

        // sync with api if outdated
        SharedPreferences geofencePrefs = context.getSharedPreferences(GEOFENCE_PREFS_FILE_NAME, Context.MODE_PRIVATE);
        long lastGeoSyncTime = geofencePrefs.getLong(LAST_GEO_SYNC_KEY, 0);
        // The threshold is the sync interval of 30 minutes. A missing key reads as 0,
        // so the first transition always triggers a fetch.
        if (System.currentTimeMillis() - lastGeoSyncTime > GeofenceSyncWorker.SYNC_INTERVAL_MS){
            // The transition is handled inside the callback, so it runs after the fetch has
            // finished, whatever its outcome, with the geofence as stored then.
            fetchAndUpdateSingleGeofenceWithOneTokenRefreshAttempt(geofenceId, context, logger, ()->{
                // The copy stored after the fetch carries the server's latest settings; if the
                // manager has nothing for this id, the notification passed in is used instead.
                GeoNotification storedGeoNotification = geoNotificationManager.getGeoNotification(geofenceId);
                proceedWithHandlingTransition(context, geoNotificationManager, notifier, storedGeoNotification != null ? storedGeoNotification : geoNotification, eventType, logger);
            });
        } else {
            logger.log(Log.DEBUG, "geofence " + geofenceId + " is up to date");
            proceedWithHandlingTransition(context, geoNotificationManager, notifier, geoNotification, eventType, logger);
        }
    }

    /**
     * Tries the fetch, and on a 401 asks TokensUtil for an app-level token and retries once. The
     * retry passes a null refresh callback, so a second 401 completes the callback instead of
     * refreshing again, which limits the fetch to two attempts.
     */
    private static void fetchAndUpdateSingleGeofenceWithOneTokenRefreshAttempt(
            String geofenceId,
            Context context,
            Logger logger,
            OnFetchGeofenceCallback callback
    ) {
        fetchAndUpdateSingleGeofence(geofenceId, context, logger, callback, () -> {
            TokensUtil.getAppLevelToken(context, logger, () -> {
                fetchAndUpdateSingleGeofence(geofenceId, context, logger, callback, null);
            });
        });
    }

    /**
     * Fetches one geofence by id through the app-level API and stores it. Every outcome calls
     * onFetchGeofenceCompleted, except a 401 with a non-null refreshCallback, which hands control
     * to refreshCallback instead. Missing credentials complete at once without sending a request.
     */
    private static void fetchAndUpdateSingleGeofence(
            String geofenceId,
            final Context context,
            final Logger logger,
            OnFetchGeofenceCallback onFetchGeofenceCallback,
            RefreshCallback refreshCallback
    ) {
        ApiCredentials apiCredentials = VisitsUtil.getApiCredentials(context, logger);

        if (apiCredentials == null) {
            logger.log(Log.ERROR, "sync single geofence: API credentials not found.");
            onFetchGeofenceCallback.onFetchGeofenceCompleted();
            return;
        }

        AppLevelBrinoroApi api = new AppLevelBrinoroApi(apiCredentials);
        api.getGeofenceById(geofenceId, new Callback<GetGeofencesResponse.GetGeofencesResponseItem>() {

            @Override
            public void onResponse(Call<GetGeofencesResponse.GetGeofencesResponseItem> call, Response<GetGeofencesResponse.GetGeofencesResponseItem> response) {
                logger.log(Log.DEBUG, "Get geofence response code: " + response.code());

                // A success status with an empty body is handled like an error status below.
                if (response.isSuccessful() && response.body() != null) {
                    logger.log(Log.DEBUG, response.body().toString());
                    List<GeoNotification> fetchedGeofence = new ArrayList<>();
                    // The response is converted using the language stored in the credentials.
                    fetchedGeofence.add(GeoNotification.fromApiResponse(response.body(), apiCredentials.getCurrentLanguage()));
                    // The fetched geofence goes to the shared manager instance as a one-item list.
                    GeoNotificationManager.getInstance(context).addGeoNotifications(fetchedGeofence, false, null, null);
                    onFetchGeofenceCallback.onFetchGeofenceCompleted();
                } else {
                    // Any other error status, and a 401 on the retry, only completes the callback,
                    // so the transition is still handled with whatever geofence is stored.
                    if (response.code() == 401 && refreshCallback != null) {
                        refreshCallback.onUnauthorizedServerError();
                    } else {
                        onFetchGeofenceCallback.onFetchGeofenceCompleted();
                    }
                }
            }

            @Override
            public void onFailure(Call<GetGeofencesResponse.GetGeofencesResponseItem> call, Throwable t) {
                // A network failure is logged and then completed, so the pending transition still
                // proceeds.
                logger.log(Log.ERROR, "Get geofence failed: " + t.getMessage());
                onFetchGeofenceCallback.onFetchGeofenceCompleted();
            }
        });
    }

    /**
     * Runs these steps in this order for every confirmed transition. The visit request is only
     * started here, and its result arrives later without holding up the remaining steps.
     */
    private static void proceedWithHandlingTransition(Context context, GeoNotificationManager geoNotificationManager, GeoNotificationNotifier notifier, GeoNotification geoNotification, GeoNotification.EventType eventType, Logger logger){
        sendVisitEventToServer(context, eventType.name(), geoNotification.id, logger);
        // Presence becomes true on ENTER and false on LEAVE.
        geoNotificationManager.setPresenceInGeofence(geoNotification.id, eventType == GeoNotification.EventType.ENTER, false);
        showNotification(context, notifier, geoNotification, eventType, logger);
        GeofenceSyncWorker.refreshGeofencesIfOutdated(context, logger);
    }

    /**
     * Shows the notification for the event type when one is configured and its frequency allows
     * it. It then saves today's date under the id plus "_enter" or "_exit", so the next check has
     * a last date to compare.
     */
    private static void showNotification(Context context, GeoNotificationNotifier notifier, GeoNotification geoNotification, GeoNotification.EventType eventType, Logger logger){
        // check frequency
        SharedPreferences notificationPrefs = context.getSharedPreferences(GEOFENCE_PREFS_FILE_NAME, Context.MODE_PRIVATE);
        // Dates are kept as day strings in a fixed US locale, so stored and newly formatted values
        // compare as plain strings and parse back with the same pattern.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String todayDate = sdf.format(new Date());
        // The frequency check runs before today's date is saved, so it sees the date of the
        // previous notification.
        boolean shouldShowNotification = isFrequencyAllowingNewNotification(notificationPrefs, geoNotification, eventType, logger);

        logger.log(Log.DEBUG, "frequency: " + (eventType == GeoNotification.EventType.ENTER ? (geoNotification.notificationEnter != null ? geoNotification.notificationEnter.frequency : "") : (geoNotification.notificationExit != null ? geoNotification.notificationExit.frequency : "")) + " shouldShowNotification: " + shouldShowNotification);

        switch (eventType) {
            case ENTER:
                if (geoNotification.notificationEnter != null && shouldShowNotification) {
                    notifier.notify(geoNotification.notificationEnter, "enter", logger);
                    SharedPreferences.Editor editor = notificationPrefs.edit();
                    editor.putString(geoNotification.id + "_enter", todayDate);
                    // commit writes to disk before returning, so the date is stored before this
                    // method ends.
                    editor.commit();
                }
                break;
            case LEAVE:
                if (geoNotification.notificationExit != null && shouldShowNotification) {
                    notifier.notify(geoNotification.notificationExit, "exit", logger);
                    SharedPreferences.Editor editor = notificationPrefs.edit();
                    editor.putString(geoNotification.id + "_exit", todayDate);
                    editor.commit();
                }
                break;
        }
    }

    /**
     * Decides from the stored last date and the configured frequency. With no notification
     * configured for the event it returns true, and showNotification then shows nothing because
     * the notification is null.
     */
    private static boolean isFrequencyAllowingNewNotification(SharedPreferences notificationPrefs, GeoNotification geoNotification, GeoNotification.EventType eventType, Logger logger) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String todayDate = sdf.format(new Date());

        // These defaults apply only if eventType matches neither case. An empty date means no
        // notification has been recorded for that key.
        String lastNotificationDate = "";
        Notification.Frequency frequency = Notification.Frequency.unlimited;

        switch (eventType) {
            case ENTER:
                if (geoNotification.notificationEnter == null)
                    return true;
                lastNotificationDate = notificationPrefs.getString(geoNotification.id + "_enter", "");
                frequency = geoNotification.notificationEnter.frequency;
                break;
            case LEAVE:
                if (geoNotification.notificationExit == null)
                    return true;
                lastNotificationDate = notificationPrefs.getString(geoNotification.id + "_exit", "");
                frequency = geoNotification.notificationExit.frequency;
                break;
        }

        logger.log(Log.DEBUG, "lastNotificationDate: " + lastNotificationDate + ", today: " + todayDate);

        // unlimited, and any value not listed below, falls through to true.
        switch (frequency) {
            case disabled:
                return false;

            // once blocks as soon as any date is stored for the key, whatever that date is.
            case once:
                if (!lastNotificationDate.isEmpty())
                    return false;
                break;

            // daily blocks only when the stored day string equals today's, so a notification shown
            // yesterday still allows one today.
            case daily:
                if (!lastNotificationDate.isEmpty() && lastNotificationDate.equals(todayDate))
                    return false;
                break;

            // weekly blocks when both days fall in the same calendar week; see isTheSameWeek.
            case weekly:
                if (!lastNotificationDate.isEmpty()) {
                    try {
                        Date lastNotificationDateObj = sdf.parse(lastNotificationDate);
                        Date todayDateObj = sdf.parse(todayDate);
                        boolean isTheSameWeek = isTheSameWeek(lastNotificationDateObj, todayDateObj);
                        if (isTheSameWeek)
                            return false;
                    } catch (Exception e) {
                        // A stored date that cannot be parsed allows the notification rather than
                        // blocking it.
                        return true;
                    }
                }
                break;

            // monthly blocks when both days share month and year. For example, the 1st and the
            // 31st of one month block, while the 31st and the next day, the 1st, allow.
            case monthly:
                if (!lastNotificationDate.isEmpty()) {
                    try {
                        Date lastNotificationDateObj = sdf.parse(lastNotificationDate);
                        Date todayDateObj = sdf.parse(todayDate);
                        boolean isTheSameMonth = isTheSameMonth(lastNotificationDateObj, todayDateObj);
                        if (isTheSameMonth)
                            return false;
                    } catch (Exception e) {
                        return true;
                    }
                }
                break;
        }

        return true;
    }

    /**
     * Both dates are midnight local times parsed from day strings. Calendar.getInstance uses the
     * default locale, so the first day of the week, and with it WEEK_OF_YEAR, follows the device
     * settings. The seven-day check separates dates from different years that share a week number:
     * week 10 of two years gives equal numbers but far more than six days apart.
     */
    private static boolean isTheSameWeek(Date firstDate, Date secondDate) {
        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        cal1.setTime(firstDate);
        cal2.setTime(secondDate);

        boolean sameWeek = cal1.get(Calendar.WEEK_OF_YEAR) == cal2.get(Calendar.WEEK_OF_YEAR);
        boolean withinSevenDays = areWithinSevenDays(firstDate, secondDate);

        return sameWeek && withinSevenDays;
    }

    private static boolean areWithinSevenDays(Date firstDate, Date secondDate) {
        long diff = Math.abs(secondDate.getTime() - firstDate.getTime());
        // The limit is 6 × 24 × 60 × 60 × 1000 = 518,400,000 ms, so dates six days apart pass and
        // dates seven days apart fail. The long literal keeps the product in long arithmetic.
        return diff <= 6L * 24 * 60 * 60 * 1000;
    }

    /**
     * The year is compared too, so the same month in two different years counts as different.
     */
    private static boolean isTheSameMonth(Date firstDate, Date secondDate) {
        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        cal1.setTime(firstDate);
        cal2.setTime(secondDate);

        int month1 = cal1.get(Calendar.MONTH);
        int month2 = cal2.get(Calendar.MONTH);
        int year1 = cal1.get(Calendar.YEAR);
        int year2 = cal2.get(Calendar.YEAR);

        return (month1 == month2) && (year1 == year2);
    }

    /**
     * Turns a platform transition code into a label for logs; any code other than enter, exit or
     * dwell becomes UNKNOWN.
     */
    static String getTransitionType(int transition) {
        switch (transition) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                return "ENTER";
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                return "EXIT";
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                return "DWELL";
            default:
                return "UNKNOWN";
        }
    }

    private static void sendVisitEventToServer(Context context, String eventType, String geofenceId, Logger logger) {
        // A null time marks the first attempt and makes the full overload stamp the event with the
        // current time.
        sendVisitEventToServer(context, eventType, geofenceId, null, logger);
    }

    /**
     * Posts one visit event for one geofence. A 401 on the first attempt refreshes the access
     * token and resends with the same time. A network failure stores the request in VisitsUtil's
     * pending list with its original time. Missing credentials drop the event after logging.
     */
    private static void sendVisitEventToServer(Context context, String eventType, String geofenceId, String currentISODateTime, Logger logger) {
        logger.log(Log.DEBUG, "sendVisitEventToServer " + eventType + " " + geofenceId);

        ApiCredentials apiCredentials = VisitsUtil.getApiCredentials(context, logger);

        if (apiCredentials == null) {
            logger.log(Log.ERROR, "sendVisitEvent: API credentials not found.");
            return;
        }

        // passing visitDate generated here instead of on retry as we want to send the original event time
        try {
            // A non-null time marks a resend after a token refresh.
            boolean isFirstAttempt = currentISODateTime == null;
            if (currentISODateTime == null) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZ", Locale.US); //2024-07-22T14:48:30+0200
                currentISODateTime = sdf.format(new Date());
            }
            List<String> geofenceIds = Arrays.asList(geofenceId);
            // The parameter is reassigned above, so it is not effectively final and cannot be
            // captured by the callbacks; this effectively final copy is captured instead.
            String visitDate = currentISODateTime;

            // Visit reports use BrinoroApi, unlike the app-level API used for fetching geofences.
            BrinoroApi api = new BrinoroApi(apiCredentials);
            api.sendVisitEvent(eventType, currentISODateTime, geofenceIds, new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    logger.log(Log.DEBUG, "sendVisitEvent " + eventType + " response code: " + response.code());
                    // After the access token is refreshed, the same visit is sent again, once,
                    // with its original time. A 401 on that resend, and any other status, success
                    // or error, ends here once it is logged.
                    if (response.code() == 401 && isFirstAttempt) {
                        TokensUtil.refreshAccessToken(context, () -> {
                            sendVisitEventToServer(context, eventType, geofenceId, visitDate, logger);
                        }, logger);
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    logger.log(Log.ERROR, "sendVisitEvent " + eventType + " failed " + t.getMessage());
                    // The pending entry keeps the event type, the original time and the one-item
                    // id list.
                    VisitsUtil.storePendingVisitRequest(
                            context,
                            new PostVisitRequest(eventType, visitDate, geofenceIds),
                            logger
                    );
                }
            });
        } catch (IllegalArgumentException e) {
            // the event is dropped, only the error is logged
            logger.log(Log.ERROR, "sendVisitEventToServer exception: " + e.getMessage());
        }
    }

    /**
     * Signals that the fetch step has ended, whatever its outcome, so the transition can be
     * handled.
     */
    private interface OnFetchGeofenceCallback {
        void onFetchGeofenceCompleted();
    }

    /**
     * Called when the fetch gets a 401 while a retry is still allowed.
     */
    private interface RefreshCallback {
        void onUnauthorizedServerError();
    }
}
