/*
 * Gives each screen the language stored in Preferences, a WebServices client, one reusable
 * progress dialog, long toasts and a toolbar tinted by Utils.getPrimaryColor. Subclasses call
 * super.onCreate first, then setContentView, then prepareToolbar, because the toolbar is looked up
 * in the inflated layout. From onCreate to onDestroy a receiver listens for
 * UpdateService.CHILDRENDOWNLOADED broadcasts and passes the student id of their APINotification
 * to onNotificationReceived.
 */
package com.brilarel.android.activities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.brilarel.android.R;
import com.brilarel.android.classes.APINotification;
import com.brilarel.android.databases.BrilarelSQLiteManager;
import com.brilarel.android.services.UpdateService;
import com.brilarel.android.utils.Preferences;
import com.brilarel.android.utils.Utils;
import com.brilarel.android.webservices.WebServices;

import java.util.Locale;

/**
 * Every screen: the stored language, the API client, a progress dialog, toasts, the toolbar in the
 * school's colour, and the push messages that FirebaseMessagingService broadcasts.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * The APINotification that a push broadcast carries.
     */
    public static final String EXTRA_NOTIFICATION = "notification";

    protected WebServices service;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The configuration is changed before super.onCreate so that strings and layouts loaded
        // afterwards resolve in the stored language; for example, the code es picks the Spanish
        // resources.
        Locale locale = new Locale(new Preferences(this).getLanguage().getCode());
        Locale.setDefault(locale);
        Configuration configuration = getResources().getConfiguration();
        configuration.setLocale(locale);
        getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());

        super.onCreate(savedInstanceState);
        // Each screen gets its own client, and calls reach a school through
        // service.getService(address).
        service = new WebServices(this);
        // notificationReceiver is a field initialiser, so it already exists here. It stays
        // registered until onDestroy, including while the screen is in the background.
        registerReceiver(notificationReceiver, new IntentFilter(UpdateService.CHILDRENDOWNLOADED));
    }

    @Override
    protected void onDestroy() {
        // This must mirror the registration in onCreate, because unregistering a receiver that was
        // never registered throws IllegalArgumentException.
        unregisterReceiver(notificationReceiver);
        super.onDestroy();
    }

    protected void showProgressDialog(String message) {
        // There is one dialog per screen, so a second call only changes the message.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            // The user cannot dismiss it, so every path that shows it must end in
            // hideProgressDialog.
            progressDialog.setCancelable(false);
        }
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    protected void hideProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    protected void showNotification(int message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * A null title keeps whatever title the toolbar already has.
     */
    protected void prepareToolbar(String title) {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(Utils.getPrimaryColor(this));
        if (title != null) {
            toolbar.setTitle(title);
        }
    }

    /**
     * A push message about this student arrived. Screens that show a student's page override it.
     */
    protected void onNotificationReceived(Integer studentId) {
    }

    /**
     * Empties the local store and the preferences and goes back to the sign-in.
     */
    protected void logout() {
        // Local data is cleared first, then the preferences, so InitActivity afterwards finds no
        // username or API key.
        BrilarelSQLiteManager sqLiteManager = BrilarelSQLiteManager.getInstance(this);
        sqLiteManager.emptyDB();

        Preferences preferences = new Preferences(this);
        preferences.removePreferences();
        // A clear task, so no signed-in screen stays behind the sign-in.
        startActivity(new Intent(this, LoginActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
    }

    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            APINotification notification = (APINotification) intent.getSerializableExtra(EXTRA_NOTIFICATION);
            // A broadcast with no notification, or with one that names no student, is ignored.
            if (notification != null && notification.hasStudent()) {
                onNotificationReceived(notification.getStudent());
            }
        }
    };
}
