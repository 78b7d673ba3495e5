package com.valtavik.goaplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.MessageHandler;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;

/** Calls the AppUpdate plugin as the page does, through Capacitor's message path. */
public class AppUpdatePluginTest extends AppTestBase {
    private MainActivity activity;
    private int callbackIds;

    @Before
    public void startApp() {
        answer.countDown();
        MainActivity.setDevMode(true);
        activity = start();
    }

    /** Posts a call to androidBridge and returns its callback id. */
    private String post(String method, String options) {
        String callbackId = String.valueOf(++callbackIds);
        MessageHandler bridge = (MessageHandler) shadowOf(webView(activity)).getJavascriptInterface("androidBridge");
        bridge.postMessage("{\"type\":\"message\",\"callbackId\":\"" + callbackId + "\",\"pluginId\":\"AppUpdate\","
            + "\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return callbackId;
    }

    /** What Capacitor has sent into the WebView (window.Capacitor.fromNative) for a callback id. */
    private List<JSONObject> answers(String callbackId) {
        List<JSONObject> answers = new ArrayList<>();
        for (String script : ((RecordingWebView) Shadow.extract(webView(activity))).scripts) {
            if (script.startsWith("window.Capacitor.fromNative(")) {
                try {
                    JSONObject answer = new JSONObject(script.substring(28, script.length() - 1));
                    if (answer.getString("callbackId").equals(callbackId)) {
                        answers.add(answer);
                    }
                } catch (JSONException e) {
                    throw new AssertionError(script, e);
                }
            }
        }
        return answers;
    }

    private JSONObject call(String method, String options) throws Exception {
        String callbackId = post(method, options);
        runUntil(() -> !answers(callbackId).isEmpty());
        return answers(callbackId).get(0);
    }

    /** The data of each event sent to the listener added under a callback id. */
    private List<JSONObject> events(String callbackId) throws JSONException {
        List<JSONObject> data = new ArrayList<>();
        for (JSONObject answer : answers(callbackId)) {
            data.add(answer.getJSONObject("data"));
        }
        return data;
    }

    @Test
    public void updateUrlIsStoredAndReadBackAndAnEmptyOneRejected() throws Exception {
        assertTrue(call("setUpdateUrl", "{\"url\":\"" + url("/web/update.zip") + "\"}").getBoolean("success"));
        assertEquals(url("/web/update.zip"), call("getUpdateUrl", "{}").getJSONObject("data").getString("url"));

        JSONObject rejected = call("setUpdateUrl", "{\"url\":\"\"}");
        assertFalse(rejected.getBoolean("success"));
        assertEquals("URL is required", rejected.getJSONObject("error").getString("message"));
        assertEquals("0.0.0", call("getCurrentVersion", "{}").getJSONObject("data").getString("version"));

        MainActivity.setDevMode(false);
        activity.onResume();
        runUntil(() -> requests.contains("/web/manifest.json"));
        assertTrue(requests.contains("/web/manifest.json"));
    }

    @Test
    public void devModeIsSetReadAndSkipsCheckAndUpdate() throws Exception {
        call("setDevMode", "{\"isDev\":false}");
        assertFalse(call("getDevMode", "{}").getJSONObject("data").getBoolean("isDev"));
        call("setDevMode", "{\"isDev\":true}");
        assertTrue(call("getDevMode", "{}").getJSONObject("data").getBoolean("isDev"));

        assertTrue(call("checkAndUpdate", "{\"url\":\"" + url("/web/update.zip") + "\"}").getBoolean("success"));
        assertTrue(requests.isEmpty());
    }

    @Test
    public void checkAndUpdateSendsItsEventsAndReloadsOrSendsTheError() throws Exception {
        files.put("/web/manifest.json", text("{\"version\":\"1.0.1\"}"));
        files.put("/web/update.zip", zip("index.html", "<h1>web</h1>"));
        MainActivity.setDevMode(false);
        List<String> listeners = new ArrayList<>();
        for (String event : Arrays.asList("updateStarted", "updateProgress", "updateCompleted", "updateError")) {
            listeners.add(post("addListener", "{\"eventName\":\"" + event + "\"}"));
        }

        call("checkAndUpdate", "{\"url\":\"" + url("/web/update.zip") + "\"}");
        runUntil(() -> answers(listeners.get(2)).size() == 1);
        advance(300);

        assertEquals(1, events(listeners.get(0)).size());
        List<String> progress = new ArrayList<>();
        for (JSONObject data : events(listeners.get(1))) {
            progress.add(data.getString("type") + " " + data.optInt("progress", -1));
        }
        assertTrue(progress.toString(), progress.containsAll(Arrays.asList("download 100", "extraction 100")));
        assertEquals(indexUrl(activity), shadowOf(webView(activity)).getLastLoadedUrl());

        call("checkAndUpdate", "{\"url\":\"" + url("/gone/update.zip") + "\"}");
        runUntil(() -> answers(listeners.get(3)).size() == 1);
        assertEquals("Server returned HTTP 404", events(listeners.get(3)).get(0).getString("error"));
    }

    @Test
    public void exitFromThePageOrThePluginFinishesTheTask() throws Exception {
        Object page = shadowOf(webView(activity)).getJavascriptInterface("AndroidExitApp");
        Method exitApp = page.getClass().getMethod("exitApp");
        exitApp.setAccessible(true);
        exitApp.invoke(page);
        assertTrue(activity.isFinishing());

        activity = start();
        call("exitApp", "{}");
        assertTrue(activity.isFinishing());
    }
}
