package com.evdaro.ms.smf.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Result codes: 101 for an empty or missing list, 102 when nothing has to be asked (below Android
 * M, or all already granted), 100 with one result per requested permission in input order,
 * RESULT_CANCELED when the request is interrupted.
 */
public class PermissionsActivity extends Activity {

  private static final String permissionsTag = "SMF-" + PermissionsActivity.class.getSimpleName();

  private final List<Integer> grantedIndexes = new ArrayList<>();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Intent intent = getIntent();
    ArrayList<String> permissions = intent.getStringArrayListExtra("smf_permission_list");

    if (permissions == null || permissions.isEmpty()) {
      setResult(101);
      finish();
      return;
    }

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      // Nothing to do here, just return.
      setResult(102);
      finish();
      return;
    }

    String[] requestablePermissions;
    // The input is split into permissions still to request and the indexes of those already
    // granted.
    List<String> permissionsToRequest = new ArrayList<>(permissions.size());
    PackageManager pm = getPackageManager();
    String packageName = getPackageName();
    for (int i = 0; i < permissions.size(); i++) {
      String requestedPermission = permissions.get(i);
      if (pm.checkPermission(requestedPermission, packageName) != PackageManager.PERMISSION_GRANTED) {
        permissionsToRequest.add(requestedPermission);
      } else {
        // Keep track of the given permissions at the correct indexes.
        grantedIndexes.add(i);
      }
    }

    if (permissionsToRequest.isEmpty()) {
      // All permissions are already granted.
      setResult(102);
      finish();
      return;
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      requestablePermissions = new String[permissionsToRequest.size()];
      permissionsToRequest.toArray(requestablePermissions);

      // Request code 50 is the only one onRequestPermissionsResult handles.
      requestPermissions(requestablePermissions, 50);
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    if (requestCode == 50) {
      // An interrupted request gives empty arrays; it ends as cancelled.
      if (grantResults.length == 0) {
        finish();
        return;
      }

      ArrayList<Integer> results = new ArrayList<>();

      for (int grantResult : grantResults) {
        results.add(grantResult);
      }

      // grantedIndexes is in ascending order, so each insert lands at its final position. For
      // example, with input [A, B, C] where B is already granted, [A, C] is requested. The results
      // [rA, rC] then become [rA, GRANTED, rC].
      for (int index : grantedIndexes) {
        // Add a pre-existing permission in.
        results.add(index, PackageManager.PERMISSION_GRANTED);
      }

      Intent intent = new Intent();
      intent.putIntegerArrayListExtra("smf_permission_results", results);
      setResult(100, intent);
      finish();
    }
  }

}
