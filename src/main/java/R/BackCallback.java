package R;

import com.lorlevel.app.MainActivity;

// The back callback: the WebView goes back through its history first, else the activity finishes.
public final class BackCallback implements Runnable {
    private final MainActivity activity;

    public BackCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.webView.canGoBack()) {
            activity.webView.goBack();
        } else {
            activity.finish();
        }
    }
}
