/*
 * Each request's URL goes to the router, and a null answer lets the WebView load that URL
 * normally.
 */
package support;

import A.l_2;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorlevel.app.MainActivity;

// Answers the WebView's requests through the router built in MainActivity.onCreate.
public final class LocalAssetWebViewClient extends WebViewClient {
    private final l_2 router;

    public LocalAssetWebViewClient(l_2 router, MainActivity activity) {
        this.router = router;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // The router answers null for non-https URLs, for other hosts and for paths that match no
        // route.
        return router.a(request.getUrl());
    }
}
