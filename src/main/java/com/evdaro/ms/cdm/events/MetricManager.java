/*
 * Holds a single in-memory queue of pending metrics and mirrors it to metrics.json in the app's
 * files directory. getInstance creates the manager once, and that first creation loads the file.
 * After that, addMetric appends new valid metrics, rewrites the file and schedules a report job.
 * sendMetrics posts the whole queue in one request, and on success empties the queue and deletes
 * the file. The context is held weakly, so any step that needs it returns false once the context
 * has been collected.
 */
package com.evdaro.ms.cdm.events;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.evdaro.ms.cdm.JobsService;
import com.evdaro.ms.smf.SprintSmfClient;
import com.evdaro.ms.smf.proxy.ProxyManager;
import com.evdaro.ms.smf.oauth.AccessToken;
import com.evdaro.ms.smf.exceptions.GenericErrorException;
import com.evdaro.ms.smf.exceptions.MissingParameterException;
import com.evdaro.ms.smf.exceptions.RecoverableAuthException;
import com.evdaro.ms.smf.exceptions.UnrecoverableAuthException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MetricManager {

	private static MetricManager instance;

	private static final String TAG = "CDM_" + MetricManager.class.getSimpleName();


	/**
	 * The first call builds the manager and loads the file. Later calls swap in the given context
	 * only when the stored one has been collected; otherwise the argument is ignored.
	 */
	public static MetricManager getInstance(Context context) {

		if (instance == null) {
			instance = new MetricManager(context);
		}
		else if (instance.contextRef.get() == null) {
			instance.contextRef = new WeakReference<>(context);
		}

		return instance;
	}


	/**
	 * The file is always rewritten from this whole list, never appended to.
	 */
	private final List<Metric> metrics = new ArrayList<>();

	private WeakReference<Context> contextRef;


	private MetricManager(Context context) {

		contextRef = new WeakReference<>(context);
		loadMetrics();
	}


	public boolean addMetric(Metric metric) {

		// Returns false for an invalid metric, a collected context or a missing scheduler; in the
		// last two cases the metric has still been queued and saved.
		if (!metric.isValid()) {
			return false;
		}

		// A repeat by the subclass's equals is not added again, but a job is still scheduled.
		if (!metrics.contains(metric)) {
			metrics.add(metric);
			saveMetrics();
		}

		Context context = contextRef.get();
		if (context == null) {
			return false;
		}

		PersistableBundle extras = new PersistableBundle();
		extras.putString("com.evdaro.ms.cdm.extra.JOB_ACTION", "com.evdaro.ms.cdm.action.REPORT_METRICS");

		JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		if (jobScheduler != null) {

			// With the same fixed id, each schedule call replaces any pending job, so repeated
			// adds push the report to 300000 ms (5 minutes) after the latest add. The job sets no
			// network requirement.
			JobInfo.Builder builder = new JobInfo.Builder(55000,
					new ComponentName(context, JobsService.class));
			builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE);
			builder.setExtras(extras);
			builder.setMinimumLatency(5 * 60 * 1000L); // in ms

			jobScheduler.schedule(builder.build());
			return true;
		}

		return false;
	}


	/**
	 * Returns true when the file is absent or empty. It returns false when the context is gone,
	 * the read fails or the top-level array cannot be parsed.
	 */
	private boolean loadMetrics() {

		Context context = contextRef.get();
		if (context == null) {
			return false;
		}

		String filePath = context.getFilesDir() + File.separator + "metrics.json";
		File file = new File(filePath);
		if (!file.exists()) {
			return true;
		}

		FileInputStream inputStream = null;
		StringBuilder contents = new StringBuilder("");
		int read;

		try {
			inputStream = new FileInputStream(file);
			byte[] buffer = new byte[1024];
			while ((read = inputStream.read(buffer)) != -1) {
				contents.append(new String(buffer, 0, read));
			}
		}
		catch (Exception e) {
			Crashlytics.logException(e);
			return false;
		}
		finally {

			if (inputStream != null) {

				try {
					inputStream.close();
				}
				catch (IOException ignore) {
					// Do nothing
				}
			}
		}

		String metricsData = contents.toString();
		if (TextUtils.isEmpty(metricsData)) {
			return true;
		}

		try {
			JSONArray jsonArray = new JSONArray(metricsData);

			// Each element is parsed in its own try block, so a bad entry, or one fromJson
			// rejects, is skipped without losing the rest. Loaded entries are not checked with
			// isValid or for duplicates.
			for (int i = 0; i < jsonArray.length(); i++) {

				try {
					Metric metric = Metric.fromJson(jsonArray.getJSONObject(i));
					if (metric != null) {
						metrics.add(metric);
					}
				}
				catch (JSONException e) {
					Crashlytics.logException(e);
				}
			}
		}
		catch (JSONException e) {
			Crashlytics.logException(e);
			return false;
		}

		return true;
	}


	private boolean saveMetrics() {

		Context context = contextRef.get();
		if (context == null) {
			return false;
		}

		String filePath = context.getFilesDir() + File.separator + "metrics.json";
		// With an empty queue the file is deleted instead, and the result is the delete's, which
		// is false when no file existed.
		if (metrics.size() <= 0) {
			return new File(filePath).delete();
		}

		FileOutputStream fileOutputStream = null;
		OutputStreamWriter outputStreamWriter = null;

		try {
			// MODE_PRIVATE replaces any existing contents rather than appending.
			fileOutputStream = context.openFileOutput("metrics.json", Context.MODE_PRIVATE);
			outputStreamWriter = new OutputStreamWriter(fileOutputStream);

			JSONArray jsonArray = new JSONArray();
			for (Metric metric : metrics) {
				jsonArray.put(metric.toJson());
			}

			outputStreamWriter.write(jsonArray.toString());
			outputStreamWriter.flush();
		}
		catch (Exception e) {
			Crashlytics.logException(e);
			return false;
		}
		finally {

			if (outputStreamWriter != null) {
				try {
					outputStreamWriter.close();
				}
				catch (IOException ignore) {
					// Do nothing
				}
			}

			if (fileOutputStream != null) {
				try {
					fileOutputStream.close();
				}
				catch (IOException ignore) {
					// Do nothing
				}
			}
		}

		return true;
	}


	/**
	 * Returns true with nothing to send, and false when the context is gone or the client returns
	 * null. Auth and parameter exceptions propagate, and in every one of these cases the queue is
	 * kept for a later attempt.
	 */
	public boolean sendMetrics(AccessToken accessToken, SprintSmfClient smfClient) throws GenericErrorException,
			MissingParameterException, RecoverableAuthException, UnrecoverableAuthException {

		if ((metrics == null) || (metrics.size() <= 0)) {
			return true;
		}

		Context context = contextRef.get();
		if (context == null) {
			return false;
		}

		Bundle params = new Bundle();
		// The OTA flag is set only when ProxyManager reports no network.
		if (!ProxyManager.getInstance(context).isNetworkAvailable()) {
			params.putBoolean("smf_use_ota", true);
		}

		params.putString("smf_request_body_type", "application/json");

		JSONArray jsonArray = new JSONArray();
		for (Metric metric : metrics) {
			jsonArray.put(metric.toJson());
		}

		params.putString("smf_request_body", jsonArray.toString());

		int method;
		int apiLevel = smfClient.getApiLevel();

		// Example: API level 4 or higher selects method 1, and level 3 selects method 2.
		if (apiLevel >= 4) {
			method = 1;
		}
		else {
			method = 2;
		}

		JSONObject result = smfClient.sendAuthenticatedRequest(accessToken, method, "/smf/2.0/metrics", params);
		if (result == null) {
			return false;
		}

		// The queue is cleared only after a non-null response; saveMetrics then finds it empty and
		// deletes the file.
		metrics.clear();
		saveMetrics();
		return true;
	}
}
