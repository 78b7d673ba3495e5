/*
 * Gives the JavaScript layer, as a Capacitor plugin named "AppUpdate", control over an update
 * service and turns the service's callbacks into plugin events. load creates the service from the
 * context and registers a listener that maps each callback to an event: "updateStarted",
 * "updateProgress", "updateCompleted" or "updateError". Each plugin method reads its arguments
 * from the call, then hands off to the service or to the static dev-mode state on MainActivity,
 * then resolves. updateService is assigned only in load, so the other methods rely on load having
 * run first.
 */
package com.valtavik.goaplay;

import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "AppUpdate")
public class AppUpdatePlugin extends Plugin {
    private static final String TAG = "AppUpdatePlugin";
    private UpdateService updateService;

    @Override
    public void load() {
        super.load();
        updateService = new UpdateService(getContext());
        
        // Progress and completion of the download and extraction phases share the single
        // "updateProgress" event, and listeners tell them apart by "type". A finished download
        // carries "completed": true instead of a progress number.
        updateService.setUpdateListener(new UpdateService.UpdateListener() {
            @Override
            public void onUpdateStarted() {
                notifyListeners("updateStarted", new JSObject());
            }

            @Override
            public void onDownloadProgress(int progress) {
                JSObject data = new JSObject();
                data.put("progress", progress);
                data.put("type", "download");
                notifyListeners("updateProgress", data);
            }

            @Override
            public void onDownloadCompleted() {
                JSObject data = new JSObject();
                data.put("type", "download");
                data.put("completed", true);
                notifyListeners("updateProgress", data);
            }

            @Override
            public void onExtractionProgress(int progress) {
                JSObject data = new JSObject();
                data.put("progress", progress);
                data.put("type", "extraction");
                notifyListeners("updateProgress", data);
            }

            @Override
            public void onUpdateCompleted() {
                notifyListeners("updateCompleted", new JSObject());
                
                // Reload WebView after successful update
                MainActivity activity = (MainActivity) getActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> {
                        activity.reloadWebView();
                    });
                }
            }

            @Override
            public void onUpdateError(String error) {
                JSObject data = new JSObject();
                data.put("error", error);
                notifyListeners("updateError", data);
            }
        });
    }

    @PluginMethod
    public void setUpdateUrl(PluginCall call) {
        String url = call.getString("url");
        if (url == null || url.isEmpty()) {
            call.reject("URL is required");
            return;
        }

        updateService.setUpdateUrl(url);
        call.resolve();
    }

    @PluginMethod
    public void checkAndUpdate(PluginCall call) {
        // Check if in dev mode
        if (MainActivity.isDevMode()) {
            // The call still resolves successfully here, so a JavaScript caller cannot tell a
            // skipped check from a started one.
            Log.d(TAG, "Dev mode enabled - skipping update check");
            call.resolve();
            return;
        }

        String url = call.getString("url");
        
        // A missing or empty "url" falls back to the no-argument overload instead of passing an
        // empty string on.
        if (url != null && !url.isEmpty()) {
            updateService.checkAndUpdate(url);
        } else {
            updateService.checkAndUpdate();
        }
        
        // The call resolves once the service method returns, and the update's outcome reaches
        // JavaScript only through the events registered in load.
        call.resolve();
    }

    @PluginMethod
    public void setDevMode(PluginCall call) {
        // A missing "isDev" defaults to false, so calling this without arguments switches dev mode
        // off.
        Boolean isDev = call.getBoolean("isDev", false);
        MainActivity.setDevMode(isDev);
        Log.d(TAG, "Dev mode set to: " + isDev);
        call.resolve();
    }

    @PluginMethod
    public void getDevMode(PluginCall call) {
        JSObject result = new JSObject();
        result.put("isDev", MainActivity.isDevMode());
        call.resolve(result);
    }

    @PluginMethod
    public void getUpdateUrl(PluginCall call) {
        String url = updateService.getUpdateUrl();
        JSObject result = new JSObject();
        // A null URL is reported as an empty string, so JavaScript always receives a string.
        result.put("url", url != null ? url : "");
        call.resolve(result);
    }

    @PluginMethod
    public void getCurrentVersion(PluginCall call) {
        String version = updateService.getCurrentVersion();
        JSObject result = new JSObject();
        result.put("version", version);
        call.resolve(result);
    }

    @PluginMethod
    public void exitApp(PluginCall call) {
        Log.d(TAG, "exitApp called");
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                Log.d(TAG, "Calling activity.exitApp()");
                activity.exitApp();
            });
            call.resolve();
        } else {
            Log.w(TAG, "Activity is null, killing process directly");
            // The call is resolved before the process is killed, because no code in this process
            // runs after killProcess.
            call.resolve();
            // Force close the app when activity is not available
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }
}
