/*
 * Fragment with no behavior of its own that inflates the loading layout, shown by the activity
 * while the address URL or a status check is pending.
 */
package com.evdaro.ms.smf.activities;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evdaro.ms.smf.SprintSmfResources.LayoutResources;

public class LoadingFragment extends Fragment {

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        return inflater.inflate(LayoutResources.fragment_sprint_smf_address_loading,
                container, false);
    }
}
