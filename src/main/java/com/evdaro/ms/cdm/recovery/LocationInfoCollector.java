/*
 * Builds a JSON array describing where the device is: at most one location fix, then a serving
 * cell tower record, then a connected Wi-Fi access point record. collectLocationInfo is the entry
 * point. Each private getter checks its own preconditions, such as location permission, a system
 * service, a hardware feature or the connection state, and returns null when it has nothing to
 * report, so the caller appends only non-null objects. Each record carries an integer "type" tag:
 * 0 for a fix, 1 for a GSM cell, 2 for a CDMA cell and 3 for Wi-Fi. JSON errors are logged to
 * Crashlytics.
 */
package com.evdaro.ms.cdm.recovery;

import android.Manifest.permission;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

class LocationInfoCollector {

    private static final String TAG = "CDM_" + LocationInfoCollector.class.getSimpleName();

    /**
     * Collects Location info such as GPS, Cell, WiFi info if
     * permission given by user and app has access to it.
     *
     * @return JSONArray of Location information.
     */
    static JSONArray collectLocationInfo(Context context) {
        JSONArray locationArray = new JSONArray();
        Context appContext = context.getApplicationContext();

        // The fused-provider fix from Play services takes precedence, and the platform
        // LocationManager scan runs only when it yields null, so the array holds at most one type
        // 0 entry. With no permission and no Wi-Fi, the array comes back empty rather than null.
        JSONObject gmsObject = getGmsLocationInfo(appContext);
        if (gmsObject == null) {
            JSONObject locObject = getLastKnownLocationInfo(appContext);
            if (locObject != null) {
                locationArray.put(locObject);
            }
        } else {
            locationArray.put(gmsObject);
        }

        JSONObject cellObject = getCellInfo(appContext);
        if (cellObject != null) {
            locationArray.put(cellObject);
        }

        JSONObject wifiObject = getWifiInfo(appContext);
        if (wifiObject != null) {
            locationArray.put(wifiObject);
        }

        return locationArray;
    }


    /**
     * Reads the serving cell through the CellLocation API. Either coarse or fine location
     * permission is enough, because the early return happens only when both are denied.
     */
    private static JSONObject getCellInfo(Context context) {
        PackageManager pm = context.getPackageManager();
        if (pm.checkPermission(permission.ACCESS_COARSE_LOCATION, context.getPackageName()) != PackageManager.PERMISSION_GRANTED &&
                pm.checkPermission(permission.ACCESS_FINE_LOCATION, context.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return null;
        }

        CellLocation cellLocation = telephonyManager.getCellLocation();
        if (cellLocation == null) {
            return null;
        }

        try {
            JSONObject cellObject = new JSONObject();

            // GSM and CDMA are the only cell types handled; any other CellLocation subclass yields
            // no record.
            if (cellLocation instanceof GsmCellLocation) {
                // GSM cell
                cellObject.put("type", 1);
                GsmCellLocation gsmLocation = (GsmCellLocation) cellLocation;
                if (gsmLocation.getCid() == 0) {
                    // We don't have tower info, do not report it.
                    return null;
                }
                cellObject.put("cellTowerId", gsmLocation.getCid());
            } else if (cellLocation instanceof CdmaCellLocation) {
                // CDMA cell
                cellObject.put("type", 2);
                CdmaCellLocation cdmaLocation = (CdmaCellLocation) cellLocation;
                if (cdmaLocation.getBaseStationId() == 0) {
                    // We don't have tower info, do not report it.
                    return null;
                }
                cellObject.put("cellTowerId", cdmaLocation.getBaseStationId());
                // Only the CDMA branch has base station coordinates, network id and system id, so
                // a GSM record carries just the tower id.
                cellObject.put("latitude", cdmaLocation.getBaseStationLatitude());
                cellObject.put("longitude", cdmaLocation.getBaseStationLongitude());
                cellObject.put("networkId", cdmaLocation.getNetworkId());
                cellObject.put("systemId", cdmaLocation.getSystemId());
            } else {
                /* unsupported cell location type */
                return null;
            }

            // These are added after the type-specific fields, so every cell record that survives
            // the zero-id checks includes both operator strings.
            cellObject.put("simOperator", telephonyManager.getSimOperator());
            cellObject.put("networkOperator", telephonyManager.getNetworkOperator());

            return cellObject;
        } catch (JSONException je) {
            Crashlytics.logException(je);
        }
        // Reached only when a put threw inside the try block.
        return null;
    }


    /**
     * Scans every provider from getAllProviders, enabled or not, in the order returned, and
     * reports the first one that has a cached fix. It does not compare age or accuracy across
     * providers. If building the JSON for a provider throws, the exception is logged and the loop
     * moves on to the next provider.
     */
    private static JSONObject getLastKnownLocationInfo(Context context) {
        PackageManager pm = context.getPackageManager();
        if (pm.checkPermission(permission.ACCESS_COARSE_LOCATION, context.getPackageName()) != PackageManager.PERMISSION_GRANTED &&
                pm.checkPermission(permission.ACCESS_FINE_LOCATION, context.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            List<String> providers = locationManager.getAllProviders();
            /* report the first provider that has a last known location */
            for (String provider : providers) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location == null) {
                    continue;
                }
                try {
                    JSONObject locObject = new JSONObject();

                    // location fix
                    locObject.put("type", 0);
                    locObject.put("latitude", location.getLatitude());
                    locObject.put("longitude", location.getLongitude());
                    // reportedTime is the time of the fix in UTC milliseconds since the epoch, not
                    // the time of collection.
                    locObject.put("reportedTime", location.getTime());

                    float accuracy = location.getAccuracy();
                    // Location reports 0 when it has no accuracy, so the key is written only for a
                    // positive value; a record without "accuracy" means unknown. Speed below
                    // follows the same rule.
                    if (accuracy > 0) {
                        locObject.put("accuracy", accuracy);
                    }

                    if (!TextUtils.isEmpty(provider)) {
                        locObject.put("provider", provider);
                    }
                    float speed = location.getSpeed();
                    if (speed > 0) {
                        locObject.put("speed", speed);
                    }
                    // Operator codes are added only when a TelephonyManager exists, so on a device
                    // without one the record has no operator fields.
                    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    if (tm != null) {
                        locObject.put("simOperator", tm.getSimOperator());
                        locObject.put("networkOperator", tm.getNetworkOperator());
                    }
                    return locObject;
                } catch (JSONException je) {
                    Crashlytics.logException(je);
                }
            }
        }
        return null;
    }

