/*
 * Prepares the app's single screen: it makes sure a usable index.html exists in the app's files
 * directory, points a WebView at that directory through a path route, and shows a pulsing loading
 * overlay while a background task runs. On each create, the bundled asset index.html is copied to
 * a temporary seed file and checked against the installed copy by version string and by content.
 * The installed file is replaced only when it is missing, has no version, differs from a seed with
 * the same version, or has a lower version number. A per-install user id is kept in shared
 * preferences and handed to the page's JavaScript bridge. showWebView swaps the overlay for the
 * page, and onDestroy tears down the animation, bridge, WebView and executor.
 */
package com.lorlevel.app;

import A.l_2;

import K.a_2;
import K.e_2;

import R.BackCallback;
import R.InsetsPaddingListener;
import support.LocalAssetWebViewClient;
import R.UpdateClickListener;
import R.VersionReader;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import kotlin.text.StringsKt;

import e.i_2;
import e.j_2;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import task.BackgroundTask;

import z.x_2;

public final class MainActivity extends j_2 {
    public static final int INITIAL_STATE = 0;

    /**
     * Path prefix shared by the route registered in onCreate and the URL built in showWebView.
     */
    private static final String LOCAL_PATH = "/local/";

    /**
     * One worker thread, so submitted tasks run one at a time, in submission order, off the main
     * thread.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper, so runnables posted here run on the UI thread, where views may be
     * touched.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public WebView webView;
    public View updateOverlay;
    public TextView updateTitle;
    public TextView updateStatus;
    public TextView loadingBrand;
    public TextView loadingSite;
    public ProgressBar checkProgress;
    public ProgressBar downloadProgress;
    public Button updateButton;
    /**
     * Current pulsing title animation, or null after resetTitleAnimation.
     */
    public AnimatorSet runningAnimator;

    public File webDir;
    public File htmlFile;
    /**
     * volatile, so a value written on one thread is visible to reads on another without locking.
     */
    public volatile boolean ready;
    public String pendingUrl;
    public String userId;

