package com.valtavik.goaplay;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The host's part of start.sh, left out of the normal test run: points the app's update URL at the
 * ZIP given as -Dupdate.url, starts MainActivity and prints what a person would see until the
 * update has ended (60 s at most).
 */
public class AppLauncher extends AppTestBase {
    private long lastChange;

    private void show(String what) {
        System.out.println(">>> " + what);
        lastChange = System.currentTimeMillis();
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        UpdateService settings = new UpdateService(RuntimeEnvironment.getApplication());
        settings.setUpdateUrl(System.getProperty("update.url"));
        // On a device the window is drawn long before the update server answers the check of
        // onResume; here the window is shown first, so that the overlay the app posts is there.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().postCreate(null)
            .visible().resume().get();
        View overlay = overlay(activity);
        onText(overlayView(activity, R.id.updateStatus), text -> show("status: " + text));
        onText(overlayView(activity, R.id.updateMessage), text -> show("message: " + text));
        String url = null;
        lastChange = System.currentTimeMillis();
        long end = lastChange + 60_000;
        while (System.currentTimeMillis() < end
                && (overlay.getVisibility() == View.VISIBLE || System.currentTimeMillis() - lastChange < 3000)) {
            advance(50);
            Thread.sleep(50);
            String loaded = shadowOf(webView(activity)).getLastLoadedUrl();
            if (loaded != null && !loaded.equals(url)) {
                url = loaded;
                show("WebView loads " + url);
            }
        }
        show("overlay " + (overlay.getVisibility() == View.VISIBLE ? "shown" : "hidden")
            + ", stored version " + settings.getCurrentVersion());
    }
}
