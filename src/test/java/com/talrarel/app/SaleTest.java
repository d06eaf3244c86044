/*
 * Sends sale alerts through the page's talrarel-sale-alerts prompt as JSON. It then inspects the
 * watch list in the discount_watch preferences, the JobScheduler job 37201, the notification
 * channel, and permission or settings intents. runSaleCheck runs the scheduled service the way
 * JobScheduler would and waits for it to call jobFinished. The last test seeds a watch list and
 * shows that a check notifies only for a sale that starts, and only when notifications are
 * enabled.
 */
package com.talrarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.net.Uri;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNotificationManager;

/** Sale alerts from the page's prompt, and the hourly sale check that JobScheduler runs. */
@RunWith(RobolectricTestRunner.class)
public class SaleTest {
    private AppHost app;
    /**
     * These are taken from the activity launched for each test, so their state starts fresh every
     * time.
     */
    private JobScheduler scheduler;
    private NotificationManager manager;
    private ShadowNotificationManager notifications;

    @Before public void launch() throws Exception {
        app = AppHost.launch();
        scheduler = app.activity.getSystemService(JobScheduler.class);
        manager = app.activity.getSystemService(NotificationManager.class);
        notifications = shadowOf(manager);
    }

    /**
     * Builds the prompt body. items is inserted as raw JSON text, english picks the language of
     * the channel and notifications, ask requests notification access, and explicit opens the
     * settings screen.
     */
    private String alerts(String items, boolean english, boolean ask, boolean explicit) {
        return app.prompt(AppHost.PAGE, "talrarel-sale-alerts", "{\"items\":" + items + ",\"english\":" + english
                + ",\"ask\":" + ask + ",\"explicit\":" + explicit + "}");
    }

    /**
     * The watch list is a JSON object keyed by app id as a string, and it reads as empty when
     * nothing is stored.
     */
    private JSONObject watched() throws Exception {
        return new JSONObject(app.activity.getSharedPreferences("discount_watch", Context.MODE_PRIVATE)
                .getString("games", "{}"));
    }

    /** Runs the pending job's service as JobScheduler would, until it reports that it finished. */
    private void runSaleCheck() throws Exception {
        JobInfo job = scheduler.getPendingJob(37201);
        // The service class comes from the scheduled JobInfo, so the check runs exactly the
        // service the app registered.
        SaleJob service = (SaleJob) Robolectric.buildService(
                Class.forName(job.getService().getClassName()).asSubclass(SaleJob.class)).create().get();
        // A true return means the work goes on in the background until the service reports that it
        // finished.
        assertTrue(service.onStartJob(null));
        // Polls at most 200 times at 50 ms, giving the check about ten seconds.
        for (int i = 0; i < 200 && !shadowOf(service).getIsJobFinished(); i++) Thread.sleep(50);
        assertTrue(shadowOf(service).getIsJobFinished());
        // No reschedule request means the check finished without asking for a retry.
        assertFalse(shadowOf(service).getIsRescheduleNeeded());
    }

    @Test public void alertsKeepTheWatchListAndTheHourlyJob() throws Exception {
        assertEquals("on", alerts("[{\"id\":570,\"name\":\"Dota 2\",\"discount\":0},{\"id\":10,\"name\":\"Gone\"}]",
                false, false, false));
        // The generation is saved so the next call can show that updating an existing game keeps
        // it.
        String generation = watched().getJSONObject("570").getString("generation");
        JobInfo job = scheduler.getPendingJob(37201);
        // Hourly means 3,600,000 ms; the job survives reboots and runs on any network.
        assertEquals(3600000L, job.getIntervalMillis());
        assertTrue(job.isPersisted());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());
        // With english false the channel gets its Arabic name.
        assertEquals("خصومات الألعاب المفضلة", manager.getNotificationChannel("favorite_discounts").getName());

