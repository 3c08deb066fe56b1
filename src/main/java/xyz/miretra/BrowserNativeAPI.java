/*
 * Exposes string-returning js_ methods that web pages call to drive the host activity: loading
 * URLs, opening result windows, setting the title or top menu height, and reading or clearing the
 * notification counters kept in preferences. Each method checks its argument, returns a status
 * string at once, and posts view or activity work to the UI thread through runOnUiThread. Casts to
 * MainActivity are guarded by isFromMainActivity or an instanceof check, so other activities get a
 * refusal string instead. js_currentURL answers later by injecting a JavaScript callback into
 * topView.
 */
package xyz.miretra;

import android.app.Activity;
import android.util.Log;
import android.webkit.WebView;

import com.onesignal.OneSignal;

import org.json.JSONException;
import org.json.JSONObject;

import xyz.miretra.components.WebPageNativeAPI;
import xyz.miretra.components.WebPageView;

public class BrowserNativeAPI extends WebPageNativeAPI {


    /**
     * Fixed in the constructor; gates the MainActivity-only parts of js_loadUrl, js_loadMainURL
     * and js_topMenuHeight.
     */
    public boolean isFromMainActivity=false;

    public BrowserNativeAPI(Activity activity, WebView view) {
        super(activity, view);
        this.view = view;
        isFromMainActivity=  activity instanceof MainActivity;
    }

    public String js_loadUrl(String jsonParam) {

        Log.d("BNA", "loadurl param: "+jsonParam);
        JSONObject paramObj;
        try {
            paramObj = new JSONObject(jsonParam);
        } catch (JSONException e) {

            return "INVALID JSON PARAM";
        }

        String url = paramObj.optString("url");
        String title = paramObj.optString("title");

        boolean newWindow = paramObj.optBoolean("new_window", false);

        // "__home__" always clears history; otherwise clear_history defaults to true, so a page
        // must send false to keep the back stack.
        boolean clearHistory = url.equals("__home__") || paramObj.optBoolean("clear_history",true);

        if(url.equals("__home__"))
            url = BuildConfig.SERVER_URL;

        String finalUrl = url;

        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // A new window is only possible from MainActivity; elsewhere new_window is ignored
                // and the URL loads in this view. Example: {"url":"__home__","new_window":true}
                // from MainActivity opens ResultActivity on SERVER_URL.
                if(newWindow && isFromMainActivity) {
                    ((MainActivity)activity).showResultPage(finalUrl, title);
                }
                else {
                    view.stopLoading();

                    // Only a WebPageView can also be flagged to clear history when the load
                    // finishes, so a plain WebView is left with its history.
                    if (clearHistory && (view instanceof WebPageView)) {
                        Log.d("BNA", "clear history");
                        view.clearHistory();
                        ((WebPageView) view).setClearHistoryOnFinished(true);
                    }

                    view.loadUrl(finalUrl);
                }

            }
        });


        // Returned before the posted UI work has run, so "OK" means queued, not loaded.
        return "OK";
    }

    public String js_loadMainURL(String url){

        // Outside MainActivity nothing is posted; inside, loadMainURL ignores the call once any
        // main URL has been loaded.
        if(!isFromMainActivity)
            return "NOT_SUPPORTED_ACT";


        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((MainActivity)activity).loadMainURL(url);
            }
        });


        return "OK";
    }


    public String js_setActivityTitle(String title) {
        if (activity ==null) {
            return "FAIL_NOT_SUPPORTED";
        }

        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    activity.setTitle(title);
                }catch (Exception e)
                {
                    Log.e("BNA", "ERROR SET TITLE", e);
                }
            }
        });


        return "OK";
    }



    public String js_openResultWindow(String jsonParam) {

        if(!(activity instanceof MainActivity)){
            return "FAIL_UNSUPPORTED_ACTIVITY";
        }

        JSONObject paramObj;
        try {
            paramObj = new JSONObject(jsonParam);
        } catch (JSONException e) {

            return "INVALID JSON PARAM";
        }

        String srcUrl = paramObj.optString("url");
        String title = paramObj.optString("title");


        // optString yields "" for a missing key, so a missing url opens ResultActivity with an
        // empty URL.
        if(srcUrl!=null && srcUrl.equals("__result__"))
            srcUrl = BuildConfig.RESULT_SERVER_URL;

        String finalSrcUrl = srcUrl;
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((MainActivity)activity).showResultPage(finalSrcUrl, title);
            }
        });
        return "OK";
    }

    public String js_notifResultCount(String jsonParam) {

        // The counter is stored as a long and returned as decimal text, e.g. "3".
        return ""+Utils.getPrefLong(activity, MainActivity.PREF_NOTIF_RESULT_COUNT);
    }

    public String js_notifNewsCount(String jsonParam) {
        return ""+Utils.getPrefLong(activity, MainActivity.PREF_NOTIF_NEWS_COUNT);
    }

    public String js_notifCount(String jsonParam) {


        // Sum of both counters, e.g. 3 results and 2 news give "5".
        return ""+(Utils.getPrefLong(activity, MainActivity.PREF_NOTIF_RESULT_COUNT) + Utils.getPrefLong(activity, MainActivity.PREF_NOTIF_NEWS_COUNT));
    }

    //clear result count
    public String js_clearResultCount(String jsonParam) {

        // A null param throws inside this try and is caught, so the counter is still reset; only
        // the exact text "clear_notif" also clears OneSignal's shown notifications.
        try {
            if (jsonParam.equals("clear_notif"))
                OneSignal.clearOneSignalNotifications();
        }
        catch (Exception e){
            e.printStackTrace();
        }

        Utils.savePrefLong(activity, MainActivity.PREF_NOTIF_RESULT_COUNT, 0);
        return "OK";
    }

    //clear news count
    public String js_clearNewsCount(String jsonParam) {
        try {
            if (jsonParam.equals("clear_notif"))
                OneSignal.clearOneSignalNotifications();
        }
        catch (Exception e){
            e.printStackTrace();
        }

        // Reset runs whether or not clearing notifications succeeded.
        Utils.savePrefLong(activity, MainActivity.PREF_NOTIF_NEWS_COUNT, 0);

        return "OK";
    }

    //topMenuHeight
    public String js_topMenuHeight(String jsonParams) {
        if(!isFromMainActivity)
            return "ERR_NOT_SUPPORTED";

        int px=0;
        try{
            // Plain integer text, not JSON. forceTopmenuHeight scales it by display density, so 50
            // on a density-2.0 screen gives 100 pixels, and it only applies when
            // AdjustTopBarHeight is true.
            px = Integer.parseInt(jsonParams);

        }catch (Exception e){
            return "ERR_INVALID_PARAM";
        }

        ((MainActivity)activity).forceTopmenuHeight(px);

        return "OK";
    }




    //current URL
    public String js_currentURL(final String threadCallbackFn) {

        if(view==null)
            return "NO_VIEW";

        // The URL is read on the UI thread, so the answer comes back later through
        // DeviceAPI.__callbackResult tagged with the caller's callback name.
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String url = view.getUrl();
                // escape so the page URL cannot break out of the JS string literal
                if(url != null)
                    url = url.replace("\\", "\\\\").replace("'", "\\'");
                // A null URL is formatted as the text null.
                String finListener = String.format("DeviceAPI.__callbackResult('%s', '%s');", threadCallbackFn, url);


                sendJavascript(finListener, topView);
            }
        });



        return "THREAD_PENDING";
    }




}
