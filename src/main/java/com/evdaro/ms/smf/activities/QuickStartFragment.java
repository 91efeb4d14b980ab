/*
 * Shows a short sequence of feature pages in one fragment, swapping the icon, texts, text widths
 * and button labels in place instead of using separate views. The page set is chosen once in
 * onCreate from CarrierChecker.isListedDevice: five pages for listed devices and four otherwise.
 * The primary button advances the shared page index and showPage draws that page; one step past
 * the last page calls onQuickStartDone on the host activity, while the skip button calls
 * onQuickStartSkipped. The host's back handling can call onPreviousPage to step back, which
 * returns false on the first page. The host activity must implement QuickStartCallbacks, since
 * both callbacks are reached by casting getActivity().
 */
package com.evdaro.ms.smf.activities;

import android.app.Fragment;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdaro.ms.smf.SprintSmfResources;
import com.evdaro.ms.smf.internal.net.CarrierChecker;

/**
 * Fragment that displays the feature overview screens during quick start.
 */
public class QuickStartFragment extends Fragment implements View.OnClickListener {
    /** Callbacks into the calling activity. */
    interface QuickStartCallbacks {
        /** Call back to the activity when the skip button is pressed. */
        void onQuickStartSkipped();

        /** Call back to the activity when QuickStart is done. */
        void onQuickStartDone();
    }

    /**
     * Index of the page currently shown. The primary button raises it and onPreviousPage lowers
     * it, and onPreviousPage never takes it below 0. It is not written to any Bundle, so a new
     * instance starts at 0.
     */
    private int page;
    /**
     * True selects the five-page set in showPage and false selects the four-page set. It is fixed
     * in onCreate, which runs before onCreateView, so the first showPage call already sees it.
     */
    private boolean callingPlus;
    /**
     * View references filled in onCreateView; showPage dereferences them, so it must not run
     * before the view exists.
     */
    private ImageView icon;
    private TextView title;
    private TextView description;
    private Button primaryButton;
    private Button skipButton;

    public QuickStartFragment() {
        page = 0;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs the attached activity as context. This is the only place the flag is set, so the
        // page set stays the same for the life of this fragment instance.
        callingPlus = CarrierChecker.isListedDevice(getActivity());
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(SprintSmfResources.LayoutResources.fragment_sprint_smf_qs_content, container, false);

        icon = (ImageView)view.findViewById(SprintSmfResources.IdResources.sprint_smf_qs_content_icon);
        title = (TextView)view.findViewById(SprintSmfResources.IdResources.sprint_smf_qs_content_title);
        description = (TextView)view.findViewById(SprintSmfResources.IdResources.sprint_smf_qs_content_desc);
        skipButton = (Button)view.findViewById(SprintSmfResources.IdResources.sprint_smf_qs_content_skip);
        // Both buttons share this fragment as their listener; onClick tells them apart by view id.
        skipButton.setOnClickListener(this);
        primaryButton = (Button)view.findViewById(SprintSmfResources.IdResources.sprint_smf_qs_primary_action);
        primaryButton.setOnClickListener(this);

        // Fills the freshly inflated views with the page 0 content before the view is returned.
        showPage(0);

        return view;
    }

    /**
     * Handle when a button is clicked.
     * @param view the view that is clicked.
     */
    @Override public void onClick(View view) {
        // A click from any view other than the two buttons falls through both tests and does
        // nothing.
        int id = view.getId();
        if (id == SprintSmfResources.IdResources.sprint_smf_qs_content_skip) {
            ((QuickStartCallbacks)getActivity()).onQuickStartSkipped();
        } else if (id == SprintSmfResources.IdResources.sprint_smf_qs_primary_action) {
            // Pre-increment stores the new index before drawing. For example, on the last
            // listed-device page (4) a click makes page 5, and showPage reports completion instead
            // of drawing. A further click makes page 6, which matches no case and changes nothing
            // on screen.
            showPage(++page);
        }
    }

    /**
     * Handles when the previous button is clicked.
     *   Note:  Returns TRUE if the page will be scrolled, FALSE if this is the first page and it
     *          should be closed.
     */
    final boolean onPreviousPage() {
        // On page 0 nothing changes, and false tells the caller to close the screen itself.
        // Otherwise the index drops by one (3 becomes 2, for example) and that page is drawn.
        if (page > 0) {
            --page;
            showPage(page);
            return true;
        } else {
            return false;
        }
    }

