/*
 * Retrofit turns each method into an asynchronous request on the endpoint that
 * WebServices.getBaseUrl builds, and it delivers the parsed body or a RetrofitError to the
 * Callback. The sign-in posts a form, and the other calls send the username and API key as query
 * parameters.
 */
package com.brilarel.android.webservices;

import com.brilarel.android.classes.APIChildren;
import com.brilarel.android.classes.APIDevice;
import com.brilarel.android.classes.APILogin;
import com.brilarel.android.classes.APIUrlsWrapper;
import com.brilarel.android.classes.APIVersion;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

/**
 * The school's API. Every call but the sign-in needs the username and the API key it returned.
 */
public interface APIService {

    /**
     * Form encoding puts the password in the request body rather than in the URL.
     */
    @FormUrlEncoded
    @POST("/api/v1/login/")
    void login(@Field("username") String username, @Field("password") String password, Callback<APILogin> callback);

    @GET("/api/v1/version/")
    void getVersions(@Query("username") String username, @Query("api_key") String apiKey, Callback<APIVersion> callback);

    @GET("/api/v1/children/")
    void getChildren(@Query("username") String username, @Query("api_key") String apiKey, Callback<APIChildren> callback);

    @GET("/api/v1/urls/")
    void getUrls(@Query("username") String username, @Query("api_key") String apiKey, Callback<APIUrlsWrapper> callback);

    /**
     * The device is sent as a JSON body through the GsonConverter, giving {"registration_id":
     * token}.
     */
    @POST("/api/v1/device/")
    void postDevice(@Query("username") String username, @Query("api_key") String apiKey, @Body APIDevice device, Callback<String> callback);
}
