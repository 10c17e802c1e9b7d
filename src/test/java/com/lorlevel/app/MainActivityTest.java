/*
 * Robolectric tests for MainActivity and the bridge, client, back and insets handlers it wires up.
 * Each test gets a freshly launched activity whose update check runs on its executor, so tests
 * call finishUpdate before reading what a check changed. Update checks reach a local HttpServer on
 * the port of update_url, which serves whatever bytes the test puts in served. WebView requests
 * are driven through the client the activity installed, using a proxy request.
 */
package com.lorlevel.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Insets;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String LOCAL = "https://appassets.androidplatform.net/local/";
    private static final String BUNDLED = "src/main/assets/index.html";

    /**
     * JUnit builds a new instance per test, so every test starts with a launched activity whose
     * update check is already queued; page keeps that activity's htmlFile even after activity is
     * reassigned.
     */
    private MainActivity activity = launch();
    private final File page = activity.htmlFile;
    /**
     * Written by the test thread and read by the server's handler thread, so it is volatile.
     */
    private volatile byte[] served;
    private HttpServer server;

    @After
    public void stopServer() {
        // Stopping with no delay frees the port, which the next test's server binds again.
        if (server != null) server.stop(0);
    }

    // Serves `served` on the setting's port, or 404 while it is null.
    private void startServer() throws Exception {
        // Using the port from update_url makes BackgroundTask's requests reach this server.
        int port = new URL(activity.getString(R.string.update_url)).getPort();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            byte[] body = served;
            // A length of -1 tells HttpServer there is no body, so the 404 carries none.
            exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    private static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    // Waits for the update checks queued so far, then runs what they posted to the main thread.
    private void finishUpdate() throws Exception {
        activity.executor.submit(() -> { }).get();
        // Idling the main looper runs the Runnables the task posted through mainHandler, such as
        // showWebView or the failure UI.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String storedId() {
        return activity.getSharedPreferences("lorlevel_native", 0).getString("user_id", null);
    }

    private static String meta(String version) {
        return "<meta name=\"bite-version\" content=\"" + version + "\">";
    }

    private static byte[] read(String path) throws Exception {
        return Files.readAllBytes(new File(path).toPath());
    }

    private WebResourceResponse request(String url) {
        // Every method of the proxy returns the parsed Uri; the client only calls getUrl, so
        // nothing else is needed.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(
                WebResourceRequest.class.getClassLoader(), new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> Uri.parse(url));
        return shadowOf(activity.webView).getWebViewClient().shouldInterceptRequest(activity.webView, request);
    }

    @Test
    public void launchShowsPulsingOverlayKeepsValidUserIdAndDestroys() throws Exception {
        // Only onCreate: what the update check posts to the main thread has not run yet.
        var controller = Robolectric.buildActivity(MainActivity.class).create();
        activity = controller.get();
        assertEquals(View.VISIBLE, activity.updateOverlay.getVisibility());
        assertEquals(View.INVISIBLE, activity.webView.getVisibility());
        assertEquals("应用加载中...", activity.updateTitle.getText().toString());
        assertTrue(activity.runningAnimator.isStarted());
        // A fresh id is eight digits or lowercase letters, and it is both stored and handed to the
        // activity.
        assertTrue(storedId().matches("[0-9a-z]{8}"));
        assertEquals(storedId(), activity.userId);
        controller.destroy();

        activity.getSharedPreferences("lorlevel_native", 0).edit().putString("user_id", "ABCDEFGH").commit();
        // ABCDEFGH is not kept: launching replaces it, and the next launch keeps the id that
        // launch stored.
        assertNotEquals("ABCDEFGH", launch().userId);
        assertEquals(launch().userId, storedId());
    }

    @Test
    public void seedingReplacesOlderOrDifferingPagesAndKeepsNewerOrUnparsableOnes() throws Exception {
        assertArrayEquals(read(BUNDLED), read(page.getPath()));
        // The local page, and whether the bundled V1 page replaces it.
        Object[][] cases = {{"", true}, {"<p>", true}, {meta("V0"), true}, {meta("V1"), true},
                {meta("V2"), false}, {meta("beta"), false}};
        // Each case overwrites the local page and relaunches; for example, V0 is below V1 and a
        // page without a marker gets replaced, while V2 and the unparsable beta stay.
        for (Object[] c : cases) {
            String local = (String) c[0];
            Files.writeString(page.toPath(), local);
            launch();
            assertArrayEquals(local, (boolean) c[1] ? read(BUNDLED) : local.getBytes(), read(page.getPath()));
        }
    }

    @Test
    public void clientServesFilesUnderWebFolder() throws Exception {
        // The MIME type comes from the file name, so .html gives text/html and .txt gives
        // text/plain.
        assertEquals("text/html", request(LOCAL + "index.html").getMimeType());
        assertArrayEquals(read(page.getPath()), request(LOCAL + "index.html").getData().readAllBytes());
        Files.write(new File(page.getParentFile(), "a.txt").toPath(), new byte[] {42});
        assertEquals("text/plain", request(LOCAL + "a.txt").getMimeType());
        assertArrayEquals(new byte[] {42}, request(LOCAL + "a.txt").getData().readAllBytes());
    }

    @Test
    public void clientAnswersNothingOutsideWebFolder() throws Exception {
        Files.write(new File(activity.getFilesDir(), "secret.txt").toPath(), new byte[] {1});
        // A missing file, a path climbing out of the web folder, another host, plain http and a
        // path outside /local/ each get null.
        for (String url : new String[] {LOCAL + "missing.html", LOCAL + "../secret.txt",
                "https://example.org/local/index.html", "http://appassets.androidplatform.net/local/index.html",
                "https://appassets.androidplatform.net/other/index.html"}) {
            assertNull(url, request(url));
        }
    }

    @Test
    public void bridgeGivesThePageTheStoredUserId() {
        Object bridge = shadowOf(activity.webView).getJavascriptInterface("AndroidBridge");
        assertEquals(storedId(), ((AndroidBridge) bridge).getUserId());
    }

    @Test
    public void newerServerPageReplacesLocalPageAndIsShown() throws Exception {
        // Draining the check from the field's launch first, which fails with no server running,
        // keeps it from interleaving with the new launch's check.
        finishUpdate();
        served = read("stubs/update-server/index.html");
        startServer();
        activity = launch();
        finishUpdate();
        assertArrayEquals(served, read(page.getPath()));
        assertEquals(View.GONE, activity.updateOverlay.getVisibility());
        assertEquals(View.VISIBLE, activity.webView.getVisibility());
        assertEquals(LOCAL + "index.html", shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void failedCheckShowsRetryWhichChecksAgain() throws Exception {
        // No server is running yet, so the first check fails to connect and the retry UI appears.
        finishUpdate();
        assertEquals(View.VISIBLE, activity.updateStatus.getVisibility());
        assertEquals(View.VISIBLE, activity.updateButton.getVisibility());
        // With served still null the server answers 404, which the task reports in the status
        // text.
        startServer();
        activity.updateButton.performClick();
        finishUpdate();
        assertTrue(activity.updateStatus.getText().toString().contains("404"));
        assertNull(shadowOf(activity.webView).getLastLoadedUrl());

        // A page of the same version leaves the local one in place, and it is shown.
        served = meta("V1").getBytes();
        activity.updateButton.performClick();
        finishUpdate();
        // V1 is not above the bundled V1, so the download is deleted, yet showWebView is still
        // posted.
        assertArrayEquals(read(BUNDLED), read(page.getPath()));
        assertEquals(LOCAL + "index.html", shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void backGoesThroughWebViewHistoryBeforeFinishing() {
        shadowOf(activity.webView).setCanGoBack(true);
        // With history available, back goes through the WebView once and the activity keeps
        // running.
        activity.onBackPressed();
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(activity.webView).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void systemBarInsetsBecomeRootPadding() {
        View root = activity.findViewById(R.id.app_root);
        // Insets.of takes left, top, right and bottom, so each side's padding must match its own
        // value.
        root.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(1, 2, 3, 4)).build());
        assertArrayEquals(new int[] {1, 2, 3, 4}, new int[] {root.getPaddingLeft(), root.getPaddingTop(),
                root.getPaddingRight(), root.getPaddingBottom()});
    }
}
