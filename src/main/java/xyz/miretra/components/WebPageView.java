/*
 * A WebView that configures itself in init() and routes its traffic: http(s) links load in place,
 * tel: and other schemes open in outside apps, and main-frame failures on hosts containing
 * "miretra." are replaced by a bundled error page. Page start and finish toggle a loader overlay,
 * while swipe-to-refresh and the loader are looked up by id in the grandparent view, lazily,
 * because the view may not be attached yet. Camera and gallery uploads are handed to the
 * MainActivity given through setActivity. Reload retries the URL that failed, and one registered
 * WebPageNativeAPI is told about page starts and asked about back-key handling.
 */
package xyz.miretra.components;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import xyz.miretra.BuildConfig;
import xyz.miretra.MainActivity;
import xyz.miretra.R;
import xyz.miretra.Utils;

public class WebPageView extends WebView {
    protected final String TAG = "app.webview";
    protected String allowedDomain = "";
    /**
     * The asset page shown in place of a failed main-frame load; onReceivedError appends errorCode
     * and errorDescription as a query string.
     */
    protected String ErrorAssetHTML = "file:///android_asset/www/error.html";
    protected ProgressBar loaderMask;
    private MainActivity activity;
    protected SwipeRefreshLayout swipeRefreshLayout;
    protected WebPageNativeAPI javascriptInterface = null;
    protected boolean swipeHandled = false;
    protected WebLoaderProgressHandler progressHandler;
    /**
     * The URL whose load was replaced by the error page; reload() loads it once and then clears
     * it.
     */
    protected String failedURL;
    /**
     * One-shot flag: the next onPageFinished clears history and resets it to false, whether or not
     * it was set.
     */
    protected boolean clearHistoryOnFinished = false;
    public static final int INPUT_FILE_REQUEST_CODE = 1;
    public static final String EXTRA_FROM_NOTIFICATION = "EXTRA_FROM_NOTIFICATION";

    public WebPageView(Context context) {
        super(context);
        init();
    }

