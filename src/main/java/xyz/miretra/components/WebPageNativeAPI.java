/*
 * Bridges page JavaScript to native Android features. The page calls api_call or menuview_api_call
 * with a handler name, one string argument and a callback id. The name gets a js_ prefix and is
 * resolved by reflection, and the handler's return value is posted back as
 * DeviceAPI.__callbackResult(id, result) to view or topView. Dialog and back-navigation handlers
 * return a placeholder at once and send a second __callbackResult later. The page sets
 * consumeBackKeyMode, and consumeBackKey reads it when the back key is pressed.
 */
package xyz.miretra.components;

import android.app.Activity;
import android.content.DialogInterface;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.app.ShareCompat;

import java.lang.reflect.Method;
import java.util.Locale;

import xyz.miretra.R;
import xyz.miretra.Utils;

public class WebPageNativeAPI {
    protected Activity activity;
    protected WebView view;
    protected WebView topView;
    /**
     * Makes callback names for alert and prompt distinct: dialog_callback_1, dialog_callback_2 and
     * so on.
     */
    protected int dialogCallbackID = 1;
    protected String consumeBackKeyMode = "no";

    public static final String WEBVIEW_INTERFACE_NAME = "app__api";

    public WebPageNativeAPI(Activity _activity, WebView _view) {
        activity = _activity;
        view = _view;
    }

    public void setTopView(WebView webview) {
        topView = webview;
    }

    /**
     * getClass() lets a subclass's public js_ methods be found; the parameter type must match
     * exactly.
     */
    protected Method findHandlerMethod(String fn, Class type) throws NoSuchMethodException {
        return getClass().getMethod(fn, type);
    }

    // escapes a value for use inside a single-quoted javascript string literal
    private static String jsEscape(String value) {
        if (value == null) return null;
        // For example it's becomes it\'s and a newline becomes \n, so a value can't end the
        // single-quoted literal early; null stays null.
        return value.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    @JavascriptInterface
    public void api_call(String fn, String arg, String callback) {
        // If arg is null, the name is unknown or a handler returns null, the exception is caught
        // and the page still gets the callback with an empty result.
        fn = String.format("js_%s", fn);
        String result = "";
        try {
            result = findHandlerMethod(fn, arg.getClass()).invoke(this, arg).toString();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        String js = String.format("DeviceAPI.__callbackResult('%s', '%s');", callback, jsEscape(result));
        sendJavascript(js, view);
    }

    @JavascriptInterface
    public void menuview_api_call(String fn, String arg, String callback) {
        fn = String.format("js_%s", fn);
        String result = "";
        try {
            // Same dispatch as api_call, but the result goes to topView.
            result = findHandlerMethod(fn, arg.getClass()).invoke(this, arg).toString();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        String js = String.format("DeviceAPI.__callbackResult('%s', '%s');", callback, jsEscape(result));
        sendJavascript(js, topView);
    }

    public void sendJavascript(final String js) {
        sendJavascript(js, view);
    }

    public void sendJavascript(final String js, final WebView view) {
        if (view == null) {
            Utils.log("no view available");
            return;
        }
        // evaluateJavascript must run on the UI thread, while bridge methods run on another
        // thread, so the call is posted there.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.evaluateJavascript(js, null);
            }
        });
    }

    public String js_open_url(String url) {
        Utils.openURL(activity, url);
        return "";
    }

    public String js_share_text(String text) {
        ShareCompat.IntentBuilder.from(activity)
                .setText(text)
                .setType("text/plain")
                .setChooserTitle(activity.getString(R.string.share_content))
                .startChooser();
        return "OK";
    }

    public String js_toast(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        return "";
    }

    public String js_app_version(String arg) {
        // Name '1.4' with version code 7 gives '1.4.07'.
        return String.format(Locale.ENGLISH, "%s.%02d",
                Utils.getAppVersion(activity), Utils.getAppVersionCode(activity));
    }

