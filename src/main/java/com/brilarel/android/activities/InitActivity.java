/*
 * Routes the launch by the stored credentials and then closes itself, so the launcher does not
 * stay in the back stack.
 */
package com.brilarel.android.activities;

import android.content.Intent;
import android.os.Bundle;

import com.brilarel.android.utils.Preferences;

/**
 * The launcher: the sign-in when no credentials are stored, else the main screen.
 */
public class InitActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Preferences preferences = new Preferences(this);
        // Both the username and the API key must be non-empty; if either is missing, the user is
        // sent to the sign-in.
        boolean signedIn = !preferences.read(Preferences.PREFERENCES_USERNAME).isEmpty()
                && !preferences.read(Preferences.PREFERENCES_API_KEY).isEmpty();
        startActivity(new Intent(this, signedIn ? MainActivity.class : LoginActivity.class));
        finish();
    }
}
