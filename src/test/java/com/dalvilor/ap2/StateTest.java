/*
 * Tests the bridge endpoints that keep local state: config and housing reads and writes, their
 * validation, the stored desktop link, extensions, backup export through the save dialog, and
 * persistence across an activity restart. No stub server is started, so every reply comes from
 * data the app holds itself. The config() and housing() helpers read the current halves, and the
 * refusal test uses them to prove that a rejected write leaves both halves exactly as they were.
 */
package com.dalvilor.ap2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/** The plan, its edits, the desktop link, extensions, backup export and restore, and persistence. */
public class StateTest extends AppTest {
  @Before public void setUp() { start(); }

  /**
   * The config half is read from the data.config field of the /api/state reply.
   */
  JSONObject config() throws Exception { return call("/api/state", "").getJSONObject("data").getJSONObject("config"); }
  /**
   * The housing half is read from the data.housing field of the /api/funding reply.
   */
  JSONObject housing() throws Exception { return call("/api/funding", "").getJSONObject("data").getJSONObject("housing"); }

  @Test public void firstStartShowsBundledDefaultsAndPlaceholderPrices() throws Exception {
    // Four is also the holdings count that /api/config insists on, as the "three holdings" case
    // below shows.
    assertEquals(4, config().getJSONArray("holdings").length());
    // A null payload is accepted just like an empty one.
    JSONObject funding = call("/api/funding", null).getJSONObject("data");
    assertEquals(500000000, funding.getJSONObject("housing").getLong("price"));
    JSONObject prices = funding.getJSONObject("prices");
    // Before any refresh, the prices are flagged historical and have no fetch time and no exchange
    // rate.
    assertTrue(prices.getBoolean("historical"));
    assertTrue(prices.isNull("fetchedAt"));
    assertTrue(prices.getJSONObject("fx").isNull("rate"));
  }

  @Test public void savedConfigAndHousingSurviveRestart() throws Exception {
    JSONObject cfg = config();
    // Each save echoes the stored config back, so its result can be checked directly.
    cfg.getJSONArray("holdings").getJSONObject(1).put("quantity", 12).put("cost", 100.5).put("costFx", 1300);
    assertEquals(12, call("/api/config", cfg.toString()).getJSONObject("data").getJSONObject("config").getJSONArray("holdings").getJSONObject(1).getInt("quantity"));
    JSONObject h = housing().put("loan", 300000000);
    assertEquals(300000000, call("/api/housing", h.toString()).getJSONObject("data").getJSONObject("housing").getLong("loan"));
    restart();
    assertEquals(12, config().getJSONArray("holdings").getJSONObject(1).getInt("quantity"));
    assertEquals(300000000, housing().getLong("loan"));
  }

  @Test public void invalidHalvesAreRefusedAndNothingChanges() throws Exception {
    JSONObject cfg = config(), h = housing();
    // Each row holds a case label and its expected error; the label is also the assertion message,
    // so a failure names its case.
    String[][] bad = {
      {"three holdings", "보유종목4개 필요"}, {"SCHD", "종목 오류"}, {"repeat", "종목 오류"}, {"negative", "입력 오류: quantity"}};
    for (String[] c : bad) {
      // Copying through toString gives each case a fresh deep copy, so cfg stays valid for the
      // pair tests below.
      JSONObject x = new JSONObject(cfg.toString());
      if (c[0].equals("three holdings")) x.getJSONArray("holdings").remove(3);
      if (c[0].equals("SCHD")) x.getJSONArray("holdings").getJSONObject(0).put("symbol", "SCHD");
      if (c[0].equals("repeat")) x.getJSONArray("holdings").getJSONObject(0).put("symbol", "NVDA");
      if (c[0].equals("negative")) x.getJSONArray("holdings").getJSONObject(0).put("quantity", -1);
      assertEquals(c[0], c[1], call("/api/config", x.toString()).getString("error"));
    }
    // Paid is set one above the price, for example 500000001 against 500000000, the smallest value
    // over the limit.
    JSONObject over = new JSONObject(h.toString()).put("paid", h.getLong("price") + 1);
    assertEquals("분양가/계약금 오류", call("/api/housing", over.toString()).getString("error"));
    // put mutates cfg itself, so the pair holds a valid config with cmaKrw 5 next to the invalid
    // housing.
    JSONObject pair = new JSONObject().put("config", cfg.put("plan", new JSONObject().put("cmaKrw", 5))).put("housing", over);
    assertEquals("분양가/계약금 오류", call("/api/restore", pair.toString()).getString("error"));
    assertEquals("분양가/계약금 오류", call("/api/link-apply", pair.toString()).getString("error"));
    // cmaKrw is still 0, so the valid config half of each refused pair was not saved either: the
    // whole pair is rejected together.
    assertEquals(0, config().getJSONObject("plan").getLong("cmaKrw"));
    assertEquals(h.toString(), housing().toString());
    assertEquals("지원하지 않는 경로", call("/api/nothing", "").getString("error"));
  }

