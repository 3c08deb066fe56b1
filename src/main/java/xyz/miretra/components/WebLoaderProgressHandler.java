/*
 * Receives a web view's page-loading progress each time it changes, along with that view.
 */
package xyz.miretra.components;

import android.webkit.WebView;

public interface WebLoaderProgressHandler {
    void onWebviewProgressChanged(WebView webview, int newProgress);
}