    /*
     * Layout helper to convert dp to pixels.
     */
    private int dpToPx(int value) {
        // applyDimension multiplies by the display density and the cast truncates, so at density
        // 1.5 a value of 215 becomes 322.5 and then 322 pixels.
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /**
     * Updates the layout with the appropriate values for the page number.
     */
    private void showPage(int number) {
        // The casts assume the title and description sit inside a RelativeLayout. The same params
        // objects are edited below and then set back, so the new widths trigger a relayout.
        RelativeLayout.LayoutParams titleLayoutParams = (RelativeLayout.LayoutParams)title.getLayoutParams();
        RelativeLayout.LayoutParams descriptionLayoutParams = (RelativeLayout.LayoutParams)description.getLayoutParams();

        // Each case sets every attribute that changes (icon, its content description, title,
        // description, both widths, primary label and skip visibility), so no value from the
        // previously shown page carries over, whether moving forward or back.
        if (callingPlus) {
            switch (number) {
                case 0:     // Calling Plus - More Ways To Call
                    icon.setImageResource(SprintSmfResources.DrawableResources.ic_qs_calling_plus_icon);
                    icon.setContentDescription(getString(SprintSmfResources.StringResources.sprint_smf_cp_desc_logo));
                    title.setText(SprintSmfResources.StringResources.sprint_smf_cp_more_ways_title);
                    description.setText(SprintSmfResources.StringResources.sprint_smf_cp_more_ways_summary);

                    // Widths are fixed per page in dp and converted to pixels, so they scale with
                    // screen density. A page that left them out would keep the previous page's
                    // widths.
                    titleLayoutParams.width = dpToPx(252);
                    descriptionLayoutParams.width = dpToPx(215);
                    title.setLayoutParams(titleLayoutParams);
                    description.setLayoutParams(descriptionLayoutParams);

                    primaryButton.setText(SprintSmfResources.StringResources.sprint_smf_next);
                    // Skip stays visible on every page except the last one.
                    skipButton.setVisibility(View.VISIBLE);
                    break;

                case 1:     // Calling Plus - Browsing
                    icon.setImageResource(SprintSmfResources.DrawableResources.ic_qs_enjoy_browsing_icon);
                    icon.setContentDescription(getString(SprintSmfResources.StringResources.sprint_smf_cp_desc_browsing));
                    title.setText(SprintSmfResources.StringResources.sprint_smf_cp_browse_title);
                    description.setText(SprintSmfResources.StringResources.sprint_smf_cp_browse_summary);

                    titleLayoutParams.width = dpToPx(252);
                    descriptionLayoutParams.width = dpToPx(215);
                    title.setLayoutParams(titleLayoutParams);
                    description.setLayoutParams(descriptionLayoutParams);

                    primaryButton.setText(SprintSmfResources.StringResources.sprint_smf_next);
                    skipButton.setVisibility(View.VISIBLE);
                    break;

                case 2:     // Calling Plus - Stay Connected
                    icon.setImageResource(SprintSmfResources.DrawableResources.ic_qs_stay_connected_icon);
                    icon.setContentDescription(getString(SprintSmfResources.StringResources.sprint_smf_cp_desc_stay_connected));
                    title.setText(SprintSmfResources.StringResources.sprint_smf_cp_stay_connected_title);
                    description.setText(SprintSmfResources.StringResources.sprint_smf_cp_stay_connected_summary);

                    titleLayoutParams.width = dpToPx(210);
                    descriptionLayoutParams.width = dpToPx(221);
                    title.setLayoutParams(titleLayoutParams);
                    description.setLayoutParams(descriptionLayoutParams);

                    primaryButton.setText(SprintSmfResources.StringResources.sprint_smf_next);
                    skipButton.setVisibility(View.VISIBLE);
                    break;

                case 3:     // Calling Plus - International Calls
                    icon.setImageResource(SprintSmfResources.DrawableResources.ic_qs_intl_calls_icon);
                    icon.setContentDescription(getString(SprintSmfResources.StringResources.sprint_smf_wfc_desc_intl));
                    title.setText(SprintSmfResources.StringResources.sprint_smf_cp_intl_calls_title);
                    description.setText(SprintSmfResources.StringResources.sprint_smf_cp_intl_calls_summary);

                    titleLayoutParams.width = dpToPx(270);
                    descriptionLayoutParams.width = dpToPx(222);
                    title.setLayoutParams(titleLayoutParams);
                    description.setLayoutParams(descriptionLayoutParams);

                    primaryButton.setText(SprintSmfResources.StringResources.sprint_smf_next);
                    skipButton.setVisibility(View.VISIBLE);
                    break;

                // Last listed-device page. The primary button reads done, and skip is hidden with
                // INVISIBLE, which keeps its space in the layout so the other views do not shift.
                case 4:     // Calling Plus - Get Started
                    icon.setImageResource(SprintSmfResources.DrawableResources.ic_qs_start_icon);
                    icon.setContentDescription(getString(SprintSmfResources.StringResources.sprint_smf_wfc_desc_started));
                    title.setText(SprintSmfResources.StringResources.sprint_smf_cp_get_started_title);
                    description.setText(SprintSmfResources.StringResources.sprint_smf_cp_get_started_summary);

                    titleLayoutParams.width = dpToPx(252);
                    descriptionLayoutParams.width = dpToPx(225);
                    title.setLayoutParams(titleLayoutParams);
                    description.setLayoutParams(descriptionLayoutParams);

                    primaryButton.setText(SprintSmfResources.StringResources.sprint_smf_done);
                    skipButton.setVisibility(View.INVISIBLE);
                    break;

                // Index 5 is one past the last page. The activity is told quick start is finished,
                // and the views are left as they were.
                case 5:     // Exit if we overflow
                    ((QuickStartCallbacks)getActivity()).onQuickStartDone();
                    break;
            }
        } else {
            // Same structure as the listed-device set, but with four pages, so completion comes at
            // index 4. Pages 0, 2 and 3 reuse some title and summary strings from the other set.
            switch (number) {
                case 0:     // WFC - More Ways To Call
                    icon.setImageResource(SprintSmfResources.DrawableResources.ic_qs_more_ways_icon);
                    icon.setContentDescription(getString(SprintSmfResources.StringResources.sprint_smf_wfc_desc_smartphone));
                    title.setText(SprintSmfResources.StringResources.sprint_smf_cp_more_ways_title);
                    description.setText(SprintSmfResources.StringResources.sprint_smf_wfc_more_ways_summary);

                    titleLayoutParams.width = dpToPx(252);
                    descriptionLayoutParams.width = dpToPx(237);
                    title.setLayoutParams(titleLayoutParams);
                    description.setLayoutParams(descriptionLayoutParams);

                    primaryButton.setText(SprintSmfResources.StringResources.sprint_smf_next);
                    skipButton.setVisibility(View.VISIBLE);
                    break;

                case 1:     // WFC - Free Wi-Fi Calling
                    icon.setImageResource(SprintSmfResources.DrawableResources.ic_qs_wifi_calling_icon);
                    icon.setContentDescription(getString(SprintSmfResources.StringResources.sprint_smf_wfc_desc_wifi));
                    title.setText(SprintSmfResources.StringResources.sprint_smf_wfc_free_wifi_title);
                    description.setText(SprintSmfResources.StringResources.sprint_smf_wfc_free_wifi_summary);

                    titleLayoutParams.width = dpToPx(252);
                    descriptionLayoutParams.width = dpToPx(227);
                    title.setLayoutParams(titleLayoutParams);
                    description.setLayoutParams(descriptionLayoutParams);

                    primaryButton.setText(SprintSmfResources.StringResources.sprint_smf_next);
                    skipButton.setVisibility(View.VISIBLE);
                    break;

                case 2:     // WFC - International Calls
                    icon.setImageResource(SprintSmfResources.DrawableResources.ic_qs_intl_calls_icon);
                    icon.setContentDescription(getString(SprintSmfResources.StringResources.sprint_smf_wfc_desc_intl));
                    title.setText(SprintSmfResources.StringResources.sprint_smf_cp_intl_calls_title);
                    description.setText(SprintSmfResources.StringResources.sprint_smf_cp_intl_calls_summary);

                    titleLayoutParams.width = dpToPx(273);
                    descriptionLayoutParams.width = dpToPx(220);
                    title.setLayoutParams(titleLayoutParams);
                    description.setLayoutParams(descriptionLayoutParams);

                    primaryButton.setText(SprintSmfResources.StringResources.sprint_smf_next);
                    skipButton.setVisibility(View.VISIBLE);
                    break;

                case 3:     // WFC - Get Started
                    icon.setImageResource(SprintSmfResources.DrawableResources.ic_qs_start_icon);
                    icon.setContentDescription(getString(SprintSmfResources.StringResources.sprint_smf_wfc_desc_started));
                    title.setText(SprintSmfResources.StringResources.sprint_smf_cp_get_started_title);
                    description.setText(SprintSmfResources.StringResources.sprint_smf_wfc_get_started_summary);

                    titleLayoutParams.width = dpToPx(180);
                    descriptionLayoutParams.width = dpToPx(215);
                    title.setLayoutParams(titleLayoutParams);
                    description.setLayoutParams(descriptionLayoutParams);

                    primaryButton.setText(SprintSmfResources.StringResources.sprint_smf_done);
                    skipButton.setVisibility(View.INVISIBLE);
                    break;

                // One past the last of the four pages, so completion is reported to the activity.
                case 4:     // Exit if we overflow
                    ((QuickStartCallbacks)getActivity()).onQuickStartDone();
                    break;
            }
        }
    }
}
