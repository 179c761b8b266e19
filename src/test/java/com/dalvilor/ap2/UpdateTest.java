/*
 * Tests the update check and install against the stub's release mirror. The mirror serves a
 * release folder and signs the manifest line "code|name|file|sha256|size" with its key. setUp
 * writes a seeded 4000-byte APK into a temp folder and advertises version 62 ("6.2"). Install
 * permission stays denied until archiveIs grants it and registers the package info that
 * Robolectric cannot read from the file. The stub reads its version, key and folder on each
 * request, so a test can change them between calls.
 */
package com.dalvilor.ap2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSigningInfo;

import stubs.StubServer;

/** Update check and install against the stand-in's release mirror. */
public class UpdateTest extends AppTest {
  StubServer stub;
  ShadowPackageManager pm;
  byte[] apk = new byte[4000];

  @Before public void setUp() throws Exception {
    stub = new StubServer();
    stub.release = Files.createTempDirectory("release");
    // A fixed seed gives the same bytes, and so the same hash, on every run.
    new Random(1).nextBytes(apk);
    Files.write(stub.release.resolve("DalviLor-Next.apk"), apk);
    stub.versionCode = 62;
    stub.versionName = "6.2";
    stub.start();
    start();
    pm = shadowOf(activity.getPackageManager());
    // Install permission starts off, so only tests that call archiveIs get past the permission
    // check.
    pm.setCanRequestPackageInstalls(false);
  }

  @After public void tearDown() throws Exception { stub.close(); }

  /**
   * Two signatures made from the same string compare equal, because Signature equality compares
   * the raw bytes.
   */
  static SigningInfo signedBy(String cert) {
    SigningInfo info = new SigningInfo();
    ((ShadowSigningInfo) Shadow.extract(info)).setSignatures(new Signature[] {new Signature(cert.getBytes())});
    return info;
  }

  /** The host's part: Robolectric can't read the archive's package name, signer and version from the file. */
  void archiveIs(String packageName, String cert, long versionCode) {
    PackageInfo archive = new PackageInfo();
    archive.packageName = packageName;
    archive.signingInfo = signedBy(cert);
    archive.setLongVersionCode(versionCode);
    // The archive info is attached to the cache file path where the app keeps the downloaded
    // update.
    pm.setPackageArchiveInfo(new File(activity.getCacheDir(), "verified-update.apk").getPath(), archive);
    // The installed package is given the release-cert signer, so the archive matches only when it
    // is signed with the same string.
    pm.getInternalMutablePackageInfo(activity.getPackageName()).signingInfo = signedBy("release-cert");
    pm.setCanRequestPackageInstalls(true);
  }

  @Test public void checkComparesTheSignedVersionWithTheInstalledOne() throws Exception {
    // The manifest's 62 is above the installed version, reported as "6.1", so the reply reports
    // newer.
    assertEquals("{\"newer\":true,\"version\":\"6.2\",\"current\":\"6.1\"}", call("/api/app-update-check", "").getJSONObject("data").toString());
    stub.versionCode = 61;
    stub.versionName = "6.1";
    assertEquals(false, call("/api/app-update-check", "").getJSONObject("data").getBoolean("newer"));
  }

  @Test public void checkRefusesAForeignSignatureAndABadSize() throws Exception {
    PrivateKey release = stub.key;
    // A freshly generated RSA key signs the manifest, so its signature no longer verifies against
    // the key the app expects.
    stub.key = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate();
    assertEquals("업데이트 서명 불일치", call("/api/app-update-check", "").getString("error"));
    stub.key = release;
    // The manifest is computed from this same 999-byte file, so its hash and size still match. The
    // refusal must come from a size rule applied to 999 bytes itself.
    Files.write(stub.release.resolve("DalviLor-Next.apk"), new byte[999]);
    assertEquals("APK 크기 오류", call("/api/app-update-check", "").getString("error"));
  }

  @Test public void installVerifiesCommitsAndTheReceiverAsksTheUser() throws Exception {
    archiveIs("com.dalvilor.ap2", "release-cert", 62);
    assertEquals("서명·해시 검증 완료. Android 설치 화면에서 승인하세요.", call("/api/app-update-install", "").getJSONObject("data").getString("message"));
    PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
    int sid = installer.getMySessions().get(0).getSessionId();
    // FLAG_NO_CREATE only looks up the status intent the app registered under the session id; if
    // it was never registered, status is null and send fails.
    PendingIntent status = PendingIntent.getBroadcast(activity, sid, new Intent(activity, UpdateResultReceiver.class), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
    Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
    // The test plays the installer by delivering a pending-user-action status that carries the
    // confirmation intent.
    status.send(activity, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm));
    shadowOf(Looper.getMainLooper()).idle();
    Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
    assertEquals("android.content.pm.action.CONFIRM_INSTALL", started.getAction());
    // NEW_TASK is required because the receiver starts the activity from a context that is not an
    // activity.
    assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
  }

  @Test public void installRefusesTheSameVersionNoPermissionAndAnotherSigner() throws Exception {
    // Without permission, the app refuses and opens the unknown-sources settings screen for this
    // package.
    assertEquals("이 앱의 업데이트 설치 허용 후 다시 누르세요", call("/api/app-update-install", "").getString("error"));
    Intent settings = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
    assertEquals("package:com.dalvilor.ap2", settings.getDataString());
    archiveIs("com.dalvilor.ap2", "other-cert", 62);
    assertEquals("패키지/인증서/버전 불일치", call("/api/app-update-install", "").getString("error"));
    // The archive is still registered with other-cert, yet the version error is the one reported,
    // so the manifest version is checked before the archive's signer.
    stub.versionCode = 61;
    assertEquals("이미 최신 APK입니다", call("/api/app-update-install", "").getString("error"));
  }
}
