package com.brilarel.android.webservices;

import android.content.Context;

import com.google.gson.Gson;

import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;

/**
 * Builds the API client for a school. Callbacks arrive on the main thread.
 */
public class WebServices {
    private final Context context;

    public WebServices(Context context) {
        this.context = context;
    }

    /**
     * The school's address as the user typed it; https is assumed when it names no scheme.
     */
    public static String getBaseUrl(String schoolAddress) {
        return schoolAddress.contains("://") ? schoolAddress : "https://" + schoolAddress;
    }

    public APIService getService(String schoolAddress) {
        return new RestAdapter.Builder()
                .setEndpoint(getBaseUrl(schoolAddress))
                .setConverter(new GsonConverter(new Gson()))
                .build()
                .create(APIService.class);
    }
}
