/*
 * A click on the button runs login(), which checks the three fields and then chains three
 * asynchronous API calls. The sign-in's answer is written to Preferences, the children then
 * replace the local store, and the page URLs come last. Only the last success hides the progress
 * dialog, opens MainActivity and closes this screen. A failure at any step ends in onLoginFailed,
 * which hides the dialog and shows a toast, leaving the typed fields for another try.
 */
package com.brilarel.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.brilarel.android.R;
import com.brilarel.android.classes.APIChild;
import com.brilarel.android.classes.APIChildren;
import com.brilarel.android.classes.APILogin;
import com.brilarel.android.classes.APIUrlsWrapper;
import com.brilarel.android.databases.BrilarelSQLiteManager;
import com.brilarel.android.utils.Preferences;
import com.brilarel.android.webservices.APIService;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Signs in with the school's address, a username and a password, then downloads the children and
 * the school's URLs before the main screen opens.
 */
public class LoginActivity extends BaseActivity {

    private EditText schoolText;
    private EditText usernameText;
    private EditText passwordText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        prepareToolbar(getString(R.string.app_name));

        schoolText = findViewById(R.id.login_school);
        usernameText = findViewById(R.id.login_username);
        passwordText = findViewById(R.id.login_password);
        findViewById(R.id.login_button).setOnClickListener(v -> login());
    }

    /**
     * Whitespace is trimmed, so a field of spaces counts as empty. The error is set, but the empty
     * value is still returned for the caller to reject.
     */
    private String readField(EditText field) {
        String value = field.getText().toString().trim();
        if (value.isEmpty()) {
            field.setError(getString(R.string.error_empty_field));
        }
        return value;
    }

    private void login() {
        // All three fields are read before the check, so every empty field shows its error at once
        // rather than only the first.
        final String school = readField(schoolText);
        final String username = readField(usernameText);
        final String password = readField(passwordText);
        if (school.isEmpty() || username.isEmpty() || password.isEmpty()) {
            return;
        }

        showProgressDialog(getString(R.string.loading));
        final APIService api = service.getService(school);
        api.login(username, password, new Callback<APILogin>() {
            @Override
            public void success(APILogin login, Response response) {
                Preferences preferences = new Preferences(LoginActivity.this);
                preferences.write(Preferences.PREFERENCES_USERNAME, username);
                // The same key is passed on to the children and URL requests, which need it
                // alongside the username.
                preferences.write(Preferences.PREFERENCES_API_KEY, login.getApiKey());
                preferences.write(Preferences.PREFERENCES_SCHOOL, school);
                preferences.writeBoolean(Preferences.PREFERENCES_IS_PARENT, login.isParent());
                preferences.write(Preferences.PREFERENCES_SCHOOL_COLOR, login.getSchoolColor());
                downloadChildren(api, username, login.getApiKey());
            }

            @Override
            public void failure(RetrofitError error) {
                onLoginFailed();
            }
        });
    }

    private void downloadChildren(final APIService api, final String username, final String apiKey) {
        api.getChildren(username, apiKey, new Callback<APIChildren>() {
            @Override
            public void success(APIChildren children, Response response) {
                BrilarelSQLiteManager db = BrilarelSQLiteManager.getInstance(getBaseContext());
                // Migrates the old table first, so the children are kept with their classroom ids.
                db.getChildren();
                // The store is emptied after the migrating read and before the inserts, so
                // children of an earlier account do not remain.
                db.emptyDB();
                for (APIChild child : children.getObjects())
                    db.insertOrUpdateChild(child);
                // The URLs are requested only once the children are stored.
                downloadUrls(api, username, apiKey);
            }

            @Override
            public void failure(RetrofitError error) {
                onLoginFailed();
            }
        });
    }

    private void downloadUrls(final APIService api, final String username, final String apiKey) {
        api.getUrls(username, apiKey, new Callback<APIUrlsWrapper>() {
            @Override
            public void success(APIUrlsWrapper apiUrlsWrapper, Response response) {
                new Preferences(LoginActivity.this).writeAPIUrls(apiUrlsWrapper.getUrls());
                hideProgressDialog();
                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                // Finishing keeps the back button on the main screen from returning here.
                finish();
            }

            @Override
            public void failure(RetrofitError error) {
                onLoginFailed();
            }
        });
    }

    private void onLoginFailed() {
        hideProgressDialog();
        showNotification(R.string.error_login_try_again);
    }
}