    public MainActivity() {
        ((e_2) e_3.c).e("androidx:appcompat", new a_2(this));
        f(new i_2(this));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        View insetsRoot = findViewById(R.id.app_root);
        x_2.h(insetsRoot, new InsetsPaddingListener());

        webView = findViewById(R.id.webview);
        updateOverlay = findViewById(R.id.update_overlay);
        updateTitle = findViewById(R.id.update_title);
        updateStatus = findViewById(R.id.update_status);
        loadingBrand = findViewById(R.id.loading_brand);
        loadingSite = findViewById(R.id.loading_site);
        checkProgress = findViewById(R.id.check_progress);
        downloadProgress = findViewById(R.id.download_progress);
        updateButton = findViewById(R.id.update_button);

        SharedPreferences prefs =
                getSharedPreferences("lorlevel_native", MODE_PRIVATE);
        userId = getOrCreateUserId(prefs);

        webDir = new File(getFilesDir(), "web");
        htmlFile = new File(webDir, "index.html");
        webDir.mkdirs();

        File seedHtml = new File(webDir, "index.seed.tmp");
        // Clears a seed left by an earlier run that stopped before the seed was moved or deleted.
        if (seedHtml.exists()) seedHtml.delete();
        try (InputStream in = getAssets().open("index.html");
             OutputStream out = new FileOutputStream(seedHtml)) {
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 only at end of stream, so every chunk is copied; an IOException
            // aborts onCreate through rethrowUnchecked.
            while ((count = in.read(buffer)) >= 0) {
                out.write(buffer, 0, count);
            }
        } catch (IOException e) {
            throw rethrowUnchecked(e);
        }

        String seedVersion = VersionReader.readBiteVersion(seedHtml);
        String localExistingVersion = VersionReader.readBiteVersion(htmlFile);
        // The bundled seed wins outright when the installed file is absent or empty, or carries no
        // readable version.
        if (!htmlFile.isFile()
                || htmlFile.length() <= 0
                || localExistingVersion == null) {
            moveFile(seedHtml, htmlFile);
        } else {
            // True means the seed replaces the installed file; false means the seed is deleted and
            // the installed file stays.
            boolean shipNewerAssetHtml = false;
            // If the seed has no version, the installed file is kept.
            if (seedVersion != null) {
                if (seedVersion.equals(localExistingVersion)) {
                    // 版本串相同时，仅当两份文件逐字节一致才保留本地文件
                    shipNewerAssetHtml = true;
                    // If the lengths differ, the comparison is skipped and the flag stays true, so
                    // the seed is installed.
                    if (seedHtml.isFile() && htmlFile.isFile()
                            && seedHtml.length() == htmlFile.length()) {
                        try (InputStream seedIn = new BufferedInputStream(new FileInputStream(seedHtml), 8192);
                             InputStream localIn = new BufferedInputStream(new FileInputStream(htmlFile), 8192)) {
                            byte[] seedBuffer = new byte[16384];
                            byte[] localBuffer = new byte[16384];
                            compare:
                            while (true) {
                                int read = seedIn.read(seedBuffer);
                                // Reads that return different counts count as a difference,
                                // leaving the flag true.
                                if (read != localIn.read(localBuffer)) {
                                    break;
                                }
                                // Both streams ended together with every byte equal, so the
                                // installed copy is kept.
                                if (read < 0) {
                                    shipNewerAssetHtml = false;
                                    break;
                                }
                                for (int i = 0; i < read; i++) {
                                    if (seedBuffer[i] != localBuffer[i]) {
                                        break compare;
                                    }
                                }
                            }
                        } catch (IOException e) {
                            throw rethrowUnchecked(e);
                        }
                    }
                } else {
                    // Different version strings are compared as numbers. A seed "V12" against an
                    // installed "v9" gives 12 > 9, so the seed is installed. An installed "V12"
                    // against a seed "V9", or any string parseVersion rejects, keeps the installed
                    // file.
                    Integer seedNum = parseVersion(seedVersion);
                    Integer localNum = parseVersion(localExistingVersion);
                    if (seedNum != null && localNum != null && seedNum > localNum) {
                        shipNewerAssetHtml = true;
                    }
                }
            }
            if (shipNewerAssetHtml) {
                moveFile(seedHtml, htmlFile);
            } else {
                seedHtml.delete();
            }
        }

        // Each pair maps a path prefix to a handler built with webDir; the pairs are then wrapped
        // as P.b entries for the router.
        List<Pair<String, P.a_2>> handlers = new ArrayList<>();
        handlers.add(new Pair<>(LOCAL_PATH, new P.a_2(this, webDir)));
        List<P.b> routes = new ArrayList<>();
        for (Pair<String, P.a_2> entry : handlers) {
            routes.add(new P.b(entry.first, entry.second));
        }

        l_2 pathRouter = new l_2(7, routes);

        // JavaScript and DOM storage are on for the page, while file and content access, mixed
        // content, zoom and script-opened windows are off.
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);

        // Remote inspection of web contents is enabled only when the app is built debuggable.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // Page scripts reach this object under the global name AndroidBridge; onDestroy removes it
        // by the same name.
        webView.addJavascriptInterface(new AndroidBridge(userId), "AndroidBridge");

        webView.setWebViewClient(new LocalAssetWebViewClient(pathRouter, this));

        BackCallback backCallback = new BackCallback(this);
        g.a(this, backCallback);

        updateButton.setOnClickListener(new UpdateClickListener(this));

        // Start state: the overlay and loading texts are shown, the WebView stays hidden until
        // showWebView, and the status, progress bars and button are hidden.
        updateOverlay.setVisibility(View.VISIBLE);
        webView.setVisibility(View.INVISIBLE);
        updateTitle.setVisibility(View.VISIBLE);
        updateTitle.setText("应用加载中...");
        loadingBrand.setVisibility(View.VISIBLE);
        loadingSite.setVisibility(View.VISIBLE);
        updateStatus.setText("");
        updateStatus.setVisibility(View.GONE);
        checkProgress.setVisibility(View.GONE);
        downloadProgress.setVisibility(View.GONE);
        updateButton.setVisibility(View.GONE);
        // Cancels any earlier set and resets alpha and scale, so the new pulse starts from the
        // neutral look.
        if (runningAnimator != null) runningAnimator.cancel();
        updateTitle.setAlpha(1f);
        updateTitle.setScaleX(1f);
        updateTitle.setScaleY(1f);
        ObjectAnimator alpha = ObjectAnimator.ofFloat(
                updateTitle,
                View.ALPHA,
                0.45f,
                1f);
        // Each animator runs 780 ms one way and reverses forever, so one full pulse takes 1560 ms;
        // all three run together under one ease-in-out interpolator.
        alpha.setDuration(780);
        alpha.setRepeatCount(ObjectAnimator.INFINITE);
        alpha.setRepeatMode(ObjectAnimator.REVERSE);
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(
                updateTitle,
                View.SCALE_X,
                0.96f,
                1.04f);
        scaleX.setDuration(780);
        scaleX.setRepeatCount(ObjectAnimator.INFINITE);
        scaleX.setRepeatMode(ObjectAnimator.REVERSE);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(
                updateTitle,
                View.SCALE_Y,
                0.96f,
                1.04f);
        scaleY.setDuration(780);
        scaleY.setRepeatCount(ObjectAnimator.INFINITE);
        scaleY.setRepeatMode(ObjectAnimator.REVERSE);
        runningAnimator = new AnimatorSet();
        runningAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        runningAnimator.playTogether(alpha, scaleX, scaleY);
        runningAnimator.start();

