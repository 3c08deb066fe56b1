/*
 * Drives WebPageView's WebViewClient and WebChromeClient by calling their callbacks directly on
 * the main screen's browser view, as WebView would. It checks the intents started, URLs loaded,
 * dialogs shown and answers given. Link handling, load errors and reload come first. Page dialogs,
 * permission and geolocation prompts and SSL errors come next. File upload comes last: chooseFile
 * opens the chooser, and the activity's onActivityResult hands the chosen Uris to the callback,
 * which collects them in handed.
 */
package xyz.miretra.components;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebViewClient;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import xyz.miretra.BridgeTest;
import xyz.miretra.MainActivity;
import xyz.miretra.R;

@RunWith(RobolectricTestRunner.class)
public class WebPageViewTest {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    WebPageView main = activity.findViewById(R.id.browser);
    WebViewClient client = shadowOf(main).getWebViewClient();
    ShadowActivity screen = shadowOf(activity);
    /**
     * Holds one entry per callback call, null included, in call order. The upload test reads it at
     * indexes 0 to 3.
     */
    List<Uri[]> handed = new ArrayList<>();

    @Test
    public void linksErrorsAndReload() throws Exception {
        // tel: and mailto: links are taken out of the view. tel starts ACTION_DIAL, and mailto
        // starts ACTION_VIEW with the same URI.
        assertTrue(client.shouldOverrideUrlLoading(main, "tel:0211234"));
        assertEquals(Intent.ACTION_DIAL, screen.getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(main, "mailto:info@miretra.example"));
        Intent view = screen.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("mailto:info@miretra.example", view.getDataString());
        // With activity checking on, starting an intent that nothing resolves fails. So true here
        // shows the market link is handled even when no app can open it.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(main, "market://details?id=none"));
        assertFalse(main.getSettings().getAllowUniversalAccessFromFileURLs());

        View loader = activity.findViewById(R.id.browser_loader_mask);
        // A web link returns false, yet the view's last loaded URL is the link. The loader mask is
        // shown until onPageFinished hides it.
        assertFalse(client.shouldOverrideUrlLoading(main, "https://miretra.example/p"));
        assertEquals("https://miretra.example/p", shadowOf(main).getLastLoadedUrl());
        assertEquals(View.VISIBLE, loader.getVisibility());
        client.onPageFinished(main, "https://miretra.example/p");
        assertEquals(View.GONE, loader.getVisibility());

        // Errors for a URL other than the page's are ignored. For the page's own URL, the bundled
        // error page is loaded with the code and description as query parameters.
        client.onReceivedError(main, -2, "offline", "https://other.example/");
        assertEquals("https://miretra.example/p", shadowOf(main).getLastLoadedUrl());
        client.onReceivedError(main, -2, "offline", "https://miretra.example/p");
        assertEquals("file:///android_asset/www/error.html?errorCode=-2&errorDescription=offline", shadowOf(main).getLastLoadedUrl());
        assertNotNull(activity.getAssets().open("www/error.html"));
        // Reload after the error page returns to the page that failed, not to the error page.
        main.reload();
        assertEquals("https://miretra.example/p", shadowOf(main).getLastLoadedUrl());
    }

    @Test
    public void pageDialogsPermissionsSslAndGeolocation() {
        // Array slots let the lambdas and anonymous classes record their answers. Slot 2 starts
        // true, so reading false proves the geolocation callback ran and denied.
        boolean[] answers = new boolean[3];
        JsResult confirm = new JsResult(result -> answers[0] = result.getResult());
        assertTrue(shadowOf(main).getWebChromeClient().onJsConfirm(main, "https://miretra.example/", "Yakin?", confirm));
        BridgeTest.clickOk(BridgeTest.latestDialog());
        assertTrue(answers[0]);
        shadowOf(main).getWebChromeClient().onJsConfirm(main, "https://miretra.example/", "Yakin?", confirm);
        // Cancelling the dialog is expected to cancel the JsResult. The looper is idled so the
        // cancel listener has run first.
        BridgeTest.latestDialog().cancel();
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(confirm).wasCancelled());

        String[] granted = new String[1];
        shadowOf(main).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse("https://other.example"); }
            public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE}; }
            public void grant(String[] resources) { granted[0] = resources[0]; }
            public void deny() { }
        });
        // Nothing is granted until the user confirms the dialog, and then the requested resource
        // is granted.
        assertNull(granted[0]);
        BridgeTest.clickOk(BridgeTest.latestDialog());
        assertEquals(PermissionRequest.RESOURCE_VIDEO_CAPTURE, granted[0]);

        // The SSL error handler is expected to be cancelled rather than allowed to proceed.
        client.onReceivedSslError(main, new SslErrorHandler() {
            @Override
            public void cancel() {
                answers[1] = true;
            }
        }, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, "https://miretra.example/"));
        assertTrue(answers[1]);

        answers[2] = true;
        shadowOf(main).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://miretra.example",
                (origin, allow, retain) -> answers[2] = allow);
        assertFalse(answers[2]);
    }

    Intent chooseFile() {
        // Drains started activities, so the next one read is the chooser this call starts.
        while (screen.getNextStartedActivity() != null) { }
        ValueCallback<Uri[]> callback = handed::add;
        assertTrue(shadowOf(main).getWebChromeClient().onShowFileChooser(main, callback, null));
        ShadowActivity.IntentForResult started = screen.getNextStartedActivityForResult();
        assertEquals(WebPageView.INPUT_FILE_REQUEST_CODE, started.requestCode);
        return started.intent;
    }

    @Test
    public void fileUploadOffersImagesAndCameraAndHandsOnTheResult() throws Exception {
        // Sets up a public pictures directory and an external storage root. It registers a camera
        // activity for ACTION_IMAGE_CAPTURE with the default category, so the chooser can offer a
        // camera intent.
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(pictures.getParentFile().toPath());
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(new ComponentName("camera.app", "camera.app.Capture"));
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(new ComponentName("camera.app", "camera.app.Capture"), capture);

        Intent chooser = chooseFile();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        // The camera intent comes as the chooser's first initial intent and writes to a content
        // Uri under the app's provider authority.
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("xyz.miretra.sapi.provider", output.getAuthority());

        // An OK result without data hands on the camera photo path kept in mCameraPhotoPath.
        activity.onActivityResult(1, Activity.RESULT_OK, null);
        assertEquals(Uri.parse(activity.mCameraPhotoPath), handed.get(0)[0]);

        chooseFile();
        activity.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/picked/1")));
        assertArrayEquals(new Uri[] {Uri.parse("content://media/picked/1")}, handed.get(1));

        chooseFile();
        // A result carrying only a bitmap under data is saved as a non-empty .jpg, and that file's
        // path is handed on.
        activity.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
        File saved = new File(handed.get(2)[0].getPath());
        assertTrue(saved.getName().endsWith(".jpg") && saved.length() > 0);

        chooseFile();
        // A cancelled chooser hands null, so the page's callback is still answered.
        activity.onActivityResult(1, Activity.RESULT_CANCELED, null);
        assertNull(handed.get(3));
    }
}
