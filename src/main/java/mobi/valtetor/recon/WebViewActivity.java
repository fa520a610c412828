/*
 * Opens a web view on the address given as the "url" extra, or on the server root built from the
 * host and port string resources.
 */
package mobi.valtetor.recon;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows a page of the ReCon server: the intent's "url", or the server's root page
 */
public class WebViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        String url = getIntent().getStringExtra("url");
        // The extra is absent when the dashboard's server button starts this screen.
        if (url == null) {
            url = "http://" + getString(R.string.recon_server_host) + ":" + getString(R.string.recon_server_port) + "/";
        }
        WebView webView = (WebView) findViewById(R.id.webview);
        // With a plain WebViewClient set, links open inside this view rather than in an external
        // browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
    }
}
