/*
 * Drives the NovaCall plugin as the web app does, by posting bridge messages into the WebView's
 * androidBridge interface, running all loopers and reading the JavaScript sent back. Permission
 * dialogs are answered by hand, and CallService is built from the intent that start() queued, so
 * its notification, wake lock and hang-up action can be checked. callbackId rises with every call,
 * which lets assertions name the callback a reply goes to. endCall destroys any service a test
 * left in the field.
 */
package be.quaviza.nova;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import com.getcapacitor.MessageHandler;

import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class NovaCallTest {

    private MainActivity app;
    private ShadowApplication application;
    private ServiceController<CallService> service;
    /**
     * Pre-incremented per message, so a test's first call uses id 1; the hang-up test counts on
     * ids 2 and 3.
     */
    private int callbackId;

    @Before
    public void launch() {
        app = Start.launch(null).setup().get();
        application = shadowOf(app.getApplication());
    }

    @After
    public void endCall() {
        // Destroying the service releases its wake lock and clears CallService.running before the
        // next test.
        if (service != null) service.destroy();
    }

    // Runs every looper, Capacitor's plugin thread too; returns the JavaScript last sent to the web app.
    private String idle() {
        // Several passes, so work that one looper posts to another already idled still runs.
        for (int i = 0; i < 3; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
        }
        // Only the last evaluated script comes back, so callers check it right after the step
        // whose reply they want.
        return shadowOf(app.getBridge().getWebView()).getLastEvaluatedJavascript();
    }

    // The web app calls NovaCall.method(options).
    private String call(String method, String options) {
        ((MessageHandler) shadowOf(app.getBridge().getWebView()).getJavascriptInterface("androidBridge"))
            .postMessage("{\"type\":\"message\",\"callbackId\":\"" + ++callbackId + "\",\"pluginId\":\"NovaCall\","
                + "\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return idle();
    }

    // The user answers the permission request: grants these, denies the rest.
    private String answer(String... granted) {
        // Results must follow the order of the request. For example, answering a request for
        // RECORD_AUDIO and POST_NOTIFICATIONS with answer(RECORD_AUDIO) gives {0, -1}.
        PermissionsRequest asked = shadowOf(app).getLastRequestedPermission();
        int[] results = new int[asked.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = Arrays.asList(granted).contains(asked.requestedPermissions[i]) ? 0 : -1;
        }
        // Grants are also set on the application, so later permission checks agree with the result
        // handed to the activity.
        application.grantPermissions(granted);
        app.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        return idle();
    }

    // start() with the permissions held, then CallService runs from the intent that it started.
    private CallService startCall() {
        // With both permissions already held, start() resolves without asking.
        application.grantPermissions(RECORD_AUDIO, POST_NOTIFICATIONS);
        assertTrue(call("start", "{}").contains("\"success\":true"));
        // Start id 1 stands for the first start, as Android would deliver it.
        service = Robolectric.buildService(CallService.class, application.getNextStartedService()).create().startCommand(0, 1);
        return service.get();
    }

    @Test
    public void startWithoutTheMicrophoneIsRejected() {
        call("start", "{}");
        // The notification permission alone is not enough: start() rejects and no service is
        // started.
        assertTrue(answer(POST_NOTIFICATIONS).contains("\"message\":\"Nova heeft geen toegang tot de micro.\""));
        assertNull(application.getNextStartedService());
    }

    @Test
    public void startWithTheMicrophoneOnlyStartsCallService() {
        call("start", "{}");
        // The microphone alone is enough, so the notification permission is optional.
        assertTrue(answer(RECORD_AUDIO).contains("\"success\":true"));
        assertEquals(CallService.class.getName(), application.getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void callServiceShowsItsNotificationAndHoldsAWakeLock() {
        CallService running = startCall();
        Notification note = shadowOf(running).getLastForegroundNotification();
        assertEquals(1, shadowOf(running).getLastForegroundNotificationId());
        assertEquals(128, running.getForegroundServiceType());
        assertEquals(CallService.CHANNEL, note.getChannelId());
        assertEquals(R.drawable.ic_call, note.getSmallIcon().getResId());
        assertEquals(Notification.CATEGORY_CALL, note.category);
        assertNotEquals(0, note.flags & Notification.FLAG_ONGOING_EVENT);
        assertEquals("Ophangen", note.actions[0].title);
        assertEquals(MainActivity.class.getName(), shadowOf(note.contentIntent).getSavedIntent().getComponent().getClassName());

        // A later start keeps the channel as it is and the wake lock as it was acquired.
        NotificationManager notifications = running.getSystemService(NotificationManager.class);
        // A channel with the same id but another name shows whether a later start recreates it.
        notifications.createNotificationChannel(new NotificationChannel(CallService.CHANNEL, "Eigen", 4));
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        service.startCommand(0, 2);
        assertEquals("Eigen", notifications.getNotificationChannel(CallService.CHANNEL).getName());
        assertSame(lock, ShadowPowerManager.getLatestWakeLock());
        // Acquired once, not again on the second start.
        assertEquals(1, shadowOf(lock).getTimesHeld());
        // Still held just under four hours after starting and released two minutes later, so the
        // lock's timeout lies within that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(4).minusMinutes(1));
        assertTrue(lock.isHeld());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertFalse(lock.isHeld());
    }

    @Test
    public void activeTellsWhetherCallServiceRuns() {
        assertTrue(call("active", "{}").contains("\"data\":{\"running\":false}"));
        startCall();
        assertTrue(call("active", "{}").contains("\"data\":{\"running\":true}"));
    }

    @Test
    public void hangupTellsTheWebAppAndEndsTheCall() {
        CallService running = startCall();
        // Takes the intent behind the notification's first action and delivers it as a hang-up.
        Intent hangup = shadowOf(shadowOf(running).getLastForegroundNotification().actions[0].actionIntent).getSavedIntent();
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();

        // No listener yet: the first one to register gets the event.
        service.withIntent(hangup).startCommand(0, 2);
        // A hang-up stops the service itself even while no listener exists.
        assertTrue(shadowOf(running).isStoppedBySelf());
        // The reply to callback 2 carries the event that was kept while nobody listened.
        assertTrue(call("addListener", "{\"eventName\":\"hangup\"}").contains("\"save\":true,\"callbackId\":\"2\""));
        // Destroying must release the wake lock and reset the static running flag.
        service.destroy();
        assertFalse(lock.isHeld());
        assertFalse(CallService.running);

        // The listeners get the next hang-up at once.
        call("addListener", "{\"eventName\":\"hangup\"}");
        // A fresh service started from the hang-up intent reaches the listener registered as
        // callback 3 right away.
        service = Robolectric.buildService(CallService.class, hangup).create().startCommand(0, 1);
        assertTrue(idle().contains("\"save\":true,\"callbackId\":\"3\""));
    }

    @Test
    public void stopStopsCallServiceAndResolves() {
        // stop() resolves and asks for CallService to be stopped, even though no call was started.
        assertTrue(call("stop", "{}").contains("\"success\":true"));
        assertEquals(CallService.class.getName(), application.getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void mainActivityKeepsTheWebViewAwakeOnlyDuringACall() {
        // Without a call, pausing and stopping never resume the WebView.
        ActivityController<MainActivity> outside = Start.launch(null).create().start().pause().stop();
        assertFalse(shadowOf(outside.get().getBridge().getWebView()).wasOnResumeCalled());

        startCall();
        // During a call, MainActivity resumes the WebView both on pause and on stop.
        ActivityController<MainActivity> paused = Start.launch(null).create().start().pause();
        assertTrue(shadowOf(paused.get().getBridge().getWebView()).wasOnResumeCalled());
        ActivityController<MainActivity> stopped = Start.launch(null).create().start().stop();
        assertTrue(shadowOf(stopped.get().getBridge().getWebView()).wasOnResumeCalled());
    }
}