    public String js_alert(String message) {
        // The page gets this name as the immediate result; the same name comes back with an empty
        // value when OK is tapped, guarded in case DeviceAPI is gone by then.
        final String callbackName = "dialog_callback_" + dialogCallbackID++;
        Utils.alert(activity, message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String js = String.format("if(DeviceAPI && '__callbackResult' in DeviceAPI) {" +
                        " DeviceAPI.__callbackResult('%s', '%s'); }", callbackName, "");
                sendJavascript(js);
            }
        });
        return callbackName;
    }

    public String js_prompt(String message) {
        final String callbackName = "dialog_callback_" + dialogCallbackID++;
        // Cancelling sends nothing for this name; only OK delivers the escaped text.
        Utils.prompt(activity, message, new IStringCallback() {
            @Override
            public void onCallback(String result) {
                String js = String.format("DeviceAPI.__callbackResult('%s', '%s');",
                        callbackName, jsEscape(result));

                sendJavascript(js);
            }
        });
        return callbackName;
    }

    public String js_getSharedPref(String key) {
        return Utils.getPrefString(activity, key, "");
    }

    public String js_setSharedPref(String keyval) {
        if (keyval.indexOf(':') < 0) return "FAIL FORMAT";
        String delim = ":";
        // Splits at the first colon only, so 'a:b:c' stores 'b:c' under 'a', and 'a:' stores an
        // empty string.
        String[] parts = keyval.split(delim, 2);
        if (parts.length < 2) {
            return "FAIL NO VAL";
        }
        String key = parts[0];
        String val = parts[1];
        Utils.savePrefString(activity, key, val);
        return "OK";
    }

    public String js_showLoader(String arg) {
        if (!(view instanceof WebPageView))
            return "unsupported";

        WebPageView webpage = (WebPageView) view;
        // Only 'yes', ignoring case and surrounding spaces, shows the loader; anything else, null
        // included, hides it.
        boolean val = arg != null && arg.toLowerCase().trim().equals("yes");
        webpage.setLoaderVisibility(val);
        return "OK";
    }

    public String js_quit(String arg) {
        // The activity finishes only after cookie removal reports back.
        CookieManager.getInstance().removeAllCookies(new ValueCallback<Boolean>() {
            @Override
            public void onReceiveValue(Boolean aBoolean) {
                activity.finish();
            }
        });
        return "OK";
    }

    public String js_navigateBack(String arg) {
        if (view == null) return "";

        // The argument names the callback for the real outcome: the page first gets 'WAIT', then
        // 'OK' or 'FAIL' once the UI thread has checked history.
        final String callbackName = arg;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String result = "OK";
                if (view.canGoBack()) {
                    view.goBack();
                } else {
                    result = "FAIL";
                }
                String js = String.format("DeviceAPI.__callbackResult('%s', '%s');",
                        callbackName, result);
                sendJavascript(js);
            }
        });

        return "WAIT";
    }

    protected void sendBackKeyEvent() {
        sendJavascript("DeviceAPI.onBackButtonPressed();");
    }

    //modes can be: yes, no, once
    public String js_consumeBackKey(String mode) {
        Utils.log("consume back " + mode);
        // Null or any other value becomes 'no', and the stored mode is echoed back to the page.
        if (mode == null || !(mode.equals("yes") || mode.equals("once")))
            mode = "no";

        consumeBackKeyMode = mode;
        return mode;
    }

    public boolean consumeBackKey() {
        boolean fire = false;
        // 'once' fires a single event and then resets to 'no'. The return value tells the caller
        // whether the page was notified of the back press.
        if (consumeBackKeyMode.equals("once")) {
            consumeBackKeyMode = "no";
            fire = true;
        } else if (consumeBackKeyMode.equals("yes")) {
            fire = true;
        }

        if (fire) sendBackKeyEvent();

        return fire;
    }

    public void UIThreadResultCallback(final String result, final String threadCallbackFn) {
        if (view == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Sends the escaped result under threadCallbackFn to topView; sendJavascript posts
                // to the UI thread once more.
                String js = String.format("DeviceAPI.__callbackResult('%s', '%s');", threadCallbackFn, jsEscape(result));
                sendJavascript(js, topView);
            }
        });
    }

}
