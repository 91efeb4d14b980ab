/*
 * Hosts QuickStartFragment in the main content area. The activity finishes with RESULT_OK when the
 * fragment reports that the quick start was skipped or done.
 */
package com.evdaro.ms.smf.activities;

import android.app.Activity;
import android.os.Bundle;

import com.evdaro.ms.smf.SprintSmfResources;

public class CallingPlusQuickStartActivity extends Activity implements QuickStartFragment.QuickStartCallbacks {

  /**
   * Kept so that onBackPressed can reach the fragment; it is null only before onCreate runs.
   */
  private QuickStartFragment quickStartFragment;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(SprintSmfResources.LayoutResources.activity_sprint_smf_content);

    quickStartFragment = new QuickStartFragment();
    getFragmentManager().beginTransaction()
                        .replace(SprintSmfResources.IdResources.sprint_smf_main_content, quickStartFragment)
                        .commit();
  }

  /**
   * Back goes to the fragment first. When onPreviousPage returns true the press is consumed;
   * otherwise the default behavior closes the activity.
   */
  @Override
  public void onBackPressed() {
    if (quickStartFragment != null) {
      if (quickStartFragment.onPreviousPage()) {
        return;
      }
    }

    super.onBackPressed();
  }

  /**
   * Skipping ends the activity with RESULT_OK, the same result as finishing the quick start.
   */
  @Override
  public void onQuickStartSkipped() {
    setResult(Activity.RESULT_OK);
    finish();
  }

  @Override
  public void onQuickStartDone() {
    setResult(Activity.RESULT_OK);
    finish();
  }

}
