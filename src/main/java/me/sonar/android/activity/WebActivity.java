/*
 * Loads one page from the url extra into a WebView built in code and added to the injected layout,
 * and shows the optional title extra in the action bar. The WebViewClient ties the loading dialog
 * to page loads, and onDestroy detaches and destroys the view.
 */
package me.sonar.android.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import me.sonar.android.R;
import me.sonar.android.utility.ExtraKeysHelper;
import me.sonar.android.utility.SonarActivityHelper;

import roboguice.inject.ContentView;
import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;
import roboguice.util.Ln;

/**
 * Shows the page of the "url" extra in a WebView, under the "title" extra in the action bar.
 * Links open inside the same view.
 */
@ContentView(R.layout.activity_web)
public class WebActivity extends TemplateActivity {

    private WebView webView;

    @InjectView(R.id.web_layout)
    LinearLayout mainLayout;

    /**
     * A required extra, so injection fails when it is missing; the title extra may be absent and
     * then stays null.
     */
    @InjectExtra(ExtraKeysHelper.KEY_URL)
    String url;

    @InjectExtra(value = ExtraKeysHelper.KEY_TITLE, optional = true)
    String title;

    /**
     * Shows the loading dialog at each page start and hides it on finish or on error, so a link
     * followed inside the view shows it again.
     */
    private WebViewClient webViewClient = new WebViewClient() {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            showLoadingDialog(null);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            stopLoadingDialog();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Ln.d("Error received: " + errorCode + " - " + description + " at " + failingUrl);
            stopLoadingDialog();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (title != null) {
            getSupportActionBar().setTitle(title);
        }

        // Created in code rather than inflated, so onDestroy has to remove and destroy it.
        webView = new WebView(getApplicationContext());
        webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(webViewClient);

        mainLayout.addView(webView);
        Ln.d("Loading " + url);
        webView.loadUrl(url);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Detached from the layout before it is destroyed, as in AuthActivity.
        mainLayout.removeAllViews();
        SonarActivityHelper.unbindDrawables(mainLayout);

        webView.destroy();
        // Cleared so the destroyed view is not used again.
        webView = null;
    }
}
