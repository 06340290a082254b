/*
 * Shows a web page named by a URL extra, with an optional title extra, under the shared toolbar.
 * The WebView stays hidden behind a progress view until a page finishes loading. On recreation,
 * the page state is restored from the saved bundle and the URL is not loaded again.
 */
package net.jalrono.base.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.jalrono.R;

public class WebViewActivity extends BaseToolbarActivity {

    private WebView webView;

    public static void startActivity(Context context, String url, String title) {
        Intent intent = new Intent(context, WebViewActivity.class);
        // These extra keys must match the ones read in onCreate.
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        webView = findViewById(R.id.webView);
        webView.setVisibility(View.GONE);

        final View progressView = findViewById(R.id.progressBar);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                webView.setVisibility(View.VISIBLE);
                progressView.setVisibility(View.GONE);
            }
        });

        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        // A non-null saved state means onRestoreInstanceState will restore the WebView, so the URL
        // is loaded only on first creation.
        if (url != null && savedInstanceState == null) {
            webView.loadUrl(url);
        }

        String title = intent.getStringExtra("title");
        // Without a title extra the activity keeps its default title.
        if (title != null) {
            setTitle(title);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        webView.restoreState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        webView.saveState(outState);
    }
}
