package tv.shou.rec;

import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the page in its Intent's data under the TITLE extra.
 */
public class InfoActivity extends BaseToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        String title = getIntent().getStringExtra("TITLE");
        if (title != null) {
            setTitle(title);
        }
        webView.loadUrl(getIntent().getDataString());
    }
}
