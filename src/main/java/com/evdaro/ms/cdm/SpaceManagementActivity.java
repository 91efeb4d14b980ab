/*
 * Shows how much storage four locations under the app's data directory use, and lets the user
 * clear them. Sizes are recomputed with getFileSize on resume and after every click, then
 * formatted by updateSizeLabels. The clear button deletes the webview directory, the files and
 * cache directories and one webview preferences file, then empties the default shared preferences.
 * The token size row is hidden in onCreate.
 */
package com.evdaro.ms.cdm;

import android.app.ActionBar;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.util.Locale;

public class SpaceManagementActivity extends Activity implements View.OnClickListener {
    @SuppressWarnings("unused")
    private static final String TAG = "CDM_" + SpaceManagementActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getActionBar();
        if(actionBar != null) {
            actionBar.setIcon(R.mipmap.ic_launcher);
        }
        setContentView(R.layout.activity_space);

        findViewById(R.id.clear_app).setOnClickListener(this);

        // The token views are hidden but are still looked up and set by updateSizeLabels.
        TextView tokenDataSize = findViewById(R.id.token_data_size);
        TextView tokenDataLabel = findViewById(R.id.token_data_label);
        Button clearTokenData = findViewById(R.id.clear_token);

        tokenDataSize.setVisibility(View.GONE);
        tokenDataLabel.setVisibility(View.GONE);
        clearTokenData.setVisibility(View.GONE);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onResume() {
        super.onResume();
        updateSizeLabels();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.clear_app) {
            clearAppData();
        }
        // Labels refresh after any click, so the shown size drops once data is cleared.
        updateSizeLabels();
    }

    /**
     * Sums the same four paths that clearAppData deletes, so the shown size matches what the
     * button removes. Missing paths count as zero.
     */
    private long calculateAppDataSize() {
        String rootDirectory = getAppDataDir();
        String webViewDataPath = rootDirectory + File.separator + "app_webview";
        String fileDataPath = rootDirectory + File.separator + "files";
        String cacheDataPath = rootDirectory + File.separator + "cache";
        String sharedPrefsPath = rootDirectory + File.separator + "shared_prefs" + File.separator + "WebViewChromiumPrefs.xml";

        File webViewData = new File(webViewDataPath);
        File fileData = new File(fileDataPath);
        File cacheData = new File(cacheDataPath);
        File prefsData = new File(sharedPrefsPath);

        return getFileSize(webViewData) + getFileSize(fileData) + getFileSize(cacheData) + getFileSize(prefsData);
    }

    private long getTokenDataSize() {
        return 0;
    }

    private void clearAppData() {
        String rootDirectory = getAppDataDir();
        String webViewDataPath = rootDirectory + File.separator + "app_webview";
        String fileDataPath = rootDirectory + File.separator + "files";
        String cacheDataPath = rootDirectory + File.separator + "cache";
        String sharedPrefsPath = rootDirectory + File.separator + "shared_prefs" + File.separator + "WebViewChromiumPrefs.xml";

        File webViewData = new File(webViewDataPath);
        File fileData = new File(fileDataPath);
        File cacheData = new File(cacheDataPath);
        File prefsData = new File(sharedPrefsPath);

        deleteRecursively(webViewData);
        deleteRecursively(fileData);
        deleteRecursively(cacheData);
        deleteRecursively(prefsData);

        // Clear the default preferences as well.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.edit().clear().apply();
    }

    /**
     * Deletes a file, or deletes the files inside a directory tree. A directory that lists
     * successfully is not deleted itself, and neither are its subdirectories, because delete is
     * called only on files or when listing returns null. Returns true if any deletion succeeded,
     * so an empty directory yields false, and a missing path falls through to delete and returns
     * false.
     */
    private boolean deleteRecursively(File file) {
        if(file.isFile()) {
            return file.delete();
        }
        File[] children = file.listFiles();
        if(children == null) {
            return file.delete();
        }
        boolean result = false;
        for(File f : children) {
            if(f.isFile()) {
                result |= f.delete();
            } else {
                result |= deleteRecursively(f);
            }
        }
        return result;
    }

    private String getAppDataDir() {
        // The parent of the files directory is the app's private data root, where all four paths
        // live.
        return getFilesDir().getParentFile().getAbsolutePath();
    }

    /**
     * Returns a file's length or the recursive total of a directory tree. A missing path or a
     * directory that cannot be listed counts as 0.
     */
    private static long getFileSize(File file) {
        if(!file.exists()) {
            return 0;
        }
        if(file.isFile()) {
            return file.length();
        }
        File[] children = file.listFiles();
        if(children == null) {
            return 0;
        }
        long result = 0;
        for(File f : children) {
            if(f.isFile()) {
                result += f.length();
            } else {
                result += getFileSize(f);
            }
        }
        return result;
    }

    private void updateSizeLabels() {
        TextView appDataSizeView = findViewById(R.id.app_data_size);
        // Token data size is not measured; getTokenDataSize always returns 0.
        TextView tokenDataSizeView = findViewById(R.id.token_data_size);

        String sizeLabel;
        float sizeFloat;
        int unitLabel;
        float unitDivisor;
        sizeFloat = (float) calculateAppDataSize();
        // A unit is chosen once the value exceeds 0.1 of it. For example, 150000 bytes is 0.143 MB
        // and shows 0.14 MB; 50000 bytes shows 48.83 KB; 80 bytes is only 0.078 KB, so it shows as
        // 80.00 bytes.
        if((sizeFloat / (1024 * 1024)) > 0.1f) {
            // Measure in megabytes.
            unitDivisor = 1024 * 1024;
            unitLabel = R.string.size_mb;
        } else if((sizeFloat / 1024) > 0.1f) {
            // Measure in kilobytes.
            unitDivisor = 1024;
            unitLabel = R.string.size_kb;
        } else {
            // Measure in bytes.
            unitDivisor = 1;
            unitLabel = R.string.size_b;
        }
        // Locale.US keeps the decimal separator a dot whatever the device locale.
        sizeLabel = String.format(Locale.US, "%.2f", (sizeFloat / unitDivisor));
        // The unit string resource takes the formatted number as its format argument.
        appDataSizeView.setText(getString(unitLabel, sizeLabel));

        // With a size of 0 this block always takes the bytes branch and shows 0.00.
        sizeFloat = (float) getTokenDataSize();
        if((sizeFloat / (1024 * 1024)) > 0.1f) {
            // Measure in megabytes.
            unitDivisor = 1024 * 1024;
            unitLabel = R.string.size_mb;
        } else if((sizeFloat / 1024) > 0.1f) {
            // Measure in kilobytes.
            unitDivisor = 1024;
            unitLabel = R.string.size_kb;
        } else {
            // Measure in bytes.
            unitDivisor = 1;
            unitLabel = R.string.size_b;
        }
        sizeLabel = String.format(Locale.US, "%.2f", (sizeFloat / unitDivisor));
        tokenDataSizeView.setText(getString(unitLabel, sizeLabel));
    }
}