  @Test public void linkIsStoredAndAppliedAndRestoreReplacesBoth() throws Exception {
    // Before any save, the link state is an empty object.
    assertEquals("{}", call("/api/link-state", "").getJSONObject("data").toString());
    JSONObject cfg = config().put("plan", new JSONObject().put("cmaKrw", 7)), h = housing().put("wedding", 9);
    JSONObject link = new JSONObject().put("config", cfg).put("housing", h).put("from", "desktop");
    call("/api/link-save", link.toString());
    // The saved link, including its "from" field, comes back exactly as it was sent.
    assertEquals(link.toString(), call("/api/link-state", "").getJSONObject("data").toString());
    // link-apply stores both halves and returns them.
    JSONObject applied = call("/api/link-apply", link.toString()).getJSONObject("data");
    assertEquals(7, applied.getJSONObject("config").getJSONObject("plan").getLong("cmaKrw"));
    assertEquals(9, applied.getJSONObject("housing").getLong("wedding"));
    cfg.put("plan", new JSONObject().put("cmaKrw", 8));
    // The restore payload carries no "from" field and still replaces both halves.
    call("/api/restore", new JSONObject().put("config", cfg).put("housing", h.put("wedding", 10)).toString());
    assertEquals(8, config().getJSONObject("plan").getLong("cmaKrw"));
    assertEquals(10, housing().getLong("wedding"));
  }

  @Test public void extensionsAreReadAndReplaced() throws Exception {
    assertEquals("{}", call("/api/extensions", "").getJSONObject("data").toString());
    // The new extensions object is echoed in the reply and also appears in the config's extensions
    // field.
    assertEquals(3, call("/api/extensions", "{\"theme\":3}").getJSONObject("data").getInt("theme"));
    assertEquals(3, config().getJSONObject("extensions").getInt("theme"));
  }

  /**
   * The export reply arrives only after the save dialog returns. So the test uses send and reply
   * rather than call, delivering the dialog result in between.
   */
  @Test public void exportWritesThroughTheSaveDialog() throws Exception {
    ShadowActivity shadow = shadowOf(activity);
    Uri target = Uri.parse("content://docs/backup.json");
    ByteArrayOutputStream written = new ByteArrayOutputStream();
    // Registering the stream makes anything the app writes to the target Uri land in the buffer.
    shadowOf(activity.getContentResolver()).registerOutputStream(target, written);
    // The content string is written to the file unescaped, as {"a":1}.
    send("x1", "/api/export-json", "{\"content\":\"{\\\"a\\\":1}\"}");
    ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, started.intent.getAction());
    // Request code 102 tells the save dialog's result apart from the file picker's, which uses
    // 101.
    assertEquals(102, started.requestCode);
    shadow.receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(target));
    assertTrue(reply("x1").getJSONObject("data").getBoolean("saved"));
    assertEquals("{\"a\":1}", written.toString("UTF-8"));

    send("x2", "/api/export-json", "{\"content\":\"b\"}");
    shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    assertEquals("백업 저장을 취소했습니다", reply("x2").getString("error"));

    // The content is one character over two million. So the limit is at most 2,000,000, since
    // 2,000,001 is still below 2 MiB (2,097,152). The assertNull shows the size check runs before
    // the dialog would open.
    String big = "{\"content\":\"" + "x".repeat(2_000_001) + "\"}";
    assertEquals("백업2MB 제한", call("/api/export-json", big).getString("error"));
    assertNull(shadow.getNextStartedActivityForResult());
  }
}
