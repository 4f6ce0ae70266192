/*
 * Runs the geofence side end to end. The covered paths are: GeofenceSyncWorker replacing the
 * stored geofences with the program's ones; transitions from Page.transition becoming visits on a
 * local API server; notifications gated by their frequency; events reaching the page; a token
 * refresh after a refused visit; and the queuing of visits that cannot be sent. The tests share
 * the application's geofence_prefs, where storeCredentials and markSynced seed what a transition
 * reads. They also share the GeoNotificationManager singleton and the shadowed
 * NotificationManager.
 */
package com.renretec.cordova.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import com.brinoro.sevilla.Page;
import com.brinoro.sevilla.RecordingWebView;
import com.google.android.gms.location.Geofence;
import com.renretec.cordova.geofence.api.model.ApiCredentials;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import standin.RestApiStandIn;

@RunWith(RobolectricTestRunner.class)
public class GeofenceTransitionTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Logger logger = Logger.getLogger(context);
    private final SharedPreferences prefs = context.getSharedPreferences("geofence_prefs", Context.MODE_PRIVATE);
    private final NotificationManager notificationManager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    private final ShadowNotificationManager notifications = shadowOf(notificationManager);
    private RestApiStandIn api;

    @After
    public void stopApi() {
        if (api != null) {
            api.stop();
        }
    }

    /**
     * Writes ApiCredentials JSON straight into geofence_prefs under api_credentials, bypassing
     * setApiCredentials and so starting no sync. platformUrl and apiUrl may point at different
     * servers.
     */
    private void storeCredentials(String platformUrl, String apiUrl, String accessToken) {
        ApiCredentials credentials = new ApiCredentials(null, accessToken, "user-refresh-token",
                "sevilla-app", "sevilla-secret", platformUrl, apiUrl, "SEVILLA", "es");
        prefs.edit().putString("api_credentials", Gson.get().toJson(credentials)).commit();
    }

    /**
     * Setting last_geo_sync to now keeps a transition from treating the geofences as outdated.
     * Setting it to 0 makes the next refreshGeofencesIfOutdated call sync.
     */
    private void markSynced(long time) {
        prefs.edit().putLong("last_geo_sync", time).commit();
    }

    /**
     * The millisecond offset needs long arithmetic: daysAgo(400) gives 400 × 86,400,000 =
     * 34,560,000,000 ms, which is past int's limit of 2,147,483,647.
     */
    private static String daysAgo(int days) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(System.currentTimeMillis() - days * 86_400_000L));
    }

    @Test
    public void syncReplacesTheStoredGeofencesWithTheProgramsOnes() throws Exception {
        api = Page.startApi();
        storeCredentials(api.url(), api.url(), "user-access-token");
        GeoNotificationManager manager = GeoNotificationManager.getInstance(context);
        manager.addGeoNotifications(Arrays.asList(new GeoNotification("gone", 1, 1, 50, null, null),
                new GeoNotification("cathedral", 1, 1, 50, null, null)), false, null, null);
        // Marks the user inside cathedral before the sync, to check that the flag survives the
        // replacement.
        manager.setPresenceInGeofence("cathedral", true, false);

        GeofenceSyncWorker.refreshGeofencesIfOutdated(context, logger);

        Page.await(() -> prefs.contains("last_geo_sync"));
        // gone is not in the server's data, so it is dropped. cathedral keeps its presence but
        // takes the server's latitude, and alcazar is added.
        assertNull(manager.getGeoNotification("gone"));
        assertTrue(manager.getGeoNotification("cathedral").isUserInside);
        assertEquals(37.3858, manager.getGeoNotification("cathedral").latitude, 0);
        assertNotNull(manager.getGeoNotification("alcazar"));
        assertTrue(System.currentTimeMillis() - prefs.getLong("last_geo_sync", 0) < 60_000);
    }

    @Test
    public void enterAndExitReachTheServerThePresenceTheNotificationsAndThePage() throws Exception {
        api = Page.startApi();
        Page page = new Page();
        page.answer(page.callCordova("GeofencePlugin", "setApiCredentials", Page.settings(api.url(), "user-access-token", "r")));
        GeoNotificationManager manager = GeoNotificationManager.getInstance(context);
        // setApiCredentials starts a sync. Waiting for last_geo_sync ensures cathedral has its
        // server data before any transition.
        Page.await(() -> prefs.contains("last_geo_sync"));

        Page.transition(context, Geofence.GEOFENCE_TRANSITION_ENTER, "cathedral");
        Page.await(() -> api.visits().size() == 1);
        // A second ENTER while already inside. The later counts of two visits and two
        // notifications show that it sends no visit and shows no notification.
        Page.transition(context, Geofence.GEOFENCE_TRANSITION_ENTER, "cathedral");
        assertTrue(manager.getGeoNotification("cathedral").isUserInside);
        assertEquals("Bienvenido", shadowOf(notifications.getAllNotifications().get(0)).getContentTitle());
        // The page's event carries transitionType 1, the value of
        // Geofence.GEOFENCE_TRANSITION_ENTER.
        assertTrue(Page.script("window.geofence.onTransitionReceived([{\"id\":\"cathedral\"").contains("\"transitionType\":1"));

        Page.transition(context, Geofence.GEOFENCE_TRANSITION_EXIT, "cathedral");
        Page.await(() -> api.visits().size() == 2);
        assertEquals("ENTER", api.visits().get(0).get("visit_type").getAsString());
        assertEquals("LEAVE", api.visits().get(1).get("visit_type").getAsString());
        assertEquals("cathedral", api.visits().get(1).getAsJsonArray("geofences").get(0).getAsString());
        assertFalse(manager.getGeoNotification("cathedral").isUserInside);
        // One notification is for the first ENTER and one is for the EXIT.
        assertEquals(2, notifications.size());
    }

    @Test
    public void notificationsFollowTheirFrequency() {
        markSynced(System.currentTimeMillis());
        // Each row gives a frequency, the date last notified (null when never) and whether this
        // ENTER must notify. For example, weekly last shown 8 days ago notifies, daily shown today
        // does not, and once with any earlier date never notifies again.
        Object[][] cases = {
                {Notification.Frequency.disabled, null, false},
                {Notification.Frequency.once, null, true},
                {Notification.Frequency.once, daysAgo(400), false},
                {Notification.Frequency.daily, daysAgo(0), false},
                {Notification.Frequency.daily, daysAgo(1), true},
                {Notification.Frequency.weekly, daysAgo(0), false},
                {Notification.Frequency.weekly, daysAgo(8), true},
                {Notification.Frequency.monthly, daysAgo(0), false},
                {Notification.Frequency.monthly, daysAgo(40), true},
                {Notification.Frequency.unlimited, daysAgo(0), true},
        };
        for (int i = 0; i < cases.length; i++) {
            String id = "fence" + i;
            Notification enter = new Notification("Hello", "Inside", -1, true, (Notification.Frequency) cases[i][0]);
            GeoNotificationManager.getInstance(context).addGeoNotifications(
                    Collections.singletonList(new GeoNotification(id, 37.38, -5.99, 100, enter, null)), false, null, null);
            if (cases[i][1] != null) {
                // The last-notified date is kept under the fence id plus _enter, in the yyyy-MM-dd
                // form that daysAgo builds.
                prefs.edit().putString(id + "_enter", (String) cases[i][1]).commit();
            }
            // Clears the earlier rows' notifications, so the size check counts only this fence's.
            notificationManager.cancelAll();

            Page.transition(context, Geofence.GEOFENCE_TRANSITION_ENTER, id);

            assertEquals(cases[i][0] + " after " + cases[i][1], cases[i][2], notifications.size() == 1);
        }
    }

    @Test
    public void anOutdatedGeofenceIsRefreshedAndARefusedVisitResentWithARefreshedToken() throws Exception {
        api = Page.startApi();
        storeCredentials(api.url(), api.url(), "stale");
        GeoNotificationManager manager = GeoNotificationManager.getInstance(context);
        // The geofence is stored at 0,0 with no notifications, and no sync time is set. The
        // transition must therefore fetch the fence's current data from the server before
        // notifying.
        manager.addGeoNotifications(Collections.singletonList(new GeoNotification("cathedral", 0, 0, 50, null, null)), false, null, null);

        Page.transition(context, Geofence.GEOFENCE_TRANSITION_ENTER, "cathedral");

        // The visit sent with the stale token must be refused, the token refreshed and the visit
        // resent. Meanwhile the refreshed geofence supplies the Bienvenido notification.
        Page.await(() -> api.visits().size() == 1 && notifications.size() == 1);
        assertEquals("ENTER", api.visits().get(0).get("visit_type").getAsString());
        assertEquals("Bienvenido", manager.getGeoNotification("cathedral").notificationEnter.title);
        assertEquals("Bienvenido", shadowOf(notifications.getAllNotifications().get(0)).getContentTitle());
        assertNotEquals("stale", VisitsUtil.getApiCredentials(context, logger).getAccessToken());
    }

    @Test
    public void aVisitStillRefusedWithARefreshedTokenIsNotSentAgain() throws Exception {
        api = Page.startApi();
        RestApiStandIn otherApi = Page.startApi();
        // Each server keeps its own token sets, so a token issued by one is unknown to the other.
        // The visit therefore stays refused after the refresh.
        storeCredentials(api.url(), otherApi.url(), "stale");
        markSynced(System.currentTimeMillis());
        GeoNotificationManager.getInstance(context).addGeoNotifications(
                Collections.singletonList(new GeoNotification("plaza", 37.38, -5.99, 100, null, null)), false, null, null);

        Page.transition(context, Geofence.GEOFENCE_TRANSITION_ENTER, "plaza");

        // The two refusals are the first send and the single retry with the refreshed token. The
        // half-second pause gives a third send time to appear before the count is checked.
        Page.await(() -> refusedVisits() >= 2);
        Thread.sleep(500);
        otherApi.stop();
        assertEquals(2, refusedVisits());
    }

    private static long refusedVisits() {
        // Counts the logged 401 answers to ENTER visits under the GeofencePlugin tag.
        return ShadowLog.getLogsForTag("GeofencePlugin").stream()
                .filter(item -> item.msg.equals("sendVisitEvent ENTER response code: 401")).count();
    }

    @Test
    public void geofencesThatTriggerTogetherReachThePageInOneEvent() {
        new Page();
        markSynced(System.currentTimeMillis());
        GeoNotificationManager.getInstance(context).addGeoNotifications(Arrays.asList(
                new GeoNotification("plaza", 37.38, -5.99, 100, null, null),
                new GeoNotification("cathedral", 37.38, -5.99, 100, null, null)), false, null, null);

        // Both fences trigger in one transition and must produce a single onTransitionReceived
        // script, not one per fence.
        Page.transition(context, Geofence.GEOFENCE_TRANSITION_ENTER, "plaza", "cathedral");

        Page.await(() -> Page.script("onTransitionReceived") != null);
        assertEquals(1, RecordingWebView.scripts.stream().filter(script -> script.contains("onTransitionReceived")).count());
    }

    @Test
    public void aVisitThatCannotReachTheServerIsQueuedAndResentByTheNextSync() throws Exception {
        api = Page.startApi();
        // Takes a port from a started server and then stops that server, so sends to this URL fail
        // to connect.
        String offline = api.url();
        api.stop();
        storeCredentials(offline, offline, "user-access-token");
        markSynced(System.currentTimeMillis());
        GeoNotificationManager.getInstance(context).addGeoNotifications(
                Collections.singletonList(new GeoNotification("plaza", 37.38, -5.99, 100, null, null)), false, null, null);

        Page.transition(context, Geofence.GEOFENCE_TRANSITION_ENTER, "plaza");
        Page.await(() -> VisitsUtil.getPendingVisitRequests(context, logger).size() == 1);
        // The queued request keeps the time of the event, and that time must reach the server
        // unchanged when the visit is resent.
        String eventOn = VisitsUtil.getPendingVisitRequests(context, logger).get(0).getEventOn();

        api = Page.startApi();
        storeCredentials(api.url(), api.url(), "user-access-token");
        // A last sync at 0 makes refreshGeofencesIfOutdated run a sync, which also sends the
        // queued visits.
        markSynced(0);
        GeofenceSyncWorker.refreshGeofencesIfOutdated(context, logger);

        Page.await(() -> VisitsUtil.getPendingVisitRequests(context, logger).isEmpty());
        assertEquals(1, api.visits().size());
        assertEquals(eventOn, api.visits().get(0).get("event_on").getAsString());
    }
}
