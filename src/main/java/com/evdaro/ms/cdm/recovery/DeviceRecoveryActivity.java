package com.evdaro.ms.cdm.recovery;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.evdaro.ms.cdm.R;
import com.evdaro.ms.cdm.events.LockMetric;
import com.evdaro.ms.cdm.events.MetricManager;
import com.evdaro.ms.cdm.notifications.NotificationHelper;
import com.evdaro.ms.cdm.scheduling.DeviceHealthJobs;

public class DeviceRecoveryActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "CDM_" + DeviceRecoveryActivity.class.getSimpleName();
    private Intent primaryIntent;
    private Intent secondaryIntent;

    private final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((null != intent) && (null != intent.getAction())) {
                String action = intent.getAction();
                switch (action) {
                    case "com.evdaro.ms.cdm.action.CLOSE_ACTIVITY":
                        finish();
                        break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_device_recovery);
        refreshViews();
        registerReceiver(closeReceiver,new IntentFilter("com.evdaro.ms.cdm.action.CLOSE_ACTIVITY"),
                "com.evdaro.ms.cdm.permission.CLOSE_ACTIVITY", null);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        refreshViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(closeReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.recovery_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_unlock:
                View unlockView = View.inflate(this, R.layout.unlock_dialog, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.unlock_title);
                builder.setView(unlockView);

                final EditText passwordField = unlockView.findViewById(R.id.unlock_password);

                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        String typedPassword = passwordField.getText().toString();
                        String adminPassword = DevicePolicyLock.getPassKey(getApplicationContext());

                        if (TextUtils.equals(typedPassword, adminPassword)) {
                            DeviceHealthJobs.scheduleHealthCheck(DeviceRecoveryActivity.this);
                        } else {
                            Toast.makeText(getApplicationContext(), R.string.invalid_password, Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });

                builder.create().show();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.primary_action:
                boolean result = false;
                try {
                    if (null != primaryIntent) {
                        startActivity(primaryIntent);
                        result = true;
                    }
                } catch (ActivityNotFoundException e) {
                    Crashlytics.logException(e);
                }
                MetricManager.getInstance(this).addMetric(new LockMetric()
                .setTimestamp(System.currentTimeMillis())
                .setLockMetricType(1)
                .setActionPerformed("primary_pressed")
                .setActionStatus(result));
                break;
            case R.id.secondary_action:
                boolean resultSecond = false;
                try {
                    if(null != secondaryIntent) {
                        startActivity(secondaryIntent);
                        resultSecond = true;
                    }
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
                MetricManager.getInstance(this).addMetric(new LockMetric()
                        .setTimestamp(System.currentTimeMillis())
                        .setLockMetricType(1)
                        .setActionPerformed("secondary_pressed")
                        .setActionStatus(resultSecond));
                break;
            default:
                break;
        }
    }

    private void refreshViews() {
        String title = DevicePolicyLock.getTitle(this);

        ActionBar actionBar = getActionBar();
        if(null != actionBar) {
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);

            View titleLayoutView = View.inflate(this, R.layout.title_layout, null);
            TextView titleTextView = titleLayoutView.findViewById(R.id.title_text);
            if (!TextUtils.isEmpty(title)) {
                titleTextView.setText(title);
            }
            actionBar.setCustomView(titleLayoutView);
            actionBar.setDisplayShowCustomEnabled(true);
        } else {
            if(!TextUtils.isEmpty(title)) {
                setTitle(title);
            }
        }

        String subTitle = DevicePolicyLock.getSubtitle(this);
        TextView subTitleTextView = findViewById(R.id.recovery_sub_title);
        if (!TextUtils.isEmpty(subTitle)) {
            subTitleTextView.setVisibility(View.VISIBLE);
            subTitleTextView.setText(subTitle);
        } else {
            subTitleTextView.setVisibility(View.GONE);
        }

        String message = DevicePolicyLock.getMessage(this);
        TextView messageTextView = findViewById(R.id.recovery_message);
        if (!TextUtils.isEmpty(message)) {
            messageTextView.setText(message);
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                messageTextView.setText(Html.fromHtml(message, android.text.Html.FROM_HTML_MODE_LEGACY));
            } else {
                messageTextView.setText(Html.fromHtml(message));
            }
        }

        String primaryIntentUri = DevicePolicyLock.getPrimaryButtonIntent(this);
        String primaryText = DevicePolicyLock.getPrimaryButtonText(this);

        Button primaryButton = findViewById(R.id.primary_action);
        if (!TextUtils.isEmpty(primaryIntentUri) && !TextUtils.isEmpty(primaryText)) {
            primaryIntent = NotificationHelper.resolveIntent(this, primaryIntentUri);
            if (primaryIntent != null ) {
                primaryButton.setVisibility(View.VISIBLE);
                primaryButton.setText(primaryText);
                primaryButton.setOnClickListener(this);
            } else {
                primaryButton.setVisibility(View.GONE);
            }
        } else {
            primaryButton.setVisibility(View.GONE);
        }

        // secondary portion
        String secondaryIntentUri = DevicePolicyLock.getSecondaryButtonIntent(this);
        String secondaryText = DevicePolicyLock.getSecondaryButtonText(this);

        Button secondaryButton = findViewById(R.id.secondary_action);
        if (!TextUtils.isEmpty(secondaryIntentUri) && !TextUtils.isEmpty(secondaryText)) {
            secondaryIntent = NotificationHelper.resolveIntent(this, secondaryIntentUri);
            if (secondaryIntent != null) {
                secondaryButton.setVisibility(View.VISIBLE);
                secondaryButton.setText(secondaryText);
                secondaryButton.setOnClickListener(this);
            } else {
                secondaryButton.setVisibility(View.GONE);
            }
        } else {
            secondaryButton.setVisibility(View.GONE);
        }
    }
}
