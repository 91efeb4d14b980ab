/*
 * Models a notification event, with the same optional-field, chained-setter and JSON mapping
 * pattern as the lock metric, under the "notification" tag. A notification metric is valid only
 * with both a type and a non-empty notificationId. Equality adds the id, so MetricManager keeps
 * one entry per notification, type and, for type 4, action.
 */
package com.evdaro.ms.cdm.events;

import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationMetric extends Metric {

	private static final String TAG = "CDM_" + NotificationMetric.class.getSimpleName();

	private String actionPerformed;
	private Boolean actionStatus;
	private String notificationId;
	private Integer notificationMetricType;
	private String phoneNumber;
	private Long timestamp;

	public NotificationMetric() {
		super("notification");
	}


	public NotificationMetric setActionPerformed(String actionPerformed) {
		this.actionPerformed = actionPerformed;
		return this;
	}


	/**
	 * The boolean is boxed here, so once set it is always serialized, even when false.
	 */
	public NotificationMetric setActionStatus(boolean actionStatus) {
		this.actionStatus = actionStatus;
		return this;
	}


	/**
	 * Timestamp, phone number and status are ignored, so the same event recorded twice is kept
	 * once. Two null ids match each other through TextUtils.equals, and a null type matches
	 * nothing.
	 */
	@SuppressWarnings({"EqualsWhichDoesntCheckParameterClass", "CovariantEquals"})
	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}
		if (!(o instanceof NotificationMetric)) {
			return false;
		}
		NotificationMetric other = (NotificationMetric) o;
		// type 4 metrics are also told apart by the action performed
		return TextUtils.equals(other.notificationId, notificationId) &&
				(notificationMetricType != null && notificationMetricType.equals(other.notificationMetricType)) &&
				((notificationMetricType != 4 ||
						TextUtils.equals(actionPerformed, other.actionPerformed)));
	}


	@Override
	boolean isValid() {
		// An empty id string fails just like a null one, so addMetric rejects the metric.
		return notificationMetricType != null && !TextUtils.isEmpty(notificationId);
	}


	@Override
	void readFromJson(JSONObject data) {

		// Each key is optional. A wrongly typed value ends the read at that key, leaving later
		// fields null, and the error is only logged.
		try {
			if (data.has("notificationMetricType")) {
				notificationMetricType = data.getInt("notificationMetricType");
			}

			if (data.has("timestamp")) {
				timestamp = data.getLong("timestamp");
			}

			if (data.has("phoneNumber")) {
				phoneNumber = data.getString("phoneNumber");
			}

			if (data.has("notificationId")) {
				notificationId = data.getString("notificationId");
			}

			if (data.has("actionPerformed")) {
				actionPerformed = data.getString("actionPerformed");
			}

			if (data.has("actionStatus")) {
				actionStatus = data.getBoolean("actionStatus");
			}
		}
		catch (JSONException e) {
			Crashlytics.logException(e);
		}
	}


	public NotificationMetric setNotificationId(String notificationId) {
		this.notificationId = notificationId;
		return this;
	}


	public NotificationMetric setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
		return this;
	}


	public NotificationMetric setTimestamp(long timestamp) {
		this.timestamp = timestamp;
		return this;
	}


	public NotificationMetric setNotificationMetricType(int notificationMetricType) {
		this.notificationMetricType = notificationMetricType;
		return this;
	}


	/**
	 * Null values, and empty phone, id or action strings, are skipped. A metric that passes
	 * isValid always writes its type and id, so toJson never returns null for it.
	 */
	@Override
	void writeToJson(JSONObject data) {

		try {
			if (this.notificationMetricType != null) {
				data.put("notificationMetricType", notificationMetricType);
			}

			if (timestamp != null) {
				data.put("timestamp", timestamp);
			}

			if (!TextUtils.isEmpty(phoneNumber)) {
				data.put("phoneNumber", phoneNumber);
			}

			if (!TextUtils.isEmpty(notificationId)) {
				data.put("notificationId", notificationId);
			}

			if (!TextUtils.isEmpty(actionPerformed)) {
				data.put("actionPerformed", actionPerformed);
			}

			if (actionStatus != null) {
				data.put("actionStatus", actionStatus);
			}
		}
		catch (JSONException e) {
			Crashlytics.logException(e);
		}
	}
}