    /**
     * Builds a fused location client for each call and connects it with blockingConnect, which
     * holds the calling thread until the connection succeeds or fails. It then reads the last
     * cached fused fix. The record uses the same keys as the platform path, but the provider name
     * comes from the Location itself.
     */
    private static JSONObject getGmsLocationInfo(Context context) {
        PackageManager pm = context.getPackageManager();
        if (pm.checkPermission(permission.ACCESS_COARSE_LOCATION, context.getPackageName()) != PackageManager.PERMISSION_GRANTED &&
            pm.checkPermission(permission.ACCESS_FINE_LOCATION, context.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }

        // Stays null when the connection fails or there is no cached fix; collectLocationInfo then
        // falls back to the platform providers.
        JSONObject locObject = null;
        GoogleApiClient googleClient = new GoogleApiClient.Builder(context).addApi(LocationServices.API).build();

        boolean connected = googleClient.blockingConnect().isSuccess();
        if (connected) {
            Location location = LocationServices.FusedLocationApi.getLastLocation(googleClient);

            if (location != null) {
                try {
                    locObject = new JSONObject();

                    // location fix
                    locObject.put("type", 0);
                    locObject.put("latitude", location.getLatitude());
                    locObject.put("longitude", location.getLongitude());
                    locObject.put("reportedTime", location.getTime());

                    float accuracy = location.getAccuracy();
                    if (accuracy > 0) {
                        locObject.put("accuracy", accuracy);
                    }
                    String provider = location.getProvider();

                    if (!TextUtils.isEmpty(provider)) {
                        locObject.put("provider", provider);
                    }
                    float speed = location.getSpeed();
                    if (speed > 0) {
                        locObject.put("speed", speed);
                    }
                    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    if (tm != null) {
                        locObject.put("simOperator", tm.getSimOperator());
                        locObject.put("networkOperator", tm.getNetworkOperator());
                    }
                } catch (JSONException je) {
                    Crashlytics.logException(je);
                }
            }
        }
        // This runs on every path, including a failed connect, so the client built for this call
        // is torn down before returning.
        if (googleClient.isConnected() || googleClient.isConnecting()) {
            googleClient.disconnect();
        }
        return locObject;
    }

    /**
     * Reports only the access point the device is actively using. It needs Wi-Fi hardware, Wi-Fi
     * enabled, the active network being Wi-Fi, and that network connected or connecting.
     */
    private static JSONObject getWifiInfo(Context context) {
        boolean wifiAvailable = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI);
        if (!wifiAvailable) {
            return null;
        }

        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return null;
        }
        if (!wifiManager.isWifiEnabled()) {
            return null;
        }
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager == null) {
            return null;
        }

        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        if (networkInfo == null || networkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
            /* One should be connected to a wifi access point */
            return null;
        }
        // Connecting is counted as connected here, so a link still being set up passes this check.
        NetworkInfo.State state = networkInfo.isConnectedOrConnecting() ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        if (state == NetworkInfo.State.DISCONNECTED) {
            /* One should be connected to a wifi access point */
            return null;
        }

        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo == null) {
            /* WiFi is on, but we are not connected to a wifi network */
            return null;
        }

        try {
            JSONObject wifiObject = new JSONObject();
            // WiFi access point
            wifiObject.put("type", 3);
            String ssid = wifiInfo.getSSID();
            if (!TextUtils.isEmpty(ssid)) {
                // getSSID wraps a UTF-8 name in double quotes, so every quote character is
                // removed; a name reported with surrounding quotes is stored without them.
                wifiObject.put("ssid", ssid.replace("\"", ""));
            }
            // Signal strength in dBm, for example -60. Unlike ssid, it is written unconditionally.
            wifiObject.put("rssi", wifiInfo.getRssi());
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                wifiObject.put("simOperator", tm.getSimOperator());
                wifiObject.put("networkOperator", tm.getNetworkOperator());
            }
            return wifiObject;
        } catch (JSONException je) {
            Crashlytics.logException(je);
        }
        return null;
    }
}
