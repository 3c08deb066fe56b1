/*
 * Runs when a OneSignal notification arrives and counts it in persisted preferences: mode "result"
 * or "news", after trimming and lowercasing, increments the matching counter by one.
 * BrowserNativeAPI and MainActivity read and reset these same counters. Other modes are only
 * logged. Every notification is then completed so it can be shown.
 */
package xyz.miretra;

import android.content.Context;
import android.util.Log;

import com.onesignal.OSNotification;
import com.onesignal.OSNotificationReceivedEvent;
import com.onesignal.OneSignal;

import org.json.JSONObject;

public class NotificationServiceExtension implements OneSignal.OSRemoteNotificationReceivedHandler {
    @Override
    public void remoteNotificationReceived(Context context, OSNotificationReceivedEvent receivedEvent) {

        OSNotification notif = receivedEvent.getNotification();

        String title = notif.getTitle();
        JSONObject data = notif.getAdditionalData();
        String mode = data == null ? "" : data.optString("mode", "");
        Log.d("NOTIFEXTENDER", title+" - "+mode);
        mode = mode.trim().toLowerCase();


        if(mode.equals("result")){
            // Application context so the preferences are the app-wide ones.
            long c = Utils.getPrefLong(context.getApplicationContext(), MainActivity.PREF_NOTIF_RESULT_COUNT);

            Utils.savePrefLong(context.getApplicationContext(), MainActivity.PREF_NOTIF_RESULT_COUNT, c+1);

        }
        else if(mode.equals("news")){
            long c = Utils.getPrefLong(context.getApplicationContext(), MainActivity.PREF_NOTIF_NEWS_COUNT);
            Utils.savePrefLong(context.getApplicationContext(), MainActivity.PREF_NOTIF_NEWS_COUNT, c+1);
        }


        // Passing the notification back lets it be displayed.
        receivedEvent.complete(notif);

        Log.d("NOTIFEXTENDER", "notif completed: "+title);
    }
}
