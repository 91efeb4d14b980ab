package com.evdaro.ms.cdm.recovery;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdaro.ms.cdm.R;

public class SystemAlertView extends LinearLayout {

    public SystemAlertView(Context context) {
        super(context);

        LayoutParams mainLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        View layout = inflate(context, R.layout.system_notification_view, null);

        addView(layout, mainLayoutParams);

        TextView subtitleView = findViewById(R.id.recovery_sub_title);
        subtitleView.setText(DevicePolicyLock.getSubtitle(context));

        TextView messageView = findViewById(R.id.recovery_message);
        messageView.setText(DevicePolicyLock.getMessage(context));
    }
}
