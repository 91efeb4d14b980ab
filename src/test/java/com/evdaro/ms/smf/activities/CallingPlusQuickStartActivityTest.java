package com.evdaro.ms.smf.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdaro.ms.smf.SprintSmfResources.IdResources;
import com.evdaro.ms.smf.internal.net.CarrierChecker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallingPlusQuickStartActivityTest {

  @Test
  public void nextStepsThroughThePagesAndDoneEndsTheQuickStart() {
    CallingPlusQuickStartActivity activity = Robolectric.setupActivity(CallingPlusQuickStartActivity.class);
    ImageView icon = activity.findViewById(IdResources.sprint_smf_qs_content_icon);
    TextView title = activity.findViewById(IdResources.sprint_smf_qs_content_title);
    TextView description = activity.findViewById(IdResources.sprint_smf_qs_content_desc);
    Button skip = activity.findViewById(IdResources.sprint_smf_qs_content_skip);
    Button primary = activity.findViewById(IdResources.sprint_smf_qs_primary_action);
    assertNotNull(icon.getDrawable());
    assertEquals("Next", primary.getText().toString());
    String firstTitle = title.getText().toString();
    String firstDescription = description.getText().toString();

    primary.performClick();
    assertNotEquals(firstDescription, description.getText().toString());
    // Back steps back a page before it leaves.
    activity.onBackPressed();
    assertEquals(firstTitle, title.getText().toString());
    assertFalse(activity.isFinishing());

    int pages = CarrierChecker.isListedDevice(activity) ? 5 : 4;
    for (int page = 1; page < pages; page++) {
      assertEquals(View.VISIBLE, skip.getVisibility());
      primary.performClick();
    }
    assertEquals("Done", primary.getText().toString());
    assertEquals(View.INVISIBLE, skip.getVisibility());
    assertFalse(activity.isFinishing());

    primary.performClick();
    assertTrue(activity.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
  }

  @Test
  public void skipEndsTheQuickStart() {
    CallingPlusQuickStartActivity activity = Robolectric.setupActivity(CallingPlusQuickStartActivity.class);
    activity.findViewById(IdResources.sprint_smf_qs_content_skip).performClick();
    assertTrue(activity.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
  }
}
