package com.dalvilor.ap2;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Starts MainActivity as the host does and drives the Desk bridge as the page does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
  ActivityController<MainActivity> controller;
  MainActivity activity;
  WebView web;
  private int ids;

  void start() {
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  void restart() { controller.pause().stop().destroy(); start(); }

  /** Sends one request as the page does, and runs what it posted to the main thread. */
  void send(String id, String path, String payload) {
    ((MainActivity.Bridge) shadowOf(web).getJavascriptInterface("Desk")).request(id, path, payload);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Sends one request and waits for its window.deskResult envelope. */
  JSONObject call(String path, String payload) throws Exception {
    String id = "r" + (++ids);
    send(id, path, payload);
    return reply(id);
  }

  JSONObject reply(String id) throws Exception {
    for (int i = 0; i < 3000; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      String js = shadowOf(web).getLastEvaluatedJavascript();
      if (js != null && js.startsWith("window.deskResult(\"" + id + "\"")) {
        return new JSONObject(new JSONArray("[" + js.substring(18, js.length() - 1) + "]").getString(1));
      }
      Thread.sleep(10);
    }
    throw new AssertionError("no reply to " + id);
  }
}
