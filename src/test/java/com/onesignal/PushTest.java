/*
 * Checks how the app's OneSignal handlers react to notification payloads, calling them the way the
 * SDK would once MainActivity's setup has registered them. Payloads come from notification. For
 * the received and foreground handlers, event wraps each payload in a controller that records
 * every completed notification in completed and does not display it. Opened notifications go
 * through opened, which returns the activity started in response. The file sits in the SDK's
 * package because processNotification is overridden with package access, which Java allows only
 * inside the same package.
 */
package com.onesignal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import xyz.miretra.MainActivity;
import xyz.miretra.NotificationServiceExtension;
import xyz.miretra.R;
import xyz.miretra.ResultActivity;
import xyz.miretra.Utils;

/** Calls the app's handlers the way the OneSignal SDK does, after MainActivity has started it. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * JUnit makes a new instance for each test, so each test gets a freshly set-up activity and an
     * empty completed list.
     */
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    List<OSNotification> completed = new ArrayList<>();

    /**
     * Builds a payload whose custom field is a JSON string holding the id and, unless data is
     * null, the parsed data under a. For example, data {mode:'news'} gives custom
     * {"i":"n1","a":{"mode":"news"}}. Single-quoted and unquoted names parse because org.json
     * reads them leniently.
     */
    static OSNotification notification(String data) throws Exception {
        JSONObject custom = new JSONObject().put("i", "n1");
        if (data != null) custom.put("a", new JSONObject(data));
        return new OSNotification(new JSONObject().put("title", "T").put("alert", "B").put("custom", custom.toString()));
    }

    OSNotificationReceivedEvent event(String mode) throws Exception {
        OSNotification n = notification("{mode:'" + mode + "'}");
        OSNotificationController controller = new OSNotificationController(activity, n, new JSONObject(), false, false, 0L) {
            @Override
            void processNotification(OSNotification original, OSNotification shown) {
                // Each notification the handler completes is recorded here, so completed.size()
                // counts completions whatever the mode.
                completed.add(shown);
            }
        };
        return new OSNotificationReceivedEvent(controller, n);
    }

    // OneSignal hands received notifications over on a worker thread
    static void onWorker(Runnable r) throws Exception {
        Thread t = new Thread(r);
        t.start();
        t.join();
    }

    Intent opened(String data) throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        // Drains activities already started, so the intent returned below is only what this opened
        // call started, or null if it started none.
        while (shadow.getNextStartedActivity() != null) { }
        OneSignal.notificationOpenedHandler.notificationOpened(new OSNotificationOpenedResult(notification(data), null));
        return shadow.getNextStartedActivity();
    }

    @Test
    public void openedResultOrNewsShowsTheResultScreen() throws Exception {
        Intent intent = opened("{mode:'news', url:'https://miretra.example/n/2', title:'Berita'}");
        assertEquals(ResultActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("https://miretra.example/n/2", intent.getStringExtra("url"));
        assertEquals("Berita", intent.getStringExtra("title"));
        assertEquals("https://miretra.example/r/1", opened("{mode:'result', url:'https://miretra.example/r/1'}").getStringExtra("url"));

        assertNull(opened("{mode:'promo', url:'https://miretra.example/p'}"));
        assertNull(opened(null));
    }

    @Test
    public void extensionFromTheManifestCountsResultAndNewsAndCompletes() throws Exception {
        assertTrue(OneSignal.remoteNotificationReceivedHandler instanceof NotificationServiceExtension);
        // The padded, capitalised " Result " is expected to count as result, which is how the
        // result count reaches 2. Promo counts nowhere but still completes, so all four events
        // complete.
        for (String mode : new String[] {"result", "news", " Result ", "promo"}) {
            OSNotificationReceivedEvent event = event(mode);
            onWorker(() -> OneSignal.remoteNotificationReceivedHandler.remoteNotificationReceived(activity, event));
        }
        assertEquals(2, Utils.getPrefLong(activity, MainActivity.PREF_NOTIF_RESULT_COUNT));
        assertEquals(1, Utils.getPrefLong(activity, MainActivity.PREF_NOTIF_NEWS_COUNT));
        assertEquals(4, completed.size());
    }

    @Test
    public void foregroundResultOrNewsReloadsTheMenuAndCompletes() throws Exception {
        ShadowWebView menu = shadowOf((WebView) activity.findViewById(R.id.top_browser));
        int reloads = menu.getReloadInvocations();
        for (String mode : new String[] {"news", "promo"}) {
            OSNotificationReceivedEvent event = event(mode);
            onWorker(() -> OneSignal.notificationWillShowInForegroundHandler.notificationWillShowInForeground(event));
        }
        // Runs what the worker threads posted to the main looper, so the menu reload is counted
        // before the assertion. Only news reloads, while both events complete.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(reloads + 1, menu.getReloadInvocations());
        assertEquals(2, completed.size());
    }
}
