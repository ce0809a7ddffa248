/*
 * Loads the URL given in EXTRA_URL into a WebView that it creates in code and places in a
 * container under the toolbar. The view is built on the application context and is removed and
 * destroyed when the window detaches.
 */
package mobi.evraren.err.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import ee.err.raadio4.R;

public class WebViewActivity extends BaseActivity {

    public static final String EXTRA_URL = WebViewActivity.class.getName()
            + ".EXTRA_URL";

    private FrameLayout container;

    private WebView webView;

    @Override
    protected int getLayoutResId() {
        return R.layout.webview_activity;
    }

    @Override
    protected boolean usesToolbar() {
        return true;
    }

    @Override
    protected int getToolbarResId() {
        return R.id.toolbar;
    }

    @Override
    protected boolean showsHomeAsUp() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        this.container = (FrameLayout) this.findViewById(R.id.container_webview);
        // Built from the application context rather than the activity and added in code, so the
        // layout only supplies the container_webview frame.
        this.webView = new WebView(this.getApplicationContext());
        this.container.addView(this.webView);

        // With a WebViewClient set, links followed on the page load inside this WebView instead of
        // being handed to another app.
        this.webView.setWebViewClient(new WebViewClient());
        // The page is loaded once, at creation.
        this.webView.loadUrl(this.getIntent().getStringExtra(EXTRA_URL));
    }

    /**
     * Clears child views and takes the WebView out of its container before destroy frees it; the
     * view must not be used afterwards.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        this.webView.removeAllViews();
        this.container.removeAllViews();
        this.webView.destroy();
    }
}
