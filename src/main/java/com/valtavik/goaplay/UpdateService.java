/*
 * Keeps a local folder of downloaded content up to date from a configurable ZIP URL, with the URL
 * and last installed version stored in a private SharedPreferences file. A check first fetches a
 * manifest.json from the same directory as the ZIP and decides among three outcomes: open an APK
 * link in the browser, download and unpack the ZIP, or do nothing. VersionCheckTask runs that
 * check off the main thread and, from onPostExecute, starts an UpdateTask. UpdateTask downloads
 * the ZIP into the cache directory and extracts it into files/public. Both tasks report to the
 * single optional UpdateListener from their main-thread callbacks.
 */
package com.valtavik.goaplay;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

public class UpdateService {
    private static final String TAG = "UpdateService";
    private static final String PREFS_NAME = "UpdatePrefs";
    /**
     * Written with the current time only after a download and extraction both succeed; nothing in
     * this class reads it back.
     */
    private static final String KEY_LAST_UPDATE_CHECK = "last_update_check";
    private static final String KEY_CURRENT_VERSION = "current_version";
    private static final String KEY_UPDATE_URL = "update_url";
    
    /**
     * Used for preferences, the cache and files directories, and starting the browser activity, so
     * it has to stay valid while either task is still running.
     */
    private Context context;
    /**
     * May stay null; every callback site checks for null first, so updates then run without any
     * reporting.
     */
    private UpdateListener listener;
    
    /**
     * Callbacks are invoked from AsyncTask's onPreExecute, onProgressUpdate and onPostExecute, so
     * they arrive on the main thread in that order for one update: started, download progress,
     * download completed, extraction progress, then completed or error.
     */
    public interface UpdateListener {
        void onUpdateStarted();
        void onDownloadProgress(int progress);
        void onExtractionProgress(int progress);
        void onDownloadCompleted();
        void onUpdateCompleted();
        void onUpdateError(String error);
    }
    
    public UpdateService(Context context) {
        this.context = context;
    }
    
