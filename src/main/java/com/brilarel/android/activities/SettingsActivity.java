/*
 * Lists Language.LANGUAGES in a spinner with the stored language preselected. Picking another
 * language stores it and restarts the app from InitActivity in a cleared task. The logout button
 * uses BaseActivity.logout.
 */
package com.brilarel.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.brilarel.android.R;
import com.brilarel.android.classes.Language;
import com.brilarel.android.utils.Preferences;

/**
 * The app's language, and the log out.
 */
public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        prepareToolbar(getString(R.string.settings));

        final Preferences preferences = new Preferences(this);
        // This code is read once at creation, and the comparison below is made against it rather
        // than against the preference as it changes.
        final String current = preferences.getLanguage().getCode();
        Spinner spinner = findViewById(R.id.settings_language);
        spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, Language.LANGUAGES));
        // When no language matches the stored code, the spinner stays on its first entry.
        for (int i = 0; i < Language.LANGUAGES.size(); i++) {
            if (Language.LANGUAGES.get(i).getCode().equals(current)) {
                spinner.setSelection(i);
            }
        }
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Language language = Language.LANGUAGES.get(position);
                // The spinner also reports its initial selection. Comparing against the code read
                // at start keeps that report from restarting the screen in a loop.
                if (!language.getCode().equals(current)) {
                    preferences.setLanguage(language);
                    // Every open screen is rebuilt in the new language.
                    startActivity(new Intent(SettingsActivity.this, InitActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                    finish();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        findViewById(R.id.settings_logout).setOnClickListener(v -> logout());
    }
}
