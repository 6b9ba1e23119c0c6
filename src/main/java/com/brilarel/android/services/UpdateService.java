/*
 * Background service that refreshes the user's children and section URLs from the school's server
 * each time it is started. onStartCommand loads the credentials into fields and starts
 * downloadChildren. On success it replaces the local database rows, broadcasts CHILDRENDOWNLOADED,
 * records the update time and then calls downloadUrls, which stores the URLs and broadcasts again.
 * A 401 response clears the stored children and broadcasts, while any other failure ends the chain
 * without further action.
 */
package com.brilarel.android.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.brilarel.android.classes.APIChild;
import com.brilarel.android.classes.APIChildren;
import com.brilarel.android.classes.APIUrlsWrapper;
import com.brilarel.android.databases.BrilarelSQLiteManager;
import com.brilarel.android.utils.Preferences;
import com.brilarel.android.utils.Utils;
import com.brilarel.android.webservices.WebServices;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class UpdateService extends Service {
    private String username;
    private String apikey;
    private WebServices service;

    /**
     * This action is shared with FirebaseMessagingService. Receivers get it after each change to
     * children, URLs or badges.
     */
    public static String CHILDRENDOWNLOADED = "childrendownloaded";

    @Override
    public void onCreate() {
        super.onCreate();
        // These stay blank until onStartCommand reads them from preferences. Both download
        // requests send these fields.
        username = "";
        apikey = "";

        service = new WebServices(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Preferences preferences = new Preferences(this);
        Utils.logwtf(this, "Service started");
        username = preferences.read(Preferences.PREFERENCES_USERNAME);
        apikey = preferences.read(Preferences.PREFERENCES_API_KEY);

        downloadChildren();

        // START_STICKY asks the system to recreate the service if it is killed. The restart calls
        // onStartCommand again, which repeats the downloads.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void downloadChildren() {
        Utils.logwtf(this, "Downloading children");
        Preferences preferences = new Preferences(this);
        String school_domain = preferences.read(Preferences.PREFERENCES_SCHOOL);
        service.getService(school_domain).getChildren(username, apikey, new Callback<APIChildren>() {
            @Override
            public void success(APIChildren children, Response response) {
                BrilarelSQLiteManager db = BrilarelSQLiteManager.getInstance(getBaseContext());
                if (children != null)
                {
                    ArrayList<APIChild> list = children.getObjects();
                    if (list != null) {
                        // The database is emptied only when a non-null list arrived, so a response
                        // without objects keeps the existing rows. An empty list clears them all.
                        db.emptyDB();
                        for (APIChild child : list)
                            db.insertOrUpdateChild(child);
                    }
                }
                Utils.logwtf(this, "Downloading children success");
                Intent i = new Intent();
                i.setAction(CHILDRENDOWNLOADED);
                sendBroadcast(i);

                Preferences preferences = new Preferences(UpdateService.this);
                preferences.writeLong(Preferences.PREFERENCES_LAST_UPDATE_TIME, System.currentTimeMillis());

                // URLs are fetched only after the children succeed, so a failed children request
                // leaves the stored URLs untouched.
                downloadUrls();
            }

            @Override
            public void failure(RetrofitError error) {
                Utils.logwtf(this, "Downloading children failure");
                // Only HTTP 401 clears local children. A network error has no response, so the
                // database stays as it was.
                if (error != null && error.getResponse() != null && error.getResponse().getStatus() == 401) {
                    BrilarelSQLiteManager db = BrilarelSQLiteManager.getInstance(getBaseContext());
                    for (APIChild child : db.getChildren())
                        db.removeChild(child.getId(), child.getClassroomId());

                    Utils.logwtf(this, "Unathorized or user does not exist");
                    Intent i = new Intent();
                    i.setAction(CHILDRENDOWNLOADED);
                    sendBroadcast(i);
                }
            }
        });
    }

    private void downloadUrls() {
        Preferences preferences = new Preferences(this);
        String schoolDomain = preferences.read(Preferences.PREFERENCES_SCHOOL);
        service.getService(schoolDomain).getUrls(username, apikey, new Callback<APIUrlsWrapper>() {
            @Override
            public void success(APIUrlsWrapper apiUrlsWrapper, Response response) {
                // A missing URL payload leaves the stored URLs and the update time unchanged and
                // sends no second broadcast.
                if (apiUrlsWrapper != null && apiUrlsWrapper.getUrls() != null) {
                    Preferences preferences = new Preferences(UpdateService.this);
                    preferences.writeAPIUrls(apiUrlsWrapper.getUrls());
                    Intent i = new Intent();
                    i.setAction(CHILDRENDOWNLOADED);
                    sendBroadcast(i);

                    preferences.writeLong(Preferences.PREFERENCES_LAST_UPDATE_TIME, System.currentTimeMillis());
                    Utils.logwtf(this, "Downloading urls success");
                } else {
                    Utils.logwtf(this, "APIUrlsWrapper is null. Downloading urls success");
                }
            }

            @Override
            public void failure(RetrofitError error) {
                Utils.logwtf(this, "Downloading urls failure");
            }
        });
    }
}
