/*
 * Models a lock event as a set of optional fields that callers fill through chained setters, each
 * returning this. writeToJson and readFromJson map those fields to and from a flat JSON object,
 * which Metric.toJson and Metric.fromJson wrap under the "lock" tag. A null field is left out of
 * the output, and a missing key leaves its field unset. equals decides which lock metrics
 * MetricManager treats as repeats.
 */
package com.evdaro.ms.cdm.events;

import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;

import org.json.JSONException;
import org.json.JSONObject;

public class LockMetric extends Metric {

	private static final String TAG = "CDM_" + LockMetric.class.getSimpleName();

	/**
	 * The only field isValid requires, and the first key of equality; every other field is
	 * optional.
	 */
	private Integer lockMetricType;
	private Long timestamp;
	private String actionPerformed;
	private Boolean actionStatus;
	private Integer desiredState;
	private Integer currentState;
	private Integer previousState;

	public LockMetric() {
		super("lock");
	}


	/**
	 * Timestamp, status and the three states are ignored, so two lock metrics of the same type
	 * recorded at different times count as one entry, and MetricManager.addMetric's contains check
	 * drops the later one. A metric with a null type equals nothing.
	 */
	@SuppressWarnings({"EqualsWhichDoesntCheckParameterClass", "CovariantEquals"})
	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}
		if (!(o instanceof LockMetric)) {
			return false;
		}
		LockMetric other = (LockMetric) o;
		// type 4 metrics are also told apart by the action performed
		return ((lockMetricType != null) && lockMetricType.equals(other.lockMetricType))
				&& ((lockMetricType != 4) ||
				TextUtils.equals(actionPerformed, other.actionPerformed));
	}


	@Override
	boolean isValid() {
		// Without a type the metric cannot be matched by equals, and addMetric rejects it.
		return lockMetricType != null;
	}


	@Override
	void readFromJson(JSONObject data) {

		// Each key is optional. A wrongly typed value throws and ends the read at that key, so
		// earlier fields keep their values, later ones stay null, and the error is only logged.
		try {
			if (data.has("lockMetricType")) {
				lockMetricType = data.getInt("lockMetricType");
			}

			if (data.has("timestamp")) {
				timestamp = data.getLong("timestamp");
			}

			if (data.has("actionPerformed")) {
				actionPerformed = data.getString("actionPerformed");
			}

			if (data.has("actionStatus")) {
				actionStatus = data.getBoolean("actionStatus");
			}

			if (data.has("desiredState")) {
				desiredState = data.getInt("desiredState");
			}

			if (data.has("currentState")) {
				currentState = data.getInt("currentState");
			}

			if (data.has("previousState")) {
				previousState = data.getInt("previousState");
			}
		}
		catch (JSONException e) {
			Crashlytics.logException(e);
		}
	}


	public LockMetric setActionPerformed(String actionPerformed) {
		this.actionPerformed = actionPerformed;
		return this;
	}


	/**
	 * The boolean is boxed here, so once set it is always written out, even when false.
	 */
	public LockMetric setActionStatus(boolean actionStatus) {
		this.actionStatus = actionStatus;
		return this;
	}


	public LockMetric setCurrentState(Integer currentState) {
		this.currentState = currentState;
		return this;
	}


	public LockMetric setDesiredState(Integer desiredState) {
		this.desiredState = desiredState;
		return this;
	}


	public LockMetric setPreviousState(Integer previousState) {
		this.previousState = previousState;
		return this;
	}


	public LockMetric setTimestamp(long timestamp) {
		this.timestamp = timestamp;
		return this;
	}


	public LockMetric setLockMetricType(int lockMetricType) {
		this.lockMetricType = lockMetricType;
		return this;
	}


	/**
	 * Only non-null fields are written, and an empty action string is skipped too, so "" reads
	 * back as null; if nothing is set, data stays empty and Metric.toJson returns null.
	 */
	@Override
	void writeToJson(JSONObject data) {

		try {
			if (lockMetricType != null) {
				data.put("lockMetricType", lockMetricType);
			}

			if (this.timestamp != null) {
				data.put("timestamp", timestamp);
			}

			if (!TextUtils.isEmpty(actionPerformed)) {
				data.put("actionPerformed", actionPerformed);
			}

			if (this.actionStatus != null) {
				data.put("actionStatus", actionStatus);
			}

			if (this.desiredState != null) {
				data.put("desiredState", desiredState);
			}

			if (this.currentState != null) {
				data.put("currentState", currentState);
			}

			if (this.previousState != null) {
				data.put("previousState", previousState);
			}
		}
		catch (JSONException e) {
			Crashlytics.logException(e);
		}
	}
}
