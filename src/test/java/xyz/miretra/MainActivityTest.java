/*
 * Checks MainActivity's start-up, its loading mask and its back key. It drives the menu
 * (top_browser) and main (browser) views through Robolectric shadows and advances the main
 * looper's clock with idle so that delayed work runs.
 */
package xyz.miretra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import xyz.miretra.components.WebPageNativeAPI;
import xyz.miretra.components.WebPageView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    WebPageView menu = activity.findViewById(R.id.top_browser);
    WebPageView main = activity.findViewById(R.id.browser);

    /**
     * Runs every task due on the main looper within the given number of seconds, moving the looper
     * clock forward by that much.
     */
    static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void startLoadsMenuThenMainOnceAndAsksPermissions() {
        assertEquals(BuildConfig.MENU_SERVER_URL, shadowOf(menu).getLastLoadedUrl());
        // The menu is expected to have been reloaded once during setup, while the main view has
        // loaded nothing yet.
        assertEquals(1, shadowOf(menu).getReloadInvocations());
        assertNull(shadowOf(main).getLastLoadedUrl());
        // After eight seconds of looper time the main view holds SERVER_URL. A later loadMainURL
        // leaves it there, so only the first main URL is loaded.
        idle(8);
        assertEquals(BuildConfig.SERVER_URL, shadowOf(main).getLastLoadedUrl());
        activity.loadMainURL("https://other.example/");
        assertEquals(BuildConfig.SERVER_URL, shadowOf(main).getLastLoadedUrl());

        // the menu's miretra interface answers into the main view
        ((WebPageNativeAPI) shadowOf(menu).getJavascriptInterface("miretra")).api_call("app_version", "", "cb");
        assertEquals("DeviceAPI.__callbackResult('cb', '1.5.2.18');", shadowOf(main).getLastEvaluatedJavascript());

        // All four permissions are expected in one request, in this order.
        assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.POST_NOTIFICATIONS),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void loadingMaskShowsProgressAndFadesOutAfterFullLoad() {
        View mask = activity.findViewById(R.id.app_loader_mask);
        TextView text = activity.findViewById(R.id.progress_text);
        shadowOf(main).getWebChromeClient().onProgressChanged(main, 7);
        // Progress below ten is padded to two digits, so 7 shows as 07%.
        assertEquals("07%", text.getText().toString());
        assertEquals(7, ((ProgressBar) activity.findViewById(R.id.mask_progressbar)).getProgress());

        shadowOf(main).getWebChromeClient().onProgressChanged(main, 100);
        assertEquals("100%", text.getText().toString());
        // At 100 the mask stays up. Two seconds later it is invisible and its text is reset to 0%,
        // unpadded.
        assertEquals(View.VISIBLE, mask.getVisibility());
        idle(2);
        assertEquals(View.INVISIBLE, mask.getVisibility());
        assertEquals("0%", text.getText().toString());
    }

    @Test
    public void backGoesToThePageWhileItAsksElseBackInHistory() {
        WebPageNativeAPI api = (WebPageNativeAPI) shadowOf(menu).getJavascriptInterface("miretra");
        shadowOf(main).pushEntryToHistory("https://miretra.example/a");
        shadowOf(main).pushEntryToHistory("https://miretra.example/b");
        // While the page claims the back key, each press evaluates DeviceAPI.onBackButtonPressed
        // in the main view and leaves history alone. After consumeBackKey no, a press goes back
        // one entry in the two-entry history.
        api.api_call("consumeBackKey", "yes", "cb");
        activity.onBackPressed();
        activity.onBackPressed();
        assertEquals("DeviceAPI.onBackButtonPressed();", shadowOf(main).getLastEvaluatedJavascript());
        assertEquals(0, shadowOf(main).getGoBackInvocations());

        api.api_call("consumeBackKey", "no", "cb");
        activity.onBackPressed();
        assertEquals(1, shadowOf(main).getGoBackInvocations());
    }
}
