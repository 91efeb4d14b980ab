package com.evdaro.ms.smf.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PermissionsActivityTest {

  private static PermissionsActivity start(String... permissions) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), PermissionsActivity.class);
    intent.putStringArrayListExtra("smf_permission_list", new ArrayList<>(Arrays.asList(permissions)));
    return Robolectric.buildActivity(PermissionsActivity.class, intent).setup().get();
  }

  @Test
  public void asksForMissingPermissionsAndReturnsResultsInInputOrder() {
    // INTERNET is declared in the manifest and so already granted; the other two are not.
    PermissionsActivity activity = start(Manifest.permission.CAMERA, Manifest.permission.INTERNET,
        Manifest.permission.RECORD_AUDIO);
    assertArrayEquals(new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
        shadowOf(activity).getLastRequestedPermission().requestedPermissions);

    activity.onRequestPermissionsResult(50,
        new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
        new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});

    assertEquals(100, shadowOf(activity).getResultCode());
    assertEquals(Arrays.asList(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED,
            PackageManager.PERMISSION_GRANTED),
        shadowOf(activity).getResultIntent().getIntegerArrayListExtra("smf_permission_results"));
  }

  @Test
  public void anInterruptedRequestEndsAsCancelled() {
    PermissionsActivity activity = start(Manifest.permission.CAMERA, Manifest.permission.INTERNET);
    activity.onRequestPermissionsResult(50, new String[0], new int[0]);

    assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    assertEquals(true, activity.isFinishing());
  }

  @Test
  public void emptyListGives101AndAllGrantedGives102() {
    PermissionsActivity activity = start();
    assertEquals(101, shadowOf(activity).getResultCode());

    activity = start(Manifest.permission.INTERNET);
    assertEquals(102, shadowOf(activity).getResultCode());
    assertEquals(true, activity.isFinishing());
  }
}
