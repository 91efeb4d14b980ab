package com.evdaro.ms.cdm.recovery;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evdaro.ms.cdm.R;

public class DeviceUnlockActivity extends Activity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_unlock);

        String password = null;

        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);

        if ((null != keyguardManager) && keyguardManager.isKeyguardSecure()) {
            password = getIntent().getStringExtra("com.evdaro.ms.cdm.recovery.EXTRA_PASSWORD");
            TextView label = findViewById(R.id.unlock_password_label);
            label.setVisibility(View.VISIBLE);
            TextView passwordView = findViewById(R.id.unlock_password);
            passwordView.setVisibility(View.VISIBLE);
            passwordView.setText(password);
        }

        Button primaryButton = findViewById(R.id.primary_action);
        primaryButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.primary_action) {
            try {
                startActivity(new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD));
            } catch (Exception e) {
                startActivity(new Intent(Settings.ACTION_SETTINGS));
            }
        }
    }
}
