/*
 * Exercises BrowserNativeAPI, the JavaScript interface the main screen registers on its menu view
 * under the name miretra, by calling its methods directly as page script would. Most answers are
 * read back from the main view as DeviceAPI.__callbackResult calls shaped like answer.
 * js_currentURL, UIThreadResultCallback and menuview_api_call answer into the menu view instead.
 * clickOk, latestDialog and editText drive native dialogs and are shared with WebPageViewTest.
 */
package xyz.miretra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import xyz.miretra.components.WebPageView;

/** Calls the miretra interface of the main screen the way its pages do. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    WebPageView menu = activity.findViewById(R.id.top_browser);
    WebPageView main = activity.findViewById(R.id.browser);
    /**
     * The interface is taken from the menu view, yet replies made through call are read from the
     * main view, as every assertion using call expects.
     */
    BrowserNativeAPI api = (BrowserNativeAPI) shadowOf(menu).getJavascriptInterface("miretra");
    ShadowActivity screen = shadowOf(activity);

    /** api_call from a page; returns the answer the page's view received. */
    String call(String fn, String arg) {
        api.api_call(fn, arg, "cb");
        return shadowOf(main).getLastEvaluatedJavascript();
    }

    /**
     * Results sit between single quotes, so the tests below expect an apostrophe in a result to
     * arrive as backslash-apostrophe and a newline as backslash-n.
     */
    static String answer(String result) {
        return "DeviceAPI.__callbackResult('cb', '" + result + "');";
    }

    @Test
    public void navigation() {
        assertEquals(answer("OK"), call("loadUrl", "{url:'https://miretra.example/a', clear_history:false}"));
        assertEquals("https://miretra.example/a", shadowOf(main).getLastLoadedUrl());
        // The __home__ placeholder is expected to load BuildConfig.SERVER_URL and to clear the
        // view's history.
        call("loadUrl", "{url:'__home__'}");
        assertEquals(BuildConfig.SERVER_URL, shadowOf(main).getLastLoadedUrl());
        assertTrue(shadowOf(main).wasClearHistoryCalled());
        assertEquals(answer("INVALID JSON PARAM"), call("loadUrl", "not json"));

        // With new_window set, loadUrl starts ResultActivity carrying the url and title as extras.
        call("loadUrl", "{url:'https://miretra.example/r', title:'Hasil', new_window:true}");
        Intent result = screen.getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals("https://miretra.example/r", result.getStringExtra("url"));
        assertEquals("Hasil", result.getStringExtra("title"));
        // The __result__ placeholder is expected to map to BuildConfig.RESULT_SERVER_URL.
        call("openResultWindow", "{url:'__result__', title:'Hasil'}");
        assertEquals(BuildConfig.RESULT_SERVER_URL, screen.getNextStartedActivity().getStringExtra("url"));

        call("loadMainURL", "https://miretra.example/main");
        assertEquals("https://miretra.example/main", shadowOf(main).getLastLoadedUrl());

        call("setActivityTitle", "Judul");
        assertEquals("Judul", activity.getTitle().toString());

        // navigateBack and currentURL answer from the UI thread; called on it, theirs is the last answer sent
        api.js_navigateBack("cb");
        assertEquals(answer("FAIL"), shadowOf(main).getLastEvaluatedJavascript());
        // Two entries give the view an earlier page to go back to. The apostrophe in the URL
        // exercises the escaping of js_currentURL's answer.
        shadowOf(main).pushEntryToHistory("https://miretra.example/it's");
        shadowOf(main).pushEntryToHistory("https://miretra.example/it's");
        api.js_navigateBack("cb");
        assertEquals(answer("OK"), shadowOf(main).getLastEvaluatedJavascript());
        assertEquals(1, shadowOf(main).getGoBackInvocations());

        api.js_currentURL("cb");
        assertEquals(answer("https://miretra.example/it\\'s"), shadowOf(menu).getLastEvaluatedJavascript());
        api.UIThreadResultCallback("it's\n", "cb");
        assertEquals(answer("it\\'s\\n"), shadowOf(menu).getLastEvaluatedJavascript());

        call("quit", "");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void notificationCounters() {
        // The counters are seeded under the preference keys MainActivity reads. notifCount is
        // expected to be their sum, 2 + 3 = 5. Each clear call zeroes only its own counter,
        // leaving 3 and then 0.
        Utils.savePrefLong(activity, MainActivity.PREF_NOTIF_RESULT_COUNT, 2);
        Utils.savePrefLong(activity, MainActivity.PREF_NOTIF_NEWS_COUNT, 3);
        assertEquals(answer("2"), call("notifResultCount", ""));
        assertEquals(answer("3"), call("notifNewsCount", ""));
        assertEquals(answer("5"), call("notifCount", ""));
        call("clearResultCount", "clear_notif");
        assertEquals(answer("3"), call("notifCount", ""));
        call("clearNewsCount", "");
        // menuview_api_call answers into the menu view rather than the main one.
        api.menuview_api_call("notifCount", "", "cb");
        assertEquals(answer("0"), shadowOf(menu).getLastEvaluatedJavascript());
    }

    @Test
    public void topMenuHeight() {
        assertEquals(answer("OK"), call("topMenuHeight", "60"));
        assertEquals(answer("ERR_INVALID_PARAM"), call("topMenuHeight", "tall"));
        ResultActivity other = Robolectric.buildActivity(ResultActivity.class).setup().get();
        // On a ResultActivity the method returns ERR_NOT_SUPPORTED directly, with the interface
        // built by hand from that activity and its browser view.
        assertEquals("ERR_NOT_SUPPORTED", new BrowserNativeAPI(other, other.findViewById(R.id.browser)).js_topMenuHeight("60"));
    }

    @Test
    public void deviceHelpers() {
        call("open_url", "https://miretra.example/o");
        Intent view = screen.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://miretra.example/o", view.getDataString());

        call("share_text", "Lihat ini");
        Intent chooser = screen.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser is titled with the share_content string and wraps the send intent that
        // carries the text.
        assertEquals(activity.getString(R.string.share_content), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
        assertEquals("Lihat ini", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        call("toast", "Halo");
        assertEquals("Halo", ShadowToast.getTextOfLatestToast());

        // Native dialogs answer twice. First they answer at once with a callback id numbered per
        // dialog on this screen. Then, after OK, they send a __callbackResult for that id: empty
        // for an alert, and the typed text, escaped, for a prompt.
        assertEquals(answer("dialog_callback_1"), call("alert", "Pesan"));
        clickOk(latestDialog());
        assertTrue(shadowOf(main).getLastEvaluatedJavascript().contains("__callbackResult('dialog_callback_1', '')"));
        assertEquals(answer("dialog_callback_2"), call("prompt", "Nama?"));
        AlertDialog prompt = latestDialog();
        editText(prompt.getWindow().getDecorView()).setText("Budi's");
        clickOk(prompt);
        assertEquals("DeviceAPI.__callbackResult('dialog_callback_2', 'Budi\\'s');", shadowOf(main).getLastEvaluatedJavascript());

        assertEquals(answer("FAIL FORMAT"), call("setSharedPref", "nocolon"));
        // The value is everything after the first colon, so a value that itself holds a colon is
        // kept whole. Input with no colon gives FAIL FORMAT.
        assertEquals(answer("OK"), call("setSharedPref", "city:Bandung:Barat"));
        assertEquals(answer("Bandung:Barat"), call("getSharedPref", "city"));

        View loader = activity.findViewById(R.id.browser_loader_mask);
        call("showLoader", "yes");
        assertEquals(View.VISIBLE, loader.getVisibility());
        call("showLoader", "no");
        assertEquals(View.GONE, loader.getVisibility());
    }

    /**
     * Idles the main looper after the click, so work the click posted, such as the dialog's
     * callback, has run by the time the caller asserts.
     */
    public static void clickOk(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Casts the latest shown dialog, so it throws ClassCastException if that dialog is not an
     * androidx AlertDialog.
     */
    public static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Searches a view tree depth-first for the first EditText and returns null when none is found.
     * The instanceof check in the loop condition keeps leaf views from being cast to ViewGroup.
     */
    static EditText editText(View view) {
        if (view instanceof EditText) return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
