/*
 * Checks SettingsActivity's two actions. Picking a language stores its code and restarts from
 * InitActivity with the task cleared, so screens built afterwards use that language. Logging out
 * empties the children store and the preferences, opens LoginActivity and finishes the settings
 * screen.
 */
package com.brilarel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.Spinner;

import com.brilarel.android.activities.InitActivity;
import com.brilarel.android.activities.LoginActivity;
import com.brilarel.android.activities.SettingsActivity;
import com.brilarel.android.databases.BrilarelSQLiteManager;
import com.brilarel.android.utils.Preferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class SettingsActivityTest extends AppHarness {

    @Test
    public void aChosenLanguageIsStoredAndEveryScreenIsRebuiltInIt() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Spinner languages = settings.findViewById(R.id.settings_language);
        // In a fresh test, the spinner starts on English.
        assertEquals("English", languages.getSelectedItem().toString());

        // Calling the listener directly with position 1 selects Spanish, whose code es is stored.
        languages.getOnItemSelectedListener().onItemSelected(languages, null, 1, 1);
        assertEquals("es", preferences.getLanguage().getCode());
        Intent restart = shadowOf(settings).getNextStartedActivity();
        assertEquals(InitActivity.class.getName(), restart.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK removes the existing screens, so none stays built in the old
        // language.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A login screen created after the change shows the Spanish button label.
        assertEquals("Entrar", ((Button) login.findViewById(R.id.login_button)).getText().toString());
    }

    @Test
    public void logOutEmptiesTheStoreAndThePreferencesAndOpensTheSignIn() {
        signInAsParent();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Log out empties both the children store and the preferences before it opens
        // LoginActivity and finishes.
        settings.findViewById(R.id.settings_logout).performClick();

        assertTrue(BrilarelSQLiteManager.getInstance(RuntimeEnvironment.getApplication()).getChildren().isEmpty());
        assertTrue(preferences.read(Preferences.PREFERENCES_USERNAME).isEmpty());
        assertEquals(LoginActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertTrue(settings.isFinishing());
    }
}
