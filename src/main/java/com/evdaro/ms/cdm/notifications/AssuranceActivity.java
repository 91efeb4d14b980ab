/*
 * Hosts a two-page flow in one container view: page 0 shows the assurance fragment and page 1 the
 * thank-you fragment. Each page change replaces the container and adds a back-stack entry named
 * after the fragment's class. Back presses read the name of the top entry to decide whether to
 * close the whole screen.
 */
package com.evdaro.ms.cdm.notifications;

import android.app.Activity;
import android.app.FragmentManager;
import android.os.Bundle;

import com.evdaro.ms.cdm.R;

/**
 * Container activity for assurance flow.
 */
public class AssuranceActivity extends Activity {

    private static final String TAG = "CDM_" + AssuranceActivity.class.getSimpleName();

    private AssuranceFragment assuranceFragment;
    private ThankYouFragment thankYouFragment;
    private FragmentManager fragmentManager;

    /**
     * Android notification id from the launch intent, or -1 when the extra is absent.
     */
    int notificationId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_assurance);
        assuranceFragment = new AssuranceFragment();
        thankYouFragment = new ThankYouFragment();
        fragmentManager = getFragmentManager();
        notificationId = getIntent().getIntExtra("smf_andr_notif_id", -1);

        // A recreated screen keeps the page it showed.
        if (savedInstanceState == null) {
            showPage(0);
        }
    }

    @Override
    public void onBackPressed() {

        // The top entry is the page now showing, because every page change adds one entry.
        FragmentManager.BackStackEntry topOfStack = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1);
        String className = topOfStack.getName();
        // Back on the first page closes the activity, so the user never sees an empty container.
        if (AssuranceFragment.class.getName().equals(className))
            finish();
        super.onBackPressed();
    }

    /**
     * Page numbers other than 0 and 1 fall through the switch and change nothing.
     */
    void showPage(int pageToShow) {
        /**
         * If more pages needed, add pages with switch statement or if else
         */
        switch (pageToShow) {
            case 0:
                fragmentManager
                        .beginTransaction()
                        .replace(R.id.assurance_content, assuranceFragment)
                        .addToBackStack(AssuranceFragment.class.getName()).commit();
            break;
            case 1:
                fragmentManager
                        .beginTransaction()
                        .replace(R.id.assurance_content, thankYouFragment)
                        .addToBackStack(ThankYouFragment.class.getName()).commit();
            break;
        }
    }
}
