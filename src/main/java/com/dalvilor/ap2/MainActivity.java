/*
 * Hosts a single-page web UI in a WebView, serving it from bundled assets under a virtual HTTPS
 * origin, and exposes a JavaScript bridge whose request calls are dispatched by path. Most
 * requests run on a four-thread pool. Reads and writes of the shared JSON state happen under one
 * lock, and every change is persisted to SharedPreferences before the reply goes out. Replies
 * return asynchronously through window.deskResult, keyed by the caller's id. Other paths fetch
 * quotes and news through an allowlisted HTTPS client, while a self-update flow checks a signed
 * manifest, the APK hash and size, the package name, the signer and the version before handing the
 * APK to the package installer.
 */
package com.dalvilor.ap2;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
  /**
   * Requests to this origin are answered from assets, and it is the one host allowed to navigate
   * inside the WebView itself.
   */
  private static final String ORIGIN = "https://app.dalvilor.local";

  private static final String PKG = "com.dalvilor.ap2";
  private WebView web;
  private SharedPreferences prefs;
  /**
   * Holds the config, housing, link and prices keys; after onCreate, the bridge paths read and
   * replace it while holding lock.
   */
  private JSONObject state;
  private final Object lock = new Object();
  private final ExecutorService pool = Executors.newFixedThreadPool(4);
  /**
   * Written by checkUpdate once the signature and format checks pass. installUpdate runs
   * checkUpdate first, so the values it reads come from a fresh manifest.
   */
  private JSONObject pendingRelease;
  private ValueCallback<Uri[]> chooser;
  /**
   * The single pending backup export, filled by the bridge and consumed for request code 102;
   * starting a second export before the first returns overwrites both fields.
   */
  private String exportId, exportText;

  @Override public void onCreate(Bundle b) {
    super.onCreate(b);
    prefs = getSharedPreferences("desk-next", MODE_PRIVATE);
    try {
      // Missing keys are filled from bundled defaults. Any parse or asset error resets state to an
      // empty object, so later config or housing lookups throw and are answered as errors.
      state = new JSONObject(prefs.getString("state", "{}"));
      if (!state.has("config")) state.put("config", new JSONObject(assetText("config.json")));
      if (!state.has("housing")) state.put("housing", new JSONObject(assetText("housing.json")));
    } catch (Exception e) { state = new JSONObject(); }

    web = new WebView(this);
    web.getSettings().setJavaScriptEnabled(true);
    web.getSettings().setDomStorageEnabled(true);
    web.getSettings().setAllowFileAccess(false);
    web.getSettings().setAllowContentAccess(true);
    web.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    web.addJavascriptInterface(new Bridge(), "Desk");
    web.setWebViewClient(new WebViewClient() {
      // The virtual origin is served from bundled assets.
      @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
        Uri u = r.getUrl();
        // Returning null leaves every URL outside the virtual origin to the WebView's normal
        // loading.
        if (!"https".equals(u.getScheme()) || !"app.dalvilor.local".equals(u.getHost())) return null;
        try {
          // The root path and the bare origin both map to simple.html, the page loaded at startup.
          String p = u.getPath(); if (p == null || p.equals("/")) p = "/simple.html";
          // Paths containing ".." or a backslash throw here and fall into the 404 response, so a
          // request cannot climb out of the asset root.
          if (p.contains("..") || p.contains("\\")) throw new IOException();
          // The MIME type comes from the suffix: "/app.css" becomes text/css, and any unmatched
          // suffix, such as ".png", is labelled text/javascript.
          String mime = p.endsWith(".html") ? "text/html" : p.endsWith(".css") ? "text/css"
            : p.endsWith(".json") ? "application/json" : p.endsWith(".der") ? "application/octet-stream" : "text/javascript";
          // substring(1) strips the leading slash because asset paths are relative; a missing
          // asset throws and also becomes the 404.
          return new WebResourceResponse(mime, "UTF-8", getAssets().open(p.substring(1)));
        } catch (Exception ex) { return new WebResourceResponse("text/plain", "UTF-8", 404, "Not found", Collections.emptyMap(), new ByteArrayInputStream(new byte[0])); }
      }
      @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
        Uri u = r.getUrl();
        // False keeps virtual-origin navigation inside the WebView; other HTTPS links open in an
        // external app, and every other scheme is swallowed by returning true.
        if ("app.dalvilor.local".equals(u.getHost()) && "https".equals(u.getScheme())) return false;
        if ("https".equals(u.getScheme())) try { startActivity(new Intent(Intent.ACTION_VIEW, u)); } catch (Exception ignored) {}
        return true;
      }
    });
    web.setWebChromeClient(new WebChromeClient() {
      @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams params) {
        // A chooser that is still open is answered with null first, since each callback must be
        // completed exactly once.
        if (chooser != null) chooser.onReceiveValue(null);
        chooser = cb;
        try { startActivityForResult(params.createIntent(), 101); return true; }
        catch (Exception e) { chooser = null; return false; }
      }
    });
    web.setOnApplyWindowInsetsListener((view,insets)->{ view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom()); return insets; });
    setContentView(web);
    web.loadUrl(ORIGIN + "/simple.html");
  }

  /**
   * Bridge methods run on a WebView background thread. Each call returns at once, and its result
   * arrives later through answer with the same id.
   */
  public class Bridge {
    @JavascriptInterface public void request(String id, String path, String payload) {
      // Export bypasses the pool because it needs the system save dialog; its reply waits for
      // onActivityResult.
      if (path.equals("/api/export-json")) {
        try {
          JSONObject envelope = new JSONObject(payload);
          exportId = id;
          exportText = envelope.getString("content");
          // Content over 2,000,000 characters is answered with an error at once, and no dialog
          // opens.
          if (exportText.length() > 2_000_000) throw new IOException("백업2MB 제한");
          runOnUiThread(()->{
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
              .setType("application/json").putExtra(Intent.EXTRA_TITLE, "DalviLor-backup.json");
            startActivityForResult(intent, 102);
          });
        } catch (Exception e) { answer(id, null, e.getMessage()); }
        return;
      }
    // Any exception below, including a malformed payload, becomes an error reply carrying the
    // exception message or a generic text.
    pool.execute(() -> {
      try {
        // A null or empty payload parses as an empty object, so read-only paths need no body.
        JSONObject in = payload == null || payload.isEmpty() ? new JSONObject() : new JSONObject(payload);
        // refreshPrices takes the lock only briefly, so network time does not block other
        // requests; the reply adds retryAfterMs of 60000.
        if (path.equals("/api/funding-refresh")) { refreshPrices(); JSONObject out; synchronized(lock){ out = funding(); out.put("retryAfterMs", 60_000); } answer(id,out,null); return; }
        if (path.equals("/api/news-refresh")) {
          String symbol = in.optString("symbol", "IONQ");
          if (!Arrays.asList("IONQ","NVDA","RKLB","SCHD","010120").contains(symbol)) throw new IOException("뉴스 종목 오류");
          // 010120 and SCHD are replaced by fixed search phrases and other symbols search by
          // ticker, so NVDA becomes "NVDA when:30d" before URL encoding.
          String query = symbol.equals("010120") ? "LS ELECTRIC 주식 실적" : symbol.equals("SCHD") ? "SCHD dividend ETF" : symbol;
          String source = "https://news.google.com/rss/search?q=" + URLEncoder.encode(query + " when:30d", "UTF-8") + "&hl=ko&gl=KR&ceid=KR:ko";
          // The RSS XML is returned unparsed, capped at 3,000,000 bytes.
          String xml = new String(http(source, 3_000_000), StandardCharsets.UTF_8);
          answer(id, new JSONObject().put("xml", xml).put("symbol", symbol).put("source", source), null);
          return;
        }
        if (path.equals("/api/app-update-check")) { answer(id,checkUpdate(),null); return; }
        // installUpdate throws on every failed check, so this message is sent only after the
        // installer session was committed.
        if (path.equals("/api/app-update-install")) { installUpdate(); answer(id,new JSONObject().put("message","서명·해시 검증 완료. Android 설치 화면에서 승인하세요."),null); return; }
        JSONObject out;
        // answer serializes after the lock is released, which is why the cases below return copies
        // rather than live parts of state.
        synchronized (lock) {
          switch (path) {
            case "/api/state": out = new JSONObject().put("config", copy(state.getJSONObject("config"))); break;
            case "/api/funding": out = funding(); break;
            case "/api/link-state": out = copy(state.optJSONObject("link")==null ? new JSONObject() : state.getJSONObject("link")); break;
            // The link payload is stored exactly as sent, without validation.
            case "/api/link-save": state.put("link", in); save(); out = new JSONObject(); break;
            // A non-empty payload replaces extensions inside a copy of config, which then replaces
            // config. In both cases the current extensions, or {}, are returned.
            case "/api/extensions": if (payload != null && !payload.isEmpty()) { JSONObject cfg=copy(state.getJSONObject("config")); cfg.put("extensions", in); state.put("config", cfg); save(); } out = copy(state.getJSONObject("config").optJSONObject("extensions")==null ? new JSONObject() : state.getJSONObject("config").getJSONObject("extensions")); break;
            // A new config is validated against the stored housing and vice versa. validate throws
            // before any put, so a rejected request leaves state unchanged.
            case "/api/config": validate(in, state.getJSONObject("housing")); state.put("config", in); save(); out = funding(); break;
            case "/api/housing": validate(state.getJSONObject("config"), in); state.put("housing", in); save(); out = funding(); break;
            // Both halves are validated together and replaced in a single step, so a mismatched
            // pair is never stored.
            case "/api/link-apply": case "/api/restore": validate(in.getJSONObject("config"), in.getJSONObject("housing")); state.put("config", in.getJSONObject("config")).put("housing", in.getJSONObject("housing")); save(); out = funding(); break;
            default: throw new IOException("지원하지 않는 경로");
          }
        }
        answer(id, out, null);
      } catch (Exception e) { answer(id, null, e.getMessage() == null ? "연결/검증 오류" : e.getMessage()); }
    });
    }
  }

  private String assetText(String p) throws Exception { return new String(read(getAssets().open(p), 3_000_000), StandardCharsets.UTF_8); }
  private static byte[] read(InputStream input, int limit) throws Exception {
    // Copies in 8 KiB chunks and throws as soon as the running total would pass limit; a limit of
    // 20000 accepts exactly 20000 bytes. The stream is closed in every case.
    try(ByteArrayOutputStream out=new ByteArrayOutputStream(); InputStream in=input){ byte[] b=new byte[8192]; int n; while((n=in.read(b))!=-1){ if(out.size()+n>limit) throw new IOException("응답 크기 제한 초과"); out.write(b,0,n);} return out.toByteArray(); }
  }
  /**
   * commit is synchronous, so a failed write surfaces as an error reply; the whole state is stored
   * as one JSON string.
   */
  private void save() throws Exception { if(!prefs.edit().putString("state", state.toString()).commit()) throw new IOException("기기 저장 실패"); }
  private JSONObject copy(JSONObject o) throws Exception { return new JSONObject(o.toString()); }
  private void answer(String id, Object data, String err) {
    // An error takes precedence over data, and null data is sent as {}.
    JSONObject out = new JSONObject(); try { if(err!=null) out.put("error",err); else out.put("data", data==null?new JSONObject():data); } catch(Exception ignored){}
    // The id and the serialized envelope are both quoted as JS string literals, so the page
    // receives the envelope as a string to parse.
    String js = "window.deskResult(" + JSONObject.quote(id) + "," + JSONObject.quote(out.toString()) + ")";
    // evaluateJavascript must be called on the UI thread, and answer is reached from pool threads.
    runOnUiThread(()->web.evaluateJavascript(js,null));
  }

  private JSONObject funding() throws Exception {
    JSONObject result = new JSONObject().put("config", copy(state.getJSONObject("config"))).put("housing", copy(state.getJSONObject("housing")));
    JSONObject prices = state.optJSONObject("prices");
    // Before any refresh, prices is a placeholder marked historical, with a null fetchedAt, a null
    // rate and no quotes.
    return result.put("prices", copy(prices == null ? new JSONObject().put("historical",true).put("fetchedAt",JSONObject.NULL).put("quotes",new JSONObject()).put("fx",new JSONObject().put("rate",JSONObject.NULL)) : prices));
  }

  /**
   * Rejects NaN, infinities and out-of-range values, naming the key in the message. getDouble also
   * throws when the key is missing or not numeric.
   */
  private static double number(JSONObject o, String k, double min, double max) throws Exception { double v=o.getDouble(k); if(!Double.isFinite(v)||v<min||v>max) throw new IOException("입력 오류: "+k); return v; }
  private void validate(JSONObject cfg, JSONObject h) throws Exception {
    // Exactly four holdings are required, each one of the four listed symbols and none repeated;
    // SCHD is quoted elsewhere but is not accepted here.
    JSONArray holdings = cfg.getJSONArray("holdings"); if(holdings.length()!=4) throw new IOException("보유종목4개 필요");
    Set<String> seen=new HashSet<>();
    // isNull is true both for JSON null and for an absent key, so cost and costFx are optional.
    for(int i=0;i<holdings.length();i++){ JSONObject x=holdings.getJSONObject(i); String s=x.getString("symbol"); if(!Arrays.asList("IONQ","NVDA","RKLB","010120").contains(s)||!seen.add(s)) throw new IOException("종목 오류"); number(x,"quantity",0,1e9); if(!x.isNull("cost")) number(x,"cost",0,1e9); if(!x.isNull("costFx")) number(x,"costFx",0.01,10000); }
    number(cfg.getJSONObject("plan"),"cmaKrw",0,1e13); for(String k:Arrays.asList("price","paid","options","balcony","extras","loan","wedding","monthlySaving","savingMonths","domesticPrice")) number(h,k,0,1e13);
    // price must be positive and paid may not exceed it; price 500000000 with paid 600000000 is
    // rejected.
    if(h.getDouble("price")<=0 || h.getDouble("paid")>h.getDouble("price")) throw new IOException("분양가/계약금 오류");
    if(cfg.toString().length()>1_500_000) throw new IOException("설정 크기 초과");
  }

  // Follows up to 4 redirects by hand so every hop is checked against the HTTPS host allowlist.
  private static byte[] http(String source, int limit) throws Exception {
    // Each loop pass makes one request and r counts redirects, so a fourth consecutive redirect
    // ends the loop with the limit error.
    URL u = new URL(source); int r=0;
    while(r<4){
      if(!u.getProtocol().equals("https")) throw new IOException("HTTPS 필요");
      String h=u.getHost();
      if(!Arrays.asList("news.google.com", "query1.finance.yahoo.com", "release-mirror.example").contains(h)) throw new IOException("허용하지 않은 서버");
      HttpURLConnection c=(HttpURLConnection)u.openConnection(); c.setConnectTimeout(15000); c.setReadTimeout(20000); c.setInstanceFollowRedirects(false); c.setRequestProperty("User-Agent", "DalviLorNext/6.1");
      // Location is resolved against the current URL, so relative redirects work; the next pass
      // re-checks the protocol and host.
      int code=c.getResponseCode(); if(code>=300&&code<400){ u=new URL(u,c.getHeaderField("Location")); c.disconnect(); r++; continue; }
      if(code!=200){ c.disconnect(); throw new IOException("서버 응답 "+code); }
      // The body is read only for status 200, under the caller's cap, and the connection is
      // disconnected on every exit.
      try { return read(c.getInputStream(), limit); } finally { c.disconnect(); }
    }
    throw new IOException("리디렉션 제한");
  }

  private void refreshPrices() throws Exception {
    JSONObject prices;
    // Changes go into a copy so the fetches run without the lock; a symbol that fails keeps its
    // previous row.
    synchronized(lock){ prices=state.optJSONObject("prices")==null ? new JSONObject().put("quotes",new JSONObject()).put("fx",new JSONObject()) : copy(state.getJSONObject("prices")); }
    JSONArray errors=new JSONArray();
    // Each symbol is fetched independently, and a failure adds "SYMBOL: message" to errors without
    // stopping the loop.
    for(String s:Arrays.asList("IONQ","NVDA","RKLB","SCHD","010120","USDKRW")) try {
      // 010120 becomes 010120.KS and USDKRW becomes KRW=X; other symbols are used as tickers
      // unchanged.
      String ticker=s.equals("010120")?"010120.KS":s.equals("USDKRW")?"KRW=X":s;
      String source="https://query1.finance.yahoo.com/v8/finance/chart/"+URLEncoder.encode(ticker,"UTF-8")+"?interval=1d&range=5d";
      JSONObject meta=new JSONObject(new String(http(source,2_000_000), StandardCharsets.UTF_8)).getJSONObject("chart").getJSONArray("result").getJSONObject(0).getJSONObject("meta");
      // regularMarketTime is in epoch seconds and is stored as ISO-8601 UTC text in asOf.
      double price=number(meta,"regularMarketPrice",0.000001,1e12); long tm=meta.getLong("regularMarketTime"); String asOf=Instant.ofEpochSecond(tm).toString();
      JSONObject row=new JSONObject().put(s.equals("USDKRW")?"rate":"price",price).put("asOf",asOf).put("source","Yahoo 공개 지연시세").put("url",source);
      JSONObject old=s.equals("USDKRW")?prices.optJSONObject("fx"):prices.getJSONObject("quotes").optJSONObject(s);
      // Reject quotes older than the one already stored.
      if(old!=null&&old.has("asOf")&&!old.isNull("asOf")&&Instant.parse(old.getString("asOf")).getEpochSecond()>tm) throw new IOException("과거 시각 응답");
      // The FX row is stored under fx with its value in rate, while stock rows go into quotes by
      // symbol with their value in price.
      if(s.equals("USDKRW")) prices.put("fx",row); else prices.getJSONObject("quotes").put(s,row);
    } catch(Exception e){ errors.put(s+": "+e.getMessage()); }
    // historical becomes true whenever any of the six fetches failed.
    prices.put("fetchedAt", Instant.now().toString()).put("historical", errors.length()>0).put("errors", errors);
    synchronized(lock){ state.put("prices", prices); save(); }
  }

  /**
   * The base is read from the bundled settings on every call, and file names are appended to it
   * directly.
   */
  private String releaseBase() throws Exception { return new JSONObject(assetText("next-settings.json")).getString("updateBase"); }
  private JSONObject checkUpdate() throws Exception {
    // The manifest is capped at 20000 bytes.
    JSONObject manifest=new JSONObject(new String(http(releaseBase()+"android-next.json",20000),StandardCharsets.UTF_8));
    byte[] data=Base64.decode(manifest.getString("payload"),Base64.DEFAULT), sig=Base64.decode(manifest.getString("signature"),Base64.DEFAULT);
    PublicKey key=KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(read(getAssets().open("update-public.der"),10000)));
    // The signature covers the decoded payload bytes, not the base64 text.
    Signature verifier=Signature.getInstance("SHA256withRSA"); verifier.initVerify(key); verifier.update(data);
    if(!verifier.verify(sig)) throw new IOException("업데이트 서명 불일치");
    // Signed payload: versionCode|version|apk name|sha256 hex|size
    String[] p=new String(data,StandardCharsets.UTF_8).split("\\|");
    // The payload must split on "|" into exactly five fields; a hash in uppercase hex fails the
    // lowercase pattern.
    if(p.length!=5||!p[2].equals("DalviLor-Next.apk")||!p[3].matches("[a-f0-9]{64}")) throw new IOException("업데이트 형식 오류");
    // The size must lie between 1000 and 50,000,000 bytes, matching the download cap in
    // installUpdate.
    long code=Long.parseLong(p[0]), size=Long.parseLong(p[4]); if(size<1000||size>50_000_000L) throw new IOException("APK 크기 오류");
    pendingRelease=new JSONObject().put("versionCode",code).put("version",p[1]).put("hash",p[3]).put("size",size);
    long current=versionCode(getPackageManager().getPackageInfo(getPackageName(),0));
    // newer compares the signed versionCode with the installed version code, while current is
    // always the fixed text "6.1".
    return new JSONObject().put("newer", code>current).put("version", p[1]).put("current", "6.1");
  }
  /**
   * Uses the long version code on API 28 and later and the legacy int field below that.
   */
  private static long versionCode(PackageInfo p){ return Build.VERSION.SDK_INT>=Build.VERSION_CODES.P?p.getLongVersionCode():p.versionCode; }
  /**
   * Produces lowercase hex with two digits per byte, the form the manifest pattern requires.
   */
  private static String hash(byte[] b) throws Exception { StringBuilder s=new StringBuilder(); for(byte x:MessageDigest.getInstance("SHA-256").digest(b)) s.append(String.format("%02x",x&255)); return s.toString(); }
  /**
   * Compares only the first signer certificate.
   */
  private byte[] certificate(PackageInfo p){ return Build.VERSION.SDK_INT>=Build.VERSION_CODES.P?p.signingInfo.getApkContentsSigners()[0].toByteArray():p.signatures[0].toByteArray(); }

  private void installUpdate() throws Exception {
    checkUpdate();
    long current=versionCode(getPackageManager().getPackageInfo(getPackageName(),0));
    // An equal versionCode is refused as well as an older one.
    if(pendingRelease.getLong("versionCode")<=current) throw new IOException("이미 최신 APK입니다");
    // Without install permission, the settings page opens and the call fails, so the user must
    // allow it and retry.
    if(!getPackageManager().canRequestPackageInstalls()){
      runOnUiThread(()->startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:"+getPackageName()))));
      throw new IOException("이 앱의 업데이트 설치 허용 후 다시 누르세요");
    }
    byte[] apk=http(releaseBase()+"DalviLor-Next.apk",50_000_000);
    // Both the byte length and the SHA-256 must equal the signed values.
    if(apk.length!=pendingRelease.getLong("size") || !hash(apk).equals(pendingRelease.getString("hash"))) throw new IOException("APK 해시/크기 검증 실패");
    // The file lets getPackageArchiveInfo parse the APK, while the session is fed from the
    // in-memory bytes already hashed.
    File verified=new File(getCacheDir(),"verified-update.apk");
    try(FileOutputStream out=new FileOutputStream(verified)){ out.write(apk); }
    int flags=Build.VERSION.SDK_INT>=Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
    PackageInfo candidate=getPackageManager().getPackageArchiveInfo(verified.getPath(), flags);
    PackageInfo installed=getPackageManager().getPackageInfo(getPackageName(), flags);
    // The package name, the first signer certificate and the version code must all match before a
    // session is created.
    if(candidate==null || !PKG.equals(candidate.packageName) || !Arrays.equals(certificate(candidate), certificate(installed)) || versionCode(candidate)!=pendingRelease.getLong("versionCode")) throw new IOException("패키지/인증서/버전 불일치");
    PackageInstaller installer=getPackageManager().getPackageInstaller();
    PackageInstaller.SessionParams params=new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL); params.setAppPackageName(PKG);
    // On API 31 and later, the user must confirm the install.
    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S) params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
    int sid=installer.createSession(params);
    try(PackageInstaller.Session s=installer.openSession(sid)) {
      try(OutputStream out=s.openWrite("base.apk",0,apk.length)) { out.write(apk); s.fsync(out); }
      // The status is broadcast to UpdateResultReceiver. The session id serves as the request
      // code, and FLAG_MUTABLE on API 31+ lets the installer add its result extras.
      s.commit(PendingIntent.getBroadcast(this,sid,new Intent(this,UpdateResultReceiver.class),PendingIntent.FLAG_UPDATE_CURRENT|(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S?PendingIntent.FLAG_MUTABLE:0)).getIntentSender());
    } catch(Exception e) { installer.abandonSession(sid); throw e; }
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == 101 && chooser != null) {
      // parseResult returns null on cancel, which the page receives as no selection.
      chooser.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
      chooser = null;
    }
    if (requestCode == 102 && exportId != null) {
      // exportId is cleared first so that a later result cannot answer the same request again.
      String id = exportId; exportId = null; String err=null;
      if (resultCode == RESULT_OK && data != null && data.getData() != null) {
        try (OutputStream out = getContentResolver().openOutputStream(data.getData())) {
          out.write(exportText.getBytes(StandardCharsets.UTF_8)); answer(id, new JSONObject().put("saved", true), null);
        } catch (Exception e) { err = "백업 저장 실패"; }
      } else err = "백업 저장을 취소했습니다";
      if (err != null) answer(id, null, err);
      // The text is released whether the backup was saved, cancelled or failed.
      exportText = null;
    }
  }
  @Override public void onBackPressed() { if (web.canGoBack()) web.goBack(); else super.onBackPressed(); }
  /**
   * The bridge is removed and the WebView destroyed before shutdownNow interrupts running pool
   * tasks.
   */
  @Override protected void onDestroy() { web.removeJavascriptInterface("Desk"); web.destroy(); pool.shutdownNow(); super.onDestroy(); }
}
