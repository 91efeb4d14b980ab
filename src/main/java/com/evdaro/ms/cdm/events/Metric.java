/*
 * Serves as the base for every stored metric. Each subclass fixes its type tag through the
 * constructor and fills or reads a flat data object. toJson wraps that data as {"metricType": tag,
 * "data": {...}}, and fromJson undoes the wrapping by choosing the subclass from the tag.
 */
package com.evdaro.ms.cdm.events;

import com.crashlytics.android.Crashlytics;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Metric {


	/**
	 * Returns null when either key is missing or the tag is neither "lock" nor "notification";
	 * errors are logged, not thrown.
	 */
	static Metric fromJson(JSONObject json) {

		try {
			String metricType = json.getString("metricType");
			JSONObject data = json.getJSONObject("data");

			switch (metricType) {

				case "lock":
					LockMetric lockMetric = new LockMetric();
					lockMetric.readFromJson(data);
					return lockMetric;

				case "notification":
					NotificationMetric notificationMetric = new NotificationMetric();
					notificationMetric.readFromJson(data);
					return notificationMetric;
			}
		}
		catch (JSONException e) {
			Crashlytics.logException(e);
		}

		return null;
	}


	private final String metricType;


	Metric(String metricType) {
		this.metricType = metricType;
	}


	private static final String TAG = "CDM_" + Metric.class.getSimpleName();


	abstract boolean isValid();


	abstract void readFromJson(JSONObject data);


	JSONObject toJson() {

		JSONObject data = new JSONObject();
		writeToJson(data);

		// A metric whose subclass wrote no fields gets no envelope, and null is returned instead.
		if (data.length() > 0) {
			try {
				JSONObject json = new JSONObject();
				json.put("metricType", metricType);
				json.put("data", data);
				return json;
			}
			catch (JSONException e) {
				Crashlytics.logException(e);
			}
		}

		return null;
	}


	abstract void writeToJson(JSONObject data);
}
