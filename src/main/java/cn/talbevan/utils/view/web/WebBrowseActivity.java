/*
 * Reads a URL and a title from the intent extras, sets up the WebView from activity_web_browse and
 * loads the URL into it. The WebViewClient keeps every followed link inside the view and shows the
 * base activity's loading state from page start until page finish. A title given in the extras is
 * never replaced; without one, each finished page supplies its own. onDestroy stops and destroys
 * the view and clears the field, which onKeyDown checks.
 */
package cn.talbevan.utils.view.web;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.talbevan.childmind.R;
import cn.talbevan.childmind.base.controller.BaseActivity;
import cn.talbevan.utils.StringUtils;

/**
 * Shows a web page (extra "url") in a WebView under the title given as extra "title". Links stay
 * in the page; BACK goes back in the page history before it leaves the screen.
 */
public class WebBrowseActivity extends BaseActivity {

    public static final String EXTRA_URL = "url";
    public static final String EXTRA_TITLE = "title";

    WebView webView;
    String url;
    String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enableNavBar = true;
        setContentView(R.layout.activity_web_browse);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            url = extras.getString(EXTRA_URL);
            title = extras.getString(EXTRA_TITLE);
        }
        // A missing title shows as an empty bar until onPageFinished fills it in.
        topNavBarView.navTitleView.setText(title == null ? "" : title);

        webView = (WebView) findViewById(R.id.web_view);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // A wide viewport with overview mode lays pages out at their declared width and zooms out
        // until they fit the screen.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String link) {
                // Each link is loaded into this same view and true is returned, so no other app is
                // asked to open it.
                view.loadUrl(link);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String link, Bitmap favicon) {
                super.onPageStarted(view, link, favicon);
                showLoadingStateLoading();
            }

            @Override
            public void onPageFinished(WebView view, String link) {
                super.onPageFinished(view, link);
                hideLoadingStateTip();
                // A page without a given title names itself.
                if (StringUtils.isEmpty(title) && !StringUtils.isEmpty(view.getTitle())) {
                    topNavBarView.navTitleView.setText(view.getTitle());
                }
            }
        });

        // A null or empty URL loads nothing, and the page stays blank.
        if (!StringUtils.isEmpty(url)) {
            if (!url.contains("://")) {
                url = "http://" + url;
            }
            webView.loadUrl(url);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // webView is null after onDestroy, so a key event that arrives then falls through to the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.stopLoading();
            // destroy releases the view; setting the field to null afterwards keeps onKeyDown from
            // touching the destroyed view.
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
