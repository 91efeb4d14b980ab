package com.evdaro.ms.cdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.evdaro.ms.cdm.notifications.AssuranceActivity;
import com.evdaro.ms.cdm.notifications.NotificationHelper;
import com.evdaro.ms.smf.bridge.AccountBridge;
import com.evdaro.ms.smf.bridge.TokenBridge;
import com.evdaro.ms.smf.core.IdentifierProvider;
import com.evdaro.ms.smf.service.Carrier;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The notification screens as their notifications open them, and the storage screen. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private static final String ACCEPT = "intent:#Intent;action=com.evdaro.ms.smf.services.action.ACCEPT_BUTTON;end";
    @Rule
    public final Carrier carrier = new Carrier();

    private NotificationManager notifications() {
        return carrier.app.getSystemService(NotificationManager.class);
    }

    /** Shows the notification and opens the screen its content intent names. */
    private Activity open(String payload) throws Exception {
        assertTrue(NotificationHelper.showNotification(carrier.app, IdentifierProvider.getInstance(carrier.app), new JSONObject(payload)));
        Notification n = shadowOf(notifications()).getAllNotifications().get(0);
        Intent intent = shadowOf(n.contentIntent).getSavedIntent();
        Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
        Jobs.settle();
        return screen;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private String queued() throws Exception {
        Jobs.settle();
        return new String(Files.readAllBytes(new File(carrier.app.getFilesDir(), "metrics.json").toPath()));
    }

    @Test
    public void notificationScreensShowTheirTextsAndTheirButtonsCloseThemWithTheirMetrics() throws Exception {
        Activity notice = open("{\"notificationId\":\"n1\",\"contentTitle\":\"Bill ready\",\"contentMessage\":\"Your <b>bill</b> is ready\","
                + "\"okButtonLabel\":\"Got it\",\"primaryButtonText\":\"Pay\",\"primaryButtonIntent\":\"https://pay.example.com\","
                + "\"secondaryButtonText\":\"Accept\",\"secondaryButtonIntent\":\"" + ACCEPT + "\"}");
        assertEquals("Bill ready", text(notice, R.id.recovery_title));
        assertEquals("Your bill is ready", text(notice, R.id.recovery_message));
        assertEquals("Got it", text(notice, R.id.accept));
        // No app opens the primary button's link: it stays hidden. The accept action closes the screen.
        assertEquals(View.GONE, notice.findViewById(R.id.primary_action).getVisibility());
        notice.findViewById(R.id.secondary_action).performClick();
        assertTrue(notice.isFinishing());
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
        assertTrue(queued().contains("\"notificationMetricType\":2,"));

        Activity web = open("{\"notificationId\":\"n2\",\"contentType\":2,\"contentTitle\":\"New plan\","
                + "\"notificationMessage\":\"See the offer\",\"url\":\"https://offers.example.com/plan\"}");
        WebView page = web.findViewById(R.id.webview);
        assertEquals("https://offers.example.com/plan", shadowOf(page).getLastLoadedUrl());
        for (String bridge : new String[] {"SmfOauth", "SmfSubscriber", "SmfTelecom", "SmfAccount"}) {
            assertNotNull(bridge, shadowOf(page).getJavascriptInterface(bridge));
        }
        // Another site opens in the browser, not in the page with the bridges.
        WebViewClient client = shadowOf(page).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(page, "https://offers.example.com/terms"));
        assertTrue(client.shouldOverrideUrlLoading(page, "https://elsewhere.example.net/"));
        assertEquals("https://elsewhere.example.net/", shadowOf(carrier.app).getNextStartedActivity().getDataString());
        // Calls queued before their tasks run: each task keeps its own call's account and callback.
        List<Runnable> tasks = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        AccountBridge accounts = (AccountBridge) shadowOf(page).getJavascriptInterface("SmfAccount");
        accounts.getAccounts(carrier.token("page", "spws").toJsonString(), "first");
        accounts.getAccounts("{}", "second");
        carrier.server.addClient("web", "web-secret", "spws", "hmac-sha-256");
        TokenBridge tokens = (TokenBridge) shadowOf(page).getJavascriptInterface("SmfOauth");
        tokens.getToken("web", "web-secret", "third");
        tokens.getSubscriberInfo("{}", "fourth");
        tasks.get(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().startsWith("javascript:first('[[ AI: "));
        tasks.get(2).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().startsWith("javascript:third('{"));
        ShadowPausedAsyncTask.overrideExecutor(null);

        web.findViewById(R.id.accept).performClick();
        assertTrue(web.isFinishing());
        assertTrue(queued().contains("\"notificationId\":\"n2\""));
        // A page sent over plain http gets no bridges.
        WebView plain = open("{\"notificationId\":\"n4\",\"contentType\":2,\"contentTitle\":\"Plain\","
                + "\"notificationMessage\":\"See\",\"url\":\"http://offers.example.com/plan\"}").findViewById(R.id.webview);
        assertNull(shadowOf(plain).getJavascriptInterface("SmfOauth"));
    }

    @Test
    public void assuranceAcceptLeadsToThankYouAndDone() throws Exception {
        Intent intent = new Intent(carrier.app, AssuranceActivity.class).putExtra("smf_notification_id", "n3")
                .putExtra("smf_title", "Stay safe").putExtra("smf_message", "Storm warning").putExtra("smf_alert_level", 2)
                .putExtra("smf_primary_button_intent", ACCEPT).putExtra("smf_primary_button_text", "I'm safe")
                .putExtra("smf_final_text", "Thank you");
        ActivityController<AssuranceActivity> controller = Robolectric.buildActivity(AssuranceActivity.class, intent).setup();
        AssuranceActivity screen = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Stay safe", text(screen, R.id.assurance_title));
        assertEquals("Storm warning", text(screen, R.id.assurance_message));
        // With no emergency dialer on the phone, its own dialer opens.
        shadowOf(carrier.app).checkActivities(true);
        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new ActivityInfo();
        dialer.activityInfo.packageName = "com.example.dialer";
        dialer.activityInfo.name = "com.example.dialer.Dialer";
        shadowOf(carrier.app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_DIAL), dialer);
        screen.findViewById(R.id.emergency_call).performClick();
        assertEquals(Intent.ACTION_DIAL, shadowOf(carrier.app).getNextStartedActivity().getAction());
        screen.findViewById(R.id.primary_action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Turning the phone keeps the thank-you page, once.
        screen = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Thank you", text(screen, R.id.assurance_thank_you_message));
        assertEquals(2, screen.getFragmentManager().getBackStackEntryCount());
        screen.findViewById(R.id.emergency_call).performClick();
        assertEquals(Intent.ACTION_DIAL, shadowOf(carrier.app).getNextStartedActivity().getAction());
        screen.findViewById(R.id.primary_action).performClick();
        assertTrue(screen.isFinishing());
        assertTrue(queued().contains("\"notificationMetricType\":2,"));
    }

    @Test
    public void spaceScreenShowsTheAppDataSizeAndClearsIt() throws Exception {
        File data = new File(carrier.app.getFilesDir(), "cache.bin");
        Files.write(data.toPath(), new byte[2048]);
        PreferenceManager.getDefaultSharedPreferences(carrier.app).edit().putString("seen", "yes").commit();
        SpaceManagementActivity screen = Robolectric.buildActivity(SpaceManagementActivity.class).setup().get();
        assertEquals("2.00 KB", text(screen, R.id.app_data_size));
        assertEquals(View.GONE, screen.findViewById(R.id.clear_token).getVisibility());

        screen.findViewById(R.id.clear_app).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0.00 bytes", text(screen, R.id.app_data_size));
        assertFalse(data.exists());
        assertNull(PreferenceManager.getDefaultSharedPreferences(carrier.app).getString("seen", null));
    }
}
