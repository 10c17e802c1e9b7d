// Stand-in for the minified AndroidX WebView asset loader: https requests for its host go to the
// first route whose path prefixes theirs; others get null. The int flags are unused here.
package A;

import android.net.Uri;
import android.webkit.WebResourceResponse;

import P.b;

import java.util.List;

public final class l_2 {
    private final List<b> routes;

    public l_2(int flags, List<b> routes) {
        this.routes = routes;
    }

    public WebResourceResponse a(Uri url) {
        String path = url.getPath();
        if (!"https".equals(url.getScheme())
                || !"appassets.androidplatform.net".equals(url.getAuthority()) || path == null) {
            return null;
        }
        for (b route : routes) {
            if (path.startsWith(route.a)) return route.b.a(path.substring(route.a.length()));
        }
        return null;
    }
}