    public WebPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Log.d(TAG, "Created ");
        init();
    }

    public WebPageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void setProgressHandler(WebLoaderProgressHandler progressHandler) {
        this.progressHandler = progressHandler;
    }

    public void setActivity(MainActivity activity) {
        this.activity = activity;
    }

    @SuppressLint("ClickableViewAccessibility, setJavaScriptEnabled")
    protected void init() {
        CookieManager.getInstance().setAcceptCookie(true);
        setLayerType(LAYER_TYPE_HARDWARE, null);
        Log.d(TAG, "initialize webpage... ");
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, String url) {
                // Dial links go to the dialer rather than calling directly.
                if (url.startsWith("tel:")) {
                    Intent f = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    startOutside(f);
                    return true;
                }
                if (!url.toLowerCase().trim().startsWith("http")) {
                    Intent f = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startOutside(f);
                    return true;
                } else {
                    // Web links show the loader and go through this view's loadUrl override, which
                    // also requests focus.
                    setLoaderVisibility(true);
                    v.loadUrl(url);
                    return false;
                }
            }

            @Override
            public void onPageStarted(WebView v, String url, Bitmap favicon) {
                if (javascriptInterface != null) {
                    // Each new page starts with the back key marked as not consumed by the page.
                    javascriptInterface.js_consumeBackKey("no");
                }
                setLoaderVisibility(true);
            }

            @Override
            public void onPageFinished(WebView v, String url) {
                setLoaderVisibility(false);
                if (clearHistoryOnFinished) {
                    Log.d("WebPageView", "clear history after finished loading: " + url);
                    v.clearHistory();
                }
                // Reset unconditionally so a single setClearHistoryOnFinished(true) affects only
                // one finished load.
                clearHistoryOnFinished = false;

                try {
                    // Flushing writes cookies to persistent storage so a session survives the app
                    // being killed.
                    CookieManager.getInstance().flush();
                } catch (Exception e) {
                    Log.e(TAG, "error flushing cookie", e);
                }

                Log.d(TAG, url + " -> " + CookieManager.getInstance().getCookie(url));
            }

            @Override
            public void onReceivedError(WebView v, int errorCode, String description, String failingUrl) {
                // Only hosts containing "miretra." get the error page; this also ignores failures
                // of the file: error page itself, which stops it from looping on its own errors.
                if (failingUrl == null || failingUrl.contains("miretra.") == false) {
                    Log.e(TAG, "Ignore webview error on " + failingUrl + ": " + description);
                    return;
                }

                Log.e(TAG, "WEBVIEW ERROR: " + failingUrl);
                try {
                    v.stopLoading();
                } catch (Exception e) {
                }
                try {
                    v.clearView();
                } catch (Exception e) {
                }
                // A non-http failing URL is only stopped and cleared, with no error page and no
                // failedURL recorded.
                if (failingUrl.toLowerCase().startsWith("http")) {
                    Log.e(TAG, "ReceivedError on WebView. ERROR CODE is " + errorCode);
                    Log.e(TAG, "description is " + description);
                    Log.e(TAG, "failingUrl is " + failingUrl);
                    try {
                        v.loadUrl(ErrorAssetHTML + "?errorCode=" + errorCode + "&errorDescription=" + description);
                        failedURL = failingUrl;
                    } catch (Exception e) {
                        Log.e("error", e.toString());
                    }
                }
            }

            @Override
            public void onReceivedError(WebView v, WebResourceRequest request, WebResourceError error) {
                String failingUrl = request.getUrl().toString();
                int errorCode = error.getErrorCode();
                String description = (String) error.getDescription();

                // Failures of images, scripts or iframes fall back to default handling so one
                // broken resource does not replace the page.
                if (!request.isForMainFrame()) {
                    super.onReceivedError(v, request, error);
                    return;
                }

                // Main-frame failures share the legacy handler above, so both API paths produce
                // the same error page.
                onReceivedError(v, errorCode, description, failingUrl);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                String failingUrl = request.getUrl().toString();
                int errorCode = errorResponse.getStatusCode();
                // HTTP status errors reuse the error path with the status code as errorCode, for
                // example 500 becomes "HTTP Error: 500".
                String description = "HTTP Error: " + errorCode;

                Log.d(TAG, description + " " + failingUrl);

                if (!request.isForMainFrame()) {
                    super.onReceivedHttpError(view, request, errorResponse);
                    return;
                }

                onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                Log.d(TAG, "SSL Error: " + error.toString());
                // Cancelling aborts the load, so a page with a certificate error never renders;
                // onReceivedError may still fire for it.
                handler.cancel();
            }
        });
        setWebChromeClient(new WebChromeClient() {

            @Override
            @TargetApi(21)
            public void onPermissionRequest(PermissionRequest request) {
                Log.d(TAG, "onPermissionRequest");
                // PermissionRequest only exists from API 21, so older devices return without
                // answering.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    return;
                }
                // only what the user allows for this origin is granted
                new AlertDialog.Builder(getContext())
                        .setTitle(R.string.app_name)
                        .setMessage(getContext().getString(R.string.permission_request, request.getOrigin()))
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> request.grant(request.getResources()))
                        .setNegativeButton(android.R.string.cancel, (dialog, which) -> request.deny())
                        .setOnCancelListener(dialog -> request.deny())
                        .create()
                        .show();
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Geolocation requests from pages are always denied
                callback.invoke(origin, false, false);
            }

            @Override
            public void onProgressChanged(WebView view, int progress) {
                // A registered handler takes over progress updates completely; the default is used
                // only when none is set.
                if (progressHandler != null) {
                    progressHandler.onWebviewProgressChanged(view, progress);
                } else {
                    super.onProgressChanged(view, progress);
                }
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                new AlertDialog.Builder(view.getContext())
                        .setTitle(view.getContext().getString(R.string.app_name))
                        .setMessage(message)
                        .setPositiveButton(view.getContext().getString(android.R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Do nothing
                                    }
                                }).create().show();
                // The alert is confirmed straight away, so the page's script continues while the
                // dialog is still showing instead of waiting for OK.
                result.confirm();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                new AlertDialog.Builder(view.getContext())
                        .setTitle(view.getContext().getString(R.string.app_name))
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm();
                                    }
                                })
                        .setNegativeButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.cancel();
                                    }
                                })
                        .setOnCancelListener(dialog -> result.cancel())
                        .create()
                        .show();
                return true;
            }

            // To support Camera in WebView (API 21+)
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // only the main screen, set through setActivity, takes the chosen files
                if (activity == null) return false;
                // Double check that we don't have any existing callbacks
                if(activity.mFilePathCallback != null) {
                    // Answering null resolves the earlier chooser as cancelled before it is
                    // replaced by this one.
                    activity.mFilePathCallback.onReceiveValue(null);
                }
                // The activity keeps this callback until it gets the chooser result under
                // INPUT_FILE_REQUEST_CODE in onActivityResult.
                activity.mFilePathCallback = filePathCallback;
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // Ensure that there's a camera activity to handle the intent
                if (takePictureIntent.resolveActivity(getContext().getPackageManager()) != null) {
                    // Create the File where the photo should go
                    File photoFile = null;
                    try {
                        photoFile = createImageFile();
                        takePictureIntent.putExtra("PhotoPath", activity.mCameraPhotoPath);
                    } catch (IOException e) {
                        // Error occurred while creating the File
                        Log.e(TAG, "Unable to create Image File", e);
                    }
                    // Continue only if the File was successfully created
                    if (photoFile != null) {
                        // The path is stored with a "file:" prefix on the activity, overwriting
                        // the previous value once the new file exists.
                        activity.mCameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                        // The camera app gets a content URI from the FileProvider registered under
                        // the application id plus ".provider", not a raw file path.
                        Uri photoURI = FileProvider.getUriForFile(activity,
                                BuildConfig.APPLICATION_ID + ".provider",
                                photoFile);
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                        List<ResolveInfo> resInfoList = activity.getPackageManager().queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);
                        // Every app that can take the capture intent is granted read and write
                        // access to that URI, since the user picks which one runs.
                        for (ResolveInfo resolveInfo : resInfoList) {
                            String packageName = resolveInfo.activityInfo.packageName;
                            activity.grantUriPermission(packageName, photoURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                    } else {
                        // Without a file to write into, the camera option is dropped and only the
                        // gallery picker remains.
                        takePictureIntent = null;
                    }
                } else {
                    takePictureIntent = null;
                }
                // The chooser's main intent is a picker for any openable image; the camera intent,
                // if present, is added as an extra initial option.
                Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                contentSelectionIntent.setType("image/*");
                Intent[] intentArray;
                if(takePictureIntent != null) {
                    intentArray = new Intent[]{takePictureIntent};
                } else {
                    intentArray = new Intent[0];
                }
                Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    chooserIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
                activity.startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);
                return true;
            }
        });

        // Zero means no fixed initial scale, leaving scaling to the overview and wide-viewport
        // settings below.
        setInitialScale(0);
        WebSettings settings = getSettings();
        // The user agent passed on is the WebView's default, taken before it is replaced.
        settings.setUserAgentString(Utils.HttpUserAgent(getContext(), settings.getUserAgentString()));
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setLoadsImagesAutomatically(true);
        settings.setDisplayZoomControls(false);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        settings.setGeolocationEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptEnabled(true);
        settings.setDatabaseEnabled(true);
        // No cache means every load goes to the network, so pages are always fetched fresh.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        setScrollBarStyle(SCROLLBARS_OUTSIDE_OVERLAY);
        setScrollbarFadingEnabled(true);

        requestFocus(View.FOCUS_DOWN);
        setFocusable(true);
        setFocusableInTouchMode(true);

        // At construction the view usually has no parent yet, so this lookup fails quietly and is
        // retried by findLoaderMask later.
        handleSwipeRefreshLayout();

    }

    @Override
    public void loadUrl(String url) {
        // Both branches load the same way; only web URLs are logged. A null url throws here.
        if(url.startsWith("http")) {
            Log.d(TAG, "Loading " + url);
            super.loadUrl(url);
        } else {
            super.loadUrl(url);
        }
        requestFocus(View.FOCUS_DOWN);
    }

    // a link that no installed app can open stays on the page
    protected void startOutside(Intent intent) {
        try {
            getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "No app to open " + intent.getData(), e);
        }
    }

    /**
     * Once found, the mask is cached; until then each call walks to the grandparent again, and
     * each call also retries the swipe-layout lookup.
     */
    protected void findLoaderMask() {
        handleSwipeRefreshLayout();
        if(loaderMask == null) {
            View parent = null;
            try {
                parent = (View) this.getParent();
                // The mask is searched from the grandparent, so it must be a sibling or descendant
                // of the view two levels up.
                parent = (View) parent.getParent();
                loaderMask = parent.findViewById(R.id.browser_loader_mask);
            } catch (Exception e) {
                loaderMask = null;
                e.printStackTrace();
            }
        }
    }
    public void setSwipeRefreshLayoutEnabled(boolean isEnabled) {
        if(swipeRefreshLayout != null) {
            swipeRefreshLayout.setEnabled(isEnabled);
        }

    }

    protected void handleSwipeRefreshLayout() {
        // Runs its setup only once: swipeHandled becomes true only after the layout is found and
        // wired.
        if(swipeHandled) return;
        try {
            View parent = (View) this.getParent();
            // With no parent or grandparent, a cast or null dereference throws and is caught
            // below, leaving swipeHandled false so a later call can try again.
            parent = (View) parent.getParent();
            swipeRefreshLayout = parent.findViewById(R.id.swipeContainer);
        } catch (Exception e) {
            Log.e(TAG, "Failed to initialize SwipeRefreshLayout: " + e.getMessage());
            e.printStackTrace();
            return;
        }

        if(swipeRefreshLayout != null) {
            // Pull-to-refresh starts disabled; setSwipeRefreshLayoutEnabled turns it on.
            swipeRefreshLayout.setEnabled(false);
            swipeRefreshLayout.setOnRefreshListener(() -> {
                if(swipeRefreshLayout != null) {
                    // The spinner is stopped at once because the loader mask, not the swipe
                    // indicator, shows load progress.
                    swipeRefreshLayout.setRefreshing(false);
                }
                // Goes through the reload override, so a pull after an error retries the failed
                // URL.
                reload();
            });
            swipeHandled = true;
        } else {
            Log.e(TAG, "Cannot Find SwipeRefreshLayout: " + swipeRefreshLayout);
        }
    }

    public void setLoaderVisibility(boolean isVisible) {
        findLoaderMask();
        if(loaderMask != null) {
            Log.e(TAG, "setting loader mask visibility to: " + isVisible);
            loaderMask.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        } else {
            Log.d(TAG, "Cannot Find Loader Mask");
        }
    }

    /**
     * Only the most recent interface added through this overload is remembered for back-key checks
     * and page-start notices.
     */
    public void addJavascriptInterface(WebPageNativeAPI object, String name) {
        super.addJavascriptInterface(object, name);
        javascriptInterface = object;
    }

    public boolean consumeBackKey() {
        // Returns false when no interface was added.
        if(javascriptInterface == null) return false;
        return javascriptInterface.consumeBackKey();
    }

    public void setClearHistoryOnFinished(boolean clearHistory) {
        clearHistoryOnFinished = clearHistory;
    }
    
    @Override
    public void reload() {
        // After an error the current page is the error asset, so a plain reload would only reload
        // that page; the failed URL is retried once instead.
        if(failedURL != null && failedURL.isEmpty() == false) {
            loadUrl(failedURL);
            failedURL = null;
            return;
        }
        super.reload();
    }
    /**
     * Throws IOException when the public pictures directory cannot be written.
     */
    public static File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // createTempFile puts a unique random part between the "JPEG_yyyyMMdd_HHmmss_" prefix and
        // ".jpg", so two captures in the same second still get distinct files.
        File imageFile = File.createTempFile(imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        return imageFile;
    }
}
