/*
 * Hosts two WebPageViews: a transparent top menu page loaded from MENU_SERVER_URL, which carries
 * the BrowserNativeAPI bridge as "miretra", and the main browser. The main browser gets one URL
 * only, from js_loadMainURL or, after eight seconds, SERVER_URL, whichever comes first.
 * Main-browser progress drives a full-screen loader mask that fades out at 100%. OneSignal is set
 * up in onCreate: result and news notifications reload the menu page in the foreground and open
 * ResultActivity when tapped. Camera or gallery results are handed back to the page through
 * mFilePathCallback.
 */
package xyz.miretra;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenedResult;
import com.onesignal.OneSignal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONObject;

import xyz.miretra.components.WebLoaderProgressHandler;
import xyz.miretra.components.WebPageView;

public class MainActivity extends AppCompatActivity implements OneSignal.OSNotificationOpenedHandler, WebLoaderProgressHandler {


    //properties
    public String mCameraPhotoPath;
    public static final String TAG= "MIRETRA";


    /**
     * Pending file-chooser callback; onActivityResult sends it one value and nulls it, so each
     * chooser is answered once.
     */
    public ValueCallback<Uri[]> mFilePathCallback;

    WebPageView topmenuPage;
    WebPageView webPageView;
    /**
     * Preference keys shared with BrowserNativeAPI and NotificationServiceExtension for the unread
     * counters.
     */
    public static final String PREF_NOTIF_RESULT_COUNT = "notif_result_count";

    public static final String PREF_NOTIF_NEWS_COUNT = "notif_news_count";

    ConstraintLayout appLoaderView;
    ProgressBar loaderProgress;
    TextView progressText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Forces light mode regardless of the system setting.
        AppCompatDelegate.setDefaultNightMode(
                AppCompatDelegate.MODE_NIGHT_NO);

        OneSignal.initWithContext(this);
        OneSignal.setAppId(BuildConfig.ONESIGNAL_APPID);
        OneSignal.sendTag("MIRETRA_ID", BuildConfig.APPLICATION_ID);
        OneSignal.sendTag("MIRETRA_BUILD", ""+BuildConfig.VERSION_CODE);
        OneSignal.setNotificationOpenedHandler(this);