        // Read again after the seed check, so it reflects the file now installed; a missing
        // version is passed on as an empty string.
        String localVersion = VersionReader.readBiteVersion(htmlFile);
        executor.execute(
                new BackgroundTask(localVersion != null ? localVersion : "", 1, this));
    }

    /**
     * Returns the stored id if it is exactly eight lowercase letters or digits. Otherwise,
     * including for null or uppercase values, it draws eight symbols from a 36-character alphabet
     * with SecureRandom, giving about 2.8 trillion possible ids, and saves the result with apply,
     * which writes asynchronously.
     */
    private static String getOrCreateUserId(SharedPreferences prefs) {
        Random random = new SecureRandom();
        String id = prefs.getString("user_id", null);
        if (id != null && Pattern.compile("^[0-9a-z]{8}$").matcher(id).matches()) {
            return id;
        }
        StringBuilder builder = new StringBuilder(8);
        for (int i = 0; i < 8; i++) {
            builder.append("0123456789abcdefghijklmnopqrstuvwxyz".charAt(random.nextInt(36)));
        }
        id = builder.toString();
        prefs.edit().putString("user_id", id).apply();
        return id;
    }

    /**
     * Creates the target's parent directory, then tries an atomic replacing move. If that throws
     * anything, for example on a file system that cannot move atomically, it retries as a plain
     * replacing move, and an IOException there is rethrown unchecked.
     */
    public static void moveFile(final File source, final File target) {
        File parent = target.getParentFile();
        if (parent != null) parent.mkdirs();
        try {
            Files.move(source.toPath(), target.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (Throwable ignored) {
            try {
                Files.move(source.toPath(), target.toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw rethrowUnchecked(e);
            }
        }
    }

    /**
     * Trims the input and accepts only V or v followed by ASCII digits: "  v42 " gives 42, while
     * "V1.2" or "42" gives null.
     */
    public static Integer parseVersion(String version) {
        Pattern versionPattern = Pattern.compile("^V(\\d+)$",
                Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        String normalized = StringsKt.trim(version).toString();
        Matcher m = versionPattern.matcher(normalized);
        if (!m.matches()) return null;
        Integer result = null;
        try {
            result = Integer.parseInt(m.group(1));
        } catch (NumberFormatException e) {
            // 溢出等情况下 result 保持 null
        }
        return result;
    }

    @Override
    public final void onDestroy() {
        // Stops the animation, detaches the bridge and destroys the WebView, then calls
        // shutdownNow, which interrupts a running task and drops queued ones, all before the
        // superclass call.
        if (runningAnimator != null) runningAnimator.cancel();
        webView.removeJavascriptInterface("AndroidBridge");
        webView.destroy();
        executor.shutdownNow();
        super.onDestroy();
    }

    /**
     * Touches views, so it must run on the main thread; the title is reset first so it is left at
     * its neutral look.
     */
    public final void showWebView() {
        resetTitleAnimation();
        updateOverlay.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
        webView.loadUrl("https://appassets.androidplatform.net" + LOCAL_PATH + "index.html");
    }

    /**
     * Cancelling leaves the title at whatever alpha and scale the pulse had reached, so they are
     * set back to 1; nulling the field makes later cancels no-ops.
     */
    public final void resetTitleAnimation() {
        if (runningAnimator != null) runningAnimator.cancel();
        runningAnimator = null;
        updateTitle.setAlpha(1f);
        updateTitle.setScaleX(1f);
        updateTitle.setScaleY(1f);
    }

    // Rethrows a checked exception without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // At each call site T is inferred as RuntimeException, so callers need no throws clause,
        // and the erased cast lets the checked exception propagate unchanged. The RuntimeException
        // return type lets callers write throw, although that throw never executes.
        throw (T) thrown;
    }
}
