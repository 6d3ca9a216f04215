package com.tapsdk.tapad.internal.runtime.plugin.stub;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

/**
 * Opens the page an ad asks for ("url" in the event JSON) in a full-screen web view over the
 * Activity, or in the browser when there is no usable Activity.
 */
public final class WebViewLauncher {
    private WebViewLauncher() {}

    /** source, surfaceId and callbackId tell where the request came from; the page opens the same way. */
    public static void open(Context context, String eventJson, int source, int surfaceId, int callbackId) {
        String url;
        try {
            url = new JSONObject(eventJson != null ? eventJson : "{}").optString("url", "");
        } catch (Exception e) {
            return;
        }
        if (TextUtils.isEmpty(url) || context == null) {
            return;
        }
        if (!(context instanceof Activity) || !PluginStubLauncher.isUsable((Activity) context)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent);
            } catch (Exception ignored) {
            }
            return;
        }
        WebView webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {
            @Override
            public void onBackPressed() {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    super.onBackPressed();
                }
            }
        };
        dialog.setContentView(webView);
        dialog.setOnDismissListener(d -> webView.destroy());
        webView.loadUrl(url);
        dialog.show();
    }
}
