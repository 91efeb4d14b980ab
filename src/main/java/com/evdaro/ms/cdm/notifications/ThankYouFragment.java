/*
 * Final page of the assurance flow. It shows the HTML text from the host activity's final-text
 * extra and offers an emergency call button and a done button that finishes the host activity. An
 * emergency call tries the system emergency dialer component first and falls back to the regular
 * dialer.
 */
package com.evdaro.ms.cdm.notifications;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.evdaro.ms.cdm.R;

/**
 * "Thank you" landing page.
 */
public class ThankYouFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "CDM_" + ThankYouFragment.class.getSimpleName();

    /**
     * Cast from getActivity() in onCreate, so this fragment works only inside AssuranceActivity;
     * onCreateView relies on this field being set.
     */
    private AssuranceActivity activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = (AssuranceActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_assurance_thank_you, container, false);

        Intent incoming = activity.getIntent();
        // Without an intent, the buttons get no listeners.
        if (incoming == null)
            return v;

        TextView assuranceMessage = v.findViewById(R.id.assurance_thank_you_message);
        String message = incoming.getStringExtra("smf_final_text");
        // An empty or missing text leaves the layout's default message.
        if (!TextUtils.isEmpty(message)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                assuranceMessage.setText(Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY));
            } else {
                assuranceMessage.setText(Html.fromHtml(message));
            }
        }

        Button emergencyCall = v.findViewById(R.id.emergency_call);
        emergencyCall.setOnClickListener(this);

        Button done = v.findViewById(R.id.primary_action);
        done.setOnClickListener(this);

        return v;
    }

    /**
     * Click listener to handle UI actions.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.emergency_call:
                try {
                    Intent dialerIntent = new Intent(Intent.ACTION_MAIN);
                    dialerIntent.setComponent(ComponentName.unflattenFromString("com.android.phone/.EmergencyDialer"));
                    // NEW_TASK starts the dialer in its own task, separate from the assurance
                    // screen.
                    dialerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(dialerIntent);
                } catch (ActivityNotFoundException e) {
                    // Without that dialer, the phone's own dialer places the emergency call.
                    Intent dialIntent = new Intent(Intent.ACTION_DIAL).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // resolveActivity is checked first, so on a device without any dialer nothing
                    // happens instead of throwing.
                    if (dialIntent.resolveActivity(activity.getPackageManager()) != null) {
                        startActivity(dialIntent);
                    }
                }

            break;

            case R.id.primary_action:
                // Done button
                activity.finish();

            break;
        }
    }
}
