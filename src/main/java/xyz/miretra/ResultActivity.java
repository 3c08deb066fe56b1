/*
 * Shows a web page inside the app. onCreate reads the url and title extras from the launching
 * intent and fills in fallbacks for them. initLayout then inflates the layout, attaches the native
 * bridge to the web view and loads the page. Back presses go to the web view first and close the
 * screen only when it has nothing to undo.
 */
package xyz.miretra;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import xyz.miretra.components.WebPageView;

public class ResultActivity extends AppCompatActivity {
    WebPageView webPageView;
    protected String url;
    protected String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locks the app to the light theme; this is set before initLayout inflates the layout.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        if (BuildConfig.AllowAutoRotate) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }

        Intent intent = getIntent();
        url = intent.getStringExtra("url");
        title = intent.getStringExtra("title");
        // A missing or empty title extra falls back to a fixed default title.
        if (title == null || title.isEmpty()) {
            title = "Pemberitahuan";
        }
        this.setTitle(title);
        initLayout();
    }

    private void initLayout() {
        ActionBar actionBar = getSupportActionBar();
        // The up arrow arrives in onOptionsItemSelected as android.R.id.home, which finishes the
        // activity.
        actionBar.setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_result);
        webPageView = findViewById(R.id.browser);
        // The bridge is registered before loadUrl so that page scripts can reach it under the name
        // "miretra" from the first load.
        webPageView.addJavascriptInterface(new BrowserNativeAPI(this, webPageView), "miretra");

        // A null or empty url extra loads the fixed results page instead.
        if (url != null && !url.isEmpty()) {
            webPageView.loadUrl(this.url);
        } else {
            webPageView.loadUrl("https://service.example/inapp/results");
        }
    }

    private void backHome() {
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            backHome();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The web view gets the first chance to consume the key, then its history is walked back,
        // and only when neither applies does the activity close.
        if (webPageView != null && webPageView.consumeBackKey()) {
            return;
        }
        if (webPageView != null && webPageView.canGoBack()) {
            webPageView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
