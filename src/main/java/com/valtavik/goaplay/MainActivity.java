/*
 * Hosts the app's Capacitor WebView, points it at downloaded web content when present, and runs an
 * update cycle whose progress appears in a full-screen overlay. onCreate configures the WebView
 * and registers a listener on an UpdateService, and it queues the overlay's creation for later on
 * the UI thread. onStart loads files-dir public/index.html at most once per activity instance,
 * then checks for updates; onResume checks again. Each listener callback moves to the UI thread
 * and updates view fields that are looked up lazily. When an update completes, the overlay fades
 * out and reloadWebView loads the new index. Page JavaScript can also close the app through an
 * injected AndroidExitApp object.
 */
package com.valtavik.goaplay;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.view.WindowCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;

import java.io.File;

public class MainActivity extends BridgeActivity {
    private static final String TAG = "MainActivity";
    // Default update URL - ZIP file
    private static final String DEFAULT_UPDATE_URL = "https://updates.example/clientUpdator/my-update.zip";
    /**
     * Created in onCreate. checkForUpdates, setUpdateUrl and triggerUpdate dereference it without
     * a null check, so none of them may run before onCreate.
     */
    private UpdateService updateService;
    /**
     * Set by createUpdateOverlay inside the decor-view post, or found by initializeUpdateUI.
     * Listener callbacks can arrive before that post has run, which is why every view access in
     * this class is null-checked.
     */
    private FrameLayout updateOverlay;
    /**
     * This and the following view fields are looked up inside the overlay by initializeUpdateUI,
     * and only while they are still null. Once a field is found it keeps that view.
     */
    private ProgressBar downloadProgressBar;
    private ProgressBar extractionProgressBar;
    private TextView downloadProgressText;
    private TextView extractionProgressText;
    private TextView updateStatus;
    private TextView updateTitle;
    private TextView updateMessage;
    private TextView downloadLabel;
    private TextView extractionLabel;
    private ViewGroup extractionContainer; // For animating visibility
    
    // Set once downloaded content is loaded, so a later onStart keeps the running page
    private boolean downloadedContentLoaded = false;
    
    // Dev mode flag - set to true to disable update checks
    private static boolean isDev = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Capacitor builds the bridge and its plugin list inside BridgeActivity.onCreate, so the
        // plugin must be registered before the super call.
        registerPlugin(AppUpdatePlugin.class);
        super.onCreate(savedInstanceState);
        
        // Lock to landscape orientation
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        
        // Enable full screen
        enableFullScreen();
        
        Log.d(TAG, "Debug build detected - Dev mode enabled by default");
        
        // Configure WebView to allow local file access
        Bridge bridge = getBridge();
        // If the bridge or its WebView is not ready yet, none of these settings or the exit
        // interface are applied here. onStart tries the interface again.
        if (bridge != null && bridge.getWebView() != null) {
            WebView webView = bridge.getWebView();
            WebSettings webSettings = webView.getSettings();
            webSettings.setAllowFileAccess(true);
            webSettings.setAllowContentAccess(true);
            webSettings.setAllowFileAccessFromFileURLs(true);
            webSettings.setAllowUniversalAccessFromFileURLs(false);
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            
            // Add JavaScript interface for app exit functionality
            setupExitAppInterface(webView);
            
            // Also inject the interface via JavaScript to ensure it's available
            webView.evaluateJavascript(
                "window.AndroidExitAppAvailable = true; console.log('AndroidExitApp interface ready');",
                null
            );
        }
        
        // Create update overlay programmatically (before initialize to avoid null)
        // Use post to ensure DecorView is ready
        getWindow().getDecorView().post(() -> {
            // The overlay must exist before initializeUpdateUI runs, because the lookup searches
            // inside it. The post delays both calls until after onCreate returns.
            createUpdateOverlay();
            initializeUpdateUI();
        });
        
        // Initialize update service
        updateService = new UpdateService(this);
        
        // Set default update URL if not already set
        String existingUrl = updateService.getUpdateUrl();
        // A URL stored earlier through setUpdateUrl takes precedence. The default is written only
        // when the stored value is null or empty.
        if (existingUrl == null || existingUrl.isEmpty()) {
            updateService.setUpdateUrl(DEFAULT_UPDATE_URL);
            Log.d(TAG, "Using default update URL: " + DEFAULT_UPDATE_URL);
        }

