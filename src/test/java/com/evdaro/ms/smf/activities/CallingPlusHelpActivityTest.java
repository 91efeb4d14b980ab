package com.evdaro.ms.smf.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceFragment;
import android.webkit.WebView;
import android.widget.ListView;

import com.evdaro.ms.smf.SprintSmfResources.IdResources;
import com.evdaro.ms.smf.internal.net.CarrierChecker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallingPlusHelpActivityTest {

  @Test
  public void listsTheHelpEntriesAndAnEntryOpensItsPage() {
    CallingPlusHelpActivity activity = Robolectric.setupActivity(CallingPlusHelpActivity.class);
    boolean callingPlus = CarrierChecker.isListedDevice(activity);
    PreferenceFragment list = (PreferenceFragment) activity.getFragmentManager()
        .findFragmentById(IdResources.sprint_smf_main_content);
    assertEquals(2, list.getPreferenceScreen().getPreferenceCount());
    assertEquals(callingPlus ? "Calling Plus help" : "Wi-Fi Calling help", activity.getTitle().toString());

    ListView listView = list.getView().findViewById(android.R.id.list);
    assertEquals(2, listView.getAdapter().getCount());
    listView.performItemClick(null, 1, 1);
    shadowOf(Looper.getMainLooper()).idle();

    WebView page = activity.findViewById(IdResources.sprint_smf_content_webview);
    assertEquals(callingPlus ? "file:///android_asset/calling_plus_faq.html" : "file:///android_asset/wfc_faq.html",
        shadowOf(page).getLastLoadedUrl());

    // The page goes on the back stack, so back returns to the list.
    assertEquals(1, activity.getFragmentManager().getBackStackEntryCount());
  }
}
