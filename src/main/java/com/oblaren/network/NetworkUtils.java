/*
 * Network helpers. One classifies the active connection by whether it goes through a carrier WAP
 * gateway. The others check whether a URL answers HTTP 200 within three-second timeouts and report
 * a numeric code to a callback. getNetworkType reads ConnectivityManager state and, for mobile
 * data, the preferred APN from the telephony provider. checkUrlReachable parses the string and
 * delegates to checkUrl, which first needs isNetworkAvailable.
 */
package com.oblaren.network;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.oblaren.gbime.alph.fa.log.Logger;

import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkUtils {
    
    /**
     * Queried only for its user column, in the mobile-data branch.
     */
    public static Uri PREFERRED_APN_URI = Uri
            .parse("content://telephony/carriers/preferapn");
    
    /**
     * 获取网络类型
     */
    public static NetworkType getNetworkType(Context context) {
        // Declared outside the try so the finally block can close it on every return path.
        Cursor c = null;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager
                    .getActiveNetworkInfo(); // 获取网络可用性
            // No active network, or one not available, counts as TYPE_OTHER_NET.
            if (networkInfo != null && networkInfo.isAvailable()) {
                // 判断是wifi还是3g网络
                int typeId = networkInfo.getType();
                if (typeId == ConnectivityManager.TYPE_WIFI) { // wifi网络
                    return NetworkType.TYPE_OTHER_NET;
                } else if (typeId == ConnectivityManager.TYPE_MOBILE) { // 手机网络
                    // An APN user starting with "ctwap" wins before extraInfo is looked at. An
                    // empty cursor or empty user falls through to the extraInfo check.
                    c = context.getContentResolver().query(PREFERRED_APN_URI,
                            null, null, null, null);
                    if (c != null && c.moveToFirst()) {
                        String user = c.getString(c.getColumnIndex("user"));
                        if (!TextUtils.isEmpty(user)) {
                            if (user.startsWith("ctwap")) {
                                return NetworkType.TYPE_CT_WAP;
                            }
                        }
                    }
                    // Matching is case-insensitive: "CMWAP" becomes "cmwap" and maps to
                    // TYPE_CM_CU_WAP. A null value or any other name maps to TYPE_OTHER_NET.
                    String extraInfo = networkInfo.getExtraInfo();
                    if (extraInfo == null) {
                        return NetworkType.TYPE_OTHER_NET;
                    } else {
                        extraInfo = extraInfo.toLowerCase();
                        if (extraInfo.equals("cmwap")
                                || extraInfo.equals("3gwap")
                                || extraInfo.equals("uniwap")) {
                            return NetworkType.TYPE_CM_CU_WAP;
                        } else {
                            return NetworkType.TYPE_OTHER_NET;
                        }
                    }
                } else {
                    return NetworkType.TYPE_OTHER_NET;
                }
            }else{
                // 无网络
                return NetworkType.TYPE_OTHER_NET;
            }
        } catch (Exception e) {
            // Any exception, such as one from the provider query, is logged and treated as
            // TYPE_OTHER_NET.
            e.printStackTrace();
            return NetworkType.TYPE_OTHER_NET;
        } finally {
            if (c != null) {
                try {
                    c.close();
                } catch (Exception e) {
                    // donothing
                }
            }
        }
    }
    
    /**
     * check whether the url is reachable, the timeout period is 3s; the
     * result code is passed to afterCheck, -2 if the url is invalid.
     */
    public static void checkUrlReachable(Context context, String urlStr,
            ActivityCallback afterCheck) {
        try {
            checkUrl(context, new URL(urlStr), afterCheck);
        } catch (Exception e) {
            // A MalformedURLException from new URL, or any other exception escaping checkUrl,
            // gives -2.
            afterCheck.onResult(-2);
        }
    }
    
    /**
     * check whether the url is reachable, the timeout period is 3s; the
     * result code is passed to afterCheck: 0 if reachable, -1 without
     * network, -3 if the connection fails.
     */
    public static void checkUrl(Context context, URL url,
            ActivityCallback afterCheck) {
        // Only checks that active network info exists; no connection is attempted when it doesn't.
        if (!isNetworkAvailable(context)) {
            Logger.logInfo("GBNetworkUtils", "isNetworkAvailable false");
            afterCheck.onResult(-1);
            return;
        }
        
        HttpURLConnection conn = null;
        try {
            // 3s as the max time out period
            final int TIMEOUT = 3000;
            // Runs on the caller's thread, so afterCheck is called before this method returns.
            conn = (HttpURLConnection) url.openConnection();
            
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            
            conn.connect();
            
            // Only exactly 200 gives 0; any other code, such as 404, gives -3.
            if (conn.getResponseCode() == 200) {
                // connection successful
                afterCheck.onResult(0);
            } else {
                // unable to connect
                afterCheck.onResult(-3);
            }
            System.out.println("ResponseCode: " + conn.getResponseCode());
            
        } catch (Exception e) {
            // Connect or read timeouts and I/O errors also give -3.
            afterCheck.onResult(-3);
            
        } finally {
            if (conn != null) {
                // Runs on every path once a connection object exists, including after a failure.
                conn.disconnect();
            }
        }
    }
    
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager mgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // True whenever any active network info exists; its connected state is not checked.
        return mgr.getActiveNetworkInfo() != null; // return true network is
                                                   // available
    }
}
