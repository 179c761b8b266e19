/*
 * Stand-in for the HTTPS servers the app calls, which can't be reached here: query1.finance.yahoo.com
 * (quotes from quotes.properties), news.google.com (RSS built from news.txt) and release-mirror.example
 * (the files of a release folder, and android-next.json computed from its DalviLor-Next.apk, the
 * version given and signed with the key given: by default release-key.pk8, the stand-in's release
 * key, to be replaced by the real one for a real release). It listens on
 * loopback as an HTTP proxy that takes CONNECT, ends TLS itself with stub.p12 (a certificate for
 * those host names) and answers by the request's Host. start() points this JVM at it through the
 * https.proxyHost and https.proxyPort properties; the JVM must trust stub.p12
 * (-Djavax.net.ssl.trustStore=stubs/stub.p12 -Djavax.net.ssl.trustStorePassword=stubpass).
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class StubServer implements Closeable {
  public Path quotes = Path.of("stubs/quotes.properties"), news = Path.of("stubs/news.txt"), release;
  public long versionCode;
  public String versionName;
  public PrivateKey key;
  private ServerSocket server;
  private SSLContext tls;

  public static void main(String[] args) throws Exception {
    StubServer stub = new StubServer();
    if (args.length == 3) { stub.release = Path.of(args[0]); stub.versionCode = Long.parseLong(args[1]); stub.versionName = args[2]; }
    System.out.println("stand-in proxy on 127.0.0.1:" + stub.start().server.getLocalPort());
    Thread.currentThread().join();
  }

  public StubServer start() throws Exception {
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream("stubs/stub.p12")) { ks.load(in, "stubpass".toCharArray()); }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, "stubpass".toCharArray());
    tls = SSLContext.getInstance("TLS");
    tls.init(kmf.getKeyManagers(), null, null);
    if (key == null) key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(Path.of("stubs/release-key.pk8"))));
    server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    System.setProperty("https.proxyHost", "127.0.0.1");
    System.setProperty("https.proxyPort", String.valueOf(server.getLocalPort()));
    Thread accept = new Thread(() -> {
      while (!server.isClosed()) try { serve(server.accept()); } catch (Exception ignored) {}
    });
    accept.setDaemon(true);
    accept.start();
    return this;
  }

  @Override public void close() throws IOException {
    System.clearProperty("https.proxyHost");
    System.clearProperty("https.proxyPort");
    server.close();
  }

  /** Reads one request head, up to the blank line, byte by byte so nothing past it is consumed. */
  private static String head(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int b; !out.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n") && (b = in.read()) != -1; ) out.write(b);
    return out.toString(StandardCharsets.UTF_8);
  }

  private void serve(Socket raw) throws Exception {
    try (raw) {
      if (!head(raw.getInputStream()).startsWith("CONNECT ")) return;
      raw.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
      try (SSLSocket s = (SSLSocket) tls.getSocketFactory().createSocket(raw, "127.0.0.1", raw.getPort(), false)) {
        s.setUseClientMode(false);
        String[] lines = head(s.getInputStream()).split("\r\n");
        String target = lines[0].split(" ")[1], host = "";
        for (String l : lines) if (l.regionMatches(true, 0, "Host:", 0, 5)) host = l.substring(5).trim().replaceFirst(":\\d+$", "");
        String path = target.replaceFirst("\\?.*", ""), query = target.contains("?") ? target.replaceFirst("[^?]*\\?", "") : "";
        respond(s.getOutputStream(), host, path, query);
      }
    }
  }

  private void respond(OutputStream out, String host, String path, String query) throws Exception {
    int code = 404; String type = "text/plain"; byte[] body = new byte[0];
    if (host.equals("query1.finance.yahoo.com") && path.startsWith("/v8/finance/chart/")) {
      Properties prices = new Properties();
      try (InputStream in = Files.newInputStream(quotes)) { prices.load(in); }
      String price = prices.getProperty(URLDecoder.decode(path.substring(18), StandardCharsets.UTF_8));
      if (price != null) {
        code = 200; type = "application/json";
        body = ("{\"chart\":{\"result\":[{\"meta\":{\"regularMarketPrice\":" + price + ",\"regularMarketTime\":"
          + System.currentTimeMillis() / 1000 + "}}]}}").getBytes(StandardCharsets.UTF_8);
      }
    } else if (host.equals("news.google.com") && path.equals("/rss/search")) {
      String q = "";
      for (String p : query.split("&")) if (p.startsWith("q=")) q = URLDecoder.decode(p.substring(2), StandardCharsets.UTF_8);
      // Search words are the query's words, less operators such as "when:30d"; an item matches
      // when its title holds every one of them.
      String[] words = Arrays.stream(q.toLowerCase().split("\\s+")).filter(w -> !w.isEmpty() && !w.contains(":")).toArray(String[]::new);
      StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel><title>" + xml(q) + "</title>");
      for (String line : Files.readAllLines(news)) {
        String[] item = line.split("\\|");
        if (line.startsWith("#") || item.length != 3 || !Arrays.stream(words).allMatch(item[0].toLowerCase()::contains)) continue;
        rss.append("<item><title>").append(xml(item[0])).append("</title><link>").append(xml(item[1]))
          .append("</link><pubDate>").append(item[2]).append("</pubDate></item>");
      }
      code = 200; type = "application/rss+xml; charset=UTF-8";
      body = rss.append("</channel></rss>").toString().getBytes(StandardCharsets.UTF_8);
    } else if (host.equals("release-mirror.example") && release != null) {
      Path file = release.resolve(path.substring(path.lastIndexOf('/') + 1));
      if (file.endsWith("android-next.json")) {
        byte[] apk = Files.readAllBytes(release.resolve("DalviLor-Next.apk"));
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) hex.append(String.format("%02x", b & 255));
        byte[] payload = (versionCode + "|" + versionName + "|DalviLor-Next.apk|" + hex + "|" + apk.length).getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(key);
        signer.update(payload);
        code = 200; type = "application/json";
        body = ("{\"payload\":\"" + Base64.getEncoder().encodeToString(payload) + "\",\"signature\":\""
          + Base64.getEncoder().encodeToString(signer.sign()) + "\"}").getBytes(StandardCharsets.UTF_8);
      } else if (Files.isRegularFile(file)) {
        code = 200; type = "application/vnd.android.package-archive"; body = Files.readAllBytes(file);
      }
    }
    out.write(("HTTP/1.1 " + code + (code == 200 ? " OK" : " Not Found") + "\r\nContent-Type: " + type + "\r\nContent-Length: "
      + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
    out.write(body);
    out.flush();
  }

  private static String xml(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }
}
