package com.brilarel.android.utils;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.brilarel.android.R;
import com.brilarel.android.webservices.WebServices;

public class Utils {

    /**
     * Logs under the simple name of the tag's class (or of the tag itself when it is a class).
     */
    public static void logwtf(Object tag, String message) {
        Class<?> tagClass = tag instanceof Class ? (Class<?>) tag : tag.getClass();
        Log.wtf(tagClass.getSimpleName(), message);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The school's colour from the sign-in, else the app's colorPrimary.
     */
    public static int getPrimaryColor(Context context) {
        String color = new Preferences(context).read(Preferences.PREFERENCES_SCHOOL_COLOR);
        return color.isEmpty() ? ContextCompat.getColor(context, R.color.colorPrimary) : Color.parseColor(color);
    }

    /**
     * The host of the stored school address, or "" before a sign-in.
     */
    public static String getDomain(Context context) {
        String school = new Preferences(context).read(Preferences.PREFERENCES_SCHOOL);
        String host = Uri.parse(WebServices.getBaseUrl(school)).getHost();
        return host == null ? "" : host;
    }

    public static boolean isAtentio(Context context) {
        return context.getPackageName().contains("atentio");
    }

    public static boolean isAcademity(Context context) {
        return context.getPackageName().contains("academity");
    }
}
