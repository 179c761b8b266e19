/*
 * Receives the status of the installer session that installUpdate commits: a pending user action
 * starts the system's confirmation screen, and any failure is shown as a toast.
 */
package com.dalvilor.ap2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.widget.Toast;

public class UpdateResultReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context context, Intent intent) {
    int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
    if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
      Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
      context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    } else if (status != PackageInstaller.STATUS_SUCCESS) {
      Toast.makeText(context, String.valueOf(intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)), Toast.LENGTH_LONG).show();
    }
  }
}
