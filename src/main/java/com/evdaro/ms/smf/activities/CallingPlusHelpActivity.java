/*
 * Shows a help menu whose entries open bundled HTML pages in a WebView. The activity puts
 * HelpPreferenceFragment into the main content area. That fragment picks one of two preference
 * sets depending on CarrierChecker.isListedDevice and listens for clicks on the set's two entries.
 * A click maps the entry key to a display number from 0 to 3 and passes it as an argument to a new
 * WebContentFragment. That fragment is swapped in on the back stack and turns the number back into
 * an asset page.
 */
package com.evdaro.ms.smf.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.evdaro.ms.smf.SprintSmfResources;
import com.evdaro.ms.smf.internal.net.CarrierChecker;

public class CallingPlusHelpActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(SprintSmfResources.LayoutResources.activity_sprint_smf_content);

    ActionBar actionBar = getActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }

    // The result is set to RESULT_OK before anything is shown, so every way of leaving reports OK.
    setResult(Activity.RESULT_OK);
    // Not added to the back stack, so pressing back on the menu finishes the activity.
    getFragmentManager().beginTransaction()
                        .replace(SprintSmfResources.IdResources.sprint_smf_main_content, new HelpPreferenceFragment())
                        .commit();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        // Up is routed through onBackPressed, so on a help page it first pops the back stack to
        // the menu rather than closing the activity.
        onBackPressed();
        return true;

      default:
        return super.onOptionsItemSelected(item);
    }
  }

  public static class WebContentFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

      // Requires the arguments bundle to have been set, as onPreferenceClick does; a bundle
      // without a display entry reads as 0.
      int display = getArguments().getInt("display", 0);

      View child = inflater.inflate(SprintSmfResources.LayoutResources.fragment_sprint_smf_web_content, container, false);
      WebView webView = (WebView) child.findViewById(SprintSmfResources.IdResources.sprint_smf_content_webview);

      switch (display) {
        case 0:
          webView.loadUrl("file:///android_asset/calling_plus_overview.html");
          break;

        case 1:
          webView.loadUrl("file:///android_asset/calling_plus_faq.html");
          break;

        case 2:
          webView.loadUrl("file:///android_asset/wfc_overview.html");
          break;

        case 3:
          webView.loadUrl("file:///android_asset/wfc_faq.html");
          break;

        // Any other number loads nothing and leaves the WebView blank.
        default:
          break;
      }

      return child;
    }
  }

  public static class HelpPreferenceFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      if (CarrierChecker.isListedDevice(getActivity())) {
        getActivity().setTitle(getString(SprintSmfResources.StringResources.sprint_smf_cp_help_title));
        addPreferencesFromResource(SprintSmfResources.XmlResources.sprint_smf_cp_help_prefs);

        // findPreference returns null when the XML lacks the key, so these keys must match the
        // ones in the preference resource.
        Preference pref = findPreference("sprint_smf_cp_overview");
        pref.setOnPreferenceClickListener(this);
        pref = findPreference("sprint_smf_cp_faq");
        pref.setOnPreferenceClickListener(this);
      } else {
        getActivity().setTitle(getString(SprintSmfResources.StringResources.sprint_smf_wfc_help_title));
        addPreferencesFromResource(SprintSmfResources.XmlResources.sprint_smf_wfc_help_prefs);

        Preference pref = findPreference("sprint_smf_wfc_overview");
        pref.setOnPreferenceClickListener(this);
        pref = findPreference("sprint_smf_wfc_faq");
        pref.setOnPreferenceClickListener(this);
      }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
      String key = preference.getKey();

      Fragment dest = new WebContentFragment();
      Bundle bundle = new Bundle();
      switch (key) {
        case "sprint_smf_cp_overview":
          bundle.putInt("display", 0);
          break;

        case "sprint_smf_cp_faq":
          bundle.putInt("display", 1);
          break;

        case "sprint_smf_wfc_overview":
          bundle.putInt("display", 2);
          break;

        case "sprint_smf_wfc_faq":
          bundle.putInt("display", 3);
          break;

        // An unknown key leaves the bundle empty, so WebContentFragment reads display 0 and shows
        // the Calling Plus overview.
        default:
          break;
      }

      dest.setArguments(bundle);
      // Added to the back stack so that back returns from the page to the menu.
      getFragmentManager().beginTransaction()
                          .replace(SprintSmfResources.IdResources.sprint_smf_main_content, dest)
                          .addToBackStack(null)
                          .commit();

      return true;
    }
  }

}
