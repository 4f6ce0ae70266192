/*
 * Receives the page's Cordova calls and sends geofence transitions back to it. setApiCredentials
 * stores the nine settings as JSON in the prefs file the sync code reads, then fetches an
 * app-level token and refreshes the geofences. getAccessToken answers with a valid stored token,
 * or queues the callback for a refresh. Transitions arrive outside the page, and the static
 * instance links them to the plugin of the live webview.
 */
package com.renretec.cordova.geofence;

import android.content.Context;
import android.util.Log;

import com.renretec.cordova.geofence.api.model.ApiCredentials;

import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * The page's side of the geofences: it hands in the API settings, asks for the user's access
 * token and hears of geofence transitions while it runs.
 */
public class GeofencePlugin extends CordovaPlugin {
    private static final String GEOFENCE_PREFS_FILE_NAME = "geofence_prefs";
    private static final String API_CREDENTIALS_KEY = "api_credentials";

    /**
     * The plugin of the running page, if any.
     */
    private static GeofencePlugin instance;

    @Override
    protected void pluginInitialize() {
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Only the plugin still held in the field clears it, so a newer page's plugin that was set
        // up before the old one is destroyed is not lost.
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        Context context = cordova.getActivity().getApplicationContext();
        Logger logger = Logger.getLogger(context);
        logger.log(Log.DEBUG, "GeofencePlugin execute: " + action);
        // Returning false tells Cordova the action is unknown, and the call then fails on the
        // page's side.
        switch (action) {
            case "setApiCredentials":
                setApiCredentials(context, args, callbackContext, logger);
                return true;
            case "getAccessToken":
                getAccessToken(context, callbackContext, logger);
                return true;
            default:
                return false;
        }
    }

    private void setApiCredentials(Context context, JSONArray args, CallbackContext callbackContext, Logger logger)
            throws JSONException {
        ApiCredentials apiCredentials = new ApiCredentials(
                getString(args, 0), getString(args, 1), getString(args, 2),
                getString(args, 3), getString(args, 4), getString(args, 5),
                getString(args, 6), getString(args, 7), getString(args, 8));
        // The settings are committed, not applied, so they are on disk before the success callback
        // and the token fetch that reads them.
        context.getSharedPreferences(GEOFENCE_PREFS_FILE_NAME, Context.MODE_PRIVATE).edit()
                .putString(API_CREDENTIALS_KEY, Gson.get().toJson(apiCredentials))
                .commit();
        VisitsUtil.setTokensUpdated(context, true);
        callbackContext.success();
        // Success goes back before the token fetch, so the page does not wait on the network; the
        // geofence refresh runs only in the token callback.
        TokensUtil.getAppLevelToken(context, logger, () -> GeofenceSyncWorker.refreshGeofencesIfOutdated(context, logger));
    }

    private static String getString(JSONArray args, int index) throws JSONException {
        // Without this check, org.json would give a JSON null as the text "null" rather than a
        // Java null.
        return args.isNull(index) ? null : args.getString(index);
    }

    private void getAccessToken(Context context, CallbackContext callbackContext, Logger logger) {
        String accessToken = TokensUtil.getValidAccessToken(
                context.getSharedPreferences(GEOFENCE_PREFS_FILE_NAME, Context.MODE_PRIVATE), logger);
        if (accessToken != null) {
            TokensUtil.sendAccessTokenCallback(callbackContext, accessToken, logger);
            return;
        }
        TokensUtil.pendingCallbackContexts.add(callbackContext);
        // If a refresh is already running, no second one starts, and the callback waits in the
        // queue.
        if (!TokensUtil.isTokenRefreshingInProgress) {
            TokensUtil.refreshAccessToken(context, null, logger);
        }
    }

    /**
     * Hands the triggered geofences to the running page; without one there is nobody to tell.
     */
    static void onTransitionReceived(List<GeoNotification> geoNotifications, Logger logger) {
        GeofencePlugin plugin = instance;
        if (plugin == null) {
            logger.log(Log.DEBUG, "No running page for the transition event");
            return;
        }
        String json = Gson.get().toJson(geoNotifications);
        // setTimeout lets the native call return before the page's handler runs; the geofences go
        // in as a JSON array literal.
        plugin.webView.sendJavascript("setTimeout(function(){window.geofence.onTransitionReceived(" + json + ");},0)");
    }
}
