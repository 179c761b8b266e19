/*
 * Tests the WebView wiring by calling the clients MainActivity installed, the way the WebView
 * itself would. It covers serving pages from the virtual origin, routing clicked links, Back
 * through the page history, and the file picker's result. request() builds a minimal main-frame
 * GET with a user gesture, so only the URL varies between checks. The picker test swaps in a
 * shadow for parseResult, because Robolectric lacks the WebView provider that would normally parse
 * the picker's result.
 */
package com.dalvilor.ap2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Page loading, links, Back and the file picker, driven through the clients the WebView would call. */
public class WebViewTest extends AppTest {
  WebViewClient client;

  @Before public void setUp() { start(); client = shadowOf(web).getWebViewClient(); }

  /**
   * Only getUrl varies; every request is a main-frame, non-redirect GET with a gesture and no
   * headers.
   */
  static WebResourceRequest request(String url) {
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return true; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return true; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  @Test public void pageIsServedFromTheVirtualOrigin() throws Exception {
    // On start the activity loads the page from the virtual origin, not from a file URL.
    assertEquals("https://app.dalvilor.local/simple.html", shadowOf(web).getLastLoadedUrl());
    // Both the origin root and the named page are served as the same HTML, which contains the
    // bridge call.
    for (String url : new String[] {"https://app.dalvilor.local/", "https://app.dalvilor.local/simple.html"}) {
      WebResourceResponse page = client.shouldInterceptRequest(web, request(url));
      assertEquals("text/html", page.getMimeType());
      assertTrue(new String(page.getData().readAllBytes(), "UTF-8").contains("Desk.request("));
    }
    // An unknown asset on the origin gets a 404 response instead of null, so the WebView does not
    // fetch it itself.
    assertEquals(404, client.shouldInterceptRequest(web, request("https://app.dalvilor.local/missing.js")).getStatusCode());
    // A path with a ".." segment also gets 404, even though it would resolve to config.json.
    assertEquals(404, client.shouldInterceptRequest(web, request("https://app.dalvilor.local/a/../config.json")).getStatusCode());
    // Other hosts return null, which leaves the WebView to load them normally.
    assertNull(client.shouldInterceptRequest(web, request("https://example.com/simple.html")));
  }

  @Test public void linksStayOpenOutsideOrAreDropped() {
    ShadowActivity shadow = shadowOf(activity);
    // A same-origin link that only changes the fragment stays in the WebView and starts nothing.
    assertFalse(client.shouldOverrideUrlLoading(web, request("https://app.dalvilor.local/simple.html#news")));
    assertNull(shadow.getNextStartedActivity());
    // An outside https link is taken over and opened with ACTION_VIEW.
    assertTrue(client.shouldOverrideUrlLoading(web, request("https://example.com/story")));
    Intent view = shadow.getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("https://example.com/story", view.getDataString());
    // An intent: URL is taken over too, but nothing is started for it.
    assertTrue(client.shouldOverrideUrlLoading(web, request("intent://x#Intent;end")));
    assertNull(shadow.getNextStartedActivity());
  }

  @Test public void backGoesBackInTheWebView() {
    // Two history entries let the first Back step back in the page. The second Back, with nothing
    // left to go back to, finishes the activity instead, so the goBack count stays at 1.
    shadowOf(web).pushEntryToHistory("https://app.dalvilor.local/simple.html");
    shadowOf(web).pushEntryToHistory("https://app.dalvilor.local/simple.html#prices");
    activity.onBackPressed();
    assertEquals(1, shadowOf(web).getGoBackInvocations());
    assertFalse(activity.isFinishing());
    activity.onBackPressed();
    assertEquals(1, shadowOf(web).getGoBackInvocations());
    assertTrue(activity.isFinishing());
  }

  /** The host's part: WebView's provider, which parses the picker's result, is not in Robolectric. */
  @Implements(WebChromeClient.FileChooserParams.class)
  public static class ShadowFileChooserParams {
    /**
     * Returns a one-element array only for RESULT_OK with a data Uri; cancelling, or a result
     * without data, yields null.
     */
    @Implementation public static Uri[] parseResult(int resultCode, Intent data) {
      return resultCode == Activity.RESULT_OK && data != null && data.getData() != null ? new Uri[] {data.getData()} : null;
    }
  }

  /**
   * The shadow applies to this test only.
   */
  @Config(shadows = ShadowFileChooserParams.class)
  @Test public void pickedFileReachesThePageOrNullWhenCancelled() {
    WebChromeClient chrome = shadowOf(web).getWebChromeClient();
    ShadowActivity shadow = shadowOf(activity);
    List<Uri[]> got = new ArrayList<>();
    // got::add records every value the page would receive, nulls included, in order.
    ValueCallback<Uri[]> callback = got::add;
    Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
    WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
      public int getMode() { return MODE_OPEN; }
      public String[] getAcceptTypes() { return new String[] {"application/json"}; }
      public boolean isCaptureEnabled() { return false; }
      public CharSequence getTitle() { return null; }
      public String getFilenameHint() { return null; }
      public Intent createIntent() { return pick; }
    };
    Uri backup = Uri.parse("content://docs/backup.json");
    assertTrue(chrome.onShowFileChooser(web, callback, params));
    ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
    // Request code 101 marks the picker's result, apart from the save dialog's 102.
    assertEquals(101, started.requestCode);
    shadow.receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(backup));
    assertEquals(backup, got.get(0)[0]);
    // After the first pick completed, a second chooser can open again; cancelling it hands the
    // callback null.
    assertTrue(chrome.onShowFileChooser(web, callback, params));
    shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    assertNull(got.get(1));
  }
}