    /**
     * apply() writes asynchronously, but a later getUpdateUrl on the same preferences object sees
     * the new value at once.
     */
    public void setUpdateUrl(String url) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putString(KEY_UPDATE_URL, url).apply();
    }
    
    public String getUpdateUrl() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString(KEY_UPDATE_URL, null);
    }
    
    /**
     * The "0.0.0" default means that on first run any server version with a nonzero part, such as
     * "0.1", counts as newer.
     */
    public String getCurrentVersion() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString(KEY_CURRENT_VERSION, "0.0.0");
    }
    
    /**
     * Only UpdateTask calls this, and only after a manifest-driven update succeeds, so a direct
     * ZIP download never changes the stored version.
     */
    private void setCurrentVersion(String version) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putString(KEY_CURRENT_VERSION, version).apply();
    }
    
    public void setUpdateListener(UpdateListener listener) {
        this.listener = listener;
    }
    
    /**
     * Silently does nothing, apart from a log warning, when no URL is stored; the listener is not
     * told.
     */
    public void checkAndUpdate() {
        String updateUrl = getUpdateUrl();
        if (updateUrl == null || updateUrl.isEmpty()) {
            Log.w(TAG, "Update URL not configured");
            return;
        }
        
        new VersionCheckTask().execute(getManifestUrl(updateUrl), updateUrl);
    }
    
    /**
     * Uses the given URL for this run only and does not store it, so a later no-argument call
     * still uses the persisted URL.
     */
    public void checkAndUpdate(String updateUrl) {
        if (updateUrl == null || updateUrl.isEmpty()) {
            Log.w(TAG, "Update URL is empty");
            return;
        }
        
        // Build manifest URL
        String manifestUrl = getManifestUrl(updateUrl);
        
        // Check version first
        new VersionCheckTask().execute(manifestUrl, updateUrl);
    }
    
    private String getManifestUrl(String updateUrl) {
        // Try to derive manifest URL from update URL
        // If update URL is https://example.com/path/update.zip, manifest should be https://example.com/path/manifest.json
        int lastSlash = updateUrl.lastIndexOf('/');
        // The fallback below is reached only when the string has no slash at all, e.g. "pkg.zip"
        // becomes "pkg.zip/manifest.json".
        if (lastSlash != -1) {
            String base = updateUrl.substring(0, lastSlash + 1);
            return base + "manifest.json";
        }
        // Fallback: just append manifest.json
        return updateUrl + "/manifest.json";
    }
    
    private void openApkUrlInBrowser(String apkUrl) {
        try {
            Log.d(TAG, "Opening APK URL in browser: " + apkUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl));
            // FLAG_ACTIVITY_NEW_TASK is required by Android when startActivity is called from a
            // non-Activity context such as an application context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "Failed to open APK URL in browser: " + e.getMessage(), e);
            if (listener != null) {
                listener.onUpdateError("Failed to open APK download page: " + e.getMessage());
            }
        }
    }
    
    /**
     * Decides what kind of update to run; its fields carry the decision from doInBackground to
     * onPostExecute, and each instance runs once.
     */
    private class VersionCheckTask extends AsyncTask<String, Void, Boolean> {
        private String serverVersion;
        private String zipUrl;
        private String errorMsg;
        /**
         * These two flags and the returned Boolean together select the branch in onPostExecute;
         * the flags take priority over the return value.
         */
        private boolean shouldOpenApkUrl = false;
        private String apkUrl = null;
        private boolean shouldDownloadDirectly = false;
        
        @Override
        protected Boolean doInBackground(String... params) {
            String manifestUrl = params[0];
            // Starts as the caller's update URL and is replaced only when a manifest supplies its
            // own zipUrl.
            zipUrl = params[1];
            
            try {
                String manifestJson = downloadManifest(manifestUrl);
                // A missing or unreadable manifest is not an error: the ZIP is still downloaded,
                // but without a version to record afterwards.
                if (manifestJson == null) {
                    // Manifest not found, log the error but proceed with update
                    Log.w(TAG, "Manifest not found, proceeding with direct download");
                    shouldDownloadDirectly = true;
                    return true; // Return true to trigger the download in onPostExecute
                }
                
                JSONObject manifest = new JSONObject(manifestJson);
                
                // Check if this is a full app update (updateapp flag)
                boolean updateApp = manifest.optBoolean("updateapp", false);
                // An app update overrides everything else in the manifest, so no version
                // comparison happens and no ZIP is downloaded.
                if (updateApp) {
                    apkUrl = manifest.optString("apkurl", null);
                    if (apkUrl == null || apkUrl.isEmpty()) {
                        Log.w(TAG, "updateapp is true but apkurl is missing or empty");
                        errorMsg = "APK URL not provided for full app update";
                        return false;
                    }
                    // Mark that we should open the APK URL
                    shouldOpenApkUrl = true;
                    Log.d(TAG, "Full app update requested, APK URL: " + apkUrl);
                    return true; // Return true to trigger opening in browser
                }
                
                // A manifest without a version yields "0.0.0", which is never newer than the
                // stored version, so no update follows.
                serverVersion = manifest.optString("version", "0.0.0");
                
                // Override zipUrl if manifest contains it
                zipUrl = manifest.optString("zipUrl", zipUrl);
                
                String currentVersion = getCurrentVersion();
                
                Log.d(TAG, "Current version: " + currentVersion + ", Server version: " + serverVersion);
                
                // When the versions are equal or the server is older, errorMsg stays null, so
                // onPostExecute gives the listener no callback at all.
                if (isNewerVersion(serverVersion, currentVersion)) {
                    Log.d(TAG, "New version available, downloading update");
                    return true;
                } else {
                    Log.d(TAG, "App is up to date");
                    return false;
                }
            } catch (Exception e) {
                // Reached for example when the manifest text is not valid JSON; the returned false
                // then becomes an onUpdateError call.
                errorMsg = "Version check failed: " + e.getMessage();
                Log.e(TAG, errorMsg, e);
                return false;
            }
        }
        
        @Override
        protected void onPostExecute(Boolean shouldUpdate) {
            // The checks run in priority order: browser for the APK, then a versionless direct
            // download, then a version-driven download or an error report.
            if (shouldOpenApkUrl && apkUrl != null) {
                // Open APK URL in browser
                openApkUrlInBrowser(apkUrl);
                return;
            }
            
            // Uses the no-argument UpdateTask so the stored version stays unchanged after this
            // download.
            if (shouldDownloadDirectly) {
                // Manifest not found, proceed with direct download
                new UpdateTask().execute(zipUrl);
                return;
            }
            
            if (shouldUpdate) {
                new UpdateTask(serverVersion).execute(zipUrl);
            } else if (errorMsg != null && listener != null) {
                listener.onUpdateError(errorMsg);
            }
        }
        
        /**
         * Returns the body as one string, or null for any non-200 status, connection failure or
         * read error, so callers need only check for null.
         */
        private String downloadManifest(String urlString) {
            HttpURLConnection connection = null;
            InputStream input = null;
            
            try {
                URL url = new URL(urlString);
                connection = (HttpURLConnection) url.openConnection();
                // Because a null result falls back to the ZIP download, a slow server costs at
                // most about these two timeouts before the download starts.
                connection.setConnectTimeout(5000); // Shorter timeout for manifest
                connection.setReadTimeout(5000);
                connection.connect();
                
                int responseCode = connection.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    // Manifest not found or not accessible - this is OK, we'll just download the zip
                    return null;
                }
                
                input = connection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(input));
                StringBuilder sb = new StringBuilder();
                String line;
                // readLine drops line breaks, so the lines are joined without separators; JSON
                // parsing is not affected because line breaks are only whitespace there.
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                return sb.toString();
                
            } catch (Exception e) {
                // Manifest not found or error reading it - this is OK, we'll just download the zip
                Log.d(TAG, "Manifest download failed (this is OK if manifest doesn't exist): " + e.getMessage());
                return null;
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        Log.e(TAG, "Error closing stream", e);
                    }
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        
        /**
         * Compares dot-separated numeric parts left to right and pads the shorter version with
         * zeros; for example, "1.10" vs "1.9" gives 10 > 9 and true, while "1.0" vs "1.0.0"
         * compares equal and gives false.
         */
        private boolean isNewerVersion(String serverVersion, String currentVersion) {
            try {
                String[] serverParts = serverVersion.split("\\.");
                String[] currentParts = currentVersion.split("\\.");
                
                // Returns at the first part that differs, so later parts matter only when all
                // earlier ones are equal.
                for (int i = 0; i < Math.max(serverParts.length, currentParts.length); i++) {
                    int server = i < serverParts.length ? Integer.parseInt(serverParts[i]) : 0;
                    int current = i < currentParts.length ? Integer.parseInt(currentParts[i]) : 0;
                    
                    if (server > current) {
                        return true;
                    } else if (server < current) {
                        return false;
                    }
                }
                
                return false; // Versions are equal
            } catch (Exception e) {
                Log.e(TAG, "Version comparison error", e);
                // A non-numeric part such as "2-beta" throws NumberFormatException, and the result
                // then falls back to plain string inequality.
                return !serverVersion.equals(currentVersion); // If error, allow update unless unchanged
            }
        }
    }
    
    /**
     * Downloads the ZIP to a fixed cache file and extracts it over files/public; it records the
     * version only when one was passed to its constructor.
     */
    private class UpdateTask extends AsyncTask<String, Integer, Boolean> {
        private String versionToSet = null;
        private String errorMessage = null;
        
        /**
         * Used when no manifest was found, leaving versionToSet null so the stored version is not
         * changed.
         */
        UpdateTask() {
            // Default constructor - won't update version (for missing manifest case)
        }
        
        UpdateTask(String serverVersion) {
            this.versionToSet = serverVersion;
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (listener != null) {
                listener.onUpdateStarted();
            }
        }
        
        @Override
        protected Boolean doInBackground(String... params) {
            String urlString = params[0];
            // The fixed file name means each run overwrites the previous update.zip, and
            // extraction writes over existing files in public without removing files that are no
            // longer in the archive.
            File cacheDir = new File(context.getCacheDir(), "updates");
            File zipFile = new File(cacheDir, "update.zip");
            File outputDir = new File(context.getFilesDir(), "public");
            
            try {
                // Create directories
                cacheDir.mkdirs();
                outputDir.mkdirs();
                
                // Download ZIP
                Log.d(TAG, "Downloading update from: " + urlString);
                // downloadFile and extractZip set errorMessage themselves, so returning false here
                // passes their message to onPostExecute.
                if (!downloadFile(urlString, zipFile)) {
                    return false;
                }
                
                // Extract ZIP
                Log.d(TAG, "Extracting update to: " + outputDir.getAbsolutePath());
                if (!extractZip(zipFile, outputDir)) {
                    return false;
                }
                
                // Clean up
                zipFile.delete();
                
                // Update last check time
                SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                // Runs only after a successful extraction; any failure above returns before these
                // preferences change.
                prefs.edit().putLong(KEY_LAST_UPDATE_CHECK, System.currentTimeMillis()).apply();
                
                // Update version number only if we have it (from manifest)
                if (versionToSet != null) {
                    // Recorded last, so a failed download or extraction leaves the old version in
                    // place and the next check offers the update again.
                    setCurrentVersion(versionToSet);
                    Log.d(TAG, "Updated to version: " + versionToSet);
                }
                
                return true;
                
            } catch (Exception e) {
                errorMessage = e.getMessage();
                Log.e(TAG, "Update failed", e);
                return false;
            }
        }
        
        @Override
        protected void onProgressUpdate(Integer... values) {
            if (listener != null) {
                // Each publishProgress call passes a pair of values, the phase code followed by a
                // percentage; for type 2 the percentage is ignored.
                int type = values[0]; // 0 = download, 1 = extraction, 2 = download completed
                int progress = values[1];
                
                if (type == 0) {
                    listener.onDownloadProgress(progress);
                } else if (type == 1) {
                    listener.onExtractionProgress(progress);
                } else if (type == 2) {
                    listener.onDownloadCompleted();
                }
            }
        }
        
        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                if (listener != null) {
                    listener.onUpdateCompleted();
                }
            } else {
                if (listener != null) {
                    listener.onUpdateError(errorMessage != null ? errorMessage : "Update failed");
                }
            }
        }
        
        /**
         * Streams the response into the destination in 4 KB chunks and reports download
         * percentages; it returns false after storing a message in errorMessage on a non-200
         * status or any exception.
         */
        private boolean downloadFile(String urlString, File destination) {
            HttpURLConnection connection = null;
            InputStream input = null;
            FileOutputStream output = null;
            
            try {
                URL url = new URL(urlString);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();
                
                // Check for success
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorMessage = "Server returned HTTP " + connection.getResponseCode();
                    return false;
                }
                
                // Get file size
                int fileLength = connection.getContentLength();
                
                // Download file
                input = new BufferedInputStream(connection.getInputStream());
                // FileOutputStream truncates any existing file, so a partly written ZIP from an
                // earlier failed run is replaced.
                output = new FileOutputStream(destination);
                
                byte[] data = new byte[4096];
                long total = 0;
                int count;
                
                while ((count = input.read(data)) != -1) {
                    total += count;
                    
                    // Report progress
                    if (fileLength > 0) {
                        // Computed in long before the cast to avoid overflow; for example, 8192
                        // bytes read of 20000 gives 819200 / 20000 = 40. A content length of -1
                        // (unknown) skips progress reports entirely.
                        int progress = (int) (total * 100 / fileLength);
                        publishProgress(0, progress); // 0 = download phase
                    }
                    
                    output.write(data, 0, count);
                }
                
                // Sent before flush and close, so the listener hears about completion just before
                // the file is finally closed, and extraction only starts after this method
                // returns.
                publishProgress(2, 100); // 2 = download completed, reported on the UI thread
                
                output.flush();
                return true;
                
            } catch (Exception e) {
                errorMessage = "Download failed: " + e.getMessage();
                Log.e(TAG, "Download error", e);
                return false;
            } finally {
                try {
                    if (output != null) output.close();
                    if (input != null) input.close();
                } catch (IOException e) {
                    Log.e(TAG, "Error closing streams", e);
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        
        /**
         * Reads the archive twice: a first pass counts entries and sums their uncompressed sizes,
         * and a second pass writes files while reporting extraction progress against those totals.
         */
        private boolean extractZip(File zipFile, File outputDir) {
            ZipInputStream zipInput = null;
            
            try {
                zipInput = new ZipInputStream(new FileInputStream(zipFile));
                ZipEntry entry;
                long totalSize = 0;
                long processedSize = 0;
                
                // Count total entries and their uncompressed size for progress calculation
                int totalEntries = 0;
                // Uses a separate stream so that zipInput, opened above, still starts at the first
                // entry for the extraction pass.
                try (ZipInputStream countInput = new ZipInputStream(new FileInputStream(zipFile))) {
                    ZipEntry counted;
                    while ((counted = countInput.getNextEntry()) != null) {
                        totalEntries++;
                        countInput.closeEntry(); // reads the entry, so its size is known
                        // Sizes are read after closeEntry because, for streamed entries, the
                        // uncompressed size is only known once the entry data has been read.
                        totalSize += counted.getSize();
                    }
                }
                
                int processedEntries = 0;
                
                while ((entry = zipInput.getNextEntry()) != null) {
                    String entryName = entry.getName();
                    
                    File file = new File(outputDir, entryName);
                    // Refuse entries that would be written outside the output directory
                    if (!file.getCanonicalPath().startsWith(outputDir.getCanonicalPath() + File.separator)) {
                        throw new IOException("Invalid zip entry: " + entryName);
                    }
                    
                    // Directory entries count toward the entry-based percentage, but not toward
                    // the byte-based one.
                    if (entry.isDirectory()) {
                        file.mkdirs();
                        processedEntries++;
                        
                        // Update progress based on entries
                        if (totalEntries > 0) {
                            int progress = (processedEntries * 100 / totalEntries);
                            publishProgress(1, progress);
                        }
                    } else {
                        // Create parent directory if needed
                        file.getParentFile().mkdirs();
                        
                        // Extract file
                        FileOutputStream output = new FileOutputStream(file);
                        // entrySize decides which progress mode applies to this file: bytes
                        // against the total size when known, otherwise entry count after the file
                        // is written.
                        byte[] buffer = new byte[4096];
                        long entrySize = entry.getSize();
                        int count;
                        
                        try {
                            while ((count = zipInput.read(buffer)) > 0) {
                                output.write(buffer, 0, count);
                                processedSize += count;
                                
                                // Update progress based on bytes processed against the uncompressed total
                                if (entrySize > 0 && totalSize > 0) {
                                    // For example, 600 of 1200 total bytes gives 50; the cap at 99
                                    // keeps 100 back for the final report after the loop.
                                    int progress = (int) ((processedSize * 100) / totalSize);
                                    publishProgress(1, Math.min(progress, 99)); // Keep at 99% until fully done
                                }
                            }
                        } finally {
                            output.close();
                        }
                        // Moves the stream to the next entry boundary; getNextEntry would also do
                        // this, but it keeps each entry's read explicit.
                        zipInput.closeEntry();
                        processedEntries++;
                        
                        // Update progress after each file
                        if (totalEntries > 0 && (entrySize <= 0 || totalSize <= 0)) {
                            // If sizes are unknown, update by entry count
                            int progress = (processedEntries * 100 / totalEntries);
                            // Example: the 3rd of 4 entries gives 3 * 100 / 4 = 75.
                            publishProgress(1, progress);
                        }
                    }
                }
                
                // Ensure we reach 100% progress when extraction completes
                publishProgress(1, 100);
                // Reached only after every entry has been written; any exception instead returns
                // false with errorMessage set.
                return true;
                
            } catch (Exception e) {
                errorMessage = "Extraction failed: " + e.getMessage();
                Log.e(TAG, "Extraction error", e);
                return false;
            } finally {
                try {
                    // Closing here also covers the path where the counting pass threw, since
                    // zipInput was opened before that pass.
                    if (zipInput != null) zipInput.close();
                } catch (IOException e) {
                    Log.e(TAG, "Error closing zip stream", e);
                }
            }
        }
    }
}
