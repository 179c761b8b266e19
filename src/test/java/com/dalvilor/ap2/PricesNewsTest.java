/*
 * Tests the price refresh and news endpoints of the Desk bridge against StubServer, which answers
 * the quote and news hosts through a loopback HTTPS proxy. Each test starts a new stub before the
 * activity and closes it afterwards. The stub rereads its quotes and news files on every request,
 * so a test can point it at an edited copy partway through and the next refresh sees the new data.
 */
package com.dalvilor.ap2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.StubServer;

/** Price refresh and news, answered by the stand-in in stubs/. */
public class PricesNewsTest extends AppTest {
  StubServer stub;

  /**
   * The stub must start first because its start() sets the https proxy properties that the app's
   * requests go through.
   */
  @Before public void setUp() throws Exception { stub = new StubServer().start(); start(); }
  /**
   * close() clears the proxy properties and closes the listening socket, so the next test's stub
   * gets a new port.
   */
  @After public void tearDown() throws Exception { stub.close(); }

  @Test public void refreshStoresAllSixQuotesAndSurvivesRestart() throws Exception {
    JSONObject funding = call("/api/funding-refresh", "").getJSONObject("data");
    // 60000 ms is the one-minute wait the reply asks the page to keep before refreshing again.
    assertEquals(60000, funding.getInt("retryAfterMs"));
    JSONObject prices = funding.getJSONObject("prices");
    assertFalse(prices.getBoolean("historical"));
    assertEquals(0, prices.getJSONArray("errors").length());
    assertEquals(182.55, prices.getJSONObject("quotes").getJSONObject("NVDA").getDouble("price"), 0);
    assertEquals(352500, prices.getJSONObject("quotes").getJSONObject("010120").getDouble("price"), 0);
    // Exactly five symbols are keyed under quotes; the exchange rate is reported separately under
    // fx.
    assertEquals(5, prices.getJSONObject("quotes").length());
    assertEquals(1391.4, prices.getJSONObject("fx").getDouble("rate"), 0);
    assertFalse(prices.isNull("fetchedAt"));
    // restart() destroys the activity and builds a new one, so the prices read afterwards must
    // come from what the refresh stored.
    restart();
    assertEquals(prices.toString(), call("/api/funding", "").getJSONObject("data").getJSONObject("prices").toString());
  }

  @Test public void aFailedTickerKeepsItsRowAndMarksPricesHistorical() throws Exception {
    JSONObject before = call("/api/funding-refresh", "").getJSONObject("data").getJSONObject("prices");
    Path quotes = Files.createTempFile("quotes", ".properties");
    // Writing to a temp copy leaves the shared quotes file untouched. With the RKLB line removed
    // the stub finds no price and answers 404, while the NVDA change to 190 shows that the other
    // tickers still update in the same refresh.
    Files.write(quotes, Files.readString(stub.quotes).replace("RKLB=47.90", "").replace("NVDA=182.55", "NVDA=190").getBytes());
    stub.quotes = quotes;
    JSONObject prices = call("/api/funding-refresh", "").getJSONObject("data").getJSONObject("prices");
    assertTrue(prices.getBoolean("historical"));
    // Each failure becomes one "SYMBOL: message" entry, and only RKLB failed.
    assertEquals("RKLB: 서버 응답 404", prices.getJSONArray("errors").getString(0));
    assertEquals(1, prices.getJSONArray("errors").length());
    // The failed ticker keeps exactly the row it had before the refresh.
    assertEquals(before.getJSONObject("quotes").getJSONObject("RKLB").toString(), prices.getJSONObject("quotes").getJSONObject("RKLB").toString());
    assertEquals(190, prices.getJSONObject("quotes").getJSONObject("NVDA").getDouble("price"), 0);
  }

  @Test public void newsAnswersTheRssOfTheSymbolsSearch() throws Exception {
    JSONObject nvda = call("/api/news-refresh", "{\"symbol\":\"NVDA\"}").getJSONObject("data");
    assertEquals("NVDA", nvda.getString("symbol"));
    // The query is sent with the space as "+" and the colon as %3A. The trailing "&" shows that
    // more parameters follow.
    assertTrue(nvda.getString("source").startsWith("https://news.google.com/rss/search?q=NVDA+when%3A30d&"));
    // The stub echoes the decoded query as the channel title, so this checks the exact search the
    // app sent.
    assertTrue(nvda.getString("xml").contains("<title>NVDA when:30d</title>"));
    // Splitting on "<item>" gives one more piece than there are items, so subtracting 1 counts
    // them: 2 items matched.
    assertEquals(2, nvda.getString("xml").split("<item>").length - 1);
    assertTrue(call("/api/news-refresh", "{\"symbol\":\"SCHD\"}").getJSONObject("data").getString("xml").contains("SCHD dividend ETF raises"));
    // The stub keeps only items whose title holds every query word, and this title lacks "010120".
    // So the app must search this code by words found in the title, not by the bare code.
    assertTrue(call("/api/news-refresh", "{\"symbol\":\"010120\"}").getJSONObject("data").getString("xml").contains("LS ELECTRIC 주식 실적 전망"));
    // A symbol the endpoint does not accept gets an error envelope instead of data.
    assertEquals("뉴스 종목 오류", call("/api/news-refresh", "{\"symbol\":\"TSLA\"}").getString("error"));
  }
}