        // Runs while the app is in the foreground; only the menu page is refreshed, the counters
        // are not touched here.
        OneSignal.setNotificationWillShowInForegroundHandler(event -> {
            OSNotification notification = event.getNotification();

            String title = notification.getTitle();
            JSONObject data = notification.getAdditionalData();
            String mode = data == null ? "" : data.optString("mode", "");

            Log.d("NOTIFX", title+" - "+mode);
            // Normalised so " News" or "RESULT" still match.
            mode = mode.trim().toLowerCase();

            if(mode.equals("result") || mode.equals("news")){

                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The handler is registered before initLayout, so topmenuPage can
                            // still be null; the exception is swallowed.
                            topmenuPage.reload();
                        }catch (Exception ignored){}
                    }
                });

            }

            // Passing the notification back lets it be displayed.
            event.complete(notification);

            Log.d("NOTIFX", "notif completed: "+title);
        });


        OneSignal.promptForPushNotifications();



        //Hide Status Bar
        if(BuildConfig.HideStatusBar){
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }


        setContentView(R.layout.activity_main_bottommenu);

        // Must run before handleLoaderPercentage, which uses the webPageView assigned here.
        initLayout();

        handleLoaderPercentage();


        ArrayList<String> permLst = new ArrayList<>();

        permLst.add(Manifest.permission.CAMERA);
        permLst.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        permLst.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            permLst.add(Manifest.permission.POST_NOTIFICATIONS);
        }

        // Only denied permissions are requested, in one batch; POST_NOTIFICATIONS is added only
        // from API 33.
        checkPermission(permLst, 1);

    }





    protected void handleLoaderPercentage(){

        appLoaderView = findViewById(R.id.app_loader_mask);
        loaderProgress = findViewById(R.id.mask_progressbar);
        progressText = findViewById(R.id.progress_text);

        webPageView.setProgressHandler(this);

    }

    /**
     * Starts true; set false at 100%. In this class it returns to true only in showProgressView's
     * end action, which runs only while it is already true, so the mask shows for the first load.
     */
    boolean showLoadProgress = true;
    public void hideProgressView(){
        // 800 ms fade, then the mask is hidden and reset to 0% so a later showing starts empty.
        appLoaderView.animate()
                .alpha(0f)
                .setDuration(800)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        if(BuildConfig.AllowAutoRotate){
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                        }
                        appLoaderView.setVisibility(View.INVISIBLE);
                        progressText.setText("0%");
                        loaderProgress.setProgress(0);
                    }
                })
                .start();
    }

    protected void adjustTopmenuHeight(){
        if(!BuildConfig.AdjustTopBarHeight)
            return;

        DisplayMetrics display = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(display);


        // Width in dp, e.g. 1080 px at density 2.625 is about 411 dp, over 400, so the menu
        // becomes 50 dp, i.e. 131 pixels.
        float widthDp = display.widthPixels / display.density;

        if(widthDp > 400) {


            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) topmenuPage.getLayoutParams();
            lp.height = (int)(50 * display.density);

            topmenuPage.setLayoutParams(lp);
        }
    }

    public void forceTopmenuHeight(int px){
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The check runs inside the posted task, so a call while AdjustTopBarHeight is
                // false is accepted but does nothing.
                if(!BuildConfig.AdjustTopBarHeight)
                    return;

                DisplayMetrics display = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(display);

                ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) topmenuPage.getLayoutParams();
                lp.height = (int)(px * display.density);

                topmenuPage.setLayoutParams(lp);

            }
        });
    }

    public void showProgressView(){
        // Avoids restarting the fade-in on every progress event.
        if(appLoaderView.getVisibility() == View.VISIBLE)
            return;

        appLoaderView.setAlpha(0f);
        appLoaderView.setVisibility(View.VISIBLE);
        appLoaderView.animate()
                .alpha(1f)
                .setDuration(500)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        showLoadProgress =true;
                    }
                })
                .start();
    }

    @Override
    public void onWebviewProgressChanged(WebView view, int percent) {
        if(!showLoadProgress)
            return;

        showProgressView();


        // Clamped to 100 and padded to two digits, e.g. 7 shows "07%".
        percent = Math.min(percent, 100);
        progressText.setText(String.format("%02d%%", percent));
        loaderProgress.setProgress(percent);

        if(percent >= 100){
            //hide loading mask
            showLoadProgress=false;

            final int delay = 1000;

            // The mask stays at 100% for one second before fading.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideProgressView();
                }
            }, delay);
        }

    }

    private void initLayout() {



        //top menu
        topmenuPage = findViewById(R.id.top_browser);
        webPageView = findViewById(R.id.browser);

        webPageView.setActivity(this);

        adjustTopmenuHeight();


        // The bridge targets webPageView for loads while its callbacks are injected into
        // topmenuPage, the page that calls it.
        BrowserNativeAPI nativeAPI = new BrowserNativeAPI(this, webPageView);

        nativeAPI.setTopView(topmenuPage);

        topmenuPage.addJavascriptInterface(nativeAPI,"miretra");

        topmenuPage.loadUrl(BuildConfig.MENU_SERVER_URL);
        topmenuPage.setBackgroundColor(Color.TRANSPARENT);

        // Fallback so the main browser loads even if the menu page never calls js_loadMainURL.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {

                loadMainURL(BuildConfig.SERVER_URL);

            }
        }, 8000);

    }

    public boolean mainURLCalled = false;
    public void loadMainURL(String mainURL){
        // Once set, later calls, including this fallback, are ignored.
        if(mainURLCalled)
            return;


        mainURLCalled=true;

        webPageView.loadUrl(mainURL);
    }


    @Override
    public void onBackPressed() {
        // The menu page gets the back key first, then main-browser history, then default handling.
        if(topmenuPage!=null && topmenuPage.consumeBackKey())
            return;

        if(webPageView!=null){
            if(webPageView.canGoBack()){
                webPageView.goBack();
                return;
            }
        }


        super.onBackPressed();
    }


    /**
     * Extras "url" and "title" carry the page to ResultActivity.
     */
    protected void showResultPage(String url, String title){
        Intent i = new Intent(this, ResultActivity.class);
        i.putExtra("url",url);
        i.putExtra("title",title);

        startActivity(i);
    }



    @Override
    public void onResume() {

        // Runs on every resume, including just after onCreate.
        topmenuPage.reload();
        topmenuPage.setBackgroundColor(Color.TRANSPARENT);

        super.onResume();
    }

    @Override
    public void notificationOpened(OSNotificationOpenedResult result) {
        JSONObject notif = result.getNotification().getAdditionalData();
        if(notif==null)
            return;

        Log.d(TAG, "Notification data: "+notif.toString());

        String mode = notif.optString("mode", "");

        // Mode is compared as sent, with no trimming or lowercasing, and a missing url or title
        // becomes "".
        switch (mode) {

            case "news":
            case "result":
                //show result
                showResultPage(notif.optString("url", ""),
                        notif.optString("title", ""));
                break;

        }

    }

    public void addNotifResultCount(){
        // Read-then-write increment of the stored count, e.g. 4 becomes 5.
        Utils.savePrefLong(this, PREF_NOTIF_RESULT_COUNT, getNotifResultCount()+1);
    }
    public long getNotifResultCount(){
        return Utils.getPrefLong(this, PREF_NOTIF_RESULT_COUNT);
    }

    public void addNotifNewsCount(){
        Utils.savePrefLong(this, PREF_NOTIF_NEWS_COUNT, getNotifNewsCount()+1);
    }
    public long getNotifNewsCount(){
        return Utils.getPrefLong(this, PREF_NOTIF_NEWS_COUNT);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        Log.e("XXX", "RES "+requestCode+"  "+resultCode);
        // Other request codes, or no pending callback, go to default handling.
        if (requestCode == WebPageView.INPUT_FILE_REQUEST_CODE && mFilePathCallback != null) {


            Uri[] results = null;

            // Check that the response is a good one
            if (resultCode == Activity.RESULT_OK) {
                // No intent means the camera wrote to mCameraPhotoPath; if that is null, results
                // stays null.
                if (intent == null) {

                    Log.e("XXX", "x1");
                    // If there is not data, then we may have taken a photo
                    if (mCameraPhotoPath != null) {
                        Log.e("XXX", "MC: "+mCameraPhotoPath);

                        results = new Uri[]{Uri.parse(mCameraPhotoPath)};
                    }
                } else {

                        try {
                            // Without extras the picked content's data URI is used.
                            if (intent.getExtras() == null) {

                                String dataString = intent.getDataString();
                                if (dataString != null) {
                                    Log.e("XXX", "Results: "+dataString);
                                    results = new Uri[]{Uri.parse(dataString)};
                                }



                            } else {

                                // With extras, the "data" thumbnail bitmap is saved as a JPEG at
                                // quality 100 into a new file, and that file's URI is returned.
                                Bitmap photo = (Bitmap) intent.getExtras().get("data");
                                File imageFile = WebPageView.createImageFile();

                                String filename = imageFile.getAbsolutePath();

                                // create a output stream to write the bitmap byte
                                try (FileOutputStream fos = new FileOutputStream(filename)) {
                                    photo.compress(Bitmap.CompressFormat.JPEG, 100, fos);

                                    results = new Uri[]{Uri.fromFile(imageFile)};

                                } catch (IOException e) {
                                    Utils.alert(this, "Error saving image: "+e.getMessage());
                                }

                            }

                    } catch (Exception e) {
                        Utils.alert(this, "Error Reading File: "+ e.getMessage());
                    }

                }
            }

            // null, sent on cancel or failure, tells the page nothing was chosen.
            mFilePathCallback.onReceiveValue(results);
            mFilePathCallback = null;

            return;
        }


        super.onActivityResult(requestCode, resultCode, intent);

    }




    //OTHER FUNCTION
    private void clearCache() {
        try {
            if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT) {
                ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(ACTIVITY_SERVICE);
                // Clears all of the app's user data, not only its cache.
                am.clearApplicationUserData();
            }
        }
        catch (Exception e){
            Log.e(TAG, "Error clear cache");
            e.printStackTrace();
        }
    }

    public void checkPermission(String[] permLst, int requestCode){

        for(String permission : permLst) {
            // Each denied permission gets its own request with the same code.
            if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_DENIED) {
                ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            }
        }
    }
    public void checkPermission(ArrayList<String> permLst, int requestCode){

        ArrayList<String> reqPerms = new ArrayList<>();

        for(String permission : permLst) {
            if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_DENIED) {
                reqPerms.add(permission);
            }
        }

        // Nothing to ask for, so no permission dialog is started.
        if(reqPerms.size()<1)
            return;

        Log.i(TAG, "permission list"+reqPerms.toString());
        ActivityCompat.requestPermissions(this, reqPerms.toArray(new String[0]), requestCode);
    }


}
