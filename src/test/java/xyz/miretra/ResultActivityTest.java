/*
 * Starts ResultActivity with or without url and title extras. It checks the page loaded, the
 * title, the JavaScript interface, and how the back and home keys close the screen.
 */
package xyz.miretra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import xyz.miretra.components.WebPageView;

@RunWith(RobolectricTestRunner.class)
public class ResultActivityTest {
    /**
     * Builds the activity from the given intent and runs Robolectric's full setup lifecycle on it.
     */
    static ResultActivity start(Intent intent) {
        return Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
    }

    @Test
    public void showsTheGivenPageAndTitle() {
        ResultActivity activity = start(new Intent().putExtra("url", "https://miretra.example/r/1").putExtra("title", "Hasil"));
        WebPageView page = activity.findViewById(R.id.browser);
        assertEquals("Hasil", activity.getTitle().toString());
        assertEquals("https://miretra.example/r/1", shadowOf(page).getLastLoadedUrl());
        assertTrue(shadowOf(page).getJavascriptInterface("miretra") instanceof BrowserNativeAPI);
        // This screen is expected to decline file choosing, with its chrome client returning
        // false.
        assertFalse(shadowOf(page).getWebChromeClient().onShowFileChooser(page, uris -> { }, null));

        // The action bar's up button, android.R.id.home, finishes the screen.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutExtrasFallsBackToDefaults() {
        ResultActivity activity = start(new Intent());
        assertEquals("Pemberitahuan", activity.getTitle().toString());
        assertEquals("https://service.example/inapp/results",
                shadowOf((WebPageView) activity.findViewById(R.id.browser)).getLastLoadedUrl());
    }

    @Test
    public void backGoesToThePageOnceThenClosesTheScreen() {
        ResultActivity activity = start(new Intent());
        WebPageView page = activity.findViewById(R.id.browser);
        ((BrowserNativeAPI) shadowOf(page).getJavascriptInterface("miretra")).api_call("consumeBackKey", "once", "cb");
        activity.onBackPressed();
        assertEquals("DeviceAPI.onBackButtonPressed();", shadowOf(page).getLastEvaluatedJavascript());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
