package com.valtavik.goaplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

public class UpdateTest extends AppTestBase {
    private final Context context = RuntimeEnvironment.getApplication();
    private final UpdateService settings = new UpdateService(context);

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static File publicFile(MainActivity activity, String name) {
        return new File(activity.getFilesDir(), "public/" + name);
    }

    private static List<String> logs(String tag) {
        List<String> messages = new java.util.ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void firstStartStoresTheDefaultUrlAndLaterStartsKeepTheOneSet() {
        MainActivity.setDevMode(true);
        MainActivity first = start();
        assertEquals("https://updates.example/clientUpdator/my-update.zip", settings.getUpdateUrl());

        first.setUpdateUrl(url("/game/update.zip"));
        start();
        assertEquals(url("/game/update.zip"), settings.getUpdateUrl());
    }

    @Test
    public void downloadedContentIsLoadedAtStart() throws Exception {
        MainActivity.setDevMode(true);
        File index = new File(context.getFilesDir(), "public/index.html");
        index.getParentFile().mkdirs();
        Files.write(index.toPath(), text("<h1>saved</h1>"));

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        runUntil(() -> indexUrl(activity).equals(shadowOf(webView(activity)).getLastLoadedUrl()));
        assertEquals(indexUrl(activity), shadowOf(webView(activity)).getLastLoadedUrl());

        // The page moves on; leaving the app and coming back keeps where it is.
        webView(activity).loadUrl(indexUrl(activity) + "#level-2");
        controller.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(indexUrl(activity) + "#level-2", shadowOf(webView(activity)).getLastLoadedUrl());
    }

    @Test
    public void downloadCompletedReachesTheListenerOnTheMainThread() throws Exception {
        files.put("/app/update.zip", zip("index.html", "<h1>x</h1>"));
        answer.countDown();
        List<String> called = new CopyOnWriteArrayList<>();
        List<String> offMainThread = new CopyOnWriteArrayList<>();
        settings.setUpdateListener((UpdateService.UpdateListener) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {UpdateService.UpdateListener.class}, (proxy, method, args) -> {
                called.add(method.getName());
                if (!Looper.getMainLooper().isCurrentThread()) {
                    offMainThread.add(method.getName());
                }
                return null;
            }));

        settings.checkAndUpdate(url("/app/update.zip"));
        runUntil(() -> called.contains("onUpdateCompleted"));
        assertTrue(called.toString(), called.contains("onDownloadCompleted"));
        assertEquals(Collections.emptyList(), offMainThread);
    }

    @Test
    public void newerVersionIsDownloadedExtractedStoredAndLoadedWithProgressShown() throws Exception {
        files.put("/app/manifest.json", text("{\"version\":\"1.10.0\",\"zipUrl\":\"" + url("/cdn/site.zip") + "\"}"));
        files.put("/cdn/site.zip", zip("index.html", "<h1>new</h1>", "js/app.js", "start()"));
        settings.setUpdateUrl(url("/app/update.zip"));
        context.getSharedPreferences("UpdatePrefs", Context.MODE_PRIVATE).edit()
            .putString("current_version", "1.9.0").apply();

        MainActivity activity = start();
        List<String> seen = watchStatus(activity);
        // A fresh start checks from onStart and from onResume, and both find the old version.
        runUntil(() -> Collections.frequency(seen, "Update complete!") == 2);
        advance(1000);

        assertEquals(Arrays.asList("/app/manifest.json", "/app/manifest.json", "/cdn/site.zip", "/cdn/site.zip"), requests);
        assertEquals("<h1>new</h1>", read(publicFile(activity, "index.html")));
        assertEquals("start()", read(publicFile(activity, "js/app.js")));
        assertEquals("1.10.0", settings.getCurrentVersion());
        assertEquals("Checking for updates...", seen.get(0));
        assertTrue(seen.toString(), seen.containsAll(Arrays.asList(
            "Downloading update... 100%", "Download complete", "Installing update...")));
        assertEquals(100, ((ProgressBar) overlayView(activity, R.id.downloadProgressBar)).getProgress());
        assertEquals(100, ((ProgressBar) overlayView(activity, R.id.extractionProgressBar)).getProgress());
        assertEquals(View.GONE, overlay(activity).getVisibility());
        assertEquals(indexUrl(activity), shadowOf(webView(activity)).getLastLoadedUrl());
    }