        // Setup update listener
        updateService.setUpdateListener(new UpdateService.UpdateListener() {
            // Every callback below moves to the UI thread with runOnUiThread before it touches
            // views. onUpdateStarted resets both progress sections to 0 and shows only the
            // download section.
            @Override
            public void onUpdateStarted() {
                Log.d(TAG, "Update started - showing UI");
                runOnUiThread(() -> {
                    // Ensure UI is initialized
                    ensureUIInitialized();
                    
                    // showUpdateUI makes every descendant visible, including the extraction
                    // section. That is why the extraction container is hidden again further down,
                    // after this call; reversing the order would show both sections.
                    showUpdateUI();
                    
                    // Initialize UI state - show download section, hide extraction
                    if (updateStatus != null) {
                        updateStatus.setText("Checking for updates...");
                        updateStatus.setVisibility(View.VISIBLE);
                    }
                    if (updateTitle != null) {
                        updateTitle.setVisibility(View.VISIBLE);
                    }
                    if (downloadProgressBar != null) {
                        downloadProgressBar.setProgress(0);
                        downloadProgressBar.setVisibility(View.VISIBLE);
                    }
                    if (downloadProgressText != null) {
                        downloadProgressText.setText("0%");
                        downloadProgressText.setVisibility(View.VISIBLE);
                    }
                    if (downloadLabel != null) {
                        downloadLabel.setVisibility(View.VISIBLE);
                    }
                    // Initially hide extraction section
                    if (extractionProgressBar != null) {
                        extractionProgressBar.setProgress(0);
                    }
                    if (extractionProgressText != null) {
                        extractionProgressText.setText("0%");
                    }
                    // The extraction section stays GONE until onDownloadCompleted shows it.
                    if (extractionContainer != null) {
                        extractionContainer.setVisibility(View.GONE);
                    }
                    if (updateMessage != null) {
                        updateMessage.setText("Preparing to download update...");
                        updateMessage.setVisibility(View.VISIBLE);
                    }
                    
                    Log.d(TAG, "Update UI should now be visible - status=" + (updateStatus != null) + ", progressBar=" + (downloadProgressBar != null));
                });
            }

            @Override
            public void onDownloadProgress(int progress) {
                runOnUiThread(() -> {
                    // Ensure UI is initialized
                    ensureUIInitialized();
                    
                    // Show UI if not already visible (safety check)
                    if (updateOverlay == null || updateOverlay.getVisibility() != View.VISIBLE) {
                        // This re-shows the overlay if onUpdateStarted's show did not take effect,
                        // for example because the overlay did not exist yet, or if the overlay was
                        // hidden in the meantime.
                        showUpdateUI();
                    }
                    
                    if (downloadProgressBar != null) {
                        // The value is passed through unchanged, and ProgressBar clamps it to
                        // 0..max. For example, 42 gives bar 42, text "42%" and status "Downloading
                        // update... 42%".
                        downloadProgressBar.setProgress(progress);
                        downloadProgressBar.setVisibility(View.VISIBLE); // Ensure visible
                    }
                    if (downloadProgressText != null) {
                        downloadProgressText.setText(progress + "%");
                        downloadProgressText.setVisibility(View.VISIBLE); // Ensure visible
                    }
                    if (updateStatus != null) {
                        updateStatus.setText("Downloading update... " + progress + "%");
                    }
                    if (updateMessage != null) {
                        updateMessage.setText("Please wait while we download the latest version");
                    }
                    
                    Log.d(TAG, "Download progress: " + progress + "%");
                });
            }

            @Override
            public void onDownloadCompleted() {
                runOnUiThread(() -> {
                    // Ensure UI is initialized
                    ensureUIInitialized();
                    
                    // Download complete - show extraction section
                    if (downloadProgressBar != null) {
                        downloadProgressBar.setProgress(100);
                    }
                    if (downloadProgressText != null) {
                        downloadProgressText.setText("100%");
                    }
                    if (updateStatus != null) {
                        updateStatus.setText("Download complete");
                    }
                    // Now show extraction section
                    if (extractionContainer != null) {
                        // The container becomes visible first, and then animateViewIn slides it in
                        // from alpha 0, 20 px below its resting position.
                        extractionContainer.setVisibility(View.VISIBLE);
                        animateViewIn(extractionContainer);
                    }
                });
            }

            @Override
            public void onExtractionProgress(int progress) {
                runOnUiThread(() -> {
                    // Ensure UI is initialized
                    ensureUIInitialized();
                    
                    if (extractionProgressBar != null) {
                        extractionProgressBar.setProgress(progress);
                    }
                    if (extractionProgressText != null) {
                        extractionProgressText.setText(progress + "%");
                    }
                    if (updateStatus != null) {
                        updateStatus.setText("Installing update...");
                    }
                    if (updateMessage != null) {
                        updateMessage.setText("Extracting and installing new files");
                    }
                });
            }

            @Override
            public void onUpdateCompleted() {
                Log.d(TAG, "Update completed, reloading WebView");
                runOnUiThread(() -> {
                    // Ensure UI is initialized
                    ensureUIInitialized();
                    
                    if (extractionProgressBar != null) {
                        extractionProgressBar.setProgress(100);
                    }
                    if (extractionProgressText != null) {
                        extractionProgressText.setText("100%");
                    }
                    if (updateStatus != null) {
                        updateStatus.setText("Update complete!");
                    }
                    if (updateMessage != null) {
                        updateMessage.setText("Loading new content...");
                    }
                    
                    // Small delay to show completion
                    new Handler().postDelayed(() -> {
                        // The Handler here is bound to the UI looper, because this lambda runs on
                        // the UI thread. Timing trace: 500 ms hold, then a 300 ms fade, then
                        // reloadWebView waits a further 200 ms. New content therefore starts
                        // loading about one second after onUpdateCompleted.
                        hideUpdateUI(() -> {
                            reloadWebView();
                        });
                    }, 500);
                });
            }

            @Override
            public void onUpdateError(String error) {
                Log.e(TAG, "Update error: " + error);
                runOnUiThread(() -> {
                    // Ensure UI is initialized
                    ensureUIInitialized();
                    
                    if (updateStatus != null) {
                        updateStatus.setText("Update failed");
                    }
                    if (updateMessage != null) {
                        updateMessage.setText("Error: " + error + "\nPlease try again later");
                    }
                    // Hide UI after 3 seconds
                    new Handler().postDelayed(() -> {
                        // After an error the overlay fades out with no follow-up action, so the
                        // WebView keeps the page it already shows.
                        hideUpdateUI(null);
                    }, 3000);
                });
            }
        });
    }
    
    /**
     * Called from onCreate and again from onStart. Objects added this way become visible to page
     * JavaScript only from the next page load, so the load in onStart's post exposes the
     * interface. Any exception is logged and the app continues without the interface.
     */
    private void setupExitAppInterface(WebView webView) {
        try {
            // Add JavaScript interface for app exit
            webView.addJavascriptInterface(new Object() {
                // Only methods with this annotation are callable from JavaScript. The call arrives
                // on a WebView thread rather than the UI thread; exitApp handles this by posting
                // its work with runOnUiThread.
                @JavascriptInterface
                public void exitApp() {
                    Log.d(TAG, "AndroidExitApp.exitApp() called from JavaScript");
                    // Call the exitApp method of the activity
                    MainActivity.this.exitApp();
                }
            }, "AndroidExitApp");
            Log.d(TAG, "AndroidExitApp interface added successfully");
        } catch (Exception e) {
            Log.e(TAG, "Error adding JavaScript interface: " + e.getMessage(), e);
        }
    }

    @Override
    public void onStart() {
        // onStart runs on every return to the foreground, so everything below runs each time the
        // activity becomes visible again.
        super.onStart();
        
        // Ensure UI is initialized when activity starts
        ensureUIInitialized();
        
        // Wait for WebView to be ready, then load content and check for updates
        Bridge bridge = getBridge();
        // Without a WebView there is nothing to load, so only the update check runs.
        if (bridge != null && bridge.getWebView() != null) {
            WebView webView = bridge.getWebView();
            
            // Ensure JavaScript interface is set up
            setupExitAppInterface(webView);
            
            // Posting to the WebView delays the load and the update check until the WebView's
            // queued work has run.
            webView.post(() -> {
                // Load downloaded content if available
                File publicDir = new File(getFilesDir(), "public");
                File indexPath = new File(publicDir, "index.html");
                
                // The same files-dir path public/index.html is tested here, in loadWebContent and
                // in reloadWebView. All three must name the same file. When the file is absent, or
                // was already loaded (the user returns to the app), nothing is loaded and the
                // WebView keeps its current page.
                if (indexPath.exists() && !downloadedContentLoaded) {
                    String localUrl = "file://" + indexPath.getAbsolutePath();
                    Log.d(TAG, "Loading downloaded content from: " + localUrl);
                    webView.getSettings().setAllowFileAccess(true);
                    webView.getSettings().setAllowContentAccess(true);
                    webView.loadUrl(localUrl);
                    // Later onStart calls see this flag and leave the running page alone instead
                    // of reloading it. reloadWebView sets the same flag.
                    downloadedContentLoaded = true;
                } else {
                    // The update check below runs in both branches, after any load has been
                    // started.
                    Log.d(TAG, "No downloaded content to load, WebView keeps its current page");
                }
                
                // Then check for updates
                checkForUpdates();
            });
        } else {
            // If bridge is not ready, just check for updates
            checkForUpdates();
        }
    }

    /**
     * On a normal start, onResume's check runs before the check posted by onStart. UpdateService
     * therefore receives two checkAndUpdate calls close together.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Check for updates when app resumes
        checkForUpdates();
    }

    /**
     * Skips the check when dev mode is set, or when no update URL is stored. Otherwise the service
     * does the fetching and reports progress through the listener registered in onCreate.
     */
    private void checkForUpdates() {
        // Skip update check in dev mode
        if (isDev) {
            Log.d(TAG, "Dev mode enabled - skipping update check");
            return;
        }
        
        // The URL is read from the service on every call, so a setUpdateUrl made later is picked
        // up by the next check.
        String updateUrl = updateService.getUpdateUrl();
        if (updateUrl != null && !updateUrl.isEmpty()) {
            updateService.checkAndUpdate();
        }
    }

    /**
     * isDev is static, so the flag applies to every instance and lasts for the life of the
     * process. It affects only checks that start after this call.
     */
    public static void setDevMode(boolean dev) {
        isDev = dev;
        Log.d(TAG, "Dev mode set to: " + dev);
    }

    /**
     * Delegates to the service. A check already running keeps the URL it started with.
     */
    public void setUpdateUrl(String url) {
        updateService.setUpdateUrl(url);
    }

    /**
     * Starts a check against the given URL through the service's overload. Progress reaches the
     * same listener as a normal check.
     */
    public void triggerUpdate(String url) {
        updateService.checkAndUpdate(url);
    }
    
    /**
     * Unlike onStart, this neither reads nor sets downloadedContentLoaded. It loads whenever the
     * index file exists, and also sets both file-URL access flags.
     */
    private void loadWebContent() {
        // Load downloaded content from file system if available
        Bridge bridge = getBridge();
        if (bridge != null) {
            WebView webView = bridge.getWebView();
            if (webView != null) {
                File publicDir = new File(getFilesDir(), "public");
                File indexPath = new File(publicDir, "index.html");
                
                // When the file is missing, nothing is loaded and the WebView keeps whatever page
                // it has.
                if (indexPath.exists()) {
                    String localUrl = "file://" + indexPath.getAbsolutePath();
                    Log.d(TAG, "Loading from downloaded content: " + localUrl);
                    
                    // Ensure file access is enabled
                    webView.getSettings().setAllowFileAccess(true);
                    webView.getSettings().setAllowContentAccess(true);
                    webView.getSettings().setAllowFileAccessFromFileURLs(true);
                    webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
                    
                    webView.loadUrl(localUrl);
                } else {
                    Log.d(TAG, "No downloaded content found, WebView will load default content");
                }
            }
        }
    }
    
    /**
     * Builds the overlay from a layout and adds it to the decor view's root, so it covers the
     * whole window including the Capacitor content. It runs only once, while updateOverlay is
     * null. Any failure is logged and leaves the field null.
     */
    private void createUpdateOverlay() {
        if (updateOverlay == null) {
            try {
                // Find the root view of the DecorView
                View rootView = getWindow().getDecorView().getRootView();
                if (rootView instanceof ViewGroup) {
                    // The inflated layout's root must be a FrameLayout. Any other root type throws
                    // here, and the catch below leaves the overlay unset.
                    ViewGroup rootViewGroup = (ViewGroup) rootView;
                    
                    // Inflate the overlay layout
                    updateOverlay = (FrameLayout) getLayoutInflater().inflate(R.layout.update_progress_overlay, rootViewGroup, false);
                    
                    // Set ID
                    updateOverlay.setId(R.id.updateOverlayContainer);
                    
                    // Set layout params to match parent
                    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    );
                    // Replaces the parent-derived params with plain MATCH_PARENT in both
                    // directions, so the overlay fills the root view.
                    updateOverlay.setLayoutParams(params);
                    
                    // Hide initially - will be set to VISIBLE when update starts
                    updateOverlay.setVisibility(View.GONE);
                    // Clickable and focusable make the overlay consume touches while it is
                    // visible, so taps do not reach the WebView underneath.
                    updateOverlay.setClickable(true);
                    updateOverlay.setFocusable(true);
                    
                    // Ensure it's on top with high elevation
                    updateOverlay.setElevation(1000f);
                    
                    // Add to root view - this ensures it's above everything
                    rootViewGroup.addView(updateOverlay);
                    // The overlay is added as the last child and given elevation 1000, so it draws
                    // above its siblings.
                    Log.d(TAG, "Created update overlay programmatically, children: " + updateOverlay.getChildCount());
                }
            } catch (Exception e) {
                Log.e(TAG, "Error creating overlay: " + e.getMessage(), e);
            }
        }
    }
    
    /**
     * Fills the overlay and view fields. If createUpdateOverlay has not set the overlay, it falls
     * back to searching the activity for either overlay id. Fields already set are never replaced,
     * so repeated calls are cheap and harmless.
     */
    private void initializeUpdateUI() {
        // Try to find by ID first (if overlay is in XML)
        if (updateOverlay == null) {
            // Returns null unless some layout in the activity already contains a view with this
            // id.
            updateOverlay = findViewById(R.id.updateOverlayContainer);
            if (updateOverlay == null) {
                // Try alternative ID
                updateOverlay = findViewById(R.id.updateOverlay);
            }
        }
        
        // If no overlay was found, every view field stays null and the callbacks' null checks turn
        // their updates into no-ops.
        if (updateOverlay != null) {
            // Get all views from overlay
            if (downloadProgressBar == null) {
                downloadProgressBar = updateOverlay.findViewById(R.id.downloadProgressBar);
                Log.d(TAG, "downloadProgressBar: " + (downloadProgressBar != null ? "found" : "null"));
            }
            if (extractionProgressBar == null) {
                extractionProgressBar = updateOverlay.findViewById(R.id.extractionProgressBar);
                Log.d(TAG, "extractionProgressBar: " + (extractionProgressBar != null ? "found" : "null"));
            }
            if (downloadProgressText == null) {
                downloadProgressText = updateOverlay.findViewById(R.id.downloadProgressText);
                Log.d(TAG, "downloadProgressText: " + (downloadProgressText != null ? "found" : "null"));
            }
            if (extractionProgressText == null) {
                extractionProgressText = updateOverlay.findViewById(R.id.extractionProgressText);
            }
            if (updateStatus == null) {
                updateStatus = updateOverlay.findViewById(R.id.updateStatus);
                Log.d(TAG, "updateStatus: " + (updateStatus != null ? "found" : "null"));
            }
            if (updateTitle == null) {
                updateTitle = updateOverlay.findViewById(R.id.updateTitle);
            }
            if (updateMessage == null) {
                updateMessage = updateOverlay.findViewById(R.id.updateMessage);
            }
            if (downloadLabel == null) {
                downloadLabel = updateOverlay.findViewById(R.id.downloadLabel);
            }
            if (extractionLabel == null) {
                extractionLabel = updateOverlay.findViewById(R.id.extractionLabel);
            }
            if (extractionContainer == null) {
                extractionContainer = updateOverlay.findViewById(R.id.extractionContainer);
            }
            
            Log.d(TAG, "UI initialized: overlay=" + (updateOverlay != null) + 
                  ", status=" + (updateStatus != null) + 
                  ", progressBar=" + (downloadProgressBar != null));
        } else {
            Log.e(TAG, "updateOverlay is null, cannot initialize UI");
        }
    }

    /**
     * Used at the top of every callback as a cheap re-check. Any exception from the lookup is
     * logged and swallowed so a callback never crashes.
     */
    private void ensureUIInitialized() {
        // updateStatus acts as the marker for a finished lookup. If the overlay lacks that view,
        // the lookup repeats on each call.
        if (updateOverlay == null || updateStatus == null) {
            try {
                initializeUpdateUI();
            } catch (Exception e) {
                Log.e(TAG, "Error initializing update UI: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Makes the overlay fully visible and opaque above its siblings. If the overlay is missing, it
     * only logs an error.
     */
    private void showUpdateUI() {
        // Ensure UI is initialized
        ensureUIInitialized();
        
        if (updateOverlay != null) {
            // Bring to front to ensure it's on top
            updateOverlay.bringToFront();
            
            // Set visibility
            updateOverlay.setVisibility(View.VISIBLE);
            // hideUpdateUI fades alpha to 0 and leaves it there. Without this reset, the next
            // update would show a fully transparent overlay.
            updateOverlay.setAlpha(1.0f);
            
            // Make all children visible
            setViewTreeVisible(updateOverlay, true);
            
            // Request layout to ensure proper rendering
            updateOverlay.requestLayout();
            updateOverlay.invalidate();
            
            Log.d(TAG, "Update overlay shown, visibility: " + updateOverlay.getVisibility() + 
                  ", children: " + updateOverlay.getChildCount());
        } else {
            Log.e(TAG, "Update overlay is null, cannot show UI");
        }
    }
    
    /**
     * Recursively set visibility for all views in a view tree.
     */
    private void setViewTreeVisible(View view, boolean visible) {
        // A null view is ignored, so callers may pass an overlay that failed to inflate.
        if (view == null) return;
        
        // Showing sets every view to VISIBLE and alpha 1; hiding sets every view to GONE and alpha
        // 0. Views that should stay hidden must be hidden again after a show.
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
        view.setAlpha(visible ? 1.0f : 0.0f);
        
        // Descends depth-first through every child of each ViewGroup.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setViewTreeVisible(group.getChildAt(i), visible);
            }
        }
    }

    /**
     * Fades the overlay out and then runs onComplete. When the overlay is null or not visible,
     * onComplete runs at once, so a completed update still reloads the WebView.
     */
    private void hideUpdateUI(Runnable onComplete) {
        // A null onComplete, as in the error path, just hides the overlay.
        if (updateOverlay != null && updateOverlay.getVisibility() == View.VISIBLE) {
            // Smooth fade out animation
            updateOverlay.animate()
                .alpha(0f)
                .setDuration(300)
                .setInterpolator(new DecelerateInterpolator())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // GONE is set only after the fade, so the overlay keeps blocking touches
                        // until it has disappeared.
                        updateOverlay.setVisibility(View.GONE);
                        if (onComplete != null) {
                            onComplete.run();
                        }
                    }
                })
                .start();
        } else if (onComplete != null) {
            // Runs synchronously on the caller's thread, with no fade.
            onComplete.run();
        }
    }
    
    /**
     * Entry animation: the view fades in while rising to its resting place over 300 ms.
     */
    private void animateViewIn(View view) {
        view.setAlpha(0f);
        // The 20 is in pixels, not dp, so the slide distance varies with screen density.
        view.setTranslationY(20f);
        view.animate()
            .alpha(1f)
            .translationY(0f)
            .setDuration(300)
            .setInterpolator(new DecelerateInterpolator())
            .start();
    }

    /**
     * Public so other code can force a refresh. It prefers downloaded content and otherwise
     * reloads the current page. With no bridge or WebView, it does nothing.
     */
    public void reloadWebView() {
        File publicDir = new File(getFilesDir(), "public");
        File indexPath = new File(publicDir, "index.html");
        
        Bridge bridge = getBridge();
        if (bridge != null) {
            WebView webView = bridge.getWebView();
            if (webView != null) {
                // This uses the same public/index.html path as onStart and loadWebContent.
                if (indexPath.exists()) {
                    // Load from updated local content - use absolute file path
                    String localUrl = "file://" + indexPath.getAbsolutePath();
                    Log.d(TAG, "Reloading from downloaded content: " + localUrl);
                    
                    // Configure WebView to allow file access (required for local files)
                    WebSettings settings = webView.getSettings();
                    settings.setAllowFileAccess(true);
                    settings.setAllowContentAccess(true);
                    settings.setAllowFileAccessFromFileURLs(true);
                    settings.setAllowUniversalAccessFromFileURLs(false);
                    
                    // Clear cache before loading
                    webView.clearCache(true);
                    // Clearing the cache, including disk files, drops stale copies of the old
                    // bundle. Clearing history stops back navigation from returning to the
                    // previous content.
                    webView.clearHistory();
                    
                    // Load the file URL - wait to ensure old content is cleared
                    new Handler().postDelayed(() -> {
                        // The 200 ms delay runs through a UI-thread Handler, because reloadWebView
                        // is reached from the UI thread.
                        webView.loadUrl(localUrl);
                        // Marks the content as loaded, so the next onStart does not load the same
                        // file again.
                        downloadedContentLoaded = true;
                        Log.d(TAG, "Loaded URL: " + localUrl);
                    }, 200);
                } else {
                    // Reload default content
                    Log.d(TAG, "No downloaded content, reloading default");
                    // Reloads whatever page the WebView currently shows.
                    webView.reload();
                }
            }
        }
    }

    /**
     * System bars can reappear while the window lacks focus, for example under a dialog.
     * Re-applying full screen when focus returns hides them again.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Nothing is done on focus loss.
        if (hasFocus) {
            enableFullScreen();
        }
    }

    /**
     * Hides the status and navigation bars using the API that fits the running Android version. It
     * also makes both bars transparent and lets content draw behind them.
     */
    private void enableFullScreen() {
        // Make status bar and navigation bar transparent for immersive experience
        getWindow().setStatusBarColor(android.graphics.Color.TRANSPARENT);
        getWindow().setNavigationBarColor(android.graphics.Color.TRANSPARENT);

        // Android 11 and later use the insets controller; older versions fall back to system UI
        // visibility flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android 11+ (API 30+)
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
            WindowInsetsController controller = getWindow().getInsetsController();
            // If no controller is available, the bars stay as they are until the next focus gain
            // runs this method again.
            if (controller != null) {
                controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            // Android 10 and below
            getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            );
        }

        // Also set fullscreen flag
        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        );

        // Let the window draw the system bar backgrounds
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    }
    
    /**
     * Exit the application completely.
     */
    public void exitApp() {
        // Reachable from JavaScript through AndroidExitApp and from any Java caller. The work is
        // posted to the UI thread, so it is safe to call from any thread.
        Log.d(TAG, "Exiting application - exitApp() called");
        
        // finishAffinity closes this activity and those below it in the task. After 100 ms, the
        // process itself is killed.
        runOnUiThread(() -> {
            try {
                Log.d(TAG, "Finishing activity and killing process");
                // Finish this activity and all activities in the task
                finishAffinity();
                
                // Wait a bit then kill the process completely
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    Log.d(TAG, "Force killing process");
                    // The short delay lets finishAffinity's work be queued before the process is
                    // killed.
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(0);
                }, 100);
            } catch (Exception e) {
                Log.e(TAG, "Error in exitApp: " + e.getMessage(), e);
                // Fallback: force exit
                try {
                    // Fallback used if the normal path throws: it finishes only this activity,
                    // then kills the process. If that also throws, System.exit is tried alone.
                    finish();
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(0);
                } catch (Exception ex) {
                    Log.e(TAG, "Fatal error: " + ex.getMessage(), ex);
                    System.exit(0);
                }
            }
        });
    }
    
    /**
     * Get dev mode status
     */
    public static boolean isDevMode() {
        // Reads the same static flag that checkForUpdates consults.
        return isDev;
    }
}
