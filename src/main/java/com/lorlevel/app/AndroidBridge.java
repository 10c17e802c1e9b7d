package com.lorlevel.app;

import android.webkit.JavascriptInterface;

// Registered as window.AndroidBridge: gives the page the user id.
public final class AndroidBridge {
    private final String userId;

    public AndroidBridge(String userId) {
        this.userId = userId;
    }

    @JavascriptInterface
    public String getUserId() {
        return userId;
    }
}
