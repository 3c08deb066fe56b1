/*
 * Launches whatever activity the manifest marks as launcher, resolving it through the package
 * manager. It lets nine seconds of main-looper time pass, then prints the title, both web views'
 * loaded URLs, and the loading mask's text and visibility. It asserts nothing.
 */
package xyz.miretra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;


import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start command (see README): Android's launch of the launcher activity, with Robolectric as the host. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage returns null when no launcher activity is declared. asSubclass
        // throws if the named class is not an Activity.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Nine seconds is one more than MainActivityTest waits before the main view's URL is
        // loaded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));

        View mask = activity.findViewById(R.id.app_loader_mask);
        System.out.println("title: " + activity.getTitle());
        System.out.println("menu view (top_browser): " + shadowOf((android.webkit.WebView) activity.findViewById(R.id.top_browser)).getLastLoadedUrl());
        System.out.println("main view (browser): " + shadowOf((android.webkit.WebView) activity.findViewById(R.id.browser)).getLastLoadedUrl());
        System.out.println("loading mask: " + ((TextView) activity.findViewById(R.id.progress_text)).getText()
                + (mask.getVisibility() == View.VISIBLE ? " (visible)" : " (hidden)"));
    }
}