        // A new list replaces the old one: id 10 is dropped, id 20 is added and the non-positive
        // id -3 is refused. Game 570 keeps its stored discount of 0 and its generation even though
        // the page sent 40, but it takes the new name. A game sent without a discount is stored
        // with -1.
        assertEquals("on", alerts("[{\"id\":570,\"name\":\"Dota\",\"discount\":40},{\"id\":20},{\"id\":-3}]",
                true, false, false));
        JSONObject games = watched();
        assertEquals("[\"570\",\"20\"]", games.names().toString());
        assertEquals(0, games.getJSONObject("570").getInt("discount"));
        assertEquals(generation, games.getJSONObject("570").getString("generation"));
        assertEquals("Dota", games.getJSONObject("570").getString("name"));
        assertEquals(-1, games.getJSONObject("20").getInt("discount"));
        assertEquals("Favorite game discounts", manager.getNotificationChannel("favorite_discounts").getName());
        // Updating the list reschedules without adding a second job.
        assertEquals(1, scheduler.getAllPendingJobs().size());

        // An empty list still answers "on" but cancels the job. Malformed JSON answers "error".
        assertEquals("on", alerts("[]", false, false, false));
        assertNull(scheduler.getPendingJob(37201));
        assertEquals("error", app.prompt(AppHost.PAGE, "talrarel-sale-alerts", "{items"));
    }

    @Test public void askingForNotificationsRequestsOnceThenOpensSettings() throws Exception {
        ShadowActivity activity = shadowOf(app.activity);
        String one = "[{\"id\":570,\"name\":\"Dota 2\"}]";
        assertEquals("on", alerts(one, false, true, false));
        // The first ask requests POST_NOTIFICATIONS. Any intent it started is drained on the next
        // line, so the null that follows refers only to the second ask.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, activity.getLastRequestedPermission().requestedPermissions[0]);
        activity.getNextStartedActivity();
        assertEquals("on", alerts(one, false, true, false));
        assertNull(activity.getNextStartedActivity());
        alerts(one, false, true, true);
        // Only an explicit request opens the app's notification settings.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, activity.getNextStartedActivity().getAction());

        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        notifications.setNotificationsEnabled(false);
        // With permission granted but notifications turned off, the answer is "blocked", and
        // settings open only on an explicit request.
        assertEquals("blocked", alerts(one, false, true, false));
        assertNull(activity.getNextStartedActivity());
        assertEquals("blocked", alerts(one, false, true, true));
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, activity.getNextStartedActivity().getAction());
    }

    @Test public void theHourlyCheckNotifiesWhenASaleStarts() throws Exception {
        StringBuilder items = new StringBuilder("[");
        // Twenty extra games at discount 0 are watched ahead of the four checked below; they stay
        // at 0.
        for (int id = 3000001; id <= 3000020; id++) items.append("{\"id\":").append(id).append(",\"discount\":0},");
        items.append("{\"id\":1091500,\"name\":\"Cyberpunk 2077\",\"discount\":0},{\"id\":2000020,\"discount\":-1},"
                + "{\"id\":2000030,\"discount\":10},{\"id\":1245620,\"discount\":0}]");
        alerts(items.toString(), true, false, false);
        // With notifications off, the check neither notifies nor records 1091500's new discount,
        // so the sale still counts as new on the next run.
        notifications.setNotificationsEnabled(false);
        runSaleCheck();
        assertEquals(0, watched().getJSONObject("1091500").getInt("discount"));
        assertEquals(0, notifications.getAllNotifications().size());

        notifications.setNotificationsEnabled(true);
        runSaleCheck();
        JSONObject games = watched();
        // With notifications on, 1091500 goes from 0 to 50 and 2000020 from unknown (-1) to 25.
        // 2000030 drops from 10 to 0, and the rest stay 0. Only the rise from a known 0 produces
        // the single notification.
        assertEquals("50 25 0 0 0", games.getJSONObject("1091500").getInt("discount") + " "
                + games.getJSONObject("2000020").getInt("discount") + " " + games.getJSONObject("2000030").getInt("discount")
                + " " + games.getJSONObject("1245620").getInt("discount") + " " + games.getJSONObject("3000001").getInt("discount"));
        assertEquals(1, notifications.getAllNotifications().size());
        // Each notification is tagged with the app id string and uses id 1.
        Notification sale = notifications.getNotification("1091500", 1);
        assertEquals("Cyberpunk 2077", sale.extras.getString(Notification.EXTRA_TITLE));
        // english was true, so the text is English, and the tap opens that game's store page with
        // cc=sa.
        assertEquals("50% off on Saudi Steam", sale.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Uri.parse("https://store.steampowered.com/app/1091500/?cc=sa"),
                shadowOf(sale.contentIntent).getSavedIntent().getData());
    }
}
