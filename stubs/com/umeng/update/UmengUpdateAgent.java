// Stands in for the umeng update SDK's agent (the SDK can't be had). It asks the app's own update
// address, the manifest meta-data "OblaRenIME_Update_URL", for a JSON object
// {"version": "1.2", "update_log": "...", "path": "http://.../app.apk"}, compares "version" with
// the app's versionName and answers the listener on the main thread.
package com.umeng.update;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Unlike the real Umeng agent, which asks Umeng's servers and can show its own dialog, this one
 * never shows a dialog and ignores setUpdateAutoPopup. update() takes the listener and the wifi
 * flag as they are when it is called. check() returns 3 when the meta-data entry is missing, when
 * the answer is not HTTP 200, and on any exception. It returns 0 only when the version is strictly
 * newer by compareVersions, so "1.2" against a versionName of "1.2.0" gives 1.
 */
public class UmengUpdateAgent {
    public static final String URL_META_DATA = "OblaRenIME_Update_URL";

    private static boolean onlyWifi = true;
    private static UmengUpdateListener listener;

    /** The callers always turn the agent's own popup off; this replacement has none. */
    public static void setUpdateAutoPopup(boolean popup) {
    }

    public static void setUpdateListener(UmengUpdateListener l) {
        listener = l;
    }

    public static void setUpdateOnlyWifi(boolean wifi) {
        onlyWifi = wifi;
    }

    /** Checks on a worker thread; the listener set last is answered on the main thread. */
    public static void update(Context context) {
        final Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        final UmengUpdateListener l = listener;
        final boolean wifi = onlyWifi;
        new Thread(new Runnable() {
            public void run() {
                final UpdateResponse response = new UpdateResponse();
                final int status = check(app, wifi, response);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        if (l != null) {
                            l.onUpdateReturned(status, status == 0 ? response : null);
                        }
                    }
                });
            }
        }, "update-check").start();
    }

    static int check(Context context, boolean wifiOnly, UpdateResponse response) {
        if (wifiOnly && !onWifi(context)) {
            return 2;
        }
        HttpURLConnection conn = null;
        try {
            Bundle meta = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            String address = meta == null ? null : meta.getString(URL_META_DATA);
            if (address == null) {
                return 3;
            }
            conn = (HttpURLConnection) new URL(address).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return 3;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            in.close();
            JSONObject json = new JSONObject(out.toString("UTF-8"));
            response.version = json.getString("version");
            response.updateLog = json.optString("update_log", "");
            response.path = json.optString("path", "");
            String own = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return compareVersions(response.version, own) > 0 ? 0 : 1;
        } catch (Exception e) {
            return 3;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static boolean onWifi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** Compares dotted versions part by part as numbers ("1.10" is newer than "1.9"). */
    static int compareVersions(String a, String b) {
        String[] pa = a.trim().split("\\.");
        String[] pb = (b == null ? "0" : b).trim().split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int x = i < pa.length ? number(pa[i]) : 0;
            int y = i < pb.length ? number(pb[i]) : 0;
            if (x != y) {
                return x < y ? -1 : 1;
            }
        }
        return 0;
    }

    private static int number(String part) {
        String digits = part.replaceAll("[^0-9].*$", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}
