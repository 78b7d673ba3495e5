package com.valtavik.goaplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.junit.Test;

public class MainActivityTest extends AppTestBase {
    @Test
    public void startsLandscapeFullScreenWithWebViewSetUpAndOverlayHidden() throws Exception {
        MainActivity.setDevMode(true);
        MainActivity activity = start();
        runUntil(() -> overlay(activity) != null);

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        int fullScreen = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        assertEquals(fullScreen, activity.getWindow().getAttributes().flags & fullScreen);
        activity.getWindow().clearFlags(fullScreen);
        activity.onWindowFocusChanged(true);
        assertEquals(fullScreen, activity.getWindow().getAttributes().flags & fullScreen);

        WebView webView = webView(activity);
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getAllowFileAccess());
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertNotNull(shadowOf(webView).getJavascriptInterface("AndroidExitApp"));

        View overlay = overlay(activity);
        assertEquals(View.GONE, overlay.getVisibility());
        assertNotNull(overlay.findViewById(R.id.downloadProgressBar));
    }
}