    @Test
    public void versionThatIsNotNewerDownloadsNothing() throws Exception {
        files.put("/app/manifest.json", text("{\"version\":\"1.9.0\"}"));
        files.put("/app/update.zip", zip("index.html", "<h1>old</h1>"));
        settings.setUpdateUrl(url("/app/update.zip"));
        // Compared by number, 1.9.0 is older than 1.10.0 (by text it would be newer).
        context.getSharedPreferences("UpdatePrefs", Context.MODE_PRIVATE).edit()
            .putString("current_version", "1.10.0").apply();

        MainActivity activity = start();
        List<String> seen = watchStatus(activity);
        runUntil(() -> Collections.frequency(logs("UpdateService"), "App is up to date") == 2);

        assertEquals(Arrays.asList("/app/manifest.json", "/app/manifest.json"), requests);
        assertTrue(seen.isEmpty());
        assertFalse(publicFile(activity, "index.html").exists());
        assertEquals("1.10.0", settings.getCurrentVersion());
    }

    @Test
    public void withoutManifestTheZipIsInstalledAndTheVersionKept() throws Exception {
        files.put("/app/update.zip", zip("index.html", "<h1>direct</h1>"));
        settings.setUpdateUrl(url("/app/update.zip"));

        MainActivity activity = start();
        List<String> seen = watchStatus(activity);
        runUntil(() -> Collections.frequency(seen, "Update complete!") == 2);

        assertEquals("<h1>direct</h1>", read(publicFile(activity, "index.html")));
        assertEquals("0.0.0", settings.getCurrentVersion());
    }

    @Test
    public void appUpdateOpensTheApkUrlOrReportsThatItIsMissing() throws Exception {
        files.put("/app/manifest.json", text("{\"updateapp\":true,\"apkurl\":\"" + url("/app/game.apk") + "\"}"));
        settings.setUpdateUrl(url("/app/update.zip"));
        MainActivity activity = start();
        watchStatus(activity);
        runUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url("/app/game.apk"), intent.getDataString());
        assertFalse(requests.contains("/app/update.zip"));

        files.put("/app/manifest.json", text("{\"updateapp\":true}"));
        activity.triggerUpdate(url("/app/update.zip"));
        TextView message = overlayView(activity, R.id.updateMessage);
        runUntil(() -> message.getText().toString().contains("APK URL not provided"));
        assertEquals("Update failed", ((TextView) overlayView(activity, R.id.updateStatus)).getText().toString());
        assertFalse(requests.contains("/app/update.zip"));
    }

    @Test
    public void httpErrorOrAnEntryOutsidePublicEndsInUpdateFailed() throws Exception {
        files.put("/app/manifest.json", text("{\"version\":\"2.0.0\"}"));
        settings.setUpdateUrl(url("/app/update.zip"));
        MainActivity activity = start();
        List<String> seen = watchStatus(activity);
        runUntil(() -> Collections.frequency(seen, "Update failed") == 2);
        TextView message = overlayView(activity, R.id.updateMessage);
        assertTrue(message.getText().toString().contains("Server returned HTTP 404"));
        advance(3500);
        assertEquals(View.GONE, overlay(activity).getVisibility());

        files.put("/app/update.zip", zip("index.html", "<h1>new</h1>", "../escaped.html", "<h1>out</h1>"));
        activity.triggerUpdate(url("/app/update.zip"));
        runUntil(() -> Collections.frequency(seen, "Update failed") == 3);
        assertTrue(message.getText().toString().contains("Invalid zip entry: ../escaped.html"));
        assertFalse(new File(activity.getFilesDir(), "escaped.html").exists());
        assertEquals("0.0.0", settings.getCurrentVersion());
    }

    @Test
    public void devModeStopsChecksWhileTriggerUpdateStillRuns() throws Exception {
        files.put("/t/manifest.json", text("{\"version\":\"3.0.0\"}"));
        files.put("/t/update.zip", zip("index.html", "<h1>triggered</h1>"));
        settings.setUpdateUrl(url("/app/update.zip"));
        MainActivity.setDevMode(true);

        MainActivity activity = start();
        List<String> seen = watchStatus(activity);
        assertTrue(requests.isEmpty());

        activity.triggerUpdate(url("/t/update.zip"));
        runUntil(() -> seen.contains("Update complete!"));
        advance(1000);
        assertEquals(Arrays.asList("/t/manifest.json", "/t/update.zip"), requests);
        assertEquals("3.0.0", settings.getCurrentVersion());
        assertEquals(indexUrl(activity), shadowOf(webView(activity)).getLastLoadedUrl());
    }
}
